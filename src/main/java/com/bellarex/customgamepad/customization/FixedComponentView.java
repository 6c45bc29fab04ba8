package com.bellarex.customgamepad.customization;

import android.content.Context;

import com.bellarex.customgamepad.model.GamepadComponentModel;

/**
 * A component that can be moved but not resized.
 */
public final class FixedComponentView extends GamepadComponentView {

    public FixedComponentView(Context context, GamepadComponentModel model, int defaultWidth, int defaultHeight) {
        super(context, model, defaultWidth, defaultHeight);
    }
}
