package panel;

import android.content.Context;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;

/**
 * A touch control that tracks one finger relative to its centre. Touches closer to the centre
 * than radius count as centred.
 */
public abstract class BaseTouchView extends View {
    public final Vibrator vibrator;
    // Finger position relative to the view's centre, in pixels; y grows downwards.
    public float touchX;
    public float touchY;
    public float radius;

    public BaseTouchView(Context context) {
        super(context);
        this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.radius = Math.min(w, h) * 0.15f;
    }

    public final void updateTouch(MotionEvent motionEvent, int pointerIndex) {
        this.touchX = motionEvent.getX(pointerIndex) - getWidth() * 0.5f;
        this.touchY = motionEvent.getY(pointerIndex) - getHeight() * 0.5f;
    }

    /**
     * The finger's angle around the centre, 0 to 360 degrees: 0 is right, 90 down, 180 left and
     * 270 up.
     */
    public final double getTouchDegree() {
        double degree = Math.toDegrees(Math.atan2(this.touchY, this.touchX));
        return degree < 0 ? degree + 360.0 : degree;
    }
}
