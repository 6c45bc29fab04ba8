// Stand-in for com.rarepebble.colorpicker.ColorPreference (the colour picker library is not served): a
// preference that stores one colour as a persisted int, shows it as a swatch and as #AARRGGBB in its summary,
// and picks it in a dialog with red, green and blue sliders. Written from its callers.
package com.rarepebble.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.DialogPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceViewHolder;

import java.util.Locale;

public class ColorPreference extends DialogPreference {
    private int defaultColor = Color.GRAY;

    public ColorPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public ColorPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorPreference(Context context) {
        super(context);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        defaultColor = a.getColor(index, defaultColor);
        return defaultColor;
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        if (defaultValue instanceof Integer) {
            defaultColor = (Integer) defaultValue;
        }
        setSummary(format(getColor()));
    }

    public int getColor() {
        return getPersistedInt(defaultColor);
    }

    public void setColor(int color) {
        persistInt(color);
        setSummary(format(color));
        notifyChanged();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        ViewGroup widgetFrame = (ViewGroup) holder.findViewById(android.R.id.widget_frame);
        if (widgetFrame != null) {
            widgetFrame.removeAllViews();
            View swatch = new View(getContext());
            int size = (int) (32 * getContext().getResources().getDisplayMetrics().density);
            swatch.setLayoutParams(new ViewGroup.LayoutParams(size, size));
            swatch.setBackground(new ColorDrawable(getColor()));
            widgetFrame.addView(swatch);
            widgetFrame.setVisibility(View.VISIBLE);
        }
    }

    /** Shows the picker; OK stores the picked colour when the change listener accepts it. */
    public void showDialog(PreferenceFragmentCompat fragment) {
        Context context = fragment.requireContext();
        final int[] rgb = {Color.red(getColor()), Color.green(getColor()), Color.blue(getColor())};
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        final View preview = new View(context);
        preview.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (48 * context.getResources().getDisplayMetrics().density)));
        final TextView hex = new TextView(context);
        layout.addView(preview);
        layout.addView(hex);
        final Runnable update = () -> {
            int color = Color.rgb(rgb[0], rgb[1], rgb[2]);
            preview.setBackground(new ColorDrawable(color));
            hex.setText(format(color));
        };
        for (int i = 0; i < 3; i++) {
            final int channel = i;
            SeekBar bar = new SeekBar(context);
            bar.setMax(255);
            bar.setProgress(rgb[i]);
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    rgb[channel] = progress;
                    update.run();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            layout.addView(bar);
        }
        update.run();
        new AlertDialog.Builder(context)
                .setTitle(getDialogTitle() != null ? getDialogTitle() : getTitle())
                .setView(layout)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // Color.rgb sets full alpha, so any alpha in the stored colour is lost; the
                    // library's picker offers hue, saturation, value, alpha and hex entry, while
                    // this stub offers only red, green and blue sliders.
                    int color = Color.rgb(rgb[0], rgb[1], rgb[2]);
                    if (callChangeListener(color)) {
                        setColor(color);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private static String format(int color) {
        return String.format(Locale.ROOT, "#%08X", color);
    }
}
