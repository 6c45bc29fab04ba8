/*
 * Shows each GamepadComponentModel in the list as an icon with an availability count. It inflates
 * the dragable_component row layout and caches the row's two child views in a ViewHolder stored as
 * the row's tag, so recycled rows skip the lookups. Although the class is generic, getView casts
 * every item to GamepadComponentModel, so the list must hold only those models.
 */
package app.gamepad.ui;

import androidx.core.content.res.ResourcesCompat;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellarex.customgamepad.R;
import com.bellarex.customgamepad.model.GamepadComponentModel;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public final class ComponentListAdapter<T>  extends ArrayAdapter<T> {
    public final Context context;
    public final List<T> items;

    public ComponentListAdapter(Context context, ArrayList<T> items) {
        super(context, R.layout.dragable_component, items);
        this.context = context;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Use the ViewHolder pattern for list efficiency
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.dragable_component, parent, false);

            holder = new ViewHolder();
            holder.icon = convertView.findViewById(R.id.component_icon);
            holder.label = convertView.findViewById(R.id.component_availability);
            convertView.setTag(holder);
        } else {
            // A recycled row already carries the holder set when it was first inflated, so this
            // cast holds only for rows made by this adapter.
            holder = (ViewHolder) convertView.getTag();
        }

        // Get the current model
        GamepadComponentModel component = (GamepadComponentModel) items.get(position);

        // bind the data
        holder.label.setText(MessageFormat.format("{0} x", Integer.toString(component.getComponentAvailability())));

        // Any exception while loading the drawable, such as an unknown resource id, is swallowed,
        // and the row is still returned with its label set.
        try {
            Resources resources = context.getResources();
            Drawable drawable = ResourcesCompat.getDrawable(resources, component.getResourceId(), null);
            if (drawable != null) {
                holder.icon.setImageDrawable(drawable);
            }
        } catch(Exception ignored) { }

        return convertView;
    }

    public static final class ViewHolder {
        public ImageView icon;
        public TextView label;
    }
}
