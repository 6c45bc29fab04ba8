/*
 * Gives the home screen pager a fixed set of two pages built from one layout. onCreateViewHolder
 * inflates home_pager_page, and PageHolder looks up its image and text views once per view.
 * onBindViewHolder then fills those views by position, and getItemCount keeps positions to 0 and
 * 1.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bellarex.xbxplay.R;

/**
 * The two pages of the home screen's stream mode pager: page 0 remote play, page 1 gamepad only.
 */
public class HomePagerAdapter extends RecyclerView.Adapter<HomePagerAdapter.PageHolder> {

    public static final class PageHolder extends RecyclerView.ViewHolder {
        public final ImageView image;
        public final TextView text;

        public PageHolder(View view) {
            super(view);
            this.image = view.findViewById(R.id.home_page_image);
            this.text = view.findViewById(R.id.home_page_text);
        }
    }

    @Override
    public PageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the item view itself; attaching here
        // would add it twice.
        return new PageHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.home_pager_page, parent, false));
    }

    @Override
    public void onBindViewHolder(PageHolder holder, int position) {
        // Any position other than 0 gets the gamepad page. Since getItemCount is 2, that can only
        // be position 1.
        if (position == 0) {
            holder.image.setImageResource(R.drawable.home_mode_remote_play);
            holder.text.setText(R.string.home_mode_remote_play);
        } else {
            holder.image.setImageResource(R.drawable.home_mode_gamepad);
            holder.text.setText(R.string.home_mode_gamepad);
        }
    }

    @Override
    public int getItemCount() {
        return 2;
    }
}
