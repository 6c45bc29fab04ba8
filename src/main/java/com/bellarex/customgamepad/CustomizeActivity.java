/*
 * Runs the screen where a user places gamepad controls on a drag surface and stores the result as
 * a named profile, either for the local pad or, when the launching intent sets the remote flag,
 * for a remote pad. onCreate picks the component catalogue for the mode and layout flag, fills the
 * dock list, and holds back a profile-choice activity until the first layout pass. Its result
 * creates a new profile, builds one from a template with positions copied from reference views
 * already laid out here, or reloads a saved one. Only after an accepted result does the activity
 * join the dock and edit-bar listener lists. From then on, EditBar and DockPanel callbacks add
 * components, switch drag modes, toggle panel states and save through saveProfileToPreferences.
 */
package com.bellarex.customgamepad;

import static com.bellarex.customgamepad.enumeration.GamepadComponentType.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.gamepad.ui.ResizableComponentView;
import app.listeners.CustomizeDialogClickListener;
import app.listeners.CustomizeDragListener;
import app.listeners.DialogDismissListener;

import com.bellarex.customgamepad.customization.DockPanel;
import com.bellarex.customgamepad.customization.DragSurfaceLayout;
import com.bellarex.customgamepad.customization.EditBar;
import com.bellarex.customgamepad.customization.FixedComponentView;
import com.bellarex.customgamepad.customization.GamepadComponentView;
import com.bellarex.customgamepad.customization.GridOverlayView;
import com.bellarex.customgamepad.customization.HorizontalCenterComponentView;
import com.bellarex.customgamepad.customization.VerticalCenterComponentView;
import com.bellarex.customgamepad.enumeration.ActivityResult;
import com.bellarex.customgamepad.enumeration.CustomizeAction;
import com.bellarex.customgamepad.enumeration.DragMode;
import com.bellarex.customgamepad.enumeration.GamepadComponentType;
import com.bellarex.customgamepad.enumeration.IntentMsg;
import com.bellarex.customgamepad.enumeration.ProfileType;
import com.bellarex.customgamepad.model.GamepadComponentModel;
import com.bellarex.customgamepad.model.GamepadComponentProfileModel;
import com.bellarex.customgamepad.model.GamepadProfileModel;
import com.bellarex.customgamepad.preference.PreferenceManager;

import util.ComponentLayouts;
import util.UiUtils;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as listener for both the edit bar and the dock panel, but it is only added to their lists
 * in onActivityResult, so no add, save or mode callbacks reach it before a profile is accepted.
 * Most fields are public, and several listener objects are built with a reference to this
 * activity.
 */
public class CustomizeActivity extends Activity implements EditBar.EditBarListener, DockPanel.ComponentListener {

    /**
     * True when the launching intent asked for remote customization. It selects the remote
     * component catalogue, the remote drawables, the remote reference views and the remote create,
     * load and save calls on PreferenceManager, and it is forwarded to the profile dialog.
     */
    public boolean remote;
    public boolean pendingProfileDialog = true; // Con esto nos aseguramos de que el dialog del perfil se abra una sola vez
    /**
     * Set on the first accepted profile result, so the activity is added to the dock and edit-bar
     * listener lists only once, even if another CHOOSE_PROFILE result arrives later.
     */
    public boolean profileCreated = false;

    /**
     * Chooses between two component catalogues, two drawable variants for several types and two
     * template sets. With no extras bundle at all it is false; with a bundle that lacks the key it
     * is true.
     */
    public boolean usePlaystationLayout;
    public PreferenceManager preferences;
    public RelativeLayout rootLayout;
    public DragSurfaceLayout dragSurface;
    public DockPanel dockPanel;
    public EditBar editBar;
    /**
     * Name of the profile being edited, taken from the dialog result. Every save and every status
     * message uses it, so it stays null until a profile is accepted.
     */
    public String profileName;
    /**
     * Template label returned by the dialog. It is compared with the localized strings used as
     * keys in the template map, so a match needs both to come from the same string resources.
     */
    public String templateName;
    /**
     * Filled from ActivityResult.values() and indexed by requestCode. This maps back correctly
     * because the dialog is started with CHOOSE_PROFILE.ordinal() as its request code.
     */
    public ActivityResult[] activityResults;
    public Vibrator vibrator;
    /**
     * Smallest screen width in dp, which stays the same when the device rotates.
     * getComponentLayoutParams passes it to UiUtils.getScale and uses it for the 600 dp split of
     * the touch pad size.
     */
    public int screenWidthDp;

    public static final int DEFAULT_INDEX = 0;

    /**
     * Opens the profile dialog once the root layout has been laid out. The wait matters because
     * the template path in onActivityResult reads getX and getY of reference views, and those hold
     * real positions only after a layout pass.
     */
    public final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Removing itself first stops later layout passes, which run on resizes and visibility
            // changes, from calling back into this listener.
            rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            if (pendingProfileDialog) { // Nos aseguramos de que si este onGlobalLayoutListener se vuelve a ejecutar, el dialog no se cree de nuevo
                pendingProfileDialog = false;
                Intent intent = new Intent(CustomizeActivity.this, CreateProfileDialogActivity.class);
                intent.putExtra("IS_REMOTE_CUSTOMIZATION_INTENT", remote);
                // The result is handled in onActivityResult; a cancelled dialog there finishes
                // this activity.
                startActivityForResult(intent, ActivityResult.CHOOSE_PROFILE.ordinal());
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customize);

        // Cached once so onActivityResult can look up the enum constant by index without
        // rebuilding the array each time.
        activityResults = ActivityResult.values();

        Bundle bundle = getIntent().getExtras();
        // Both flags need an extras bundle; without one the activity runs in local mode with the
        // alternate layout.
        remote = bundle != null && bundle.getBoolean("IS_REMOTE_CUSTOMIZATION_INTENT", false);
        usePlaystationLayout = bundle != null && bundle.getBoolean("USE_PLAYSTATION_LAYOUT", true);

        preferences = PreferenceManager.getInstance(getApplicationContext());

        // May be null. Both vibration sites check for null and swallow exceptions from vibrate.
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        // Obtener el ancho mínimo de pantalla (dp)
        screenWidthDp = getResources().getConfiguration().smallestScreenWidthDp;
        // Kept as a field because the layout listener is registered on its tree observer and one
        // of the two top bars is removed from it below.
        rootLayout = findViewById(R.id.activity_customize_container);
        GridOverlayView gridOverlay = findViewById(R.id.grid_overlay);
        this.dragSurface = findViewById(R.id.drag_surface);
        // Gives the surface the overlay's cell width and height as a Point, so the surface works
        // with the same cell size the overlay draws.
        dragSurface.setGridCellSize(new Point(gridOverlay.getGridCellWidth(), gridOverlay.getGridCellHeight()));
        this.dockPanel = findViewById(R.id.dock_panel);
        editBar = findViewById(R.id.edit_bar);

        // Eliminamos la vista que no corresponde al modo actual
        if (remote) {
            // Only one of the two top bars belongs to the current mode; the other is removed from
            // the root layout so it neither shows nor takes space.
            View topBar = findViewById(2131296847);
            rootLayout.removeView(topBar);
        } else {
            View topBar = findViewById(2131296763);
            rootLayout.removeView(topBar);
        }

