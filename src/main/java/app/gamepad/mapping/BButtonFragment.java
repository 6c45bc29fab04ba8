/*
 * Shows the B-button page of the mapping flow: an icon, a label, a checkbox for
 * GamepadMappingInput.B_BUTTON, and only a previous button. Unlike the other button pages, it
 * wires the left button with an inline lambda and removes the right button from its parent layout,
 * so there is no way forward from this page. The checkbox state goes to the listener on each
 * change and again in onPause.
 */
package app.gamepad.mapping;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellarex.customgamepad.common.mapping.GamepadMappingInput;
import com.bellarex.xbxplay.AndroidCompat;
import com.bellarex.xbxplay.R;
import app.logging.Logger;

public class BButtonFragment extends MappingFragmentBase {

    /**
     * Assigned in onCreateView and read again in onPause to resend the final checked state.
     */
    public CheckBox checkbox;
    public static final int defaultIndex = 0;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            final ViewGroup container,
            Bundle savedInstanceState) {
        // Without a parent container no layout is inflated and the fragment has no view.
        if (container == null) {
            return null;
        }

        View result = inflater.inflate(R.layout.fragment_mapping, container, false);

        ImageView iv = result.findViewById(R.id.fragment_image);
        TextView tv = result.findViewById(R.id.label);
        //only show back-button for back button mapping, and hide the next button
        Button buttonLeft = result.findViewById(R.id.button_left);
        // Only onPrevious can be reached from this page; the lambda skips the call when no
        // listener is attached.
        buttonLeft.setOnClickListener(view -> {
            //noinspection ConstantConditions
            if (null != listener) {
                listener.onPrevious();
            }
        });

        Button buttonDummy = result.findViewById(R.id.button_right);
        LinearLayout parent = result.findViewById(R.id.parent);
        // The button and its LinearLayout parent must both be found before removal. If either
        // lookup returns null, the right button stays on screen with no click handler.
        if (buttonDummy != null && parent != null) {
            parent.removeView(buttonDummy);
        }
        checkbox = result.findViewById(R.id.checkbox);
        checkbox.setOnCheckedChangeListener((button, isChecked) -> {
            if (null != listener) {
                listener.setButtonState(GamepadMappingInput.B_BUTTON, isChecked);
            }
        });

        if (iv != null)
            iv.setBackgroundResource(R.drawable.ic_b);
        if (tv != null)
            tv.setText(result.getResources().getString(R.string.stringfragment_button, "B"));

        //hide mouse pointer
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On API 29 and later, the pointer icon over the previous button and the checkbox is
            // replaced, and failures are logged rather than thrown.
            try {
                buttonLeft.setPointerIcon(AndroidCompat.getSystemIcon(inflater.getContext()));
                checkbox.setPointerIcon(AndroidCompat.getSystemIcon(inflater.getContext()));
            }catch (Exception e){
                Logger.error("Could not hide mouse pointer in fragment from mapping activity", e);
            }
        }

        return result;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pushes the checkbox's current value on pause, so the listener holds it even when the box
        // was never toggled.
        if (null != listener) {
            listener.setButtonState(GamepadMappingInput.B_BUTTON, checkbox.isChecked());
        }
    }
}
