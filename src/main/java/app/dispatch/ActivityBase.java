package app.dispatch;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The base of the app's activities.
 */
public class ActivityBase extends AppCompatActivity {
}
