/*
 * Shows the main-joystick right page of the mapping flow, built from the fragment_mainright layout
 * with previous and next buttons routed through MainRightClickListener. This page reports no
 * button state. When ByteUtil.shouldDisableFocus() returns true, the two buttons are only made
 * unfocusable. The label comes from stringfragment_joystick formatted with "MAIN" and "right".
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

import com.bellarex.xbxplay.AndroidCompat;
import com.bellarex.xbxplay.R;
import net.evdelix.client.ByteUtil;
import app.logging.Logger;

public class MainRightFragment extends MappingFragmentBase {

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

        // The main-up and second-right pages inflate this layout as well, changing only the icon
        // and label.
        View result = inflater.inflate(R.layout.fragment_mainright, container, false);

        ImageView iv = result.findViewById(R.id.fragment_image);
        TextView tv = result.findViewById(R.id.label);
        Button buttonLeft = result.findViewById(R.id.button_left);
        buttonLeft.setOnClickListener(new MainRightClickListener(this, 0));
        Button buttonRight = result.findViewById(R.id.button_right);
        buttonRight.setOnClickListener(new MainRightClickListener(this, 1));

        // Only focusability changes here; unlike the D-pad pages, no setButtonState call is made.
        if (ByteUtil.shouldDisableFocus()) {
            buttonLeft.setFocusable(false);
            buttonRight.setFocusable(false);
        }

        if (iv != null)
            iv.setBackgroundResource(R.drawable.ic_mainright);
        if (tv != null)
            tv.setText(result.getResources().getString(R.string.stringfragment_joystick, "MAIN", "right"));

        //hide mouse pointer
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                // On API 29 and later, only the previous button gets the icon from
                // AndroidCompat.getSystemIcon. Failures are logged and the view is still returned.
                buttonLeft.setPointerIcon(AndroidCompat.getSystemIcon(inflater.getContext()));
            }catch (Exception e){
                Logger.error("Could not hide mouse pointer in fragment from mapping activity", e);
            }
        }

        return result;
    }
}
