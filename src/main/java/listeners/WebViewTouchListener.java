package listeners;

import android.view.MotionEvent;
import android.view.View;

/**
 * Gives the touched view the focus (the WebView's text fields need it on TV) and lets the touch go
 * on to the view.
 */
public final class WebViewTouchListener implements View.OnTouchListener {

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {
            if (!view.hasFocus()) {
                view.requestFocus();
            }
        }
        return false;
    }
}
