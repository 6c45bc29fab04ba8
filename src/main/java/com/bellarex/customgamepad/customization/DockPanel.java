/*
 * Builds a collapsible panel that docks to one edge of its parent and holds a list of gamepad
 * component models next to a toggle button. The constructor reads the dock position, initial open
 * state, list size, button image and animation duration from XML attributes or defaults, then adds
 * a list container and a button container in an order that keeps the list against the docked edge.
 * Clicking the button flips isPanelOpen and starts one of two translate animations on the list
 * container, and isAnimating blocks further clicks while it is set. applyAvailabilityRules lowers
 * the availability of a placed component and of linked list entries, and findComponent looks
 * entries up by type.
 */
package com.bellarex.customgamepad.customization;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.Nullable;

import com.bellarex.customgamepad.R;
import com.bellarex.customgamepad.enumeration.GamepadComponentType;
import com.bellarex.customgamepad.model.GamepadComponentModel;
import com.bellarex.xbxplay.enumeration.PanelPosition;
import androidx.core.content.ContextCompat;
import panel.PanelLayoutListener;
import app.gamepad.ui.ComponentListAdapter;
import app.gamepad.ui.DockItemLongClickListener;
import app.gamepad.util.DimenUtils;

import java.util.ArrayList;

/**
 * Dock panel listing gamepad components
 */
public class DockPanel extends LinearLayout {
    public final ArrayList<ComponentListener> items;
    /**
     * Its items are what the list view shows and what applyAvailabilityRules and findComponent
     * iterate over.
     */
    public final ComponentListAdapter<GamepadComponentModel> adapter;
    public final int panelSize;
    /**
     * Neither animation is assigned in the constructor, yet setButtonBehavior dereferences both on
     * every click, so each must be set before the toggle button is first pressed.
     */
    public TranslateAnimation openAnimation;
    public TranslateAnimation closeAnimation;
    public final int animationDuration;
    public final FrameLayout listContainer;
    public final FrameLayout buttonContainer;
    public final DockItemLongClickListener longClickListener;
    /**
     * Set once in the constructor; it decides orientation, gravity, child order and which axis
     * panelSize applies to.
     */
    public final PanelPosition dockPosition;
    public final PanelLayoutListener layoutListener;
    public final int panelButtonResId;
    /**
     * Toggled by the button before setButtonBehavior runs, so that method sees the new state.
     */
    public boolean isPanelOpen;
    /**
     * Raised by setButtonBehavior; while it is true the button's click handler returns without
     * toggling.
     */
    public boolean isAnimating = false;

