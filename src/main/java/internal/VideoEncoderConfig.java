package internal;

/** Bit rate, frame rate and frame size of the encoder for one recording quality. */
public class VideoEncoderConfig {
    public final int bitRate;
    public final int frameRate;
    public final int maxSize;
    /**
     * Zero until setDimensions runs; ScreenRecorder.start sizes its bitmap and encoder from them.
     */
    public int width;
    public int height;

    public VideoEncoderConfig(int bitRate, int frameRate, int maxSize) {
        this.bitRate = bitRate;
        this.frameRate = frameRate;
        this.maxSize = maxSize;
    }

    /**
     * Scales the view's size by one factor so that its longer side is maxSize at most, never
     * enlarging it; each side is rounded down to an even number, since encoders take only those.
     */
    public void setDimensions(int viewWidth, int viewHeight) {
        // Example: 1001x601 with maxSize 480 scales by 480/1001, giving 480x288; at or below
        // maxSize only odd sides lose one.
        double scale = Math.min(1.0, (double) maxSize / Math.max(viewWidth, viewHeight));
        width = (int) (viewWidth * scale) & ~1;
        height = (int) (viewHeight * scale) & ~1;
    }
}
