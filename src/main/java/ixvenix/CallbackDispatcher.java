/*
 * Routes callbacks from several sources through one object whose kind field selects the behaviour
 * and whose target field holds the object acted on. A completed Task records on a home activity
 * that the in-app review was shown. A preference click opens a reset confirmation dialog for one
 * of eleven preference fragments. A state request reads from an input channel observer. Content
 * committed by an input method is repackaged and offered to a View. CommitContentConnection calls
 * commitContentInfo with an InputContentInfoCompat whose impl supplies the URI, description, link
 * URI and permission request.
 */
package ixvenix;

import android.app.AlertDialog;
import android.content.ClipData;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;

import androidx.core.view.ContentInfoCompat;
import androidx.core.view.ViewCompat;
import androidx.preference.Preference;

import app.listeners.DialogDismissListener;
import app.util.StateSupplier;

import dialogs.ConfirmClickListener;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.bellarex.xboxremoteplay.gamestreaming.webrtc.channel.InputChannelObserver;
import com.bellarex.xbxplay.HomeActivity;
import com.bellarex.xbxplay.R;
import com.bellarex.xbxplay.fragment.preference.ActionButtonFragment;
import com.bellarex.xbxplay.fragment.preference.AnalogStickFragment;
import com.bellarex.xbxplay.fragment.preference.DigitalPadFragment;
import com.bellarex.xbxplay.fragment.preference.MenuButtonFragment;
import com.bellarex.xbxplay.fragment.preference.OrientationFragment;
import com.bellarex.xbxplay.fragment.preference.ShoulderButtonFragment;
import com.bellarex.xbxplay.fragment.preference.TouchFragment;
import com.bellarex.xbxplay.fragment.preference.TriggerButtonFragment;
import com.bellarex.xbxplay.fragment.preference.VibrationSensorFragment;
import com.bellarex.xbxplay.fragment.preference.VolumeButtonFragment;
import com.bellarex.xbxplay.fragment.preference.XboxButtonFragment;
import com.bellarex.xbxplay.tv.TvHomeActivity;

/**
 * One object serves several callback interfaces. kind picks the branch in onComplete and
 * showResetConfirmation, and target must be the type that branch casts to, or a
 * ClassCastException is thrown. The other callbacks ignore kind and cast target to one fixed type
 * each.
 */
