/*
 * Tests the module's behaviour without a server, using a fresh activity and WorkManager from
 * TestApp.start each time. The tests cover refusal before configuration, how frame sizes are
 * scaled and rounded, where Y, U and V bytes land for each colour layout, and how disabling replay
 * or full storage removes session directories. A last test checks how blurImage mixes pixels
 * across an edge and rejects input that is not an image.
 */
package co.gallavik.vexoanalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import internal.VideoEncoderConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VexoAnalyticsTest {
    private Activity activity;
    private final VexoAnalytics vexo = new VexoAnalytics();

    @Before
    public void setUp() {
        activity = TestApp.start();
    }

    @Test
    public void unconfiguredOrWithoutActivityThrows() {
        assertThrows(VexoAnalyticsException.class, () -> vexo.configure("key", "device", TestApp.settings(), null));
        // Without a prior configure, both start and stop throw.
        assertThrows(VexoAnalyticsException.class, () -> vexo.startRecording("s"));
        assertThrows(VexoAnalyticsException.class, vexo::stopRecording);
    }

    @Test
    public void setDimensionsFitsLongerSideIntoMaxSizeWithEvenSides() {
        VideoEncoderConfig landscape = new VideoEncoderConfig(1, 1, 480);
        // 1001 is the longer side, so the scale is 480/1001. 1001 becomes 480, and 601 * 0.4795 =
        // 288.2 rounds down to 288, already even.
        landscape.setDimensions(1001, 601);
        assertEquals(480, landscape.width);
        assertEquals(288, landscape.height);
        VideoEncoderConfig portrait = new VideoEncoderConfig(1, 1, 480);
        // 455 is the longer side, but 480/455 is above 1 and is capped at 1, so 301 and 455 are
        // only rounded down to the even 300 and 454.
        portrait.setDimensions(301, 455);
        assertEquals(300, portrait.width);
        assertEquals(454, portrait.height);
    }

    @Test
    public void framesAreLaidOutInTheConfiguredYuvFormat() throws Exception {
        // Red in BT.601 is Y 82, U 90, V 240; the first frame's centre is the red view's.
        int frame = TestApp.WIDTH * TestApp.HEIGHT;
        // Chroma index of the centre pixel: 470/4 = 117 chroma rows of 160 samples, plus column
        // 80, gives 18720 + 80 = 18800.
        int chroma = TestApp.HEIGHT / 4 * TestApp.WIDTH / 2 + TestApp.WIDTH / 4;
        // Planar puts U at frame + chroma and V a quarter frame later. Semi-planar stores pairs,
        // so U is at frame + 2 * chroma and V one byte after it.
        int[][] layouts = {{frame + chroma, frame + frame / 4 + chroma}, {frame + 2 * chroma, frame + 2 * chroma + 1}};
        String[] formats = {"YUV420Planar", "YUV420SemiPlanar"};
        for (int i = 0; i < 2; i++) {
            vexo.configure("key", "device", TestApp.settings("colorFormatName", formats[i]), activity);
            byte[] video = Files.readAllBytes(TestApp.record(vexo, formats[i], 1, 10).toPath());
            // Y of the centre pixel, row 235 and column 160, sits at 235 * 320 + 160 = frame / 2 +
            // WIDTH / 2.
            assertEquals(82, video[frame / 2 + TestApp.WIDTH / 2] & 0xff);
            assertEquals(formats[i], 90, video[layouts[i][0]] & 0xff);
            assertEquals(formats[i], 240, video[layouts[i][1]] & 0xff);
        }
    }

    @Test
    public void disablingReplayStopsRecordingAndDeletesIt() throws Exception {
        vexo.configure("key", "device", TestApp.settings(), activity);
        vexo.startRecording("s1");
        TestApp.idle(2);
        // Reconfiguring with replay off must stop the live recording and remove its session
        // directory.
        vexo.configure("key", "device", TestApp.settings("sessionReplayEnabled", false), activity);
        assertFalse(vexo.recorder.isRecording);
        assertFalse(new File(vexo.recordingsDir, "s1").exists());
    }

    @Test
    public void startDeletesOldestSessionOnceStorageReaches50Mb() throws Exception {
        vexo.configure("key", "device", TestApp.settings(), activity);
        // 30 MB plus 20 MB is exactly 50 MB, which must trigger cleanup of the session with the
        // older time.
        File oldest = session("old", 30, 1000L);
        File newer = session("new", 20, 2000L);
        vexo.startRecording("s1");
        assertFalse(oldest.exists());
        assertTrue(newer.exists());
        assertTrue(vexo.recorder.isRecording);
    }

    private File session(String name, int megabytes, long modified) throws Exception {
        File dir = new File(vexo.recordingsDir, name);
        dir.mkdir();
        try (RandomAccessFile file = new RandomAccessFile(new File(dir, name + ".mp4"), "rw")) {
            // Sets the file's size to the given number of megabytes of 1048576 bytes each.
            file.setLength(megabytes * 1048576L);
        }
        // The older modified time marks this directory as the one to delete.
        dir.setLastModified(modified);
        return dir;
    }

    @Test
    public void blurImageAveragesAcrossTheEdgeAndRejectsNonImages() throws Exception {
        Bitmap image = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLACK);
        // Left half black, right half white, so the blur shows across the edge between columns 9
        // and 10.
        for (int x = 10; x < 20; x++) for (int y = 0; y < 10; y++) image.setPixel(x, y, Color.WHITE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        byte[] bytes = Base64.decode(vexo.blurImage(Base64.encodeToString(png.toByteArray(), 0), 2), 0);
        Bitmap blurred = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(20, blurred.getWidth());
        assertEquals(10, blurred.getHeight());
        // Corners far from the edge stay pure. Pixels beside it become 102, 40% of 255, on the
        // black side and 153, 60%, on the white side.
        assertEquals(Color.BLACK, blurred.getPixel(0, 0));
        assertEquals(Color.WHITE, blurred.getPixel(19, 9));
        assertEquals(Color.rgb(102, 102, 102), blurred.getPixel(9, 5));
        assertEquals(Color.rgb(153, 153, 153), blurred.getPixel(10, 5));
        // A Base64 string that does not decode to an image must make blurImage throw.
        assertThrows(VexoAnalyticsException.class, () -> vexo.blurImage("bm90IGFuIGltYWdl", 2));
    }
}
