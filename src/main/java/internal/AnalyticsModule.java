package internal;

import java.io.File;

/** Receives each recording that a ScreenRecorder finishes; null when nothing usable was recorded. */
public interface AnalyticsModule {
    /**
     * ScreenRecorder calls this after releasing its encoder and muxer, so a non-null file is
     * complete.
     */
    void onRecordingComplete(File recording);
}
