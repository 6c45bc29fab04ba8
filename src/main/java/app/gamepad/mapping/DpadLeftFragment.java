/*
 * Shows the D-pad left page of the mapping flow, with an icon, a label, and previous and next
 * buttons wired through DpadLeftClickListener. It has no checkbox. Instead, when
 * ByteUtil.shouldDisableFocus() returns true, both buttons are made unfocusable and the listener
 * is told that GamepadMappingInput.D_PAD_LEFT is unchecked.
 */
package app.gamepad.mapping;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellarex.customgamepad.common.mapping.GamepadMappingInput;
import com.bellarex.xbxplay.AndroidCompat;
import com.bellarex.xbxplay.R;
import net.evdelix.client.ByteUtil;
import app.logging.Logger;

public class DpadLeftFragment extends MappingFragmentBase {

    public static final int defaultIndex = 0;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            final ViewGroup container,
            Bundle savedInstanceState) {
        // With no container to attach to, no view is built.
        if (container == null) {
            return null;
        }

        // Uses the fragment_dpaddown layout shared by the D-pad pages, so only the icon and label
        // text differ here.
        View result = inflater.inflate(R.layout.fragment_dpaddown, container, false);

        ImageView iv = result.findViewById(R.id.fragment_image);
        TextView tv = result.findViewById(R.id.label);
        Button buttonLeft = result.findViewById(R.id.button_left);
        buttonLeft.setOnClickListener(new DpadLeftClickListener(this, 0));
        Button buttonRight = result.findViewById(R.id.button_right);
        buttonRight.setOnClickListener(new DpadLeftClickListener(this, 1));

        // Unfocusable buttons cannot take key or gamepad focus. In the same step, the left
        // direction is reported as false.
        if (ByteUtil.shouldDisableFocus()) {
            buttonLeft.setFocusable(false);
            buttonRight.setFocusable(false);
            listener.setButtonState(GamepadMappingInput.D_PAD_LEFT, false);
        }

        if (iv != null)
            iv.setBackgroundResource(R.drawable.ic_dpadleft);
        if (tv != null)
            tv.setText(result.getResources().getString(R.string.stringfragment_dpad, "left"));

        //hide mouse pointer
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                // On API 29 and later, only the previous button gets the icon from
                // AndroidCompat.getSystemIcon. An exception is logged and the view is still
                // returned.
                buttonLeft.setPointerIcon(AndroidCompat.getSystemIcon(inflater.getContext()));
            }catch (Exception e){
                Logger.error("Could not hide mouse pointer in fragment from mapping activity", e);
            }
        }

        return result;
    }
}
