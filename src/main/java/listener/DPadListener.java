package listener;

import com.bellarex.xbxplay.enumeration.JoystickType;

/**
 * Receives an analog stick's axes (-32767 to 32767, y up positive) and its release.
 */
public interface DPadListener {
    void setJoystickAxes(JoystickType id, int x, int y);

    void releaseJoystick(JoystickType id);
}
