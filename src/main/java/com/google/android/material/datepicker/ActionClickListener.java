/*
 * Runs the click action picked by id against the target it was built with. The cases cover
 * validating and returning dialog input, sliding a panel open or shut, accepting consent, and
 * starting the IP dialog or sign-in screen for a result. On invalid input the dialogs stay open
 * and show a toast. Each case casts target to its own type, so a mismatched pair fails with
 * ClassCastException on click.
 */
package com.google.android.material.datepicker;

import android.view.View;

/**
 * The app's click listeners merged into one class: id selects the action, target is its receiver.
 * The type of target depends on id.
 */
public final class ActionClickListener implements View.OnClickListener {
    public final int id;
    public final Object target;

    public ActionClickListener(int id, Object target) {
        this.id = id;
        this.target = target;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.id) {
            case 5: {
                // The mapping profile name dialog's save button.
                com.bellarex.xbxplay.EnterMappingProfileNameDialogActivity activity = (com.bellarex.xbxplay.EnterMappingProfileNameDialogActivity) this.target;
                // Trimming happens first, so input made only of spaces counts as empty, and the
                // name "  Race  " is checked and returned as "Race".
                String name = activity.nameEditText.getText().toString().trim();
                if (name.isEmpty()) {
                    // Cancelling the previous toast before showing a new one keeps repeated taps
                    // from queueing a backlog of messages.
                    if (activity.toast != null) {
                        activity.toast.cancel();
                    }
                    activity.toast = android.widget.Toast.makeText(activity, activity.getString(com.bellarex.xbxplay.R.string.mapping_profile_name_empty), android.widget.Toast.LENGTH_SHORT);
                    activity.toast.show();
                } else if (!activity.preferenceManager.isUniqueMappingProfileName(name)) {
                    // A separate toast field is kept for this message, so each message replaces
                    // only its own earlier copy.
                    if (activity.secondToast != null) {
                        activity.secondToast.cancel();
                    }
                    activity.secondToast = android.widget.Toast.makeText(activity, activity.getString(com.bellarex.xbxplay.R.string.mapping_profile_name_exists), android.widget.Toast.LENGTH_SHORT);
                    activity.secondToast.show();
                } else {
                    // Only this branch sets a result and finishes; both error branches leave the
                    // dialog open for another try.
                    android.content.Intent result = new android.content.Intent();
                    result.putExtra(com.bellarex.xbxplay.enumeration.IntentMsg.MAPPING_PROFILE_NAME.toString(), name);
                    activity.setResult(android.app.Activity.RESULT_OK, result);
                    activity.finish();
                }
                break;
            }
            case 1: {
                // The sliding panel's button: slides the panel's container in or out.
                panel.SlidingPanel slidingPanel = (panel.SlidingPanel) this.target;
                // Clicks that arrive while an animation is running are ignored, so the open state
                // cannot flip halfway through a slide.
                if (slidingPanel.animating) {
                    break;
                }
                // The state flips before the animation starts: a closed panel becomes open and
                // plays slideOutAnimation.
                slidingPanel.isOpen = !slidingPanel.isOpen;
                if (slidingPanel.isOpen) {
                    slidingPanel.containerLayout.startAnimation(slidingPanel.slideOutAnimation);
                    // Opening raises the panel above its siblings so the slid-out container is not
                    // drawn underneath them.
                    slidingPanel.bringToFront();
                } else {
                    slidingPanel.containerLayout.startAnimation(slidingPanel.slideInAnimation);
                }
                break;
            }
            case 4: {
                // The IP dialog's Done: unless URLs are allowed, only a literal IPv4 address is
                // handed back.
                com.bellarex.xbxplay.EnterIpDialogActivity enterIpDialogActivity = (com.bellarex.xbxplay.EnterIpDialogActivity) this.target;
                // The text is not trimmed, so leading or trailing spaces take part in the match.
                String ip = enterIpDialogActivity.ipField.getText().toString();
                // matches() requires the whole string to fit the pattern. When allowUrl is true,
                // any text, including an empty one, is returned without checks.
                if (!enterIpDialogActivity.allowUrl && !enterIpDialogActivity.ipPattern.matcher(ip).matches()) {
                    // This toast is not stored, so repeated invalid taps are not cancelled the way
                    // the profile name dialog's toasts are.
                    android.widget.Toast.makeText(enterIpDialogActivity, enterIpDialogActivity.getString(com.bellarex.xbxplay.R.string.error_invalid_ip_address), android.widget.Toast.LENGTH_SHORT).show();
                    break;
                }
                android.content.Intent result = new android.content.Intent();
                result.putExtra(com.bellarex.xbxplay.enumeration.IntentMsg.IP.toString(), ip);
                enterIpDialogActivity.setResult(android.app.Activity.RESULT_OK, result);
                enterIpDialogActivity.finish();
                break;
            }
            case 6: {
                // The consent's accept button.
                ((com.bellarex.xbxplay.MainActivity) this.target).acceptConsent();
                break;
            }
            case 7: {
                // The port forwarding wizard's retry button asks for the console's IP.
                com.bellarex.xbxplay.PortForwardingActivity portForwardingActivity = (com.bellarex.xbxplay.PortForwardingActivity) this.target;
                android.content.Intent intent = new android.content.Intent(portForwardingActivity, com.bellarex.xbxplay.EnterIpDialogActivity.class);
                // The field shows the current public address when there is one; with none, it
                // starts empty.
                intent.putExtra(com.bellarex.xbxplay.enumeration.IntentMsg.CACHED_IP.toString(), portForwardingActivity.publicAddress != null ? portForwardingActivity.publicAddress.getHostAddress() : "");
                // Passing false makes the IP dialog's Done enforce the address pattern.
                intent.putExtra(com.bellarex.xbxplay.enumeration.IntentMsg.ALLOW_URL.toString(), false);
                // The request code is the enum's ordinal, so reordering ActivityResult changes the
                // number the result comes back with.
                portForwardingActivity.startActivityForResult(intent, com.bellarex.xbxplay.enumeration.ActivityResult.ENTER_IP_DIALOG_ACTIVITY.ordinal());
                break;
            }
            case 11: {
                // The TV consent's accept button.
                ((com.bellarex.xbxplay.tv.TvMainActivity) this.target).acceptConsent();
                break;
            }
            case 12: {
                // The TV wizard's retry button, as case 7.
                com.bellarex.xbxplay.tv.TvPortForwardingActivity tvPortForwardingActivity = (com.bellarex.xbxplay.tv.TvPortForwardingActivity) this.target;
                android.content.Intent intent = new android.content.Intent(tvPortForwardingActivity, com.bellarex.xbxplay.EnterIpDialogActivity.class);
                // This reads hostAddress rather than publicAddress but otherwise builds the same
                // request.
                intent.putExtra(com.bellarex.xbxplay.enumeration.IntentMsg.CACHED_IP.toString(), tvPortForwardingActivity.hostAddress != null ? tvPortForwardingActivity.hostAddress.getHostAddress() : "");
                intent.putExtra(com.bellarex.xbxplay.enumeration.IntentMsg.ALLOW_URL.toString(), false);
                tvPortForwardingActivity.startActivityForResult(intent, com.bellarex.xbxplay.enumeration.ActivityResult.ENTER_IP_DIALOG_ACTIVITY.ordinal());
                break;
            }
            case 8: {
                // The register screen's sign-in button.
                com.bellarex.xbxplay.RegisterActivity registerActivity = (com.bellarex.xbxplay.RegisterActivity) this.target;
                // The request code is again an enum ordinal, tied to ActivityResult's declaration
                // order.
                registerActivity.startActivityForResult(new android.content.Intent(registerActivity, com.bellarex.xbxplay.XBoxLoginViewActivity.class),
                        com.bellarex.xbxplay.enumeration.ActivityResult.XBOX_LOGIN_ACTIVITY.ordinal());
                break;
            }
            case 13: {
                // The TV register screen's retry button.
                ((com.bellarex.xbxplay.tv.TvRegisterActivity) this.target).retryRegistration();
                break;
            }
            // Ids 2, 3, 9, 10 and any other value are ignored.
            default:
                break;
        }
    }
}