public final class CallbackDispatcher
      implements StateSupplier, OnCompleteListener, Preference.OnPreferenceClickListener {
    /**
     * Selects the branch: 5 or anything else in onComplete, and 6 to 15 or anything else in
     * showResetConfirmation. It is set once in the constructor and never changes.
     */
    public final int kind;
    /**
     * Cast at each use to TvHomeActivity, HomeActivity, a preference fragment,
     * InputChannelObserver or View, depending on which callback runs; nothing checks the type up
     * front.
     */
    public final Object target;

    public CallbackDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Runs when the Task completes. The task argument is never read, so the review flag is
     * recorded however the task ended.
     */
    @Override
    public void onComplete(Task task) {
        // Only kind 5 reaches HomeActivity. Every other kind lands on TvHomeActivity, including
        // kinds meant for showResetConfirmation.
        switch (this.kind) {
            default:
                TvHomeActivity activity = (TvHomeActivity) this.target;
                // getClass() throws NullPointerException when target is null, so a null target
                // fails here before anything is logged or saved; the kind 5 branch repeats the
                // same guard.
                activity.getClass();
                app.logging.Logger.info("In app review has been shown probably.");
                // Persists through the activity's preferenceManager that the review was shown;
                // apart from the log line, this is the only effect of the branch.
                activity.preferenceManager.setShowedInAppReview();
                return;
            case 5:
                HomeActivity activity2 = (HomeActivity) this.target;
                activity2.getClass();
                app.logging.Logger.info("In app review has been shown probably.");
                activity2.preferenceManager.setShowedInAppReview();
                return;
        }
    }

    /**
     * Hands the clicked preference to showResetConfirmation and returns true, which tells the
     * preference framework the click was handled whatever kind is.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        showResetConfirmation(preference);
        return true;
    }

    /**
     * Shows a cancelable reset dialog for the fragment selected by kind; the preference argument
     * is never read. Each branch reads the same four strings from the fragment's context. Branches
     * differ only in the fragment type and the two numbers passed to the button listeners.
     */
    public void showResetConfirmation(Preference preference) {
        switch (this.kind) {
            case 6:
                ActionButtonFragment actionButtonFragment = (ActionButtonFragment) this.target;
                // A fragment with no context gets no dialog, yet the click still counts as handled
                // because onPreferenceClick returns true regardless.
                if (actionButtonFragment.context != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(actionButtonFragment.context);
                    builder.setTitle(actionButtonFragment.context.getString(R.string.reset_title));
                    // Confirming hands the fragment to ConfirmClickListener with code 4, and the
                    // cancel button goes to DialogDismissListener with code 14.
                    // setCancelable(true) also lets back or an outside tap close the dialog
                    // without invoking either button listener.
                    builder.setMessage(actionButtonFragment.context.getString(R.string.reset_message)).setCancelable(true).setPositiveButton(actionButtonFragment.context.getString(R.string.reset_confirmation_yes), new ConfirmClickListener(4, actionButtonFragment)).setNegativeButton(actionButtonFragment.context.getString(R.string.dialog_cancel), new DialogDismissListener(14));
                    // create() builds the dialog from the configured builder and show() displays
                    // it at once. The method then returns without waiting for the user's choice.
                    builder.create().show();
                    return;
                }
                return;
            case 7:
                AnalogStickFragment analogStickFragment = (AnalogStickFragment) this.target;
                if (analogStickFragment.context != null) {
                    AlertDialog.Builder analogStickBuilder = new AlertDialog.Builder(analogStickFragment.context);
                    analogStickBuilder.setTitle(analogStickFragment.context.getString(R.string.reset_title));
                    analogStickBuilder.setMessage(analogStickFragment.context.getString(R.string.reset_message)).setCancelable(true).setPositiveButton(analogStickFragment.context.getString(R.string.reset_confirmation_yes), new ConfirmClickListener(5, analogStickFragment)).setNegativeButton(analogStickFragment.context.getString(R.string.dialog_cancel), new DialogDismissListener(15));
                    analogStickBuilder.create().show();
                    return;
                }
                return;
            case 8:
                DigitalPadFragment digitalPadFragment = (DigitalPadFragment) this.target;
                if (digitalPadFragment.context != null) {
                    AlertDialog.Builder digitalPadBuilder = new AlertDialog.Builder(digitalPadFragment.context);
                    digitalPadBuilder.setTitle(digitalPadFragment.context.getString(R.string.reset_title));
                    digitalPadBuilder.setMessage(digitalPadFragment.context.getString(R.string.reset_message)).setCancelable(true).setPositiveButton(digitalPadFragment.context.getString(R.string.reset_confirmation_yes), new ConfirmClickListener(6, digitalPadFragment)).setNegativeButton(digitalPadFragment.context.getString(R.string.dialog_cancel), new DialogDismissListener(16));
                    digitalPadBuilder.create().show();
                    return;
                }
                return;
            case 9:
                MenuButtonFragment menuButtonFragment = (MenuButtonFragment) this.target;
                if (menuButtonFragment.context != null) {
                    AlertDialog.Builder menuButtonBuilder = new AlertDialog.Builder(menuButtonFragment.context);
                    menuButtonBuilder.setTitle(menuButtonFragment.context.getString(R.string.reset_title));
                    menuButtonBuilder.setMessage(menuButtonFragment.context.getString(R.string.reset_message)).setCancelable(true).setPositiveButton(menuButtonFragment.context.getString(R.string.reset_confirmation_yes), new ConfirmClickListener(7, menuButtonFragment)).setNegativeButton(menuButtonFragment.context.getString(R.string.dialog_cancel), new DialogDismissListener(17));
                    menuButtonBuilder.create().show();
                    return;
                }
                return;
            case 10:
                OrientationFragment orientationFragment = (OrientationFragment) this.target;
                if (orientationFragment.context != null) {
                    AlertDialog.Builder orientationBuilder = new AlertDialog.Builder(orientationFragment.context);
                    orientationBuilder.setTitle(orientationFragment.context.getString(R.string.reset_title));
                    orientationBuilder.setMessage(orientationFragment.context.getString(R.string.reset_message)).setCancelable(true).setPositiveButton(orientationFragment.context.getString(R.string.reset_confirmation_yes), new ConfirmClickListener(8, orientationFragment)).setNegativeButton(orientationFragment.context.getString(R.string.dialog_cancel), new DialogDismissListener(18));
                    orientationBuilder.create().show();
                    return;
                }
                return;
            // Listener codes are not a fixed offset from kind. Kinds 6 to 10 pass kind minus 2 and
            // kind plus 8, so 6 gives 4 and 14. From kind 11 on they pass kind minus 1 and kind
            // plus 11, so 11 gives 10 and 22.
            case 11:
                ShoulderButtonFragment shoulderButtonFragment = (ShoulderButtonFragment) this.target;
                if (shoulderButtonFragment.context != null) {
                    AlertDialog.Builder shoulderButtonBuilder = new AlertDialog.Builder(shoulderButtonFragment.context);
                    shoulderButtonBuilder.setTitle(shoulderButtonFragment.context.getString(R.string.reset_title));
                    shoulderButtonBuilder.setMessage(shoulderButtonFragment.context.getString(R.string.reset_message)).setCancelable(true).setPositiveButton(shoulderButtonFragment.context.getString(R.string.reset_confirmation_yes), new ConfirmClickListener(10, shoulderButtonFragment)).setNegativeButton(shoulderButtonFragment.context.getString(R.string.dialog_cancel), new DialogDismissListener(22));
                    shoulderButtonBuilder.create().show();
                    return;
                }
                return;
            case 12:
                TouchFragment touchFragment = (TouchFragment) this.target;
                if (touchFragment.context != null) {
                    AlertDialog.Builder touchBuilder = new AlertDialog.Builder(touchFragment.context);
                    touchBuilder.setTitle(touchFragment.context.getString(R.string.reset_title));
                    touchBuilder.setMessage(touchFragment.context.getString(R.string.reset_message)).setCancelable(true).setPositiveButton(touchFragment.context.getString(R.string.reset_confirmation_yes), new ConfirmClickListener(11, touchFragment)).setNegativeButton(touchFragment.context.getString(R.string.dialog_cancel), new DialogDismissListener(23));
                    touchBuilder.create().show();
                    return;
                }
                return;
            case 13:
                TriggerButtonFragment triggerButtonFragment = (TriggerButtonFragment) this.target;
                if (triggerButtonFragment.context != null) {
                    AlertDialog.Builder triggerButtonBuilder = new AlertDialog.Builder(triggerButtonFragment.context);
                    triggerButtonBuilder.setTitle(triggerButtonFragment.context.getString(R.string.reset_title));
                    triggerButtonBuilder.setMessage(triggerButtonFragment.context.getString(R.string.reset_message)).setCancelable(true).setPositiveButton(triggerButtonFragment.context.getString(R.string.reset_confirmation_yes), new ConfirmClickListener(12, triggerButtonFragment)).setNegativeButton(triggerButtonFragment.context.getString(R.string.dialog_cancel), new DialogDismissListener(24));
                    triggerButtonBuilder.create().show();
                    return;
                }
                return;
            case 14:
                VibrationSensorFragment vibrationSensorFragment = (VibrationSensorFragment) this.target;
                if (vibrationSensorFragment.context != null) {
                    AlertDialog.Builder vibrationSensorBuilder = new AlertDialog.Builder(vibrationSensorFragment.context);
                    vibrationSensorBuilder.setTitle(vibrationSensorFragment.context.getString(R.string.reset_title));
                    vibrationSensorBuilder.setMessage(vibrationSensorFragment.context.getString(R.string.reset_message)).setCancelable(true).setPositiveButton(vibrationSensorFragment.context.getString(R.string.reset_confirmation_yes), new ConfirmClickListener(13, vibrationSensorFragment)).setNegativeButton(vibrationSensorFragment.context.getString(R.string.dialog_cancel), new DialogDismissListener(25));
                    vibrationSensorBuilder.create().show();
                    return;
                }
                return;
            case 15:
                VolumeButtonFragment volumeButtonFragment = (VolumeButtonFragment) this.target;
                if (volumeButtonFragment.context != null) {
                    AlertDialog.Builder volumeButtonBuilder = new AlertDialog.Builder(volumeButtonFragment.context);
                    volumeButtonBuilder.setTitle(volumeButtonFragment.context.getString(R.string.reset_title));
                    volumeButtonBuilder.setMessage(volumeButtonFragment.context.getString(R.string.reset_message)).setCancelable(true).setPositiveButton(volumeButtonFragment.context.getString(R.string.reset_confirmation_yes), new ConfirmClickListener(14, volumeButtonFragment)).setNegativeButton(volumeButtonFragment.context.getString(R.string.dialog_cancel), new DialogDismissListener(26));
                    volumeButtonBuilder.create().show();
                    return;
                }
                return;
            // Every kind outside 6 to 15, including 5, 0 and negative values, lands here, casts
            // target to XboxButtonFragment and uses codes 15 and 27.
            default:
                XboxButtonFragment xboxButtonFragment = (XboxButtonFragment) this.target;
                if (xboxButtonFragment.context != null) {
                    AlertDialog.Builder xboxButtonBuilder = new AlertDialog.Builder(xboxButtonFragment.context);
                    xboxButtonBuilder.setTitle(xboxButtonFragment.context.getString(R.string.reset_title));
                    xboxButtonBuilder.setMessage(xboxButtonFragment.context.getString(R.string.reset_message)).setCancelable(true).setPositiveButton(xboxButtonFragment.context.getString(R.string.reset_confirmation_yes), new ConfirmClickListener(15, xboxButtonFragment)).setNegativeButton(xboxButtonFragment.context.getString(R.string.dialog_cancel), new DialogDismissListener(27));
                    xboxButtonBuilder.create().show();
                    return;
                }
                return;
        }
    }

    /**
     * Ignores kind, asks the InputChannelObserver in target for its current state and returns it
     * unchanged as Object.
     */
    public Object getObserverState() {
        return ((InputChannelObserver) this.target).getCurrentState();
    }

    /**
     * Turns content committed by an input method into a ContentInfoCompat and offers it to the
     * View in target. Returns true only when the view consumes all of it. Returns false when the
     * permission request fails or content remains, so the caller can fall back to default
     * handling.
     */
    public boolean commitContentInfo(InputContentInfoCompat inputContentInfoCompat, int flags, Bundle bundle) {
        Bundle extras = bundle;
        View view = (View) this.target;
        int sdkInt = Build.VERSION.SDK_INT;
        boolean handled = false;
        // Bit 1 of flags is InputConnection.INPUT_CONTENT_GRANT_READ_URI_PERMISSION. Only when it
        // is set, on API 25 and above, is a read grant requested and the platform object attached
        // to the extras.
        if (sdkInt >= 25 && (flags & 1) != 0) {
            try {
                inputContentInfoCompat.impl.requestPermission();
            } catch (Exception e) {
                // If the grant cannot be obtained, the content is refused outright and nothing
                // reaches the view.
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e);
                return false;
            }
            Parcelable parcelable = (Parcelable) inputContentInfoCompat.impl.getUnwrapped();
            // The caller's bundle is copied rather than modified, and a null bundle becomes a new
            // empty one, so the extra can be added in either case.
            if (bundle == null) {
                extras = new Bundle();
            } else {
                extras = new Bundle(bundle);
            }
            // Attaches the unwrapped InputContentInfo so a receiver can reach the platform object.
            // Without the flag, or below API 25, extras stays the caller's bundle, which may be
            // null.
            extras.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", parcelable);
        }
        InputContentInfoCompat.ContentInfo platformInfo = inputContentInfoCompat.impl;
        // The clip holds one item, the content URI, described by the content's ClipDescription;
        // the link URI travels separately via setLinkUri.
        ClipData clipData = new ClipData(platformInfo.getDescription(), new ClipData.Item(platformInfo.getContentUri()));
        // The builder gives the same clip and the same source value 2 on API 31+ and below.
        ContentInfoCompat.Builder builder = new ContentInfoCompat.Builder(clipData, 2);
        InputContentInfoCompat.ContentInfo platformInfo2 = inputContentInfoCompat.impl;
        builder.setLinkUri(platformInfo2.getLinkUri());
        builder.setExtras(extras);
        // performReceiveContent returns whatever part of the payload the view's receivers did not
        // consume. null means everything was taken, so only then is the commit reported handled.
        if (ViewCompat.performReceiveContent(view, builder.build()) == null) {
            handled = true;
        }
        return handled;
    }
}
