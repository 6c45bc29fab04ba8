/*
 * Builds a panel that slides out from one edge: a LinearLayout holding a button strip (panelLayout
 * with panelButton) and a content container panelSize dp across. The constructor reads edge, open
 * state, size, resources and animation duration from XML attributes or defaults, and sets
 * orientation and gravity from the edge. It then calls initPanelContent and registers a
 * PanelLayoutListener that builds the slide animations after the first layout.
 * AnimationVisibilityListener later drives the animating flag and the container's visibility.
 */
package panel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bellarex.xbxplay.enumeration.PanelPosition;
import app.gamepad.util.DimenUtils;

public abstract class SlidingPanel extends LinearLayout {
    public boolean animating = false;
    public final int animationDuration;
    public final int backgroundResource;
    public final int buttonResource;
    public final boolean isPsRemotePlayPanel;
    public final ImageButton panelButton;
    public final RelativeLayout panelLayout;
    public final PanelPosition panelPosition;
    public final int panelSize;
    public final RelativeLayout containerLayout;
    public boolean isOpen;
    public final PanelLayoutListener layoutListener;
    public final boolean showMicrophoneButton;
    /**
     * Both animations stay null until the first global layout pass builds them.
     */
    public TranslateAnimation slideInAnimation;
    public TranslateAnimation slideOutAnimation;

    public static final int ID_PANEL = 0;

    /**
     * Called from this constructor after the button is added but before either layout joins this
     * view, so subclass fields set by initializers or the subclass constructor are not yet
     * assigned when it runs.
     */
    public abstract void initPanelContent();

    public SlidingPanel(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        PanelPosition left = PanelPosition.LEFT;
        PanelPosition bottom = PanelPosition.BOTTOM;
        // Created before the attributes are read, and registered at the end of the constructor.
        this.layoutListener = new PanelLayoutListener(this, 1);
        if (attributeSet != null) {
            PanelPosition position;
            try {
                // A non-numeric or missing value gives LEFT, because parseInt(null) throws
                // NumberFormatException.
                position = PanelPosition.values()[Integer.parseInt(attributeSet.getAttributeValue("http://schemas.android.com/apk/res-auto", "panelPosition"))];
            } catch (Exception unused) {
                position = left;
            }
            this.panelPosition = position;
            // Missing attributes get the same defaults as the no-attribute branch: open, 150 dp,
            // resource 0, 500 ms, and both flags true.
            this.isOpen = attributeSet.getAttributeBooleanValue("http://schemas.android.com/apk/res-auto", "isPanelOpen", true);
            this.panelSize = attributeSet.getAttributeIntValue("http://schemas.android.com/apk/res-auto", "panelSize", 150);
            this.backgroundResource = attributeSet.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "panelBackgroundResource", 0);
            this.buttonResource = attributeSet.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "panelButtonResource", 0);
            this.animationDuration = attributeSet.getAttributeIntValue("http://schemas.android.com/apk/res-auto", "animationDuration", 500);
            this.showMicrophoneButton = attributeSet.getAttributeBooleanValue("http://schemas.android.com/apk/res-auto", "showMicrophoneButton", true);
            this.isPsRemotePlayPanel = attributeSet.getAttributeBooleanValue("http://schemas.android.com/apk/res-auto", "isPSRemotePlayPanel", true);
        } else {
            this.panelPosition = left;
            this.isOpen = true;
            this.panelSize = 150;
            this.backgroundResource = 0;
            this.buttonResource = 0;
            this.animationDuration = 500;
            this.showMicrophoneButton = true;
            this.isPsRemotePlayPanel = true;
        }
        // Ordinal 0 gives a horizontal row with left gravity, 1 horizontal with right, 2 vertical
        // with top, and 3 vertical with bottom; gravity values 3, 5, 48 and 80 are Gravity.LEFT,
        // RIGHT, TOP and BOTTOM.
        int ordinal = this.panelPosition.ordinal();
        if (ordinal != 0) {
            if (ordinal != 1) {
                if (ordinal == 2) {
                    setOrientation(1);
                    setGravity(48);
                } else if (ordinal == 3) {
                    setOrientation(1);
                    setGravity(80);
                }
            } else {
                setOrientation(0);
                setGravity(5);
            }
        } else {
            setOrientation(0);
            setGravity(3);
        }
        this.panelLayout = new RelativeLayout(getContext());
        this.containerLayout = new RelativeLayout(getContext());
        this.panelLayout.setLayoutParams(getPanelLayoutParams());
        this.containerLayout.setLayoutParams(getContainerLayoutParams());
        this.containerLayout.setBackgroundResource(this.backgroundResource);
        this.panelButton = new ImageButton(getContext());
        this.panelButton.setPadding(0, 0, 0, 0);
        // -2 is WRAP_CONTENT and rule 13 is CENTER_IN_PARENT, so the button is centred in its
        // strip with 15 px margins.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-2, -2);
        layoutParams.addRule(13, -1);
        layoutParams.setMargins(15, 15, 15, 15);
        this.panelButton.setLayoutParams(layoutParams);
        this.panelButton.setBackgroundColor(0);
        this.panelButton.setImageResource(this.buttonResource);
        this.panelButton.setOnClickListener(new com.google.android.material.datepicker.ActionClickListener(1, this));
        this.panelLayout.addView(this.panelButton);
        initPanelContent();
        setClickable(false);
        PanelPosition panelPosition = this.panelPosition;
        // For RIGHT and BOTTOM the strip is added before the container, otherwise after it, so the
        // container always sits against the panel's edge and the button strip on the inner side.
        if (panelPosition == PanelPosition.RIGHT || panelPosition == bottom) {
            addView(this.panelLayout);
            addView(this.containerLayout);
        } else {
            addView(this.containerLayout);
            addView(this.panelLayout);
        }
        getViewTreeObserver().addOnGlobalLayoutListener(this.layoutListener);
    }

    private ViewGroup.LayoutParams getPanelLayoutParams() {
        PanelPosition panelPosition = this.panelPosition;
        // At a side edge the strip wraps its width and fills the height; at the top or bottom it
        // fills the width and wraps its height.
        return (panelPosition == PanelPosition.LEFT || panelPosition == PanelPosition.RIGHT) ? new LinearLayout.LayoutParams(-2, -1) : new ViewGroup.LayoutParams(-1, -2);
    }

    private ViewGroup.LayoutParams getContainerLayoutParams() {
        PanelPosition panelPosition = this.panelPosition;
        // Across the edge the container is panelSize converted from dp to pixels; along the edge
        // it fills the parent.
        return (panelPosition == PanelPosition.LEFT || panelPosition == PanelPosition.RIGHT) ? new ViewGroup.LayoutParams(DimenUtils.dpToPx(getContext(), this.panelSize), -1) : new ViewGroup.LayoutParams(-1, DimenUtils.dpToPx(getContext(), this.panelSize));
    }

    public int getPanelSize() {
        // Returns the converted pixel value, the same computation used for the container's size,
        // not the raw dp attribute.
        return DimenUtils.dpToPx(getContext(), this.panelSize);
    }

    public ImageButton getPanelButton() {
        return this.panelButton;
    }
}
