package co.gallavik.vexoanalytics;

/** Thrown when the module is used before it is configured or is given unusable input. */
public class VexoAnalyticsException extends Exception {
    /**
     * Checked, so callers of configure, startRecording, stopRecording and blurImage must handle
     * it.
     */
    public VexoAnalyticsException(String message) {
        super(message);
    }
}
