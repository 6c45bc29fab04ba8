package rumble;

/**
 * Receives the console's vibration reports: motor strengths in percent and the duration in ms.
 */
public interface RumbleListener {
    void rumble(byte leftMotor, byte rightMotor, int duration);
}
