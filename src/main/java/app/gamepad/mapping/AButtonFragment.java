/*
 * Shows the A-button page of the gamepad mapping flow: an icon, a label, previous and next
 * buttons, and a checkbox. The navigation buttons route through AButtonClickListener to the
 * listener inherited from MappingFragmentBase. The checkbox reports GamepadMappingInput.A_BUTTON
 * to setButtonState each time it changes, and again when the fragment pauses. The listener is set
 * in onAttach, and each call to it is skipped while it is null.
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
import android.widget.TextView;

import com.bellarex.customgamepad.common.mapping.GamepadMappingInput;
import com.bellarex.xbxplay.AndroidCompat;
import com.bellarex.xbxplay.R;
import app.logging.Logger;

public class AButtonFragment extends MappingFragmentBase {

    /**
     * Assigned in onCreateView and read again in onPause to resend the last checked state.
     */
    public CheckBox checkbox;
    public static final int defaultIndex = 0;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            final ViewGroup container,
            Bundle savedInstanceState) {
        // With no parent container there is nothing to inflate into, so the fragment shows no
        // view.
        if (container == null) {
            return null;
        }

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View result = inflater.inflate(R.layout.fragment_mapping, container, false);

        ImageView iv = result.findViewById(R.id.fragment_image);
        TextView tv = result.findViewById(R.id.label);
        Button buttonLeft = result.findViewById(R.id.button_left);
        buttonLeft.setOnClickListener(new AButtonClickListener(this, 0));
        Button buttonRight = result.findViewById(R.id.button_right);
        buttonRight.setOnClickListener(new AButtonClickListener(this, 1));
        checkbox = result.findViewById(R.id.checkbox);
        checkbox.setOnCheckedChangeListener((button, isChecked) -> {
            if (null != listener) {
                listener.setButtonState(GamepadMappingInput.A_BUTTON, isChecked);
            }
        });

        if (iv != null)
            iv.setBackgroundResource(R.drawable.ic_a);
        if (tv != null)
            tv.setText(result.getResources().getString(R.string.stringfragment_button, "Cross"));

        //hide mouse pointer
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On API 29 and later, the pointer icon over the left button and the checkbox is set
            // from AndroidCompat.getSystemIcon. Any exception is only logged, so the page is still
            // returned.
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

        // Sends the checkbox value on pause, so the listener holds the shown state even if no
        // change event fired, for example when the box was never toggled.
        if (null != listener) {
            listener.setButtonState(GamepadMappingInput.A_BUTTON, checkbox.isChecked());
        }
    }
}
