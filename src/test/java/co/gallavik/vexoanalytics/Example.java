/*
 * Runs the whole app flow once against a local RecordingsServer. It configures with the server's
 * address in a system property, records a session, advances the looper so queued work runs, then
 * prints the files the server stored and the headers it saved. It then blurs a small PNG passed as
 * Base64, and finally shows the exception configure throws when it has no activity.
 */
package co.gallavik.vexoanalytics;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import recordingsapi.RecordingsServer;

/** The app's part, run with `mvn -q test -Dtest=Example`: record, upload, blur, and one error. */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        Activity activity = TestApp.start();
        VexoAnalytics vexo = new VexoAnalytics();
        File stored = Files.createTempDirectory("recordings-server").toFile();
        try (RecordingsServer server = new RecordingsServer(stored, "example-key")) {
            System.setProperty("session_replay_api_url", server.url());
            vexo.configure("example-key", "device-1", TestApp.settings("quality", "medium"), activity);
            // Six seconds of looper time, reported by the extractor as six seconds long.
            TestApp.record(vexo, "session-1", 6, 6);
            // Advances the main looper one second while the server is still open, so the queued
            // work gets its turn.
            TestApp.idle(1);
        }
        for (File file : new File(stored, "device-1").listFiles()) {
            System.out.println("Server stored " + file + " (" + file.length() + " bytes)");
        }
        System.out.print(Files.readString(new File(stored, "device-1/session-1.headers").toPath()));

        Bitmap image = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        image.eraseColor(0xff3366cc);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        String blurred = vexo.blurImage(Base64.encodeToString(png.toByteArray(), Base64.DEFAULT), 4);
        System.out.println("Blurred image: " + Base64.decode(blurred, Base64.DEFAULT).length + " bytes of PNG");

        try {
            // A null activity makes configure throw; the message is printed instead of failing the
            // run.
            vexo.configure("example-key", "device-1", null, null);
        } catch (VexoAnalyticsException e) {
            System.out.println("configure without an activity: " + e.getMessage());
        }
    }
}
