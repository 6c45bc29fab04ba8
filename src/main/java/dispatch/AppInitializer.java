package dispatch;

import android.content.Context;

/**
 * Keeps the application context for the static device checks that take none.
 */
public final class AppInitializer {
    public static Context appContext;

    private AppInitializer() {
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }
}
