package app.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * tinylog fixes its file once per class loader, at the first line logged. instrumentedPackages gives this
 * class a sandbox of its own, so, as in a fresh app process, the application sets tinylog.directory first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "org.tinylog")
public class LoggerTest {

    /** The facade's lines go to files/xbxplay_logs/xbxplay_log.txt, the file the home screen shares. */
    @Test
    public void linesGoToTheLogFileInFilesDir() throws Exception {
        String directory = System.getProperty("tinylog.directory");
        assertEquals(RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath(), directory);

        Logger.info("first line");
        Logger.errorFormat(new Object[]{42}, "failed with {}");
        Logger.logException("lost", new IllegalStateException("broken pipe"));

        String log = new String(Files.readAllBytes(new File(directory, "xbxplay_logs/xbxplay_log.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("INFO [") && log.contains("first line"));
        assertTrue(log, log.contains("ERROR [") && log.contains("failed with 42"));
        assertTrue(log, log.contains("lost") && log.contains("broken pipe"));
    }
}
