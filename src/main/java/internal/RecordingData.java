/*
 * An immutable value holder: the constructor stores each argument in a public final field and
 * checks or derives nothing. The byte array is kept by reference, so a caller that changes it
 * afterwards changes this record too.
 */
package internal;

/** One recording ready to upload: its gzipped video and the details sent with it. */
public class RecordingData {
    public final String recordingId;
    public final String appVersion;
    public final byte[] data;
    public final long durationInSeconds;
    public final long framesProcessed;
    public final long timestamp;
    public final int width;
    public final int height;
    public final int sourceWidth;
    public final int sourceHeight;

    /**
     * The parameters follow the field order. The width/height and sourceWidth/sourceHeight pairs
     * are adjacent ints, so a call that swaps them still compiles.
     */
    public RecordingData(String recordingId, String appVersion, byte[] data, long durationInSeconds,
                         long framesProcessed, long timestamp, int width, int height,
                         int sourceWidth, int sourceHeight) {
        this.recordingId = recordingId;
        this.appVersion = appVersion;
        this.data = data;
        this.durationInSeconds = durationInSeconds;
        this.framesProcessed = framesProcessed;
        this.timestamp = timestamp;
        this.width = width;
        this.height = height;
        this.sourceWidth = sourceWidth;
        this.sourceHeight = sourceHeight;
    }
}
