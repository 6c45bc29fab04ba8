/*
 * Runs one step of an offset animation on an AnalogStickView, moving the stick by dx and dy only
 * while no pointer holds it. On the step numbered 4 it also tells the stick's DPadListener to
 * release the stick identified by config.stickId.
 */
package panel;

import listener.DPadListener;

public final class PositionUpdater implements Runnable {
    public final AnalogStickView panel;
    public final double dx;
    public final double dy;
    public final int step;

    public PositionUpdater(AnalogStickView analogStickView, double dx, double dy, int step) {
        this.panel = analogStickView;
        this.dx = dx;
        this.dy = dy;
        this.step = step;
    }

    @Override
    public final void run() {
        AnalogStickView analogStickView = this.panel;
        double dx = this.dx;
        double dy = this.dy;
        int step = this.step;
        // A touch that arrives while steps are queued sets activePointer, so the remaining steps
        // skip both the move and the release. When idle, offsetX 20 with dx -5 becomes 15.
        if (analogStickView.activePointer == -1) {
            analogStickView.offsetX = (float) (analogStickView.offsetX + dx);
            analogStickView.offsetY = (float) (analogStickView.offsetY + dy);
            analogStickView.applyOffset();
            DPadListener dPadListener = analogStickView.listener;
            if (dPadListener == null || step != 4) {
                return;
            }
            dPadListener.releaseJoystick(analogStickView.config.stickId);
        }
    }
}
