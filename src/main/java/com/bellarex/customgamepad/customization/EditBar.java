/*
 * Builds an edit toolbar from code with two full-size panels stacked on each other: a dock panel
 * with up and down arrow buttons, and an edit panel with reset, an edit/selection mode toggle and
 * accept. It starts with only the dock panel showing. Button clicks go to EditBarClickListener
 * instances, each given an integer code. The toggle reports through a separate checked-change
 * listener. As a DragSurfaceLayout child, it reports its edges and, when told it overlaps
 * something, moves to the opposite horizontal side of its parent.
 */
package com.bellarex.customgamepad.customization;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.bellarex.customgamepad.R;
import com.bellarex.customgamepad.enumeration.DragMode;
import androidx.core.content.ContextCompat;
import app.gamepad.ui.EditBarClickListener;

import java.util.ArrayList;

public class EditBar extends RelativeLayout implements DragSurfaceLayout.DragSurfaceChild {

    public static final int INITIAL_MODE = 0;

    public final RelativeLayout editPanel;
    public final RelativeLayout dockPanel;
    public final ImageButton acceptButton;
    public final ToggleButton editToggle;
    public final ImageButton resetButton;
    public final ImageButton upButton;
    public final ImageButton downButton;

    /**
     * Registered EditBarListener callbacks. Nothing in this class adds to or clears the list, so
     * callers manage registration directly on this public field.
     */
    public final ArrayList<EditBarListener> dragListeners = new ArrayList<>();

    public EditBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        final LayoutParams dockPanelLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        dockPanel = new RelativeLayout(getContext());
        dockPanel.setLayoutParams(dockPanelLayoutParams);

        upButton = new ImageButton(getContext());
        upButton.setBackgroundResource(R.drawable.ic_arrow_up_white_24dp);
        final LayoutParams upButtonLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // setMargins takes raw pixels, not dp, so this 25-pixel gap from the top edge looks
        // smaller on denser screens.
        upButtonLayoutParams.setMargins(0, 25, 0, 0);
        upButtonLayoutParams.addRule(ALIGN_PARENT_TOP);
        upButtonLayoutParams.addRule(CENTER_IN_PARENT);
        upButton.setLayoutParams(upButtonLayoutParams);
        // One listener class serves all four buttons, which differ only by the integer passed
        // here: 0 for up, 2 for down, 3 for reset and 1 for accept.
        upButton.setOnClickListener(new EditBarClickListener(this, 0));

        downButton = new ImageButton(getContext());
        downButton.setBackgroundResource(R.drawable.ic_arrow_down_white_24dp);
        final LayoutParams downButtonLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        downButtonLayoutParams.setMargins(0, 0, 0, 25);
        downButtonLayoutParams.addRule(ALIGN_PARENT_BOTTOM);
        downButtonLayoutParams.addRule(CENTER_IN_PARENT);
        downButton.setLayoutParams(downButtonLayoutParams);
        downButton.setOnClickListener(new EditBarClickListener(this, 2));

        dockPanel.addView(upButton);
        dockPanel.addView(downButton);

        final LayoutParams editPanelLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        editPanel = new RelativeLayout(getContext());
        editPanel.setLayoutParams(editPanelLayoutParams);

        resetButton = new ImageButton(getContext());
        resetButton.setBackgroundResource(R.drawable.ic_clear_white_24dp);
        final LayoutParams resetButtonLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        resetButtonLayoutParams.setMargins(0, 25, 0, 0);
        resetButtonLayoutParams.addRule(ALIGN_PARENT_TOP);
        resetButtonLayoutParams.addRule(CENTER_IN_PARENT);
        resetButton.setLayoutParams(resetButtonLayoutParams);
        resetButton.setOnClickListener(new EditBarClickListener(this, 3));