        // Inicializar las listas de componentes disponibles
        if (remote) {
            // Remote catalogue when usePlaystationLayout is true: joysticks, POV, three
            // action-button groups, the touch pad with its four companion buttons, two triggers,
            // and the remote-only shoulder, single shoulder and volume types, 19 entries. Each
            // entry holds its type, a pair of drawable resources and two float values.
            ArrayList<GamepadComponentModel> availableComponents = new ArrayList<>(Arrays.asList(
                    new GamepadComponentModel(JOYSTICK_MAIN, 1, 2131231098, 2131231097, 1.45f, 0.75f),
                    new GamepadComponentModel(JOYSTICK_SECOND, 1, 2131231102, 2131231101, 1.45f, 0.75f),
                    new GamepadComponentModel(POV, 1, 2131231012, 2131231011, 1.45f, 0.75f),
                    new GamepadComponentModel(ACTION_BUTTONS_FOUR, 1, 2131230867, 2131230864, 1.45f, 0.75f),
                    new GamepadComponentModel(ACTION_BUTTONS_TWO, 1, 2131230891, 2131230888, 1.45f, 0.75f),
                    new GamepadComponentModel(ACTION_BUTTONS_ONE, 1, 2131230879, 2131230876, 1.45f, 0.75f),
                    new GamepadComponentModel(TOUCH_PAD, 1, 2131231441, 2131231440, 2.5f, 0.9f),
                    new GamepadComponentModel(PS_BUTTON, 1, 2131231224, 2131231223, 2f, 0.65f),
                    new GamepadComponentModel(MICROPHONE_BUTTON, 1, 2131231143, 2131231144, 2f, 0.65f),
                    new GamepadComponentModel(OPTIONS_BUTTON, 1, 2131231206, 2131231205, 1.5f, 0.65f),
                    new GamepadComponentModel(SHARE_BUTTON, 1, 2131231253, 2131231252, 1.5f, 0.65f),
                    new GamepadComponentModel(TRIGGER_BUTTON_LEFT, 1, 2131231106, 2131231105, 1.5f, 0.65f),
                    new GamepadComponentModel(TRIGGER_BUTTON_RIGHT, 1, 2131231242, 2131231241, 1.5f, 0.65f),
                    new GamepadComponentModel(SHOULDER_BUTTON_LEFT_REMOTE, 1, 2131231320, 2131231318, 1.5f, 0.35f),
                    new GamepadComponentModel(SHOULDER_BUTTON_RIGHT_REMOTE, 1, 2131231369, 2131231367, 1.5f, 0.35f),
                    new GamepadComponentModel(SHOULDER_BUTTON_LEFT_SINGLE_REMOTE, 1, 2131231263, 2131231260, 1.5f, 0.6f),
                    new GamepadComponentModel(SHOULDER_BUTTON_RIGHT_SINGLE_REMOTE, 1, 2131231275, 2131231272, 1.5f, 0.6f),
                    new GamepadComponentModel(SOFTWARE_VOLUME_BUTTON_LEFT_REMOTE, 1, 2131231467, 2131231464, 1.5f, 0.6f),
                    new GamepadComponentModel(SOFTWARE_VOLUME_BUTTON_RIGHT_REMOTE, 1, 2131231475, 2131231472, 1.5f, 0.6f)
            ));

            // With the alternate layout the list is replaced, not edited. The touch pad,
            // PS_BUTTON, MICROPHONE_BUTTON, OPTIONS_BUTTON and SHARE_BUTTON give way to
            // XBOX_BUTTON, MENU_BUTTON and VIEW_BUTTON, the action groups and shoulder entries
            // switch to other drawable pairs, and 17 entries remain.
            if (!usePlaystationLayout) {
                availableComponents = new ArrayList<>(Arrays.asList(
                        new GamepadComponentModel(JOYSTICK_MAIN, 1, 2131231098, 2131231097, 1.45f, 0.75f),
                        new GamepadComponentModel(JOYSTICK_SECOND, 1, 2131231102, 2131231101, 1.45f, 0.75f),
                        new GamepadComponentModel(POV, 1, 2131231012, 2131231011, 1.45f, 0.75f),
                        new GamepadComponentModel(ACTION_BUTTONS_FOUR, 1, 2131230868, 2131230865, 1.45f, 0.75f),
                        new GamepadComponentModel(ACTION_BUTTONS_TWO, 1, 2131230892, 2131230889, 1.45f, 0.75f),
                        new GamepadComponentModel(ACTION_BUTTONS_ONE, 1, 2131230880, 2131230877, 1.45f, 0.75f),
                        new GamepadComponentModel(XBOX_BUTTON, 1, 2131231486, 2131231485, 2f, 0.65f),
                        new GamepadComponentModel(MENU_BUTTON, 1, 2131231140, 2131231139, 1.5f, 0.65f),
                        new GamepadComponentModel(VIEW_BUTTON, 1, 2131231461, 2131231460, 1.5f, 0.65f),
                        new GamepadComponentModel(TRIGGER_BUTTON_LEFT, 1, 2131231106, 2131231105, 1.5f, 0.65f),
                        new GamepadComponentModel(TRIGGER_BUTTON_RIGHT, 1, 2131231242, 2131231241, 1.5f, 0.65f),
                        new GamepadComponentModel(SHOULDER_BUTTON_LEFT_REMOTE, 1, 2131231321, 2131231319, 1.5f, 0.35f),
                        new GamepadComponentModel(SHOULDER_BUTTON_RIGHT_REMOTE, 1, 2131231370, 2131231368, 1.5f, 0.35f),
                        new GamepadComponentModel(SHOULDER_BUTTON_LEFT_SINGLE_REMOTE, 1, 2131231264, 2131231261, 1.5f, 0.6f),
                        new GamepadComponentModel(SHOULDER_BUTTON_RIGHT_SINGLE_REMOTE, 1, 2131231276, 2131231273, 1.5f, 0.6f),
                        new GamepadComponentModel(SOFTWARE_VOLUME_BUTTON_LEFT_REMOTE, 1, 2131231468, 2131231465, 1.5f, 0.6f),
                        new GamepadComponentModel(SOFTWARE_VOLUME_BUTTON_RIGHT_REMOTE, 1, 2131231476, 2131231473, 1.5f, 0.6f)
                ));
            }

            // The adapter is filled only while empty, so a list that already holds entries is
            // neither duplicated nor overwritten.
            if (dockPanel.adapter.items.isEmpty()) {
                for (GamepadComponentModel availableComponent : availableComponents) {
                    dockPanel.adapter.items.add(availableComponent);
                }
            }

        } else {
            // Local catalogue: the same joystick, POV, action and centre entries as remote mode
            // but with local drawable pairs, and with the plain SHOULDER_BUTTON and
            // SOFTWARE_VOLUME_BUTTON types instead of the remote shoulder, single shoulder and
            // volume types, 17 entries.
            ArrayList<GamepadComponentModel> availableComponents = new ArrayList<>(Arrays.asList(
                    new GamepadComponentModel(JOYSTICK_MAIN, 1, 2131231095, 2131231096, 1.45f, 0.75f),
                    new GamepadComponentModel(JOYSTICK_SECOND, 1, 2131231099, 2131231100, 1.45f, 0.75f),
                    new GamepadComponentModel(POV, 1, 2131231009, 2131231010, 1.45f, 0.75f),
                    new GamepadComponentModel(ACTION_BUTTONS_FOUR, 1, 2131230862, 2131230863, 1.45f, 0.75f),
                    new GamepadComponentModel(ACTION_BUTTONS_TWO, 1, 2131230886, 2131230887, 1.45f, 0.75f),
                    new GamepadComponentModel(ACTION_BUTTONS_ONE, 1, 2131230874, 2131230875, 1.45f, 0.75f),
                    new GamepadComponentModel(TOUCH_PAD, 1, 2131231438, 2131231439, 1.5f, 0.9f),
                    new GamepadComponentModel(PS_BUTTON, 1, 2131231221, 2131231222, 2f, 0.65f),
                    new GamepadComponentModel(MICROPHONE_BUTTON, 1, 2131231143, 2131231144, 2f, 0.65f),
                    new GamepadComponentModel(OPTIONS_BUTTON, 1, 2131231203, 2131231204, 1.5f, 0.65f),
                    new GamepadComponentModel(SHARE_BUTTON, 1, 2131231250, 2131231251, 1.5f, 0.65f),
                    new GamepadComponentModel(TRIGGER_BUTTON_LEFT, 1, 2131231103, 2131231104, 1.5f, 0.65f),
                    new GamepadComponentModel(TRIGGER_BUTTON_RIGHT, 1, 2131231239, 2131231240, 1.5f, 0.65f),
                    new GamepadComponentModel(SHOULDER_BUTTON_LEFT, 1, 2131231258, 2131231259, 1.5f, 0.6f),
                    new GamepadComponentModel(SHOULDER_BUTTON_RIGHT, 1, 2131231270, 2131231271, 1.5f, 0.6f),
                    new GamepadComponentModel(SOFTWARE_VOLUME_BUTTON_LEFT, 1, 2131231462, 2131231463, 1.5f, 0.6f),
                    new GamepadComponentModel(SOFTWARE_VOLUME_BUTTON_RIGHT, 1, 2131231470, 2131231471, 1.5f, 0.6f)
            ));

            // As in remote mode, the alternate layout swaps XBOX_BUTTON, MENU_BUTTON and
            // VIEW_BUTTON in for the touch pad and its four companion buttons, and moves the
            // action and shoulder entries to other drawables, leaving 15 entries.
            if (!usePlaystationLayout) {
                availableComponents = new ArrayList<>(Arrays.asList(
                        new GamepadComponentModel(JOYSTICK_MAIN, 1, 2131231095, 2131231096, 1.45f, 0.75f),
                        new GamepadComponentModel(JOYSTICK_SECOND, 1, 2131231099, 2131231100, 1.45f, 0.75f),
                        new GamepadComponentModel(POV, 1, 2131231009, 2131231010, 1.45f, 0.75f),
                        new GamepadComponentModel(ACTION_BUTTONS_FOUR, 1, 2131230869, 2131230866, 1.45f, 0.75f),
                        new GamepadComponentModel(ACTION_BUTTONS_TWO, 1, 2131230893, 2131230890, 1.45f, 0.75f),
                        new GamepadComponentModel(ACTION_BUTTONS_ONE, 1, 2131230881, 2131230878, 1.45f, 0.75f),
                        new GamepadComponentModel(XBOX_BUTTON, 1, 2131231483, 2131231484, 2f, 0.65f),
                        new GamepadComponentModel(MENU_BUTTON, 1, 2131231137, 2131231138, 1.5f, 0.65f),
                        new GamepadComponentModel(VIEW_BUTTON, 1, 2131231458, 2131231459, 1.5f, 0.65f),
                        new GamepadComponentModel(TRIGGER_BUTTON_LEFT, 1, 2131231103, 2131231104, 1.5f, 0.65f),
                        new GamepadComponentModel(TRIGGER_BUTTON_RIGHT, 1, 2131231239, 2131231240, 1.5f, 0.65f),
                        new GamepadComponentModel(SHOULDER_BUTTON_LEFT, 1, 2131231265, 2131231262, 1.5f, 0.6f),
                        new GamepadComponentModel(SHOULDER_BUTTON_RIGHT, 1, 2131231277, 2131231274, 1.5f, 0.6f),
                        new GamepadComponentModel(SOFTWARE_VOLUME_BUTTON_LEFT, 1, 2131231469, 2131231466, 1.5f, 0.6f),
                        new GamepadComponentModel(SOFTWARE_VOLUME_BUTTON_RIGHT, 1, 2131231477, 2131231474, 1.5f, 0.6f)
                ));
            }

            // Same guard as in remote mode: only an empty adapter list is filled.
            if (dockPanel.adapter.items.isEmpty()) {
                for (GamepadComponentModel availableComponent : availableComponents) {
                    dockPanel.adapter.items.add(availableComponent);
                }
            }
        }

