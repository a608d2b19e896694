/*
 * Tests the upload path end to end against a RecordingsServer that writes into a temporary folder.
 * A recording made before credentials exist waits with its metadata until a configure with a key
 * uploads it. A refused key or an out-of-range duration leaves nothing stored and no local files.
 * An unreachable server keeps the files through the retries, then fails the work and deletes them.
 * setUp points the module at the server through a system property, and tearDown clears it.
 */
package co.gallavik.vexoanalytics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import internal.RecordingMetadata;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import recordingsapi.RecordingsServer;

@RunWith(RobolectricTestRunner.class)
public class SessionReplayUploadTest {
    @Rule
    public TemporaryFolder stored = new TemporaryFolder();
    private Activity activity;
    private RecordingsServer server;
    private final VexoAnalytics vexo = new VexoAnalytics();

    @Before
    public void setUp() throws Exception {
        activity = TestApp.start();
        server = new RecordingsServer(stored.getRoot(), "key");
        System.setProperty("session_replay_api_url", server.url());
    }

    @After
    public void tearDown() {
        server.close();
        System.clearProperty("session_replay_api_url");
    }

    @Test
    public void recordingStoredWithoutCredentialsKeepsMetadataAndIsUploadedByNextConfigure() throws Exception {
        // With a null key and device id, the recording is stored locally rather than sent.
        vexo.configure(null, null, TestApp.settings(), activity);
        File recording = TestApp.record(vexo, "s1", 3, 10);
        byte[] video = Files.readAllBytes(recording.toPath());
        // Requires at least nine whole frames through the pass-through test encoder, each 320 *
        // 470 * 3 / 2 = 225600 bytes, so at least 2030400 bytes.
        assertTrue(video.length >= 9 * TestApp.WIDTH * TestApp.HEIGHT * 3 / 2);
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(recording.getParentFile(), "s1.dat")))) {
            RecordingMetadata metadata = (RecordingMetadata) in.readObject();
            assertEquals("1.2.3", metadata.appVersion);
            assertEquals(TestApp.WIDTH, metadata.width);
            assertEquals(TestApp.HEIGHT, metadata.height);
        }
        vexo.configure("key", "device", TestApp.settings(), activity);
        // One second lets the job queued by this configure run.
        TestApp.idle(1);
        assertArrayEquals(video, Files.readAllBytes(new File(stored.getRoot(), "device/s1.mp4").toPath()));
        String headers = Files.readString(new File(stored.getRoot(), "device/s1.headers").toPath());
        // Duration 10 is the extractor's reported length, not the three seconds of looper time
        // recorded.
        for (String header : new String[] {"duration-in-seconds: 10", "frames-processed: 30", "width: 320",
                "height: 470", "source-width: 320", "source-height: 470", "app-version: 1.2.3"}) {
            assertTrue(headers, headers.contains("x-vexo-recordings-" + header + "\n"));
        }
        // A successful upload removes the whole session directory.
        assertFalse(recording.getParentFile().exists());
    }

    @Test
    public void refusedKeyOrDurationOutOfBoundsDeletesWithoutStoring() throws Exception {
        // Case a uses key "other", which the server refuses. Case b sets maxDuration 9, below the
        // 10-second duration. Case c lasts 4 seconds, below the default minimum of 5.
        assertFalse(upload("a", "other", TestApp.settings(), 10).exists());
        assertFalse(upload("b", "key", TestApp.settings("maxDuration", 9), 10).exists());
        assertFalse(upload("c", "key", TestApp.settings(), 4).exists());
        // In none of the three cases did anything reach the server's folder.
        assertEquals(0, stored.getRoot().list().length);
    }

    @Test
    public void unreachableServerRetriesKeepingFilesThenGivesUp() throws Exception {
        // Closing the server first makes every attempt fail to connect.
        server.close();
        File session = upload("s", "key", TestApp.settings(), 10);
        assertTrue(new File(session, "s.dat").exists());
        assertEquals(WorkInfo.State.ENQUEUED, workInfo().getState());
        // Covers waits of 30, 60 and 120 seconds, doubling with each retry, plus one second for
        // the last attempt.
        TestApp.idle(30 + 60 + 120 + 1);
        assertEquals(WorkInfo.State.FAILED, workInfo().getState());
        // After the final failure the session directory is gone as well.
        assertFalse(session.exists());
    }

    private File upload(String sessionId, String apiKey, Map<String, Object> settings, long durationInSeconds) throws Exception {
        vexo.configure(apiKey, "device", settings, activity);
        // Records one second of looper time, reported as durationInSeconds long.
        File session = TestApp.record(vexo, sessionId, 1, durationInSeconds).getParentFile();
        TestApp.idle(1);
        return session;
    }

    private WorkInfo workInfo() throws Exception {
        // Work is named after the recording file, so session "s" is found as "s.mp4".
        return WorkManager.getInstance(activity).getWorkInfosForUniqueWork("s.mp4").get().get(0);
    }
}
