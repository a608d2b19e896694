/*
 * Connects the host app to screen recording and session replay upload. configure must run first:
 * its first call, with a non-null activity, creates the private recordings directory, the uploader
 * and a ScreenRecorder on the activity's root view. Later calls with credentials refresh settings
 * and flush pending uploads. startRecording trims storage, makes a per-session directory and
 * starts the recorder with encoder and color settings. When the recorder reports a finished file
 * through onRecordingComplete, a serialized metadata file is written beside it and an upload is
 * scheduled. blurImage is a standalone helper that turns a Base64 image into a blurred Base64 PNG.
 */
package co.gallavik.vexoanalytics;

import internal.AnalyticsModule;
import internal.RecordingSettings;
import internal.FileUtils;
import internal.VideoEncoderConfig;
import internal.ScreenRecorder;
import internal.SessionReplayUploader;
import internal.StorageInfo;
import internal.RecordingMetadata;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaCodecInfo;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.google.android.renderscript.Toolkit;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * Acts as the recorder's listener, so finished recordings come back into onRecordingComplete.
 */
final public class VexoAnalytics implements AnalyticsModule {
    /**
     * Held weakly so this module does not keep the activity from being collected.
     */
    public WeakReference<Activity> activityRef;
    public File recordingsDir;
    public SessionReplayUploader uploader;
    public RecordingSettings settings;

    public ScreenRecorder recorder;

    /**
     * The setup block runs only on the first call; a later activity argument is checked for null
     * but otherwise ignored, and null apiKey, deviceId or settings stop after setup without
     * configuring uploads.
     */
    public void configure(String apiKey, String deviceId, Map<String, Object> settings, Activity activity) throws VexoAnalyticsException {
        if (activity == null) throw new VexoAnalyticsException("Main activity cannot be null");
        if (activityRef == null) {
            activityRef = new WeakReference<>(activity);
            ContextWrapper cw = new ContextWrapper(activityRef.get().getApplicationContext());
            String applicationDirName = activityRef.get().getApplicationContext().getFilesDir().getName();
            // The directory is named after the files directory and opened in private mode; mkdir
            // creates only the last level, and a failure aborts configuration.
            File directory = cw.getDir(applicationDirName, Context.MODE_PRIVATE);
            recordingsDir = new File(directory, "co.gallavik.vexoanalytics");
            if (!recordingsDir.exists()) {
                if (!recordingsDir.mkdir()) throw new VexoAnalyticsException("Could not create session replays directory");
            }

            uploader = new SessionReplayUploader(activityRef.get().getApplicationContext(), recordingsDir);

            this.settings = new RecordingSettings(settings);

            View rootView = activityRef.get().getWindow().getDecorView().getRootView();
            recorder = new ScreenRecorder(rootView);
            recorder.listener = this;
        }

        if (apiKey == null || deviceId == null || settings == null) return;

        // Settings are rebuilt from the map on every call with credentials, and disabling replay
        // or blocking recording stops any recording already running.
        this.settings = new RecordingSettings(settings);

        if (recorder != null) {
            if (!this.settings.sessionReplayEnabled || this.settings.recordingBlocked) {
                recorder.stop();
            }
        }

        // Credentials and settings are assigned before uploadPendingRecordings so pending uploads
        // use the current values.
        uploader.apiKey = apiKey;
        uploader.deviceId = deviceId;
        uploader.settings = this.settings;
        uploader.uploadPendingRecordings(uploader.contextRef);
    }

    /**
     * If replay was disabled or blocked while recording, the whole session directory is removed
     * instead of uploaded.
     */
    @Override
    public void onRecordingComplete(File recording) {
        if (recording == null) return;
        if (!this.settings.sessionReplayEnabled || this.settings.recordingBlocked) {
            FileUtils.deleteDirectory(recording.getParentFile());
            return;
        }

        File metadataFile = null;

        String recordingName = FileUtils.getNameWithoutExtension(recording.getName());
        File metadataDir = recording.getParentFile();
        // The timestamp marks when recording ended and later becomes the upload's timestamp
        // header.
        long timestamp = System.currentTimeMillis();

        RecordingMetadata metadata = new RecordingMetadata(
                getAppVersion(),
                getScreenWidth(),
                getScreenHeight(),
                timestamp);

        // The metadata file shares the video's base name, e.g. s1.mp4 gets s1.dat in the same
        // directory, so the worker can delete both through the parent.
        String fileName = String.format("%s.dat", recordingName);
        File file = new File(metadataDir, fileName);

        try (FileOutputStream fileOut = new FileOutputStream(file);
             ObjectOutputStream out = new ObjectOutputStream(fileOut)) {
            out.writeObject(metadata);
            out.close();
            fileOut.close();
            metadataFile = file;
        }catch(IOException e) {
            Log.d("VexoAnalytics", String.format("Could not create session replay metadata file: %s", e.getMessage()));
        }

        // Without metadata the worker would fail anyway, so the recording is discarded now.
        if (metadataFile == null) {
            FileUtils.deleteDirectory(recording.getParentFile());
            return;
        }

        // Before configure has supplied credentials, both files stay on disk and no upload is
        // scheduled.
        if (uploader.apiKey == null || uploader.deviceId == null || uploader.settings == null) {
            Log.d("VexoAnalytics", "Session replay uploader not configured");
            return;
        }

        uploader.scheduleUpload(uploader.contextRef, recording, metadataFile);
    }

