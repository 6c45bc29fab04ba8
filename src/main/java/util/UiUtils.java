package util;

import android.app.Activity;
import android.graphics.Color;
import android.widget.TextView;
import android.widget.Toast;

public final class UiUtils {

    private UiUtils() {
    }

    /**
     * A short toast with the message on the given background colour.
     */
    public static void showMessage(Activity activity, String message, int color) {
        Toast toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
        TextView textView = new TextView(activity);
        textView.setText(message);
        textView.setTextColor(Color.WHITE);
        textView.setBackgroundColor(color);
        int padding = (int) (12 * activity.getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        toast.setView(textView);
        toast.show();
    }

    /**
     * Size factor for side buttons by the smallest screen width in dp: phones 1, small tablets
     * 1.3, large tablets 1.6.
     */
    public static double getScale(int smallestScreenWidthDp) {
        if (smallestScreenWidthDp >= 720) {
            return 1.6;
        }
        if (smallestScreenWidthDp >= 600) {
            return 1.3;
        }
        return 1.0;
    }
}
