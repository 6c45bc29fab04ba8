/*
 * Handles taps on list rows for three kinds of screen, chosen by kind. Kind 0 is the profile
 * chooser, 1 is the about screen, and any other value is the TV about screen. The stored Activity
 * is cast to the class that kind implies, so passing a mismatched pair throws ClassCastException
 * on the first tap. Both about branches run the same three actions, matched by comparing the row
 * text with string resources. One row shows a cached licences dialog built around a WebView, one
 * opens the privacy page in an external viewer, and every other row shows a changelog read from a
 * raw resource.
 */
package app.listeners;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.bellarex.customgamepad.CreateProfileDialogActivity;
import com.bellarex.customgamepad.enumeration.ProfileType;
import com.bellarex.xbxplay.AboutActivity;
import com.bellarex.xbxplay.tv.TvAboutActivity;

import java.io.IOException;
import java.io.InputStream;

public final class ItemClickHandler implements AdapterView.OnItemClickListener {

    /**
     * This value picks the cast target and the branch in onItemClick; it is never changed after
     * construction.
     */
    public final int kind;
    public final Activity activity;

    public ItemClickHandler(Activity activity, int kind){
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapter, View clickedView, int index, long id){

        if(kind == 0){

            CreateProfileDialogActivity parent = (CreateProfileDialogActivity) activity;
            // If getItem returns null, the tap is ignored.
            String clickedProfileName = parent.profileAdapter.getItem(index);

            if (clickedProfileName != null) {
                // A name that contains the text of one string resource counts as a template. A
                // template switches the dialog to the name-entry layout and keeps templateName for
                // later; any other name ends the activity at once as an existing profile.
                ProfileType newProfileType = clickedProfileName.contains(parent.getResources().getString(2131886544)) ? ProfileType.TEMPLATE : ProfileType.OLD;
                parent.profileType = newProfileType;
                if (parent.profileType == ProfileType.TEMPLATE) {
                    parent.templateName = clickedProfileName;
                    String title = parent.getResources().getString(2131886189);
                    parent.choiceTopText.setText(title);
                    parent.choiceLayout.setVisibility(View.GONE);
                    parent.buttonLayout.setVisibility(View.VISIBLE);
                }
                else {
                    parent.finishWithResult(clickedProfileName, newProfileType);
                }
            }

            return;
        }

        if(kind == 1){

            AboutActivity parent = (AboutActivity) activity;
            String clickedItem = parent.adapter.getItem(index);

            // Rows are told apart by text, not position, so the adapter must hold these exact
            // resource strings.
            if (parent.getString(2131886406).equals(clickedItem)) {
                try {
                    // The dialog is built on the first tap, stored on the activity and shown again
                    // on later taps without rebuilding the WebView.
                    Dialog dialog = parent.dialog;
                    if (dialog != null){
                        dialog.show();
                    } else {
                        // The inflated layout's root must be a WebView. Any failure here,
                        // including a failed cast, falls to the catch below and shows a toast.
                        WebView wv = (WebView) LayoutInflater.from(parent).inflate(2131492939, null);
                        wv.loadUrl("file:///android_asset/open_source_licences.html");

                        AlertDialog.Builder builder = new AlertDialog.Builder(parent, 2131952248);
                        dialog = builder.setTitle(parent.getString(2131886406))
                                .setView(wv)
                                .setPositiveButton(android.R.string.ok, null)
                                .create();
                        dialog.show();
                        // The dialog is cached only after show() succeeds, so a failed first
                        // attempt is retried on the next tap.
                        parent.dialog = dialog;
                    }

                } catch (Exception e) {
                    Toast.makeText(parent, 2131886559, Toast.LENGTH_SHORT).show();
                }
            } else if (parent.getString(2131886445).equals(clickedItem)) {
                String privacy_url = parent.getString(2131886446);
                // The address is opened only when it contains both fixed substrings; otherwise the
                // tap does nothing.
                if (privacy_url.contains("appmaker.example") && privacy_url.contains("xbxplay_privacy_policy.html")) {
                    try {
                        parent.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(privacy_url)));
                    } catch (ActivityNotFoundException e) {

                        // A toast appears only when no app can handle ACTION_VIEW; any other
                        // exception is swallowed with no feedback.
                        Toast.makeText(parent, parent.getString(2131886423), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        // IGNORED
                    }
                }
            } else {
                // The changelog title string is the fallback message. It is used when the raw
                // resource cannot be opened, when available() reports 10,000 bytes or more, or
                // when read returns -1.
                String _changelog = parent.getString(2131886215);
                final int changelog = 2131820544;
                try (InputStream inputStream = parent.getResources().openRawResource(changelog)) {
                    // Size is judged by available(), and the buffer is filled by one read call of
                    // that length.
                    int available = inputStream.available();

                    if(available < 10_000){

                        byte[] buffer = new byte[available];
                        int size = inputStream.read(buffer);
                        inputStream.close();

                        if(size != -1){
                            // The bytes are decoded with the platform default charset.
                            _changelog = new String(buffer);
                        }
                    }

                } catch (IOException e) {
                }

                AlertDialog.Builder changelogBuilder = new AlertDialog.Builder(parent)
                        .setTitle(parent.getString(2131886215))
                        .setMessage(_changelog)
                        .setCancelable(true);
                // Id 4 leads to a plain cancel in DialogDismissListener.
                changelogBuilder.setPositiveButton(parent.getString(2131886401), new DialogDismissListener(4));
                changelogBuilder.create()
                        .show();
            }

            return;
        }