    /**
     * Requires configure; sessionID names both the session directory and the video, so a reused ID
     * fails mkdir and nothing is recorded.
     */
    public void startRecording(String sessionID) throws VexoAnalyticsException {
        if (activityRef == null) throw new VexoAnalyticsException("Module is not configured");

        if (recorder.isRecording || !settings.sessionReplayEnabled || settings.recordingBlocked) {
            Log.d("VexoAnalytics", "Recording not allowed");
            return;
        }

        // Drop the oldest session directory once stored replays reach 50 MB
        StorageInfo storageInfo = getDirSize(recordingsDir);
        // Only one directory is removed per start, and sizes are whole megabytes, e.g. 52,428,799
        // bytes counts as 49 MB and triggers nothing.
        if (storageInfo != null && storageInfo.sizeInMb >= 50L) {
            File subdirectoryToDelete = storageInfo.oldestDirectory;
            if (subdirectoryToDelete != null) {
                FileUtils.deleteDirectory(subdirectoryToDelete);
            }
        }

        File sessionDir = new File(recordingsDir, sessionID);
        if (!sessionDir.mkdir()) {
            Log.d("VexoAnalytics", "Could not create session replay directory");
        } else {
            File recording = new File(sessionDir, String.format("%s.mp4", sessionID));
            recorder.captureOption = settings.captureOption;
            // Quality defaults to low; each level fixes the encoder arguments and sizes them from
            // the root view's current pixel size, and an unknown string leaves the recorder's
            // previous config in place.
            String quality = settings.quality != null ? settings.quality : "low";
            VideoEncoderConfig encoderConfig;
            switch (quality) {
                case "very-low":
                    encoderConfig = new VideoEncoderConfig(325440, 2, 360);
                    encoderConfig.setDimensions(recorder.rootView.getWidth(), recorder.rootView.getHeight());
                    recorder.encoderConfig = encoderConfig;
                    break;
                case "low":
                    encoderConfig = new VideoEncoderConfig(325440, 3, 480);
                    encoderConfig.setDimensions(recorder.rootView.getWidth(), recorder.rootView.getHeight());
                    recorder.encoderConfig = encoderConfig;
                    break;
                case "medium":
                    encoderConfig = new VideoEncoderConfig(579840, 5, 640);
                    encoderConfig.setDimensions(recorder.rootView.getWidth(), recorder.rootView.getHeight());
                    recorder.encoderConfig = encoderConfig;
                    break;
                case "high":
                    encoderConfig = new VideoEncoderConfig(579840, 15, 720);
                    encoderConfig.setDimensions(recorder.rootView.getWidth(), recorder.rootView.getHeight());
                    recorder.encoderConfig = encoderConfig;
                    break;
            }
            recorder.encodingOption = settings.encodingOption;
            // Unrecognized color format names fall back to semi-planar YUV with a warning.
            switch (settings.colorFormatName) {
                case "YUV420Planar":
                    recorder.colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
                    break;
                case "YUV420SemiPlanar":
                    recorder.colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
                    break;
                default:
                    Log.w("ScreenRecorder", String.format("Unknown format name: %s. Defaulting to YUV420SemiPlanar", settings.colorFormatName));
                    recorder.colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
                    break;
            }
            recorder.start(recording);
        }
    }

    public void stopRecording() throws VexoAnalyticsException {
        if (activityRef == null) throw new VexoAnalyticsException("Module is not configured");
        // Calling this when nothing is recording does nothing.
        if (!recorder.isRecording) return;

        recorder.stop();
    }

    /**
     * The output is always PNG at quality 100, whatever the input format, so the result can be
     * larger than the input.
     */
    public String blurImage(String base64EncodedImage, int radius) throws VexoAnalyticsException {
        byte[] decodedBytes = Base64.decode(base64EncodedImage, Base64.DEFAULT);
        // decodeByteArray returns null for bytes that are not a decodable image, which becomes the
        // exception below.
        Bitmap src = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
        if (src == null) throw new VexoAnalyticsException("Could not decode image to bitmap");
        Bitmap dst = Toolkit.INSTANCE.blur(src, radius);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        dst.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] imageBytes = baos.toByteArray();
        return Base64.encodeToString(imageBytes, Base64.DEFAULT);
    }

    // Finds the oldest session subdirectory and the total size of all subdirectories in MB
    private StorageInfo getDirSize(File directory) {
        // Only subdirectories are summed and compared; loose files in the root are ignored, and
        // the oldest is the one with the smallest lastModified.
        if (!directory.isDirectory()) {
            throw new IllegalArgumentException("The provided file is not a directory.");
        }
        File[] files = directory.listFiles();
        // listFiles returns null on an I/O error, and the caller then skips cleanup.
        if (files == null) return null;
        File oldestDirectory = null;
        long totalSize = 0L;
        for (File file : files) {
            if (file.isDirectory()) {
                if (oldestDirectory == null || file.lastModified() < oldestDirectory.lastModified()) {
                    oldestDirectory = file;
                }
                totalSize = FileUtils.getSize(file) + totalSize;
            }
        }
        // Integer division truncates the total to whole megabytes.
        return new StorageInfo(oldestDirectory, totalSize / 1048576L);
    }

    /**
     * Returns an empty string when the activity is gone or the package lookup fails.
     */
    private String getAppVersion() {
        if (activityRef.get() == null) return "";
        try {
            PackageManager manager = activityRef.get().getApplicationContext().getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                    activityRef.get().getApplicationContext().getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("VexoAnalytics", "Failed to get app version." + e.getMessage());
            return "";
        }
    }

    /**
     * Reads the root view's current width in pixels, which is 0 until the view has been laid out.
     */
    private int getScreenWidth() {
        View rootView = activityRef.get().getWindow().getDecorView().getRootView();

        return rootView.getWidth();
    }

    /**
     * Same as getScreenWidth but for height, also 0 before layout.
     */
    private int getScreenHeight() {
        View rootView = activityRef.get().getWindow().getDecorView().getRootView();

        return rootView.getHeight();
    }
}
