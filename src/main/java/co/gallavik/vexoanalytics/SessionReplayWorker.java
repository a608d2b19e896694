/*
 * Uploads one recorded session video to the replay API as a WorkManager job. doWork reads the
 * video and its serialized metadata from the paths in the input data, gzips the video bytes, and
 * reads duration, frame size and frame rate from the first track with MediaExtractor. It packs all
 * of this into a RecordingData that uploadRecording sends as a multipart POST. The recording's
 * parent directory is deleted on success, on a 401, on any read failure, when the duration is out
 * of range, and once three attempts have run. Other HTTP errors and network failures ask
 * WorkManager to retry and keep the files.
 */
package co.gallavik.vexoanalytics;

import internal.FileUtils;
import internal.RecordingData;
import internal.RecordingMetadata;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class SessionReplayWorker extends Worker {

    /**
     * WorkManager's default factory creates workers through this two-argument constructor, so the
     * signature must stay as it is.
     */
    public SessionReplayWorker(@NonNull Context appContext, @NonNull WorkerParameters params) {
        super(appContext, params);
    }

    @Override
    @NonNull
    public Result doWork() {
        // Missing credentials or file paths fail the job at once without touching any files, since
        // a retry could not supply them.
        String apiKey = getInputData().getString("session_replay_api_key");
        String deviceId = getInputData().getString("session_replay_device_id");
        if (apiKey == null || deviceId == null) return Result.failure();

        String recordingUri = getInputData().getString("session_replay_recording_uri");
        if (recordingUri == null || recordingUri.isEmpty()) return Result.failure();
        String metadataUri = getInputData().getString("session_replay_metadata_uri");
        if (metadataUri == null || metadataUri.isEmpty()) return Result.failure();

        File recording = new File(recordingUri);

        // getRunAttemptCount starts at 0, so this fires on the fourth run after three earlier
        // attempts, and the files are dropped so a failing upload does not stay on disk for good.
        if (getRunAttemptCount() >= 3) {
            FileUtils.deleteDirectory(recording.getParentFile());
            return Result.failure();
        }

        File metadataFile = new File(metadataUri);
        // Deleting the parent directory removes both files together, since the metadata file is
        // written next to the video.
        if (!recording.exists() || !metadataFile.exists()) {
            FileUtils.deleteDirectory(recording.getParentFile());
            return Result.failure();
        }

        // recordingData is left null on every failure below, so all read errors lead to the single
        // discard path after the try block.
        RecordingData recordingData;
        try {
            int recordingSize;
            byte[] recordingBytes;
            try (FileInputStream recordingStream = new FileInputStream(recording.getAbsolutePath())) {
                // The whole video is loaded into memory, and the int cast limits this to files
                // under 2 GB.
                recordingSize = (int) recordingStream.getChannel().size();
                recordingBytes = new byte[recordingSize];
                recordingStream.read(recordingBytes);
            }

            RecordingMetadata metadata;
            try (FileInputStream metadataStream = new FileInputStream(metadataFile.getAbsolutePath());
                 ObjectInputStream metadataInput = new ObjectInputStream(metadataStream)) {
                metadata = (RecordingMetadata) metadataInput.readObject();
            }

            // The video is uploaded gzip-compressed
            ByteArrayOutputStream compressedStream = new ByteArrayOutputStream(recordingSize);
            // The GZIP stream must be closed before toByteArray, because close writes the gzip
            // trailer; without it the uploaded archive would be cut short.
            OutputStream gzipStream = new GZIPOutputStream(compressedStream);
            gzipStream.write(recordingBytes);
            gzipStream.close();
            byte[] compressedBytes = compressedStream.toByteArray();
            compressedStream.close();

            // The extractor reads the file again from disk, apart from the bytes already loaded;
            // on failure it is released before rethrowing, and the outer catch then discards the
            // recording.
            MediaExtractor extractor = new MediaExtractor();
            try {
                extractor.setDataSource(recording.getPath());
            } catch (IOException e) {
                extractor.release();
                throw e;
            }
            // Only the first track is read, taken as the video; KEY_DURATION is in microseconds
            // and integer division truncates, e.g. 7,900,000 µs gives 7 s.
            if (extractor.getTrackCount() != 0) {
                MediaFormat trackFormat = extractor.getTrackFormat(0);
                extractor.release();
                long durationInSeconds = trackFormat.getLong(MediaFormat.KEY_DURATION) / 1000000L;
                int height = trackFormat.getInteger(MediaFormat.KEY_HEIGHT);
                int width = trackFormat.getInteger(MediaFormat.KEY_WIDTH);
                // Frames are estimated as frame rate times whole seconds, e.g. 3 fps over 7 s
                // gives 21; with no frame rate key the count is 0.
                long framesProcessed = trackFormat.containsKey(MediaFormat.KEY_FRAME_RATE)
                        ? trackFormat.getInteger(MediaFormat.KEY_FRAME_RATE) * durationInSeconds : 0L;
                // The id is the file name without its extension, so abc.mp4 is posted as recording
                // abc.
                String recordingId = FileUtils.getNameWithoutExtension(recording.getName());
                // width and height come from the encoded video, while metadata.width and
                // metadata.height are the screen size taken when recording finished.
                recordingData = new RecordingData(recordingId, metadata.appVersion, compressedBytes,
                        durationInSeconds, framesProcessed, metadata.timestamp, width, height,
                        metadata.width, metadata.height);
            } else {
                extractor.release();
                Log.w("VexoAnalytics", "Could not get metadata from session replay");
                recordingData = null;
            }
        } catch (Exception e) {
            // Any exception, such as an I/O error, a failed cast or a failed format key lookup, is
            // treated as unreadable data.
            recordingData = null;
        }

        if (recordingData == null) {
            Log.e("VexoAnalytics", "Failed to read session replay. Discarding it.");
            FileUtils.deleteDirectory(recording.getParentFile());
            return Result.failure();
        }
        // Bounds default to 5 and 300 seconds and are compared with the truncated whole-second
        // duration, so a 4.9 s clip counts as 4 and is dropped.
        double maxDuration = getInputData().getDouble("session_replay_max_duration", 300);
        double minDuration = getInputData().getDouble("session_replay_min_duration", 5);

        if (recordingData.durationInSeconds > maxDuration || recordingData.durationInSeconds < minDuration) {
            Log.i("VexoAnalytics", "Session replay duration outside of range. Discarding it.");
            FileUtils.deleteDirectory(recording.getParentFile());
            return Result.failure();
        }

        // Both values are optional; uploadRecording adds their headers only when they are
        // non-null.
        String expoChannel = getInputData().getString("session_replay_expo_channel");
        String expoUpdateId = getInputData().getString("session_replay_expo_update_id");

        try {
            // try-with-resources closes the response so its connection is released even though the
            // body is never read.
            try(Response response = uploadRecording(apiKey, deviceId, recordingData, expoChannel, expoUpdateId)) {
                // 2xx result, success!
                if (response.isSuccessful()) {
                    FileUtils.deleteDirectory(recording.getParentFile());
                    return Result.success();
                } else if (response.code() == 401) {
                    FileUtils.deleteDirectory(recording.getParentFile());
                    return Result.failure();
                } else {
                    return Result.retry();
                }
            }
        } catch (IOException e) {
            // Network failures are retried, and the attempt check above ends this after three
            // runs.
            Log.w("VexoAnalytics", String.format("Unable to send session replay: %s", e.getMessage()));
            return Result.retry();
        }
    }

    /**
     * Sends the upload synchronously on the calling thread, which is why it runs inside the
     * worker's background doWork; the caller owns the returned Response and must close it.
     */
    public static Response uploadRecording(String apiKey, String deviceId, RecordingData recordingData, String expoChannel, String expoUpdateId) throws IOException {
        // The body is a single multipart part named file that holds the already gzipped video
        // bytes.
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", "video.gz", RequestBody.create(recordingData.data, MediaType.parse("application/gzip")))
                .build();

         Request.Builder builder = new Request.Builder();

         builder
                 .header("x-vexo-recordings-duration-in-seconds", String.valueOf(recordingData.durationInSeconds))
                 .header("x-vexo-recordings-frames-processed", String.valueOf(recordingData.framesProcessed))
                 .header("x-vexo-recordings-timestamp", String.valueOf(recordingData.timestamp))
                 .header("x-vexo-recordings-width", String.valueOf(recordingData.width))
                 .header("x-vexo-recordings-height", String.valueOf(recordingData.height))
                 .header("x-vexo-recordings-source-width", String.valueOf(recordingData.sourceWidth))
                 .header("x-vexo-recordings-source-height", String.valueOf(recordingData.sourceHeight))
                 .header("x-vexo-recordings-app-version", recordingData.appVersion)
                 .header("X-Api-Key", apiKey)
                 .header("Content-Encoding", "gzip");

         if (expoChannel != null) builder.header("x-vexo-recordings-expo-channel", expoChannel);
         if (expoUpdateId != null) builder.header("x-vexo-recordings-expo-update-id", expoUpdateId);

        // The base URL can be overridden with the session_replay_api_url system property; device
        // d1 and recording abc give base/devices/d1/recordings/abc.
        Request request = builder
                .url(String.format("%s/devices/%s/recordings/%s", System.getProperty("session_replay_api_url", "https://api.sessionreplay.example"), deviceId, recordingData.recordingId))
                .post(requestBody)
                .build();

        // A new client is built for each upload, so no connection pool is shared between calls.
        OkHttpClient client = new OkHttpClient();
        return client.newCall(request).execute();
    }
}