        // Registered before any component view exists, so the drag listener is already in place
        // when the first component is added.
        dragSurface.dragSurfaceListeners.add(new CustomizeDragListener(this));

        //Ocultar barras de navegación y estado para la vista de edición
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);

        // Añadir el OnGlobalLayoutListener
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * Edit-bar callback that leaves edit mode. setActionState with IDLE clears the surface
     * selection and brings back the dock and the idle part of the edit bar.
     */
    @Override
    public final void onMoveUp() {
        setActionState(CustomizeAction.IDLE);
    }

    /**
     * Edit-bar callback that saves. Overlapping components block the save with a message and leave
     * hasChanges as it was. Otherwise it saves only when something changed or the surface is
     * empty, so pressing it on an unchanged, non-empty layout does nothing; a save is followed by
     * a 250 ms vibration and a message naming the profile.
     */
    @Override
    public final void onMoveDown() {
        if (dragSurface.hasOverlaps()) {
            UiUtils.showMessage(CustomizeActivity.this, getString(2131886503), ContextCompat.getColor(CustomizeActivity.this, 2131099703));
            return;
        }
        if (dragSurface.hasChanges || dragSurface.hasNoComponents()) {
            saveProfileToPreferences();
            // Runs after every save made here, with the saved name and the mode flag.
            onProfileChanged(profileName, remote);
            // Vibrar el dispositivo (en caso de que esté disponible)
            if (vibrator != null) {
                // Any exception from the vibrator is swallowed; the profile is already saved at
                // this point, and the message below still appears.
                try {
                    vibrator.vibrate(250L); // Vibrar el tiempo indicado en milisegundos
                } catch (Exception e) {
                    // Se ignoran los errores del servicio de vibración
                }
            }
            // String.format puts profileName into the saved-message text, so that string resource
            // needs one format placeholder.
            UiUtils.showMessage(CustomizeActivity.this, String.format(getString(2131886542), profileName), ContextCompat.getColor(CustomizeActivity.this, 2131099698));
        }
    }

    public void onProfileChanged(String profileName, boolean remote) {
        // - Empty method
    }

    /**
     * Passes the edit bar's chosen DragMode to the surface unchanged.
     */
    @Override
    public final void onModeChanged(DragMode mode) {
        dragSurface.setDragMode(mode);
    }

    /**
     * Only asks for confirmation. The reset itself runs in CustomizeDialogClickListener when the
     * positive button is pressed, and the negative button closes the dialog through
     * DialogDismissListener. The dialog is cancelable, so the back key closes it without a reset.
     */
    @Override
    public final void onReset() {
        // Mostrar modal de confirmación
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(2131886192));
        builder.setMessage(getString(2131886193)).setCancelable(true).setPositiveButton(getString(2131886607), new CustomizeDialogClickListener(this, 1)).setNegativeButton(getString(2131886390), new DialogDismissListener(2));
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Same confirmation pattern as onReset, with its own title, message and positive label; the
     * accepted action runs inside CustomizeDialogClickListener, and cancelling or the negative
     * button leaves the layout untouched.
     */
    @Override
    public final void onAccept() {
        // Mostrar modal de confirmación
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(2131886492));
        builder.setMessage(getString(2131886493)).setCancelable(true).setPositiveButton(getString(2131886491), new CustomizeDialogClickListener(this, 2)).setNegativeButton(getString(2131886390), new DialogDismissListener(3));
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Dock callback for a picked component: a 70 ms vibration, the dock list closed, then a new
     * view added. Its params come from getComponentLayoutParams, which carry only width and height
     * and no margins.
     */
    @Override
    public final void onComponentSelected(GamepadComponentModel gamepadComponentModel) {
        // Vibrar el dispositivo (en caso de que esté disponible)
        if (vibrator != null) {
            try {
                vibrator.vibrate(70L); // Vibrar el tiempo indicado en milisegundos
            } catch (Exception e) {
                // Se ignoran los errores del servicio de vibración
            }
        }
        // Cerrar el panel si no se está animando
        if (!dockPanel.isAnimating) {
            // While the panel is animating this step is skipped, so isPanelOpen and the list
            // visibility keep their current values.
            dockPanel.listContainer.setVisibility(View.GONE);
            dockPanel.isPanelOpen = false;
        }
        addComponentView(gamepadComponentModel, getComponentLayoutParams(gamepadComponentModel.getComponentType()));
    }

    /**
     * Gives the default size for a component type, either by copying the size of a reference view
     * in this layout or by scaling a drawable's intrinsic size. It returns fresh LayoutParams
     * holding only width and height, so callers can set margins on them without touching a
     * reference view's own params.
     */
    public final RelativeLayout.LayoutParams getComponentLayoutParams(GamepadComponentType gamepadComponentType) {
        RelativeLayout.LayoutParams layoutParams;
        // Joysticks and POV share the size of one reference view.
        if (gamepadComponentType == JOYSTICK_MAIN || gamepadComponentType == JOYSTICK_SECOND || gamepadComponentType == POV) {
            // Valores de referencia para los joysticks y el POV
            View view = findViewById(2131296460);
            layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        } else if (gamepadComponentType == SHOULDER_BUTTON_LEFT || gamepadComponentType == SHOULDER_BUTTON_RIGHT || gamepadComponentType == SOFTWARE_VOLUME_BUTTON_LEFT || gamepadComponentType == SOFTWARE_VOLUME_BUTTON_RIGHT || gamepadComponentType == SOFTWARE_VOLUME_BUTTON_LEFT_REMOTE || gamepadComponentType == SOFTWARE_VOLUME_BUTTON_RIGHT_REMOTE || gamepadComponentType == SHOULDER_BUTTON_LEFT_SINGLE_REMOTE || gamepadComponentType == SHOULDER_BUTTON_RIGHT_SINGLE_REMOTE) {
            // Valores de referencia basados en el drawable del botón lateral
            Drawable originalDrawable = ContextCompat.getDrawable(this, 2131231225);
            if (originalDrawable != null) {
                // Every shoulder and volume type, local or remote, takes the proportions of one
                // shared drawable scaled by UiUtils.getScale for the smallest screen width; the
                // int cast drops the fraction. For example, with a scale of 1.5 and a 200 x 80
                // drawable the result is 300 x 120.
                int newWidth = (int) (UiUtils.getScale(screenWidthDp) * (double) originalDrawable.getIntrinsicWidth());
                int newHeight = (int) (UiUtils.getScale(screenWidthDp) * (double) originalDrawable.getIntrinsicHeight());
                layoutParams = new RelativeLayout.LayoutParams(newWidth, newHeight);
            } else {
                // Si no hay drawable, usa tamaño base
                layoutParams = new RelativeLayout.LayoutParams(300, 125);
            }
        } else if (gamepadComponentType == TOUCH_PAD) {
            // Valores de referencia
            Drawable originalDrawable = ContextCompat.getDrawable(this, 2131231427);
            if (originalDrawable != null) {
                // Screens whose smallest width is at least 600 dp stretch the touch pad drawable
                // by 2.1f wide and 1.85f high. The float literals are widened to double, so 2.1f
                // is just under 2.1: a 200 x 100 drawable gives 419 x 185, not 420 x 185.
                if (screenWidthDp >= 600) {
                    int newWidth = (int) (originalDrawable.getIntrinsicWidth() * (double) 2.1f);
                    int newHeight = (int) (originalDrawable.getIntrinsicHeight() * (double) 1.85f);
                    layoutParams = new RelativeLayout.LayoutParams(newWidth, newHeight);
                } else {
                    // Smaller screens use 1.5 and 1.25, so the same 200 x 100 drawable gives 300 x
                    // 125 exactly.
                    int newWidth = (int) (originalDrawable.getIntrinsicWidth() * 1.5);
                    int newHeight = (int) (originalDrawable.getIntrinsicHeight() * 1.25);
                    layoutParams = new RelativeLayout.LayoutParams(newWidth, newHeight);
                }
            } else {
                // Si no hay drawable, usa tamaño base
                layoutParams = new RelativeLayout.LayoutParams(300, 250);
            }
        } else if (gamepadComponentType == ACTION_BUTTONS_ONE || gamepadComponentType == ACTION_BUTTONS_TWO || gamepadComponentType == ACTION_BUTTONS_FOUR) {
            // Valores de referencia para los botones de acción
            View view = findViewById(2131296327);
            // The three action-button groups share the size of one reference view, whatever their
            // number of buttons.
            layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        } else {
            // Valores de referencia para los demás controles
            View view = findViewById(2131296636);
            // All remaining types, the centre buttons and triggers, and for the moment the remote
            // shoulder pair, take the size of one shared reference view.
            layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        }


        // - Los botones laterales remotos usan el tamaño de su vista de referencia
        if (gamepadComponentType == SHOULDER_BUTTON_LEFT_REMOTE || gamepadComponentType == SHOULDER_BUTTON_RIGHT_REMOTE) {
            // The remote shoulder pair is checked after the chain because those two types fall
            // into the final else above; this replaces that size with their own reference view's
            // size.
            View view = findViewById(2131296766);
            layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        }

        // Copies only width and height, so rules and margins on the source params are left behind.
        return new RelativeLayout.LayoutParams(layoutParams.width, layoutParams.height);
    }

    /**
     * Builds one component view and adds it to the surface: it picks the drawable from the type,
     * mode and layout flag, wraps it in an ImageView, chooses the view class by type and applies
     * the caller's params. The caller's params set the actual size and position, while the type's
     * default size from getComponentLayoutParams goes separately to the view's constructor.
     */
    public final void addComponentView(GamepadComponentModel gamepadComponentModel, RelativeLayout.LayoutParams layoutParams) {
        int imageNormalResource;
        if (remote) {
            // Remote drawables. Types not listed here, including the local-only shoulder and
            // volume types, map to -1.
            imageNormalResource = switch (gamepadComponentModel.getComponentType()) {
                case JOYSTICK_MAIN -> 2131230896;
                case JOYSTICK_SECOND -> 2131230898;
                case POV -> 2131231022;
                // For the action groups and the shoulder and volume types, usePlaystationLayout
                // picks one of two drawables; the other types have a single drawable in each mode.
                case ACTION_BUTTONS_FOUR -> usePlaystationLayout ? 2131230860 : 2131230861;
                case ACTION_BUTTONS_TWO -> usePlaystationLayout ? 2131230884 : 2131230885;
                case ACTION_BUTTONS_ONE -> usePlaystationLayout ? 2131230872 : 2131230873;
                case TOUCH_PAD -> 2131231437;
                case XBOX_BUTTON -> 2131231482;
                case PS_BUTTON -> 2131230948;
                case MICROPHONE_BUTTON -> 2131231142;
                case OPTIONS_BUTTON -> 2131230944;
                case SHARE_BUTTON -> 2131230978;
                case MENU_BUTTON -> 2131231135;
                case VIEW_BUTTON -> 2131231456;
                case TRIGGER_BUTTON_LEFT -> 2131230935;
                case TRIGGER_BUTTON_RIGHT -> 2131230970;
                case SHOULDER_BUTTON_LEFT_REMOTE -> usePlaystationLayout ? 2131231294 : 2131231295;
                case SHOULDER_BUTTON_RIGHT_REMOTE -> usePlaystationLayout ? 2131231296 : 2131231297;
                case SOFTWARE_VOLUME_BUTTON_LEFT_REMOTE -> usePlaystationLayout ? 2131231403 : 2131231404;
                case SOFTWARE_VOLUME_BUTTON_RIGHT_REMOTE -> usePlaystationLayout ? 2131231412 : 2131231413;
                case SHOULDER_BUTTON_LEFT_SINGLE_REMOTE -> usePlaystationLayout ? 2131231304 : 2131231305;
                case SHOULDER_BUTTON_RIGHT_SINGLE_REMOTE -> usePlaystationLayout ? 2131231353 : 2131231354;
                default -> -1;
            };
        } else {
            // Local drawables. The remote-only shoulder, single shoulder and volume types reach
            // the default and map to -1.
            imageNormalResource = switch (gamepadComponentModel.getComponentType()) {
                case JOYSTICK_MAIN -> 2131230895;
                case JOYSTICK_SECOND -> 2131230897;
                case POV -> 2131231017;
                case ACTION_BUTTONS_FOUR -> usePlaystationLayout ? 2131230859 : 2131230870;
                case ACTION_BUTTONS_TWO -> usePlaystationLayout ? 2131230883 : 2131230894;
                case ACTION_BUTTONS_ONE -> usePlaystationLayout ? 2131230871 : 2131230882;
                case TOUCH_PAD -> 2131231427;
                case PS_BUTTON -> 2131230945;
                case XBOX_BUTTON -> 2131231481;
                case MICROPHONE_BUTTON -> 2131231142;
                case OPTIONS_BUTTON -> 2131230941;
                case SHARE_BUTTON -> 2131230975;
                case MENU_BUTTON -> 2131231133;
                case VIEW_BUTTON -> 2131231454;
                case TRIGGER_BUTTON_LEFT -> 2131230937;
                case TRIGGER_BUTTON_RIGHT -> 2131230972;
                case SHOULDER_BUTTON_LEFT -> usePlaystationLayout ? 2131231303 : 2131231306;
                case SHOULDER_BUTTON_RIGHT -> usePlaystationLayout ? 2131231352 : 2131231355;
                case SOFTWARE_VOLUME_BUTTON_LEFT -> usePlaystationLayout ? 2131231402 : 2131231405;
                case SOFTWARE_VOLUME_BUTTON_RIGHT -> usePlaystationLayout ? 2131231411 : 2131231414;
                default -> -1;
            };
        }

        // - Construir la vista y agregar el componente
        // - Usar tamaño por defecto
        RelativeLayout.LayoutParams original = getComponentLayoutParams(gamepadComponentModel.getComponentType());
        // The defaults depend on the type alone, so a restored view saved at 400 px wide still
        // receives the type's default width here, next to its saved width in layoutParams.
        int defaultWidth = original.width;
        int defaultHeight = original.height;

        ImageView imageNormal = new ImageView(getApplicationContext());
        // MATCH_PARENT makes the image fill whatever size the component view gets.
        RelativeLayout.LayoutParams imageNormalLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        imageNormal.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageNormal.setAdjustViewBounds(true);
        imageNormal.setLayoutParams(imageNormalLayoutParams);

        // Aplico el recurso a la vista
        imageNormal.setBackgroundResource(imageNormalResource);

        GamepadComponentType componentType = gamepadComponentModel.getComponentType();
        GamepadComponentView componentView;

        // Crear vista escalable si es un botón individual
        if (componentType == PS_BUTTON || componentType == XBOX_BUTTON || componentType == MICROPHONE_BUTTON || componentType == SHARE_BUTTON || componentType == OPTIONS_BUTTON || componentType == MENU_BUTTON || componentType == VIEW_BUTTON || componentType == TRIGGER_BUTTON_LEFT || componentType == TRIGGER_BUTTON_RIGHT) {
            // Single buttons and triggers become resizable. The ScaleGestureDetector gets a
            // PinchScaleListener created as an inner instance of this same view, so pinch gestures
            // act on the view that owns the detector.
            ResizableComponentView resizableView = new ResizableComponentView(getApplicationContext(), gamepadComponentModel, defaultWidth, defaultHeight);
            componentView = resizableView;
            resizableView.scaleDetector = new ScaleGestureDetector(componentView.getContext(), resizableView.new PinchScaleListener());
        } else if (componentType == SHOULDER_BUTTON_LEFT || componentType == SHOULDER_BUTTON_RIGHT || componentType == SOFTWARE_VOLUME_BUTTON_LEFT || componentType == SOFTWARE_VOLUME_BUTTON_RIGHT || componentType == SOFTWARE_VOLUME_BUTTON_LEFT_REMOTE || componentType == SOFTWARE_VOLUME_BUTTON_RIGHT_REMOTE || componentType == SHOULDER_BUTTON_LEFT_SINGLE_REMOTE || componentType == SHOULDER_BUTTON_RIGHT_SINGLE_REMOTE) {
            // All shoulder and volume types in this list, local or remote, get
            // HorizontalCenterComponentView. SHOULDER_BUTTON_LEFT_REMOTE and
            // SHOULDER_BUTTON_RIGHT_REMOTE are not in it and fall through to FixedComponentView,
            // together with the joysticks, POV and action groups.
            componentView = new HorizontalCenterComponentView(getApplicationContext(), gamepadComponentModel, defaultWidth, defaultHeight);
        } else if (componentType == TOUCH_PAD) {
            // Only the touch pad uses VerticalCenterComponentView.
            componentView = new VerticalCenterComponentView(getApplicationContext(), gamepadComponentModel, defaultWidth, defaultHeight);
        } else {
            // Crear vista fija para el resto de componentes
            componentView = new FixedComponentView(getApplicationContext(), gamepadComponentModel, defaultWidth, defaultHeight);
        }

        // Params are set before the view is added, so the surface measures and places it with this
        // size and these margins on the first pass.
        componentView.setLayoutParams(layoutParams);
        // The ImageView goes in before the component is attached to the surface.
        componentView.addImage(imageNormal);
        dragSurface.addView(componentView);
    }

    /**
     * Handles the profile dialog's result. With RESULT_OK it sets up the profile by type; any
     * other result code finishes the activity, since there is no profile to edit. Request codes
     * other than CHOOSE_PROFILE are ignored.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (activityResults[requestCode] == ActivityResult.CHOOSE_PROFILE) {
            RelativeLayout.LayoutParams layoutParams;
            if (resultCode == RESULT_OK) {
                if (!profileCreated) {
                    profileCreated = true;
                    // Joining these lists is what lets dock picks and edit-bar actions reach this
                    // activity; before this point they have no listener here.
                    dockPanel.items.add(this);
                    editBar.dragListeners.add(this);
                }

                // Cleared before anything is placed; the template path saves, which clears it
                // again, and the load path clears it once more after rebuilding.
                dragSurface.hasChanges = false;

                // The dialog returns the profile type, the profile name and, for templates, the
                // template label as extras keyed by IntentMsg names.
                ProfileType profileType = (ProfileType) data.getSerializableExtra(IntentMsg.PROFILE_TYPE.toString());
                profileName = data.getStringExtra(IntentMsg.PROFILE_NAME.toString());
                templateName = data.getStringExtra(IntentMsg.TEMPLATE_NAME.toString());
                // A NEW profile is only created in preferences. Nothing is placed or saved, so the
                // surface stays empty and onBackPressed will prompt because hasNoComponents holds.
                if (profileType == ProfileType.NEW) {
                    if (remote) {
                        preferences.createRemoteProfile(profileName);
                    } else {
                        preferences.createProfile(profileName);
                    }
                } else if (profileType == ProfileType.TEMPLATE) {
                    // A TEMPLATE profile is created the same way as a new one, then filled and
                    // saved below.
                    if (remote) {
                        preferences.createRemoteProfile(profileName);
                    } else {
                        preferences.createProfile(profileName);
                    }

                    // With a null template name no components are placed, but the empty profile is
                    // still saved below.
                    if (templateName != null) {
                        // Cerrar el panel si no se está animando
                        if (!dockPanel.isAnimating) {
                            dockPanel.listContainer.setVisibility(View.GONE);
                            dockPanel.isPanelOpen = false;
                        }

                        // Componentes de la plantilla elegida
                        List<GamepadComponentType> componentTypes;
                        // Maps localized template labels to component-type lists. The same four
                        // label resources key the remote, usePlaystationLayout and alternate sets,
                        // so a label picks the same slot in whichever set applies.
                        HashMap<String, List<GamepadComponentType>> templates = new HashMap<>();
                        if (remote) {
                            templates.put(getResources().getString(2131886532), ComponentLayouts.REMOTE_TEMPLATE_1);
                            templates.put(getResources().getString(2131886516), ComponentLayouts.REMOTE_TEMPLATE_2);
                            templates.put(getResources().getString(2131886263), ComponentLayouts.REMOTE_TEMPLATE_3);
                            templates.put(getResources().getString(2131886465), ComponentLayouts.REMOTE_TEMPLATE_4);
                        } else if (usePlaystationLayout) {
                            templates.put(getResources().getString(2131886532), ComponentLayouts.PLAYSTATION_TEMPLATE_1);
                            templates.put(getResources().getString(2131886516), ComponentLayouts.PLAYSTATION_TEMPLATE_2);
                            templates.put(getResources().getString(2131886263), ComponentLayouts.PLAYSTATION_TEMPLATE_3);
                            templates.put(getResources().getString(2131886465), ComponentLayouts.PLAYSTATION_TEMPLATE_4);
                        } else {
                            templates.put(getResources().getString(2131886532), ComponentLayouts.XBOX_TEMPLATE_1);
                            templates.put(getResources().getString(2131886516), ComponentLayouts.XBOX_TEMPLATE_2);
                            templates.put(getResources().getString(2131886263), ComponentLayouts.XBOX_TEMPLATE_3);
                            templates.put(getResources().getString(2131886465), ComponentLayouts.XBOX_TEMPLATE_4);
                        }
                        // An unknown label yields an empty list, so nothing is placed and the
                        // empty layout is saved.
                        componentTypes = templates.get(templateName);
                        if (componentTypes == null) {
                            componentTypes = new ArrayList<>();
                        }

                        // Each template component copies its size from a reference view and uses
                        // that view's laid-out getX and getY as left and top margins, with zero
                        // right and bottom margins. This relies on the dialog having been opened
                        // only after the first layout pass.
                        for (GamepadComponentType gamepadComponentType : componentTypes) {
                            if (remote) {
                                if (gamepadComponentType == JOYSTICK_MAIN) {
                                    View view = findViewById(2131296583); // Obtengo la vista visual
                                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                                    layoutParams = new RelativeLayout.LayoutParams(params.width, params.height);
                                    layoutParams.setMargins((int) view.getX(), (int) view.getY(), 0, 0);
                                } else if (gamepadComponentType == JOYSTICK_SECOND) {
                                    View view = findViewById(2131296771); // Obtengo la vista visual
                                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                                    layoutParams = new RelativeLayout.LayoutParams(params.width, params.height);
                                    layoutParams.setMargins((int) view.getX(), (int) view.getY(), 0, 0);
                                } else if (gamepadComponentType == POV) {
                                    View view = findViewById(2131296585); // Obtengo la vista visual
                                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                                    layoutParams = new RelativeLayout.LayoutParams(params.width, params.height);
                                    layoutParams.setMargins((int) view.getX(), (int) view.getY(), 0, 0);
                                } else if (gamepadComponentType == TRIGGER_BUTTON_LEFT) {
                                    View view = findViewById(R.id.trigger_button_left); // Obtengo la vista visual
                                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                                    layoutParams = new RelativeLayout.LayoutParams(params.width, params.height);
                                    layoutParams.setMargins((int) view.getX(), (int) view.getY(), 0, 0);
                                } else if (gamepadComponentType == TRIGGER_BUTTON_RIGHT) {
                                    View view = findViewById(R.id.trigger_button_right); // Obtengo la vista visual
                                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                                    layoutParams = new RelativeLayout.LayoutParams(params.width, params.height);
                                    layoutParams.setMargins((int) view.getX(), (int) view.getY(), 0, 0);
                                } else if (gamepadComponentType == ACTION_BUTTONS_FOUR || gamepadComponentType == ACTION_BUTTONS_TWO || gamepadComponentType == ACTION_BUTTONS_ONE) {
                                    View view = findViewById(2131296326); // Obtengo la vista visual
                                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                                    layoutParams = new RelativeLayout.LayoutParams(params.width, params.height);
                                    layoutParams.setMargins((int) view.getX(), (int) view.getY(), 0, 0);
                                } else if (gamepadComponentType == SHOULDER_BUTTON_LEFT_REMOTE || gamepadComponentType == SHOULDER_BUTTON_RIGHT_REMOTE) {
                                    // The left remote shoulder uses one reference view and the
                                    // right remote shoulder another.
                                    int viewId = (gamepadComponentType == SHOULDER_BUTTON_LEFT_REMOTE) ? 2131296587 : 2131296774;
                                    View view = findViewById(viewId); // Obtengo la vista visual
                                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                                    layoutParams = new RelativeLayout.LayoutParams(params.width, params.height);
                                    layoutParams.setMargins((int) view.getX(), (int) view.getY(), 0, 0);
                                } else {
                                    // Any remote template type without its own branch takes the
                                    // main joystick reference view's size and position.
                                    View view = findViewById(2131296583); // Obtengo la vista visual
                                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) findViewById(2131296583).getLayoutParams();
                                    layoutParams = new RelativeLayout.LayoutParams(params.width, params.height);
                                    layoutParams.setMargins((int) view.getX(), (int) view.getY(), 0, 0);
                                }

                            } else {
                                if (gamepadComponentType == JOYSTICK_MAIN) {
                                    View view = findViewById(2131296582); // Obtengo la vista visual
                                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                                    layoutParams = new RelativeLayout.LayoutParams(params.width, params.height);
                                    layoutParams.setMargins((int) view.getX(), (int) view.getY(), 0, 0);
                                } else if (gamepadComponentType == JOYSTICK_SECOND) {
                                    View view = findViewById(2131296770); // Obtengo la vista visual
                                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                                    layoutParams = new RelativeLayout.LayoutParams(params.width, params.height);
                                    layoutParams.setMargins((int) view.getX(), (int) view.getY(), 0, 0);
                                } else if (gamepadComponentType == POV) {
                                    // The local POV position depends on the template: the label
                                    // used as the third template's key selects one reference view,
                                    // and every other template selects the other.
                                    View view = findViewById(((templateName.equals(getResources().getString(2131886263)))) ? 2131296584 : 2131296772); // Obtengo la vista visual
                                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                                    layoutParams = new RelativeLayout.LayoutParams(params.width, params.height);
                                    layoutParams.setMargins((int) view.getX(), (int) view.getY(), 0, 0);
                                } else if (gamepadComponentType == PS_BUTTON || gamepadComponentType == XBOX_BUTTON) {
                                    // The two centre buttons that never share a catalogue use the
                                    // same reference view; the two pairs below are matched the
                                    // same way.
                                    View view = findViewById(2131296553); // Obtengo la vista visual
                                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                                    layoutParams = new RelativeLayout.LayoutParams(params.width, params.height);
                                    layoutParams.setMargins((int) view.getX(), (int) view.getY(), 0, 0);
                                } else if (gamepadComponentType == MENU_BUTTON || gamepadComponentType == OPTIONS_BUTTON) {
                                    View view = findViewById(2131296850); // Obtengo la vista visual
                                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                                    layoutParams = new RelativeLayout.LayoutParams(params.width, params.height);
                                    layoutParams.setMargins((int) view.getX(), (int) view.getY(), 0, 0);
                                } else if (gamepadComponentType == SHARE_BUTTON || gamepadComponentType == VIEW_BUTTON) {
                                    View view = findViewById(2131296635); // Obtengo la vista visual
                                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                                    layoutParams = new RelativeLayout.LayoutParams(params.width, params.height);
                                    layoutParams.setMargins((int) view.getX(), (int) view.getY(), 0, 0);
                                } else if (gamepadComponentType == TRIGGER_BUTTON_LEFT) {
                                    View view = findViewById(R.id.trigger_button_left); // Obtengo la vista visual
                                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                                    layoutParams = new RelativeLayout.LayoutParams(params.width, params.height);
                                    layoutParams.setMargins((int) view.getX(), (int) view.getY(), 0, 0);
                                } else if (gamepadComponentType == TRIGGER_BUTTON_RIGHT) {
                                    View view = findViewById(R.id.trigger_button_right); // Obtengo la vista visual
                                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                                    layoutParams = new RelativeLayout.LayoutParams(params.width, params.height);
                                    layoutParams.setMargins((int) view.getX(), (int) view.getY(), 0, 0);
                                } else if (gamepadComponentType == ACTION_BUTTONS_FOUR || gamepadComponentType == ACTION_BUTTONS_TWO || gamepadComponentType == ACTION_BUTTONS_ONE) {
                                    View view = findViewById(2131296325); // Obtengo la vista visual
                                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                                    layoutParams = new RelativeLayout.LayoutParams(params.width, params.height);
                                    layoutParams.setMargins((int) view.getX(), (int) view.getY(), 0, 0);
                                } else if (gamepadComponentType == SHOULDER_BUTTON_LEFT || gamepadComponentType == SHOULDER_BUTTON_RIGHT) {
                                    // Local shoulder buttons take their size from the shared
                                    // drawable, scaled as in getComponentLayoutParams, and their
                                    // position from a per-side reference view.
                                    Drawable originalDrawable = ContextCompat.getDrawable(this, 2131231225);
                                    int viewId = (gamepadComponentType == SHOULDER_BUTTON_LEFT) ? 2131296817 : 2131296818;
                                    View view = findViewById(viewId); // Obtengo la vista visual
                                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                                    // An unattached View used only to hold and adjust the x and y
                                    // coordinates; it is never added to a layout.
                                    View auxiliar = new View(this);
                                    auxiliar.setX(view.getX());
                                    auxiliar.setY(view.getY());
                                    // Copied so that the reference view's own params are not
                                    // changed when width and height are replaced.
                                    RelativeLayout.LayoutParams sizedParams = new RelativeLayout.LayoutParams(params);
                                    if (originalDrawable != null) {
                                        sizedParams.width = (int) (UiUtils.getScale(screenWidthDp) * (double) originalDrawable.getIntrinsicWidth());
                                        sizedParams.height = (int) (UiUtils.getScale(screenWidthDp) * (double) originalDrawable.getIntrinsicHeight());
                                        // Desplazar el componente según su ancho
                                        if (auxiliar.getX() > 0) {
                                            // A reference view away from the left edge has the
                                            // component shifted left by its own width, so the
                                            // component's right edge lands on the reference x. For
                                            // example, x = 1800 with a width of 240 gives a left
                                            // margin of 1560; x = 0 is left as it is.
                                            int newMargin = sizedParams.width;
                                            auxiliar.setX(auxiliar.getX() - newMargin);
                                        }
                                    }
                                    // With no drawable the reference view's size is used and the
                                    // position is not shifted.
                                    layoutParams = new RelativeLayout.LayoutParams(sizedParams.width, sizedParams.height);
                                    layoutParams.setMargins((int) auxiliar.getX(), (int) auxiliar.getY(), 0, 0);
                                } else if (gamepadComponentType == MICROPHONE_BUTTON) {
                                    View view = findViewById(2131296638); // Obtengo la vista visual
                                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                                    layoutParams = new RelativeLayout.LayoutParams(params.width, params.height);
                                    layoutParams.setMargins((int) view.getX(), (int) view.getY(), 0, 0);
                                } else {
                                    // Any local template type without its own branch takes the
                                    // main joystick reference view's size and position.
                                    View view = findViewById(2131296582); // Obtengo la vista visual
                                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) findViewById(2131296582).getLayoutParams();
                                    layoutParams = new RelativeLayout.LayoutParams(params.width, params.height);
                                    layoutParams.setMargins((int) view.getX(), (int) view.getY(), 0, 0);
                                }
                            }
                            // The model comes from the dock's list for that type and passes
                            // through applyAvailabilityRules before its view is built, so the dock
                            // and the surface see the same model object.
                            GamepadComponentModel gamepadComponentModel = dockPanel.findComponent(gamepadComponentType);
                            dockPanel.applyAvailabilityRules(gamepadComponentModel);
                            addComponentView(gamepadComponentModel, layoutParams);
                        }
                    }

                    // Moves the dock and then the edit bar to the end of their parent's child
                    // order, the edit bar last so it is drawn on top.
                    dockPanel.bringToFront();
                    editBar.bringToFront();

                    // Saves the template layout at once, which also clears hasChanges, so going
                    // back right after picking a template does not prompt.
                    saveProfileToPreferences();

                } else {
                    // Any other profile type, including the OLD type, loads a saved profile from
                    // the remote or local store.
                    try {
                        GamepadProfileModel gamepadProfileModel;
                        if (remote) {
                            gamepadProfileModel = preferences.loadRemoteProfilePreferences(profileName);
                        } else {
                            gamepadProfileModel = preferences.loadProfilePreferences(profileName);
                        }

                        List<GamepadComponentProfileModel> gamepadComponentProfileModelList = gamepadProfileModel.getGamepadComponentProfileModelList();

                        // The dock list is closed only when the saved profile has at least one
                        // component.
                        if (gamepadComponentProfileModelList.size() > 0) {
                            // Cerrar el panel si no se está animando
                            if (!dockPanel.isAnimating) {
                                dockPanel.listContainer.setVisibility(View.GONE);
                                dockPanel.isPanelOpen = false;
                            }
                        }

                        for (GamepadComponentProfileModel gamepadComponentProfileModel : gamepadComponentProfileModelList) {
                            // Each saved entry restores its exact width, height and left and top
                            // margins.
                            layoutParams = new RelativeLayout.LayoutParams(gamepadComponentProfileModel.getWidth(), gamepadComponentProfileModel.getHeight());
                            layoutParams.setMargins(gamepadComponentProfileModel.getMarginLeft(), gamepadComponentProfileModel.getMarginTop(), 0, 0);

                            GamepadComponentModel gamepadComponentModel = dockPanel.findComponent(gamepadComponentProfileModel.getGamepadComponentType());
                            dockPanel.applyAvailabilityRules(gamepadComponentModel);
                            addComponentView(gamepadComponentModel, layoutParams);
                        }

                    } catch (Throwable throwable) {
                        // Any Throwable during load shows a non-cancelable dialog with a single OK
                        // button. Components added before the failure stay on the surface.
                        AlertDialog.Builder builder = new AlertDialog.Builder(CustomizeActivity.this);
                        builder.setMessage(getResources().getString(2131886266)).setCancelable(false).setPositiveButton("OK", new DialogDismissListener(1));
                        AlertDialog alert = builder.create();
                        alert.show();
                    }

                    dockPanel.bringToFront();
                    editBar.bringToFront();

                    // Cleared after rebuilding, so a freshly loaded profile starts with no unsaved
                    // changes.
                    dragSurface.hasChanges = false;
                }

                // OLD profiles get the loaded message; NEW and TEMPLATE profiles get the created
                // message. Both insert profileName through String.format.
                String customToastText = (profileType == ProfileType.OLD) ? getString(2131886540) : getString(2131886539);
                UiUtils.showMessage(CustomizeActivity.this, String.format(customToastText, profileName), ContextCompat.getColor(CustomizeActivity.this, 2131099698));
            } else {
                finish();
            }
        }

    }

    /**
     * Asks for confirmation when there are unsaved changes or the surface is empty; otherwise it
     * finishes at once. The positive button runs through CustomizeDialogClickListener, and the
     * dialog can be dismissed with the back key.
     */
    @Override
    public final void onBackPressed() {
        if (dragSurface.hasChanges || dragSurface.hasNoComponents()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(2131886198));
            builder.setMessage(getString(2131886199)).setCancelable(true).setPositiveButton(getString(2131886607), new CustomizeDialogClickListener(this, 0)).setNegativeButton(getString(2131886390), new DialogDismissListener(0));
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            finish();
        }
    }

    @Override
    public final void onDestroy() {
        // Drops the preferences reference and removes every component view from the surface before
        // the platform tears down the activity.
        preferences = null;
        dragSurface.removeAllViews();
        super.onDestroy();
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The bars can come back while the app is away; the same immersive flags set in onCreate
        // are applied again each time the window regains focus.
        if (hasFocus) {
            // - Volver a ocultar barras de navegación y estado, en caso de que se ausente la app y recupere el foco
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    /**
     * Multi-window mode is not supported here: entering it shows a short toast and finishes the
     * activity. This form does not call super.
     */
    @Override
    public final void onMultiWindowModeChanged(boolean inMultiWindowMode, Configuration newConfig) {
        if (inMultiWindowMode) {
            // Mostrar mensaje y cerrar la actividad si el modo multiventana está activado
            Toast.makeText(this, getResources().getString(2131886380), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * The one-argument form handles the same case on platform levels that call it, and does call
     * super.
     */
    @Override
    public final void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        if (isInMultiWindowMode) {
            // Mostrar mensaje y cerrar la actividad si el modo multiventana está activado
            Toast.makeText(this, getResources().getString(2131886380), Toast.LENGTH_SHORT).show();
            finish();
        }
        super.onMultiWindowModeChanged(isInMultiWindowMode);
    }

    /**
     * Collects every component on the surface, stores them together with the surface's current
     * width and height in pixels, and writes the profile under profileName to the remote or local
     * store. It needs profileName to be set, so it is only reached after a profile is accepted.
     */
    public final void saveProfileToPreferences() {
        List<GamepadComponentProfileModel> gamepadComponentProfileModelList = dragSurface.getAllGamepadComponentsForProfile();
        // Measured at save time, so the stored size matches the surface the component margins were
        // taken from.
        int width = dragSurface.getWidth(); // Ancho actual del DragSurfaceLayout
        int height = dragSurface.getHeight(); // Alto actual del DragSurfaceLayout

        GamepadProfileModel gamepadProfileModel = new GamepadProfileModel(width, height, gamepadComponentProfileModelList);
        if (remote) {
            preferences.saveRemoteProfilePreferences(profileName, gamepadProfileModel);
        } else {
            preferences.saveProfilePreferences(profileName, gamepadProfileModel);
        }
        dragSurface.hasChanges = false; // Resetear bandera de cambios
    }

    /**
     * Switches the editing chrome. EDITING shows the edit panel and hides both dock parts; IDLE
     * clears the surface selection, shows the dock parts again and moves the edit bar to the
     * right.
     */
    public final void setActionState(CustomizeAction customizeAction) {
        // ANALIZA EL ESTADO DE LA ACCIÓN
        switch (customizeAction) {
            case EDITING -> {
                // Inside the edit bar the dock part is hidden and the edit panel shown, while the
                // separate dock panel is hidden too.
                editBar.dockPanel.setVisibility(View.GONE);
                editBar.editPanel.setVisibility(View.VISIBLE);
                dockPanel.setVisibility(View.GONE);
            }
            case IDLE -> {
                // The selection is cleared before the panels change, so no component stays
                // selected once the edit panel is gone.
                dragSurface.clearSelection();

                // - Mostrar el panel inactivo del editBar
                editBar.editPanel.setVisibility(View.GONE);
                editBar.dockPanel.setVisibility(View.VISIBLE);

                // - Alinear el editBar a la derecha
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) editBar.getLayoutParams();
                // addRule with 0 removes the left alignment; keeping both rules would pin the bar
                // to both edges.
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0); // Elimina regla LEFT
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE); // Agrega regla RIGHT
                // Setting the params again applies the rule change and asks for a new layout.
                editBar.setLayoutParams(params);
                editBar.bringToFront();

                // - Mostrar el dock panel
                dockPanel.bringToFront();
                // The dock is brought to the front after the edit bar, so it ends up on top of it.
                dockPanel.setVisibility(View.VISIBLE);

            }
            // Any other action leaves the chrome as it is.
            default -> {
            }
        }
    }
}