        editToggle = new ToggleButton(getContext());
        // The starting text matches the off text because a new ToggleButton is unchecked; the on
        // text replaces it once the toggle is checked.
        editToggle.setText(getResources().getString(R.string.customizable_edit_edit_mode));
        editToggle.setTextColor(ContextCompat.getColor(getContext(), R.color.customizable_component_foreground_edit_mode));
        editToggle.setTextOn(getResources().getString(R.string.customizable_edit_selection_mode));
        editToggle.setTextOff(getResources().getString(R.string.customizable_edit_edit_mode));
        editToggle.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getContext(), R.drawable.ic_mode_edit_white_24dp), null, null);
        // Resource id 0 clears the default toggle background, leaving just the icon drawn above
        // the text.
        editToggle.setBackgroundResource(0);
        final LayoutParams toggleLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        toggleLayoutParams.addRule(CENTER_IN_PARENT);
        editToggle.setLayoutParams(toggleLayoutParams);
        // Checked changes go to a different listener class than the buttons, built with the code 2
        // and this bar.
        editToggle.setOnCheckedChangeListener(new com.google.android.material.chip.ActionCheckedChangeListener(2, this));


        acceptButton = new ImageButton(getContext());
        acceptButton.setBackgroundResource(R.drawable.ic_check_box_white_24dp);
        final LayoutParams acceptButtonLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        acceptButtonLayoutParams.setMargins(0, 0, 0, 25);
        acceptButtonLayoutParams.addRule(ALIGN_PARENT_BOTTOM);
        acceptButtonLayoutParams.addRule(CENTER_IN_PARENT);
        acceptButton.setLayoutParams(acceptButtonLayoutParams);
        acceptButton.setOnClickListener(new EditBarClickListener(this, 1));

        editPanel.addView(resetButton);
        editPanel.addView(editToggle);
        editPanel.addView(acceptButton);

        // The dock panel is added first and the edit panel second, so the edit panel draws on top.
        // Hiding it with GONE at the start leaves the arrows as the only visible controls.
        this.addView(dockPanel);
        this.addView(editPanel);
        editPanel.setVisibility(GONE);
        dockPanel.setVisibility(VISIBLE);
    }

    @Override
    public final void setOverlapping(boolean newOverlapping) {
        // When the flag is false nothing is undone, so the bar keeps whichever alignment it last
        // switched to.
        if (newOverlapping) {
            final LayoutParams self = (LayoutParams) getLayoutParams();
            // if right aligned, change to left aligned and vice versa
            if (self.getRules()[RelativeLayout.ALIGN_PARENT_RIGHT] == RelativeLayout.TRUE) {
                // addRule with 0 removes a rule, so the bar never carries left and right alignment
                // at once. Anything not right-aligned, including a bar with no horizontal rule,
                // ends up right-aligned.
                self.addRule(ALIGN_PARENT_RIGHT, 0);
                self.addRule(ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            } else {
                self.addRule(ALIGN_PARENT_LEFT, 0);
                self.addRule(ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            }
            // Reassigning the same params object requests a new layout with the swapped rules.
            // bringToFront then raises the bar above its siblings in drawing order.
            setLayoutParams(self);
            this.bringToFront();
        }
    }

    /**
     * The edge getters return positions relative to the parent from the last layout pass. Before
     * the first layout they are all 0.
     */
    @Override
    public int getBottomOfView() {
        return getBottom();
    }

    @Override
    public int getLeftOfView() {
        return getLeft();
    }

    @Override
    public int getRightOfView() {
        return getRight();
    }

    @Override
    public int getTopOfView() {
        return getTop();
    }

    /**
     * Callbacks for the bar's actions: one each for up, down, reset and accept, plus a mode change
     * that carries a DragMode value.
     */
    public interface EditBarListener {
        void onMoveUp();

        void onMoveDown();

        void onReset();

        void onModeChanged(DragMode mode);

        void onAccept();
    }

    /**
     * INVISIBLE hides the accept button and stops touches reaching it, but it keeps its place in
     * the layout.
     */
    public void setAcceptableStatus(boolean acceptable) {
        final int visibility = acceptable ? View.VISIBLE : View.INVISIBLE;
        acceptButton.setVisibility(visibility);
    }
}
