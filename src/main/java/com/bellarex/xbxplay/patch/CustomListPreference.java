/*
 * A ListPreference whose row forwards long clicks to an optional PreferenceLongClickListener,
 * which decides whether the click is consumed.
 */
package com.bellarex.xbxplay.patch;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.preference.ListPreference;

import androidx.preference.PreferenceViewHolder;

public class CustomListPreference
        extends ListPreference
        implements View.OnLongClickListener {

    /**
     * Optional. While it is null, long clicks fall through unconsumed.
     */
    public PreferenceLongClickListener longClickListener;

    public CustomListPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    public CustomListPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomListPreference(Context context) {
        super(context);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Registered again on every bind, because the RecyclerView row can be reused for another
        // preference.
        holder.itemView.setOnLongClickListener(this);
    }

    @Override
    public final boolean onLongClick(View view) {
        PreferenceLongClickListener preferenceLongClickListener = this.longClickListener;
        if (preferenceLongClickListener != null) {
            // The listener's result is passed straight back. True consumes the long click, and
            // false leaves it unhandled for the view.
            return preferenceLongClickListener.onPreferenceLongClick(this);
        }

        return false;
    }

    public interface PreferenceLongClickListener {
        boolean onPreferenceLongClick(CustomListPreference listPreference);
    }
}
