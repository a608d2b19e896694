package internal;

import java.io.Serializable;

/** Stored beside each recording as its .dat file until the recording is uploaded. */
public class RecordingMetadata implements Serializable {
    /**
     * Keep fixed: stored .dat files are read back with ObjectInputStream, and a changed id makes
     * them unreadable.
     */
    private static final long serialVersionUID = 1L;

    public final String appVersion;
    public final int width;
    public final int height;
    public final long timestamp;

    public RecordingMetadata(String appVersion, int width, int height, long timestamp) {
        this.appVersion = appVersion;
        this.width = width;
        this.height = height;
        this.timestamp = timestamp;
    }
}
