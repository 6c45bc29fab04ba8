/*
 * Builds the mapping view for one input, labelled L2. onCreateView inflates the layout, wires a
 * checkbox and two step buttons, and keeps the checkbox in a field. onPause then passes the
 * checkbox state to the MappingControlInterface listener as LT_BUTTON. The step buttons use
 * LeftTriggerFragmentClickListener with actions 0 and 1.
 */
package app.gamepad.mapping;

import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import app.logging.Logger;

import com.bellarex.customgamepad.common.mapping.GamepadMappingInput;
import com.bellarex.xbxplay.AndroidCompat;

public class LeftTriggerFragment extends MappingFragmentBase {
    public static final int SELECTED_INDEX;
    public CheckBox checkBox;

    @Override
    public final void onPause() {
        // super.onPause runs even without a listener. checkBox is assigned only in onCreateView, so
        // this must run after onCreateView has built a view.
        super.onPause();
        // The state is sent on every pause, whether or not the checkbox changed.
        if (this.listener != null) {
            MappingControlInterface mappingControlInterface = this.listener;
            mappingControlInterface.setButtonState(GamepadMappingInput.LT_BUTTON, this.checkBox.isChecked());
        }
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // A null container yields no view, and checkBox is then left unassigned.
        if(viewGroup == null) {
            return null;
        } else {
            // attachToRoot is false because the fragment framework adds the returned view to the
            // container itself.
            View view = layoutInflater.inflate(2131492946, viewGroup, false);
            ImageView imageView = (ImageView)view.findViewById(2131296390);
            TextView textView = (TextView)view.findViewById(2131296609);
            // Both buttons and the checkbox must exist in the layout, since they are used without
            // the null checks given to the image and text views.
            Button button = (Button)view.findViewById(2131296823);
            button.setOnClickListener(new LeftTriggerFragmentClickListener(this, 0));
            Button button2 = (Button)view.findViewById(2131296370);
            button2.setOnClickListener(new LeftTriggerFragmentClickListener(this, 1));
            this.checkBox = (CheckBox)view.findViewById(2131296417);
            // Each mapping fragment passes its own code to ActionCheckedChangeListener along with
            // itself; this one passes 7.
            this.checkBox.setOnCheckedChangeListener(new com.google.android.material.chip.ActionCheckedChangeListener(7, this));
            if(imageView != null) {
                imageView.setBackgroundResource(2131230939);
            }

            if(textView != null) {
                Resources resources = view.getResources();
                // Every mapping fragment fills the same format string resource with its own label,
                // here L2.
                textView.setText(resources.getString(2131886426, new Object[]{"L2"}));
            }

            // On API 29 and above the first button and the checkbox take the icon from
            // AndroidCompat.getSystemIcon; any exception is logged and the view is still returned.
            if(Build.VERSION.SDK_INT >= 29) {
                try {
                    button.setPointerIcon(AndroidCompat.getSystemIcon(layoutInflater.getContext()));
                    this.checkBox.setPointerIcon(AndroidCompat.getSystemIcon(layoutInflater.getContext()));
                } catch (Exception e) {
                    Logger.error("Could not hide mouse pointer in fragment from mapping activity", e);
                }
            }

            return view;
        }
    }

    static {
        SELECTED_INDEX = 0;
    }
}
