/*
 * Launches the app's one launcher activity under Robolectric, with local service fakes running,
 * and records its visible screen as text and as a PNG. The xbxplay.tv system property chooses the
 * display qualifiers and the launcher category. The launcher is resolved from the package manager,
 * built with its intent and then drained on the main looper. Texts are gathered from the window's
 * decor view and printed, then written with a drawing of the same view. A finally block stops the
 * three fakes in reverse start order, whether the launch or a file write fails or not.
 */
package com.bellarex.xbxplay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import upnprouter.UpnpRouterStandIn;
import webhosts.WebHostsStandIn;
import xboxservice.XboxServiceStandIn;

/**
 * The start command of the README: starts the stand-ins, launches the launcher activity that the
 * manifest's MAIN intent names (the leanback one with -Dxbxplay.tv=true) and writes what its screen
 * shows to target/start/screen.txt and target/start/screen.png. Not part of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {

    @Test
    public void start() throws Exception {
        // Boolean.getBoolean reads a system property: an absent value, or anything other than
        // "true" in any letter case, gives false and so the phone launcher.
        boolean tv = Boolean.getBoolean("xbxplay.tv");
        if (tv) {
            // The leading "+" merges these qualifiers into the current configuration instead of
            // replacing it. It must run before the activity is built so that the activity's
            // resources are chosen for a 960×540 dp landscape television.
            RuntimeEnvironment.setQualifiers("+w960dp-h540dp-land-television");
        }

        // The service is given its one account and one powered-on console before start() is
        // called.
        XboxServiceStandIn xboxService = new XboxServiceStandIn();
        xboxService.addAccount("player@example.com", "Player One");
        xboxService.addConsole("player@example.com", "Living Room", "XboxSeriesX", "On");
        xboxService.start();
        WebHostsStandIn webHosts = WebHostsStandIn.start("127.0.0.1");
        UpnpRouterStandIn router = UpnpRouterStandIn.start("127.0.0.1");
        // Everything after the three starts sits in this try, so a failed assertion or write still
        // stops all three in the finally.
        try {
            Context context = RuntimeEnvironment.getApplication();
            // setPackage limits resolution to this app's own activities, so launchers of other
            // installed packages are not counted.
            Intent main = new Intent(Intent.ACTION_MAIN)
                    .addCategory(tv ? Intent.CATEGORY_LEANBACK_LAUNCHER : Intent.CATEGORY_LAUNCHER)
                    .setPackage(context.getPackageName());
            // MATCH_ALL asks the package manager not to filter its matches, so a launcher entry
            // that filtering would drop is still counted.
            List<ResolveInfo> launchers = context.getPackageManager().queryIntentActivities(main, PackageManager.MATCH_ALL);
            // The test fails before anything is launched if there are zero or several candidates;
            // the message names the intent that was queried.
            assertEquals("launcher activities for " + main, 1, launchers.size());
            String name = launchers.get(0).activityInfo.name;
            // The intent is made explicit, so the built activity receives the same component that
            // the manifest resolved.
            main.setComponent(new ComponentName(context.getPackageName(), name));

            @SuppressWarnings("unchecked")
            Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(name);
            // setup() runs create, start, post-create, resume and makes the activity visible; the
            // idle then runs work the activity posted, so that work shows in the captured screen.
            Activity activity = Robolectric.buildActivity(launcher, main).setup().get();
            shadowOf(Looper.getMainLooper()).idle();

            View decor = activity.getWindow().getDecorView();
            List<String> texts = new ArrayList<>();
            collectTexts(decor, texts);
            // The first line is the launcher's class name, followed by one line per visible text
            // in depth-first order.
            StringBuilder screen = new StringBuilder(name).append('\n');
            for (String text : texts) {
                screen.append(text).append('\n');
            }
            System.out.print(screen);

            // target/start, next to the build's test-classes
            File dir = new File(new File(StartProgram.class.getResource("/robolectric.properties").toURI()).getParentFile().getParentFile(), "start");
            dir.mkdirs();
            // Files.write with no options creates the file or truncates an existing one, so each
            // run replaces the previous screen.txt.
            Files.write(new File(dir, "screen.txt").toPath(), screen.toString().getBytes(StandardCharsets.UTF_8));
            // The decor view must already be laid out: a width or height of zero makes
            // createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            // The class's NATIVE graphics mode is what makes this draw put real pixels into the
            // bitmap.
            decor.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream(new File(dir, "screen.png"))) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } finally {
            router.stop();
            webHosts.stop();
            xboxService.stop();
        }
    }

    /**
     * Walks the view tree depth first in child order and adds each non-empty text. Subclasses of
     * TextView, such as buttons, are included.
     */
    private static void collectTexts(View view, List<String> texts) {
        // isShown is false when this view or any ancestor is not VISIBLE, so returning here skips
        // the whole hidden subtree.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
