/*
 * Shows each list element as one row whose single text view holds the element's toString. A row is
 * inflated only when no recycled view is offered, and the looked-up text view is kept in the row's
 * tag.
 */
package app.ui.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public final class ItemAdapter<T> extends ArrayAdapter<T> {

	public final Context context;
	public final List<T> items;

	public ItemAdapter(Context context, ArrayList arrayList) {
		super(context, 2131493024, arrayList);
		this.context = context;
		this.items = arrayList;
	}

	@Override
	public final View getView(int i, View view, ViewGroup viewGroup) {
		ViewHolder viewHolder;
		// A recycled row already carries the ViewHolder tag set below, so only new rows pay for
		// inflation and findViewById.
		if (view == null) {
			view = LayoutInflater.from(this.context).inflate(2131493024, viewGroup, false);
			viewHolder = new ViewHolder();
			viewHolder.label = (TextView) view.findViewById(2131296672);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		T item = this.items.get(i);
		viewHolder.label.setText(item.toString());
		return view;
	}

	public static final class ViewHolder {
		public TextView label;
	}
}