    public DockPanel(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        items = new ArrayList<ComponentListener>();
        // Registered on the view tree observer as the last constructor step, so it is called on
        // layout passes of this panel.
        layoutListener = new PanelLayoutListener(this, 3);
        PanelPosition dockPosition1;
        // Attached to the list view below, so long presses on list rows go to this listener, which
        // holds a reference to the panel.
        longClickListener = new DockItemLongClickListener(this);

        if (attrs != null) {
            try {
                // When the attribute is absent, getAttributeValue yields null and parseInt throws.
                // An index outside PanelPosition.values() also throws. Both cases end in the LEFT
                // fallback below.
                int componentPosition = Integer.parseInt(attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "componentPosition"));
                dockPosition1 = PanelPosition.values()[componentPosition];
            } catch (Exception ex) {
                // Fall back to the default position (LEFT) if the attribute is missing or invalid
                dockPosition1 = PanelPosition.LEFT;
            }
            // Defaults when an attribute is absent: open, a 150 dp list, button image resource 0,
            // and an animation duration of 500.
            this.isPanelOpen = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res-auto", "isPanelOpen", true);
            this.panelSize = attrs.getAttributeIntValue("http://schemas.android.com/apk/res-auto", "panelSize", 150);
            this.panelButtonResId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "panelButtonResource", 0);
            this.animationDuration = attrs.getAttributeIntValue("http://schemas.android.com/apk/res-auto", "animationDuration", 500);
        } else {
            // Set default values
            dockPosition1 = PanelPosition.LEFT;
            isPanelOpen = true;
            this.panelSize = 150;
            this.panelButtonResId = 0;
            this.animationDuration = 500;
        }

        // The value goes through a local because the field is final while the try/catch assigns it
        // on two different paths.
        this.dockPosition = dockPosition1;

        // Manage position
        switch (dockPosition) {
            case LEFT:
                this.setOrientation(LinearLayout.HORIZONTAL);
                this.setGravity(Gravity.LEFT);
                break;
            case RIGHT:
                this.setOrientation(LinearLayout.HORIZONTAL);
                this.setGravity(Gravity.RIGHT);
                break;
            case TOP:
                this.setOrientation(LinearLayout.VERTICAL);
                this.setGravity(Gravity.TOP);
                break;
            case BOTTOM:
                this.setOrientation(LinearLayout.VERTICAL);
                this.setGravity(Gravity.BOTTOM);
                break;
        }

        // Init containers
        buttonContainer = new FrameLayout(this.getContext());
        listContainer = new FrameLayout(this.getContext());


        // Both calls read dockPosition, so they must stay after the field is assigned above.
        this.buttonContainer.setLayoutParams(getContainerLayoutParams());
        this.listContainer.setLayoutParams(getContainerLayoutParams());

        // Init Background drawable
        this.listContainer.setBackgroundResource(R.drawable.button_shape);

        // Manage open/close data by button
        ImageButton button = new ImageButton(this.getContext());

        button.setPadding(0, 0, 0, 0);
        FrameLayout.LayoutParams buttonLayout = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        // A fixed 15-pixel margin on each side of the toggle image inside its container.
        buttonLayout.setMargins(15, 15, 15, 15);
        button.setLayoutParams(buttonLayout);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setImageResource(panelButtonResId);
        button.setOnClickListener(v -> {
            // Check if we are still animating
            if (isAnimating)
                return;
            // Flip first: setButtonBehavior reads isPanelOpen to choose which animation to start.
            isPanelOpen = !isPanelOpen;
            setButtonBehavior();
        });
        buttonContainer.addView(button);

        // Add list view
        ListView listView = new ListView(this.getContext());
        // Sized from panelSize in dp along the docking axis; the other dimension fills the
        // container.
        ViewGroup.LayoutParams listviewLayout = getListViewLayoutParams();
        listView.setLayoutParams(listviewLayout);
        // The adapter starts with an empty list.
        adapter = new ComponentListAdapter<GamepadComponentModel>(this.getContext(), new ArrayList<GamepadComponentModel>());
        listView.setAdapter(adapter);

        listView.setDivider(new ColorDrawable(ContextCompat.getColor(this.getContext(), R.color.white)));
        // Divider height is in pixels and uses the white color resource.
        listView.setDividerHeight(3);

        listView.setOnItemLongClickListener(this.longClickListener);

        listContainer.addView(listView);

        // For RIGHT and BOTTOM the button is added first, for LEFT and TOP the list is; either way
        // the list ends up against the docked edge and the button on the inner side.
        if (this.dockPosition == PanelPosition.RIGHT || dockPosition == PanelPosition.BOTTOM) {
            this.addView(buttonContainer);
            this.addView(listContainer);
        } else {
            this.addView(listContainer);
            this.addView(buttonContainer);
        }

        // Set visibility
        this.listContainer.setVisibility((this.isPanelOpen) ? View.VISIBLE : View.GONE);

        // Manage onLayout process
        this.getViewTreeObserver().addOnGlobalLayoutListener(this.layoutListener);
    }

    /**
     * Callback type held in the items list; onComponentSelected receives the chosen model.
     */
    public interface ComponentListener {
        void onComponentSelected(GamepadComponentModel component);
    }

    /**
     * True for the ACTION_BUTTONS_ONE, ACTION_BUTTONS_TWO and ACTION_BUTTONS_FOUR types, which
     * applyAvailabilityRules lowers together.
     */
    public static boolean isActionButton(GamepadComponentModel component) {
        GamepadComponentType type = component.getComponentType();

        return type == GamepadComponentType.ACTION_BUTTONS_ONE
                || type == GamepadComponentType.ACTION_BUTTONS_TWO
                || type == GamepadComponentType.ACTION_BUTTONS_FOUR;
    }

    public static boolean isLeftShoulderRemote(GamepadComponentModel component) {
        return component.getComponentType() == GamepadComponentType.SHOULDER_BUTTON_LEFT_REMOTE;
    }

    public static boolean isLeftShoulderSingleRemote(GamepadComponentModel component) {
        return component.getComponentType() == GamepadComponentType.SHOULDER_BUTTON_LEFT_SINGLE_REMOTE;
    }

    public static boolean isRightShoulderRemote(GamepadComponentModel component) {
        return component.getComponentType() == GamepadComponentType.SHOULDER_BUTTON_RIGHT_REMOTE;
    }

    public static boolean isRightShoulderSingleRemote(GamepadComponentModel component) {
        return component.getComponentType() == GamepadComponentType.SHOULDER_BUTTON_RIGHT_SINGLE_REMOTE;
    }

    public static boolean isLeftVolumeRemote(GamepadComponentModel component) {
        return component.getComponentType() == GamepadComponentType.SOFTWARE_VOLUME_BUTTON_LEFT_REMOTE;
    }

    public static boolean isRightVolumeRemote(GamepadComponentModel component) {
        return component.getComponentType() == GamepadComponentType.SOFTWARE_VOLUME_BUTTON_RIGHT_REMOTE;
    }

    /**
     * Lowers availability for a placed component and for entries of linked types, then refreshes
     * the list. For an action button, every action-button entry in the adapter drops once, the
     * passed component only if it is one of those entries. A combined left or right shoulder
     * remote drops itself and every single-shoulder and volume remote entry on the same side; a
     * single-shoulder or volume remote drops itself and the combined shoulder remote entries on
     * its side. Any other type drops only itself. Example: placing SHOULDER_BUTTON_LEFT_REMOTE
     * lowers it and each SHOULDER_BUTTON_LEFT_SINGLE_REMOTE and SOFTWARE_VOLUME_BUTTON_LEFT_REMOTE
     * entry once.
     */
    public final void applyAvailabilityRules(GamepadComponentModel component) {
        if (isActionButton(component)) {
            for (GamepadComponentModel item : adapter.items) {
                if (!isActionButton(item)) continue;

                item.decreaseAvailability();
            }
        } else if (isLeftShoulderRemote(component)) {
            component.decreaseAvailability();

            for (GamepadComponentModel item : adapter.items) {
                if (!isLeftShoulderSingleRemote(item) && !isLeftVolumeRemote(item)) continue;

                item.decreaseAvailability();
            }
        } else if (isRightShoulderRemote(component)) {
            component.decreaseAvailability();

            for (GamepadComponentModel item : adapter.items) {
                if (!isRightShoulderSingleRemote(item) && !isRightVolumeRemote(item)) continue;

                item.decreaseAvailability();
            }
        } else if (isLeftShoulderSingleRemote(component) || isLeftVolumeRemote(component)) {
            component.decreaseAvailability();

            for (GamepadComponentModel item : adapter.items) {
                if (!isLeftShoulderRemote(item)) continue;

                item.decreaseAvailability();
            }
        } else if (isRightShoulderSingleRemote(component) || isRightVolumeRemote(component)) {
            component.decreaseAvailability();

            for (GamepadComponentModel item : adapter.items) {
                if (!isRightShoulderRemote(item)) continue;

                item.decreaseAvailability();
            }
        } else {
            component.decreaseAvailability();
        }

        // Without this the list view keeps showing the old availability values.
        adapter.notifyDataSetChanged();
    }

    /**
     * Linear scan in adapter order; returns the first entry of the given type, or null when the
     * adapter has none.
     */
    public final GamepadComponentModel findComponent(GamepadComponentType gamepadComponentType) {
        for (GamepadComponentModel model : this.adapter.items) {
            if (model.getComponentType() == gamepadComponentType) {
                return model;
            }
        }

        return null;
    }

    private ViewGroup.LayoutParams getContainerLayoutParams() {
        if (this.dockPosition == PanelPosition.LEFT || dockPosition == PanelPosition.RIGHT) {
            // Horizontal orientation, set height match parent and let width wrap content
            return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            // Vertical orientation, set width match parent and let height wrap content
            return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private ViewGroup.LayoutParams getListViewLayoutParams() {
        if (this.dockPosition == PanelPosition.LEFT || dockPosition == PanelPosition.RIGHT) {
            // LEFT and RIGHT docks take the list width from panelSize: panelSize 150 gives a list
            // 150 dp wide, converted to pixels, and as tall as its container.
            return new FrameLayout.LayoutParams(DimenUtils.dpToPx(this.getContext(), panelSize), ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DimenUtils.dpToPx(this.getContext(), panelSize));
        }
    }

    /**
     * Starts the transition for the already flipped isPanelOpen: when it is now true the list
     * container is made visible before closeAnimation runs on it; when false, openAnimation runs
     * and visibility is not changed here. isAnimating is raised in both branches so clicks are
     * ignored until it is cleared.
     */
    private void setButtonBehavior() {
        if (this.isPanelOpen) {
            this.isAnimating = true;
            this.listContainer.setVisibility(View.VISIBLE);
            this.listContainer.startAnimation(this.closeAnimation);
        } else {
            this.isAnimating = true;
            this.listContainer.startAnimation(this.openAnimation);
        }
        // Wait for animation
        this.openAnimation.setAnimationListener(new PanelAnimationListener(this));
        this.closeAnimation.setAnimationListener(new PanelAnimationListener(this));
    }
}
