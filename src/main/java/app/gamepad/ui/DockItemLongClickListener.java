/*
 * Turns a long press on a dock list row into a component selection. Rows with no model, or with an
 * availability of zero or less, are ignored. Otherwise the panel's availability rules are applied
 * to that model, and then every registered ComponentListener receives it.
 */
package app.gamepad.ui;

import android.view.View;
import android.widget.AdapterView;

import com.bellarex.customgamepad.customization.DockPanel;
import com.bellarex.customgamepad.model.GamepadComponentModel;

import java.util.ArrayList;

/**
 * Notifies the dock panel's listeners when an available component is long-clicked.
 */
public final class DockItemLongClickListener implements AdapterView.OnItemLongClickListener {

    public final DockPanel panel;

    public DockItemLongClickListener(DockPanel panel) {
        this.panel = panel;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        GamepadComponentModel component = panel.adapter.getItem(position);
        if (component == null || component.getComponentAvailability() <= 0) return false;

        // panel.items is a raw list of listeners, and each entry is cast to ComponentListener, so
        // it must hold only those.
        ArrayList items = panel.items;
        if (items.size() > 0) {
            GamepadComponentModel availableComponent = panel.adapter.getItem(position);
            // Listeners are notified only after the panel has applied its rules for this model.
            panel.applyAvailabilityRules(availableComponent);
            for (int i = 0; i < items.size(); i++) {
                ((DockPanel.ComponentListener) items.get(i)).onComponentSelected(availableComponent);
            }
        }
        // Returning false leaves the long click unconsumed.
        return false;
    }
}
