/*
 * Uploads are scheduled two ways: scheduleUpload for one finished recording, and
 * uploadPendingRecordings, which scans stored sessions and schedules each recording that has its
 * metadata. Each request passes the credentials, the duration limits and both file paths to the
 * worker as input data. apiKey, deviceId and settings are read when the request is built, so
 * settings must be set before anything is scheduled.
 */
package internal;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import co.gallavik.vexoanalytics.SessionReplayWorker;

import java.io.File;
import java.lang.ref.WeakReference;

/** Hands finished recordings to WorkManager, one SessionReplayWorker job per recording. */
public class SessionReplayUploader {
    public final WeakReference<Context> contextRef;
    private final File recordingsDir;
    public String apiKey;
    public String deviceId;
    public RecordingSettings settings;

    public SessionReplayUploader(Context context, File recordingsDir) {
        this.contextRef = new WeakReference<>(context);
        this.recordingsDir = recordingsDir;
    }

    /** Queues the upload as unique work named after the recording; one already queued is kept. */
    public void scheduleUpload(WeakReference<Context> ref, File recording, File metadata) {
        Context context = ref.get();
        // If the context was collected, nothing is queued and the files stay on disk for a later
        // scan.
        if (context == null) return;
        Data input = new Data.Builder()
                .putString("session_replay_api_key", apiKey)
                .putString("session_replay_device_id", deviceId)
                .putString("session_replay_recording_uri", recording.getPath())
                .putString("session_replay_metadata_uri", metadata.getPath())
                .putDouble("session_replay_min_duration", settings.minDuration)
                .putDouble("session_replay_max_duration", settings.maxDuration)
                .putString("session_replay_expo_channel", settings.expoChannel)
                .putString("session_replay_expo_update_id", settings.expoUpdateId)
                .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(SessionReplayWorker.class)
                .setInputData(input)
                .build();
        WorkManager.getInstance(context)
                .enqueueUniqueWork(recording.getName(), ExistingWorkPolicy.KEEP, request);
    }

    /** Schedules every stored <session>/<name>.mp4 that has its <name>.dat beside it. */
    public void uploadPendingRecordings(WeakReference<Context> ref) {
        // Only subdirectories count as sessions. A missing or unreadable directory gives null, and
        // then nothing is scheduled.
        File[] sessions = recordingsDir.listFiles(File::isDirectory);
        if (sessions == null) return;
        for (File session : sessions) {
            File[] recordings = session.listFiles((dir, name) -> name.endsWith(".mp4"));
            if (recordings == null) continue;
            for (File recording : recordings) {
                String name = FileUtils.getNameWithoutExtension(recording.getName());
                File metadata = new File(session, name + ".dat");
                // A recording without its .dat file is skipped. Because only the last extension is
                // dropped, "a.b.mp4" is matched with "a.b.dat".
                if (metadata.exists()) scheduleUpload(ref, recording, metadata);
            }
        }
    }
}
