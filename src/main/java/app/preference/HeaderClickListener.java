package app.preference;

import android.view.View;
import android.widget.AdapterView;

/**
 * A header with a fragment opens it in the preference pane; one with only an intent starts it.
 */
public final class HeaderClickListener implements AdapterView.OnItemClickListener {
   public final HeaderDelegate delegate;

   public HeaderClickListener(HeaderDelegate delegate) {
      this.delegate = delegate;
   }

   @Override
   public void onItemClick(AdapterView parent, View view, int position, long id) {
      Header header = (Header) parent.getItemAtPosition(position);
      if (header == null) {
         return;
      }
      if (header.fragment != null) {
         delegate.selectHeader(header);
      } else if (header.intent != null) {
         delegate.activity.startActivity(header.intent);
      }
   }
}
