/*
 * Drives the layout editor end to end under Robolectric on a fixed landscape screen. Each test
 * opens EnhancedCustomizeActivity, takes the CreateProfileDialogActivity it starts, clicks through
 * that dialog and hands its result back by hand. It then places, drags and saves components
 * through the dock list, the drag surface and the edit bar. The helpers find views by walking the
 * hierarchy and drain the main looper so posted work finishes before each assertion.
 */
package com.bellarex.customgamepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.bellarex.customgamepad.customization.DragSurfaceLayout;
import com.bellarex.customgamepad.enumeration.DragMode;
import com.bellarex.customgamepad.enumeration.GamepadComponentType;
import com.bellarex.customgamepad.model.GamepadProfileModel;
import com.bellarex.customgamepad.preference.PreferenceManager;
import com.bellarex.xbxplay.EnhancedCustomizeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Job 10: the on-screen layout editor with its profile dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class LayoutEditorTest {

    @Before
    public void resetSingletons() {
        // Both singletons live in static fields; clearing them makes each test's getInstance build
        // a fresh manager instead of reusing the previous test's.
        ReflectionHelpers.setStaticField(PreferenceManager.class, "managerInstance", null);
        ReflectionHelpers.setStaticField(com.bellarex.xbxplay.preference.PreferenceManager.class, "managerInstance", null);
    }

    private static void idle() {
        // Runs every task queued on the main looper, so posted layout and click work finishes
        // before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The intent Home's drawer sends (customize_controls local, claim_account remote). */
    private static EnhancedCustomizeActivity openEditor(boolean remote) {
        Intent intent = new Intent().putExtra("IS_REMOTE_CUSTOMIZATION_INTENT", remote).putExtra("USE_PLAYSTATION_LAYOUT", false);
        EnhancedCustomizeActivity editor = Robolectric.buildActivity(EnhancedCustomizeActivity.class, intent).setup().get();
        // The dialog is started only after the first layout, which runs as queued work, so the
        // looper must drain before openDialog looks for it.
        idle();
        return editor;
    }

    /** The profile dialog the editor starts after its first layout. */
    private static CreateProfileDialogActivity openDialog(EnhancedCustomizeActivity editor) {
        // getNextStartedActivity consumes the recorded intent. The dialog is built from that same
        // intent, so it sees whatever extras the editor put in.
        Intent started = shadowOf(editor).getNextStartedActivity();
        assertEquals(CreateProfileDialogActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(CreateProfileDialogActivity.class, started).setup().get();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static void returnResult(EnhancedCustomizeActivity editor, CreateProfileDialogActivity dialog) {
        assertTrue(dialog.isFinishing());
        // The dialog's result intent is delivered to the editor explicitly, matched to the request
        // intent, and the looper then runs the editor's reaction.
        shadowOf(editor).receiveResult(dialog.getIntent(), Activity.RESULT_OK, shadowOf(dialog).getResultIntent());
        idle();
    }

    private static ListView dockList(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (v instanceof ListView) return (ListView) v;
            if (v instanceof ViewGroup && dockList((ViewGroup) v) != null) return dockList((ViewGroup) v);
        }
        return null;
    }

    private static View component(DragSurfaceLayout surface, int k) {
        for (int i = 0; i < surface.getChildCount(); i++) {
            // The && keeps k from shrinking on non-editable children, and the post-decrement
            // compares before it counts down. So k = 1 skips the first editable child and returns
            // the second.
            if (surface.getChildAt(i) instanceof DragSurfaceLayout.EditableComponent && k-- == 0) return surface.getChildAt(i);
        }
        return null;
    }

    private static int components(DragSurfaceLayout surface) {
        int n = 0;
        while (component(surface, n) != null) n++;
        return n;
    }

    private static void drag(View v, float x, float y) {
        // The click selects the view first; the drag is then a single ACTION_MOVE with no
        // ACTION_DOWN before it.
        v.performClick();
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0));
        idle();
    }

    @Test
    public void newProfileAddDragSaveReopenRemoveAndActivate() {
        EnhancedCustomizeActivity editor = openEditor(false);
        CreateProfileDialogActivity dialog = openDialog(editor);
        click(dialog, R.id.create_profile_button_choice_1);
        click(dialog, R.id.create_profile_button_choice_3);
        // Confirming while the name is still empty raises the invalid-name toast; the same click
        // succeeds once Pad1 is entered.
        assertEquals(dialog.getString(com.bellarex.xbxplay.R.string.create_profile_invalid_name), ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.create_profile_name)).setText("Pad1");
        click(dialog, R.id.create_profile_button_choice_3);
        returnResult(editor, dialog);

        // long-press two sticks in the dock: both land at 0,0 and overlap, so save is refused
        ListView dock = dockList(editor.dockPanel);
        // Long-pressing dock rows 0 and 1 places one component each, and row 0 reports
        // availability 0 while its component is placed.
        dock.getOnItemLongClickListener().onItemLongClick(dock, null, 0, 0);
        dock.getOnItemLongClickListener().onItemLongClick(dock, null, 1, 0);
        idle();
        assertEquals(2, components(editor.dragSurface));
        assertEquals(0, editor.dockPanel.adapter.items.get(0).getComponentAvailability());
        // downButton is the save action. It is refused here because the two new components
        // overlap.
        editor.editBar.downButton.performClick();
        assertEquals(editor.getString(com.bellarex.xbxplay.R.string.customize_overlapping_components), ShadowToast.getTextOfLatestToast());

        // Moving the second component to 500, 250 ends the overlap, so accept and save succeed.
        // The positive button of the dialog that follows makes Pad1 the active gamepad layout.
        drag(component(editor.dragSurface, 1), 500, 250);
        editor.editBar.acceptButton.performClick();
        editor.editBar.downButton.performClick();
        idle();
        assertEquals(editor.getString(com.bellarex.xbxplay.R.string.customize_profile_saved, "Pad1"), ShadowToast.getTextOfLatestToast());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Pad1", com.bellarex.xbxplay.preference.PreferenceManager.getInstance(editor).getGamepadLayoutValue());
        GamepadProfileModel saved = PreferenceManager.getInstance(editor).loadProfilePreferences("Pad1");
        // Two entries are saved, matching the two placed components. The moved component's left
        // and top are kept to compare after reopening.
        assertEquals(2, saved.getGamepadComponentProfileModelList().size());
        int left = component(editor.dragSurface, 1).getLeft();
        int top = component(editor.dragSurface, 1).getTop();

        // reopen: a duplicate name (any case) is refused, the saved profile opens at its positions
        EnhancedCustomizeActivity editor2 = openEditor(false);
        CreateProfileDialogActivity dialog2 = openDialog(editor2);
        click(dialog2, R.id.create_profile_button_choice_1);
        ((EditText) dialog2.findViewById(R.id.create_profile_name)).setText("pad1");
        click(dialog2, R.id.create_profile_button_choice_3);
        assertEquals(dialog2.getString(com.bellarex.xbxplay.R.string.create_profile_name_exists), ShadowToast.getTextOfLatestToast());
        assertFalse(dialog2.isFinishing());
        click(dialog2, R.id.create_profile_button_choice_2);
        ListView profiles = dialog2.findViewById(R.id.create_profile_listview);
        // The profile list holds five entries. Row 4 is picked, and the component count and
        // position checks below show it is Pad1.
        assertEquals(5, profiles.getAdapter().getCount());
        profiles.performItemClick(null, 4, 4);
        returnResult(editor2, dialog2);
        assertEquals(2, components(editor2.dragSurface));
        View moved = component(editor2.dragSurface, 1);
        assertEquals(left, moved.getLeft());
        assertEquals(top, moved.getTop());

        // remove it: it goes back to the dock
        moved.performClick();
        // Confirming the reset dialog removes the selected component. One component is left on the
        // surface, and JOYSTICK_SECOND returns to the dock with availability 1.
        editor2.editBar.resetButton.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, components(editor2.dragSurface));
        assertEquals(1, editor2.dockPanel.findComponent(GamepadComponentType.JOYSTICK_SECOND).getComponentAvailability());
    }

    /** A selected shoulder button moves when dragged from its middle and keeps its size; a drag on its right handle widens it, also after a cancelled one. */
    @Test
    public void selectedShoulderButtonMovesFromItsMiddleAndResizesFromItsHandle() {
        EnhancedCustomizeActivity editor = openEditor(false);
        CreateProfileDialogActivity dialog = openDialog(editor);
        click(dialog, R.id.create_profile_button_choice_1);
        ((EditText) dialog.findViewById(R.id.create_profile_name)).setText("Pad2");
        click(dialog, R.id.create_profile_button_choice_3);
        returnResult(editor, dialog);
        ListView dock = dockList(editor.dockPanel);
        // Row 11's type is asserted first, so a changed dock order fails here instead of placing
        // the wrong type.
        assertEquals(GamepadComponentType.SHOULDER_BUTTON_LEFT, editor.dockPanel.adapter.items.get(11).getComponentType());
        dock.getOnItemLongClickListener().onItemLongClick(dock, null, 11, 0);
        idle();
        View shoulder = component(editor.dragSurface, 0);
        shoulder.performClick();
        int width = shoulder.getWidth();
        int left = shoulder.getLeft();
        // A drag that starts in the middle moves the button by 200, 100: left changes while width
        // stays.
        gesture(shoulder, width / 2f, shoulder.getHeight() / 2f, 200, 100);
        assertEquals(width, shoulder.getWidth());
        assertNotEquals(left, shoulder.getLeft());
        // Starting 5 px inside the right edge grabs the resize handle, and a 40 px move widens the
        // button by exactly 40.
        gesture(shoulder, width - 5, shoulder.getHeight() / 2f, 40, 0);
        assertEquals(width + 40, shoulder.getWidth());

        // a handle gesture that a parent cancels leaves the handle free for the next drag
        shoulder.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, width + 35, shoulder.getHeight() / 2f, 0));
        shoulder.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, width + 35, shoulder.getHeight() / 2f, 0));
        gesture(shoulder, width + 35, shoulder.getHeight() / 2f, 40, 0);
        assertEquals(width + 80, shoulder.getWidth());
    }

    private static void gesture(View v, float x, float y, float dx, float dy) {
        // Sends DOWN, one MOVE and UP in the view's own coordinates, with the MOVE and UP shifted
        // by dx and dy.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        idle();
    }

    @Test
    public void templateFillsWithoutOverlapGridSnapsAndOverlapIsFlagged() {
        EnhancedCustomizeActivity editor = openEditor(true);
        CreateProfileDialogActivity dialog = openDialog(editor);
        ((ListView) dialog.findViewById(R.id.create_profile_listview)).performItemClick(null, 0, 0);
        ((EditText) dialog.findViewById(R.id.create_profile_name)).setText("Tpl");
        click(dialog, R.id.create_profile_button_choice_3);
        returnResult(editor, dialog);
        DragSurfaceLayout surface = editor.dragSurface;
        // Eight components, the size of REMOTE_TEMPLATE_1, placed without overlap and saved as a
        // remote profile of eight.
        assertEquals(8, components(surface));
        assertFalse(surface.hasOverlaps());
        assertEquals(8, PreferenceManager.getInstance(editor).loadRemoteProfilePreferences("Tpl").getGamepadComponentProfileModelList().size());

        // grid mode: a dragged component lands on grid cells
        editor.editBar.editToggle.setChecked(true);
        assertEquals(DragMode.GRID_MODE, surface.dragMode);
        View first = component(surface, 0);
        drag(first, 175, 175);
        assertEquals(0, first.getLeft() % surface.gridCellSize);
        assertEquals(0, first.getTop() % surface.gridCellSize);

        // dragged onto another one: overlap flagged, accept hidden
        editor.editBar.editToggle.setChecked(false);
        View other = component(surface, 1);
        drag(first, other.getLeft() + other.getWidth() / 2f, other.getTop() + other.getHeight() / 2f);
        assertTrue(surface.hasOverlaps());
        assertNotEquals(View.VISIBLE, editor.editBar.acceptButton.getVisibility());
    }
}
