package co.gallavik.vexoanalytics;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The app's and the device's part, for the tests and the example. */
final class TestApp {
    static final int WIDTH = 320;
    static final int HEIGHT = 470;

    /** An activity showing one red view, with WorkManager set up as the app's manifest would. */
    static Activity start() {
        // Clears WorkManager's singletons so each test can initialize it again.
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View content = new View(activity);
        content.setBackgroundColor(Color.RED);
        activity.setContentView(content);
        // The version the tests expect as appVersion.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionName = "1.2.3";
        // WorkManager runs on the main thread and keeps the main looper's time, which idle() advances.
        WorkManager.initialize(activity, new Configuration.Builder().setExecutor(Runnable::run)
                .setTaskExecutor(Runnable::run).setClock(SystemClock::elapsedRealtime).build());
        // The device's encoder takes whole frames.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> out.put(in)));
        // Undecodable bytes then decode to null, which blurImage must reject.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        idle(1);
        return activity;
    }

    static Map<String, Object> settings(Object... pairs) {
        Map<String, Object> settings = new HashMap<>();
        settings.put("sessionReplayEnabled", true);
        // Later pairs can override sessionReplayEnabled.
        for (int i = 0; i < pairs.length; i += 2) settings.put((String) pairs[i], pairs[i + 1]);
        return settings;
    }

    static void idle(long seconds) {
        // Runs main-looper tasks due within this time, capture frames and WorkManager delays
        // alike.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Records for the given main-looper time; the extractor reports the given duration, as the device's MP4 parser would. */
    static File record(VexoAnalytics vexo, String sessionId, long seconds, long durationInSeconds) throws VexoAnalyticsException {
        vexo.startRecording(sessionId);
        idle(seconds);
        File recording = new File(vexo.recordingsDir, sessionId + "/" + sessionId + ".mp4");
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, WIDTH, HEIGHT);
        format.setLong(MediaFormat.KEY_DURATION, durationInSeconds * 1000000L);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, vexo.recorder.encoderConfig.frameRate);
        // Must be in place before stopRecording, since the duration the module sees comes from
        // here.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(recording.getPath()), format, new byte[0]);
        vexo.stopRecording();
        // Runs what stopRecording posted, without advancing time.
        idle(0);
        return recording;
    }
}
