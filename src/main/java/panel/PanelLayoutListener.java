/*
 * Finishes building one of four panel kinds once its first layout pass has given it real sizes,
 * unregistering itself at the start of each branch so the work runs once per registration. type
 * picks the branch. Action and shoulder button views get ImageButtons sized from their width and
 * height percentages. The sliding panel and dock panel get open and close TranslateAnimations
 * sized from their measured containers. All results are written straight onto the target view:
 * added child views, button lists and animation fields.
 */
package panel;

import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import app.gamepad.layout.LayoutDesign;
import app.gamepad.layout.RemoteStyle;
import app.gamepad.ui.VisibilityAnimationListener;

import com.bellarex.customgamepad.customization.DockPanel;

import java.util.ArrayList;

public final class PanelLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    // 0: action buttons, 1: sliding panel, 2: shoulder buttons, otherwise dock panel
    public final int type;
    /**
     * Cast in onGlobalLayout to the class implied by type, so a container and type that don't
     * match throw ClassCastException.
     */
    public final ViewGroup container;

    public PanelLayoutListener(ViewGroup container, int type) {
        this.type = type;
        this.container = container;
    }

    @Override
    public final void onGlobalLayout() {
        // The two styles are compared in the button branches to choose between two id sets.
        RemoteStyle psRemote = RemoteStyle.PS_REMOTE;
        RemoteStyle xboxRemote = RemoteStyle.XBOX_REMOTE;
        int type = this.type;
        // 8 is View.GONE; the sliding panel branch switches it to 0, View.VISIBLE, when the panel
        // is open.
        int hidden = 8;
        ViewGroup target = this.container;
        switch (type) {
            case 0:
                ActionButtonsView actionButtons = (ActionButtonsView) target;
                // Removing first keeps later layout passes from adding another set of buttons; the
                // object removed must be the one the view registered.
                actionButtons.getViewTreeObserver().removeOnGlobalLayoutListener(actionButtons.layoutListener);
                // The scale is the mean of the two percentages as a fraction: heightPercent 100
                // and widthPercent 60 give 0.8, so the 30 base size becomes 24 px and the 3 margin
                // 2.4, truncated to 2 below.
                float scale = (actionButtons.heightPercent + actionButtons.widthPercent) * 0.5f / 100.0f;
                float buttonSize = 30.0f * scale;
                float buttonMargin = 3.0f * scale;
                ActionButtonsView.ActionButtonsConfig config = actionButtons.config;
                // Ordinal 0 keeps four buttons with margin 2 times scale. Ordinal 1 gives two
                // buttons of 38 times scale with margin 9 times scale. Ordinal 2 gives one button
                // of 48 times scale with no margin. Any other ordinal keeps four buttons at the
                // base 30 and 3.
                int ordinal = config.layout.ordinal();
                int buttonCount;
                if (ordinal != 0) {
                    if (ordinal == 1) {
                        buttonCount = 2;
                        buttonSize = 38.0f * scale;
                        buttonMargin = 9.0f * scale;
                    } else if (ordinal != 2) {
                        buttonCount = 4;
                    } else {
                        buttonMargin = 0.0f;
                        buttonCount = 1;
                        buttonSize = 48.0f * scale;
                    }
                } else {
                    buttonCount = 4;
                    buttonMargin = 2.0f * scale;
                }
                boolean sameRemote = psRemote.equals(xboxRemote);
                // Indexes 0 to 3 are written, so the array must hold at least four entries. When
                // the two remote styles compare equal the ids are 1, 2, 4 and 8, otherwise 16, 32,
                // 64 and 128.
                int[] buttonIds = actionButtons.buttonIds;
                if (sameRemote) {
                    buttonIds[0] = 1;
                    buttonIds[1] = 2;
                    buttonIds[2] = 4;
                    buttonIds[3] = 8;
                } else {
                    buttonIds[0] = 16;
                    buttonIds[1] = 32;
                    buttonIds[2] = 64;
                    buttonIds[3] = 128;
                }
                for (int i = 0; i < buttonCount; i++) {
                    ArrayList arrayList = actionButtons.backgroundResources;
                    // Missing background entries fall back to one fixed drawable, so a short list
                    // still yields buttonCount buttons.
                    int backgroundRes = i < arrayList.size() ? ((Integer) arrayList.get(i)).intValue() : 2131230850;
                    int sizePx = (int) buttonSize;
                    int marginPx = (int) buttonMargin;
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(sizePx, sizePx);
                    // Placement is chosen by layout constant, not by ordinal. In the four-button
                    // layout, index 0 sits bottom centre, 1 right, 2 left and 3 top, each inset by
                    // the margin from its edge. The rule numbers are RelativeLayout's
                    // ALIGN_PARENT_* and CENTER_* constants, and -1 is RelativeLayout.TRUE.
                    if (config.layout == ActionButtonsView.ActionButtonsLayout.FOUR_BUTTONS_LAYOUT) {
                        if (i != 0) {
                            if (i != 1) {
                                if (i != 2) {
                                    if (i == 3) {
                                        params.addRule(14, -1);
                                        params.addRule(10, -1);
                                        params.topMargin = marginPx;
                                    }
                                } else {
                                    params.addRule(15, -1);
                                    params.addRule(9, -1);
                                    params.leftMargin = marginPx;
                                }
                            } else {
                                params.addRule(15, -1);
                                params.addRule(11, -1);
                                params.rightMargin = marginPx;
                            }
                        } else {
                            params.addRule(14, -1);
                            params.addRule(12, -1);
                            params.bottomMargin = marginPx;
                        }
                    } else if (config.layout == ActionButtonsView.ActionButtonsLayout.TWO_BUTTONS_LAYOUT) {
                        if (i != 0) {
                            if (i == 1) {
                                params.addRule(11, -1);
                                params.addRule(10, -1);
                                params.rightMargin = marginPx;
                                params.topMargin = marginPx;
                            }
                        } else {
                            params.addRule(9, -1);
                            params.addRule(12, -1);
                            params.leftMargin = marginPx;
                            params.bottomMargin = marginPx;
                        }
                    } else {
                        // Any other layout centres each button both ways, so several buttons here
                        // would overlap.
                        params.addRule(15, -1);
                        params.addRule(14, -1);
                    }
                    ImageButton imageButton = new ImageButton(actionButtons.getContext());
                    // Indexes past 3 reuse the first id; with at most four buttons, index 3 is the
                    // highest reached.
                    imageButton.setId(i <= 3 ? buttonIds[i] : buttonIds[0]);
                    // Non-clickable buttons do not consume touches themselves, leaving them to the
                    // parent view.
                    imageButton.setClickable(false);
                    imageButton.setBackgroundResource(backgroundRes);
                    imageButton.setLayoutParams(params);
                    actionButtons.addView(imageButton);
                    // buttonViews keeps each created button in creation order, alongside the view
                    // hierarchy.
                    actionButtons.buttonViews.add(imageButton);
                }
                break;
            case 1:
                SlidingPanel slidingPanel = (SlidingPanel) target;
                // The animations need the measured container, which is why they are built here and
                // not in the constructor: before layout, getWidth and getHeight return 0.
                slidingPanel.getViewTreeObserver().removeOnGlobalLayoutListener(slidingPanel.layoutListener);
                // Ordinals 0 and 1 move horizontally by the container width (0 negative, 1
                // positive), and 2 and 3 move vertically by its height (2 negative, 3 positive).
                // For a 300 px wide container at ordinal 0, slideIn moves from 0 to -300 and
                // slideOut from -300 back to 0; other ordinals leave both fields as they were.
                int ordinal2 = slidingPanel.panelPosition.ordinal();
                if (ordinal2 == 0) {
                    slidingPanel.slideInAnimation = new TranslateAnimation(0.0f, -slidingPanel.containerLayout.getWidth(), 0.0f, 0.0f);
                    slidingPanel.slideOutAnimation = new TranslateAnimation(-slidingPanel.containerLayout.getWidth(), 0.0f, 0.0f, 0.0f);
                } else if (ordinal2 != 1) {
                    if (ordinal2 != 2) {
                        if (ordinal2 == 3) {
                            slidingPanel.slideInAnimation = new TranslateAnimation(0.0f, 0.0f, 0.0f, slidingPanel.containerLayout.getHeight());
                            slidingPanel.slideOutAnimation = new TranslateAnimation(0.0f, 0.0f, slidingPanel.containerLayout.getHeight(), 0.0f);
                        }
                    } else {
                        slidingPanel.slideInAnimation = new TranslateAnimation(0.0f, 0.0f, 0.0f, -slidingPanel.containerLayout.getHeight());
                        slidingPanel.slideOutAnimation = new TranslateAnimation(0.0f, 0.0f, -slidingPanel.containerLayout.getHeight(), 0.0f);
                    }
                } else {
                    slidingPanel.slideInAnimation = new TranslateAnimation(0.0f, slidingPanel.containerLayout.getWidth(), 0.0f, 0.0f);
                    slidingPanel.slideOutAnimation = new TranslateAnimation(slidingPanel.containerLayout.getWidth(), 0.0f, 0.0f, 0.0f);
                }
                slidingPanel.slideInAnimation.setDuration(slidingPanel.animationDuration);
                slidingPanel.slideOutAnimation.setDuration(slidingPanel.animationDuration);
                slidingPanel.slideInAnimation.setInterpolator(new AccelerateInterpolator());
                slidingPanel.slideOutAnimation.setInterpolator(new AccelerateInterpolator());
                // slideIn hides the container with GONE when it ends, and slideOut shows it when
                // it starts, so the container stays visible for the whole of either movement.
                slidingPanel.slideInAnimation.setAnimationListener(new AnimationVisibilityListener(slidingPanel, true, 8));
                slidingPanel.slideOutAnimation.setAnimationListener(new AnimationVisibilityListener(slidingPanel, false, 0));
                // An open panel is raised above its siblings and made visible; a closed one is
                // hidden with GONE, which also frees its space in the layout.
                if (slidingPanel.isOpen) {
                    slidingPanel.bringToFront();
                }
                RelativeLayout relativeLayout = slidingPanel.containerLayout;
                if (slidingPanel.isOpen) {
                    hidden = 0;
                }
                relativeLayout.setVisibility(hidden);
                break;
            case 2:
                ShoulderButtonView shoulder = (ShoulderButtonView) target;
                shoulder.getViewTreeObserver().removeOnGlobalLayoutListener(shoulder.layoutListener);
                // Same scale rule as the action buttons: scale 0.8 gives 40 px buttons with a 7 px
                // margin after truncation.
                float scale2 = (shoulder.heightPercent + shoulder.widthPercent) * 0.5f / 100.0f;
                float buttonSize2 = 50.0f * scale2;
                float buttonMargin2 = 9.0f * scale2;
                for (int i2 = 0; i2 < 2; i2++) {
                    ArrayList arrayList2 = shoulder.buttonIds;
                    int size = arrayList2.size();
                    ShoulderButtonView.ShoulderButtonConfig config2 = shoulder.config;
                    // Entries of shoulder.buttonIds serve as background resources; past the end of
                    // the list, the fallback drawable depends on config2.design.
                    int backgroundRes2 = i2 < size ? ((Integer) arrayList2.get(i2)).intValue() : config2.design == LayoutDesign.PS_DESIGN ? 2131231299 : config2.design == LayoutDesign.PS_REMOTE_DESIGN ? 2131231327 : config2.design == LayoutDesign.XBOX_DESIGN ? 2131231301 : 2131231329;
                    int sizePx2 = (int) buttonSize2;
                    int marginPx2 = (int) buttonMargin2;
                    RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(sizePx2, sizePx2);
                    // When mirrored, index 0 goes top-left and index 1 bottom-right; otherwise
                    // index 0 goes bottom-left and index 1 top-right.
                    if (config2.mirrored) {
                        if (i2 != 0) {
                            if (i2 == 1) {
                                params2.addRule(11, -1);
                                params2.addRule(12, -1);
                                params2.rightMargin = marginPx2;
                                params2.bottomMargin = marginPx2;
                            }
                        } else {
                            params2.addRule(9, -1);
                            params2.addRule(10, -1);
                            params2.leftMargin = marginPx2;
                            params2.topMargin = marginPx2;
                        }
                    } else if (i2 != 0) {
                        if (i2 == 1) {
                            params2.addRule(11, -1);
                            params2.addRule(10, -1);
                            params2.rightMargin = marginPx2;
                            params2.topMargin = marginPx2;
                        }
                    } else {
                        params2.addRule(9, -1);
                        params2.addRule(12, -1);
                        params2.leftMargin = marginPx2;
                        params2.bottomMargin = marginPx2;
                    }
                    ImageButton imageButton2 = new ImageButton(shoulder.getContext());
                    // Mirrored gives 65536 for index 0 and, for index 1, 256 when the remotes
                    // compare equal or 4096 when they don't. Unmirrored gives 131072 and 512 when
                    // they compare equal, or 8192 and 131072 when they don't.
                    imageButton2.setId(config2.mirrored ? psRemote.equals(xboxRemote) ? i2 == 0 ? 65536 : 256 : i2 == 0 ? 65536 : 4096 : psRemote.equals(xboxRemote) ? i2 == 0 ? 131072 : 512 : i2 == 0 ? 8192 : 131072);
                    imageButton2.setClickable(false);
                    imageButton2.setBackgroundResource(backgroundRes2);
                    imageButton2.setLayoutParams(params2);
                    shoulder.addView(imageButton2);
                    shoulder.buttonViews.add(imageButton2);
                }
                break;
            default:
                // The dock panel uses the same ordinal-to-direction rule on listContainer as the
                // sliding panel, but leaves the container's visibility untouched.
                DockPanel panel = (DockPanel) target;
                panel.getViewTreeObserver().removeOnGlobalLayoutListener(panel.layoutListener);
                int ordinal3 = panel.dockPosition.ordinal();
                if (ordinal3 == 0) {
                    panel.openAnimation = new TranslateAnimation(0.0f, -panel.listContainer.getWidth(), 0.0f, 0.0f);
                    panel.closeAnimation = new TranslateAnimation(-panel.listContainer.getWidth(), 0.0f, 0.0f, 0.0f);
                } else if (ordinal3 != 1) {
                    if (ordinal3 != 2) {
                        if (ordinal3 == 3) {
                            panel.openAnimation = new TranslateAnimation(0.0f, 0.0f, 0.0f, panel.listContainer.getHeight());
                            panel.closeAnimation = new TranslateAnimation(0.0f, 0.0f, panel.listContainer.getHeight(), 0.0f);
                        }
                    } else {
                        panel.openAnimation = new TranslateAnimation(0.0f, 0.0f, 0.0f, -panel.listContainer.getHeight());
                        panel.closeAnimation = new TranslateAnimation(0.0f, 0.0f, -panel.listContainer.getHeight(), 0.0f);
                    }
                } else {
                    panel.openAnimation = new TranslateAnimation(0.0f, panel.listContainer.getWidth(), 0.0f, 0.0f);
                    panel.closeAnimation = new TranslateAnimation(panel.listContainer.getWidth(), 0.0f, 0.0f, 0.0f);
                }
                panel.openAnimation.setDuration(panel.animationDuration);
                panel.closeAnimation.setDuration(panel.animationDuration);
                panel.openAnimation.setInterpolator(new AccelerateInterpolator());
                panel.closeAnimation.setInterpolator(new AccelerateInterpolator());
                // VisibilityAnimationListener gets the same flag and visibility pairs as the
                // sliding panel's listeners.
                panel.openAnimation.setAnimationListener(new VisibilityAnimationListener(panel, true, 8));
                panel.closeAnimation.setAnimationListener(new VisibilityAnimationListener(panel, false, 0));
                if (panel.isPanelOpen) {
                    panel.bringToFront();
                }
                break;
        }
    }
}