        // Otherwise work as TvAboutActivity.java
        TvAboutActivity parent = (TvAboutActivity) activity;
        // Any kind other than 0 or 1 runs the same three row handlers as kind 1, but against
        // TvAboutActivity's adapter and dialog cache. A change to one branch must be copied to the
        // other.
        String clickedItem = parent.adapter.getItem(index);

        if (parent.getString(2131886406).equals(clickedItem)) {
            try {
                Dialog dialog = parent.dialog;
                if(dialog != null){
                    dialog.show();
                }
                else {
                    WebView webView = (WebView) LayoutInflater.from(parent).inflate(2131492939, null);
                    webView.loadUrl("file:///android_asset/open_source_licences.html");

                    AlertDialog.Builder builder = new AlertDialog.Builder(parent, 2131952248);
                    dialog = builder.setTitle(parent.getString(2131886406))
                            .setView(webView)
                            .setPositiveButton(android.R.string.ok, null)
                            .create();
                    dialog.show();
                    parent.dialog = dialog;
                }

            } catch (Exception e) {
                Toast.makeText(parent, 2131886559, Toast.LENGTH_SHORT).show();
            }
        } else if (parent.getString(2131886445).equals(clickedItem)) {
            String privacy_url = parent.getString(2131886446);
            if (privacy_url.contains("appmaker.example") && privacy_url.contains("xbxplay_privacy_policy.html")) {
                try {
                    parent.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(privacy_url)));
                } catch (ActivityNotFoundException e) {

                    Toast.makeText(parent, parent.getString(2131886423), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                }
            }
        } else {
            String _changelog = parent.getString(2131886215);
            final int changelog = 2131820544;
            try (InputStream inputStream = parent.getResources().openRawResource(changelog)) {
                int available = inputStream.available();
                if(available < 10_000){
                    byte[] buffer = new byte[available];
                    int size = inputStream.read(buffer);
                    inputStream.close();
                    if(size != -1){
                        _changelog = new String(buffer);
                    }
                }
            } catch (IOException e) {
            }

            AlertDialog.Builder changelogBuilder = new AlertDialog.Builder(parent)
                    .setTitle(parent.getString(2131886215))
                    .setMessage(_changelog)
                    .setCancelable(true);
            // Id 28 here also just cancels; the dialog can also be closed by back because it is
            // cancelable.
            changelogBuilder.setPositiveButton(parent.getString(2131886401), new DialogDismissListener(28));
            changelogBuilder.create()
                    .show();
        }

    }

}
