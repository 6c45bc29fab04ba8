/*
 * Builds each row with ArrayAdapter's two-line layout, then fills it from a Header. A nonzero
 * titleRes or summaryRes is looked up as a string resource; otherwise the plain title or summary
 * field is used. A null or empty summary hides its line.
 */
package app.preference;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * One row per header: its title and, when it has one, its summary.
 */
public final class HeaderAdapter extends ArrayAdapter {
   public HeaderAdapter(Context context, List headers) {
      super(context, android.R.layout.simple_list_item_activated_2, android.R.id.text1, headers);
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      // super.getView reuses or inflates the row and puts the item's toString into text1; the
      // lines below overwrite it.
      View view = super.getView(position, convertView, parent);
      Header header = (Header) getItem(position);
      Context context = getContext();
      TextView title = view.findViewById(android.R.id.text1);
      TextView summary = view.findViewById(android.R.id.text2);
      title.setText(header.titleRes != 0 ? context.getText(header.titleRes) : header.title);
      CharSequence text = header.summaryRes != 0 ? context.getText(header.summaryRes) : header.summary;
      summary.setText(text);
      // GONE rather than INVISIBLE, so a row without a summary collapses to one line.
      summary.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
      return view;
   }
}
