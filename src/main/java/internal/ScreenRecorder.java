/*
 * Works on the main looper. start builds the encoder, muxer and frame buffers, then posts
 * captureFrame, which draws the view, converts it to YUV, queues it to the encoder and reposts
 * itself every 1000/frameRate ms. drain moves encoded output into the muxer, adding the track and
 * starting the muxer once the encoder reports its output format. stop sends end of stream, drains
 * to the last buffer, stops the muxer if it started, releases both and reports to the listener.
 * encoderConfig with its width and height must be set before start, and listener before stop.
 */
package internal;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import java.io.File;
import java.io.IOException;

/**
 * Records a view into an MP4 file: on the main thread, at the encoder config's frame rate, the view
 * is drawn into a bitmap, converted to YUV 4:2:0 and encoded with MediaCodec into a MediaMuxer.
 * When it stops, the listener gets the file, or null when nothing usable was recorded.
 */
public class ScreenRecorder {
    private static final String TAG = "ScreenRecorder";
    /**
     * Ten milliseconds: the longest time each dequeue call waits for a buffer.
     */
    private static final long TIMEOUT_US = 10000L;

    public final View rootView;
    public AnalyticsModule listener;
    /**
     * Becomes true only after start has fully succeeded. It makes repeated start and stop calls
     * return early and ends the capture loop.
     */
    public boolean isRecording;
    public String captureOption;
    public VideoEncoderConfig encoderConfig;
    public String encodingOption;
    /**
     * Sets both the encoder's KEY_COLOR_FORMAT and the byte layout written by toYuv. Only
     * COLOR_FormatYUV420Planar gives separate U and V planes; any other value gives interleaved
     * pairs.
     */
    public int colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable captureTask = this::captureFrame;
    private final ViewTreeObserver.OnDrawListener drawListener = () -> viewChanged = true;
    private MediaCodec encoder;
    private MediaMuxer muxer;
    private File file;
    private Bitmap bitmap;
    private int[] pixels;
    private byte[] yuv;
    private int track;
    /**
     * Counts the frames queued to the encoder and sets each presentation time, so a frame that got
     * no input buffer does not advance time.
     */
    private long frameIndex;
    /**
     * Counts samples written to the muxer; if it is zero at stop, the listener gets null.
     */
    private int framesWritten;
    private boolean viewChanged;
    private boolean failed;

    public ScreenRecorder(View rootView) {
        this.rootView = rootView;
    }

    public void start(File file) {
        if (isRecording) return;
        try {
            // This is thrown and caught below, so a missing config is logged and leaves the
            // recorder stopped instead of failing the caller.
            if (encoderConfig == null) throw new IOException("No encoder config");
            int width = encoderConfig.width;
            int height = encoderConfig.height;
            // Any other encodingOption, including null, records H.264.
            String mime = "hevc".equals(encodingOption) ? MediaFormat.MIMETYPE_VIDEO_HEVC : MediaFormat.MIMETYPE_VIDEO_AVC;
            MediaFormat format = MediaFormat.createVideoFormat(mime, width, height);
            format.setInteger(MediaFormat.KEY_BIT_RATE, encoderConfig.bitRate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, encoderConfig.frameRate);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
            // One key frame every second.
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            pixels = new int[width * height];
            // YUV 4:2:0 takes 1.5 bytes per pixel. For 320x470 that is 150400 luma bytes plus
            // 75200 chroma bytes, 225600 in all.
            yuv = new byte[width * height * 3 / 2];
            encoder = MediaCodec.createEncoderByType(mime);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
            muxer = new MediaMuxer(file.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Could not start recording: " + e.getMessage());
            release();
            return;
        }
        this.file = file;
        track = -1;
        frameIndex = 0;
        framesWritten = 0;
        failed = false;
        // Starting as true makes the first capture draw the view even under "on-change", so the
        // first frame is the view rather than the zeroed buffer.
        viewChanged = true;
        rootView.getViewTreeObserver().addOnDrawListener(drawListener);
        isRecording = true;
        // The first frame is taken on a later main-looper pass, not inside start.
        handler.post(captureTask);
    }

    public void stop() {
        if (!isRecording) return;
        // Cleared first so that a second stop returns early and a pending captureFrame does
        // nothing.
        isRecording = false;
        handler.removeCallbacks(captureTask);
        rootView.getViewTreeObserver().removeOnDrawListener(drawListener);
        try {
            // If no input buffer frees up within the timeout, no end-of-stream flag is sent, and
            // drain(true) then gives up after 100 empty waits.
            int index = encoder.dequeueInputBuffer(TIMEOUT_US);
            if (index >= 0) {
                encoder.queueInputBuffer(index, 0, 0, presentationTimeUs(), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            }
            drain(true);
            // The muxer starts only after the output format arrives, and MediaMuxer.stop throws on
            // a muxer that never started.
            if (track >= 0) muxer.stop();
        } catch (RuntimeException e) {
            Log.e(TAG, "Could not finish recording: " + e.getMessage());
            failed = true;
        }
        release();
        // Null when any step failed or no sample was written.
        listener.onRecordingComplete(failed || framesWritten == 0 ? null : file);
    }

    private void captureFrame() {
        if (!isRecording) return;
        // "on-change" draws again only when the view tree has drawn since the last frame; otherwise
        // the last frame is encoded again.
        if (viewChanged || !"on-change".equals(captureOption)) {
            viewChanged = false;
            Canvas canvas = new Canvas(bitmap);
            // Scales the view down to the bitmap's size. For example, a 1001x601 view drawn into
            // 480x288 scales by about 0.48 on each axis.
            canvas.scale((float) bitmap.getWidth() / rootView.getWidth(), (float) bitmap.getHeight() / rootView.getHeight());
            rootView.draw(canvas);
            toYuv();
        }
        try {
            int index = encoder.dequeueInputBuffer(TIMEOUT_US);
            if (index >= 0) {
                // Copies the whole frame into the input buffer. A smaller buffer would throw here,
                // which is caught below and ends the recording.
                encoder.getInputBuffer(index).put(yuv);
                encoder.queueInputBuffer(index, 0, yuv.length, presentationTimeUs(), 0);
                frameIndex++;
            }
            drain(false);
        } catch (RuntimeException e) {
            Log.e(TAG, "Could not encode frame: " + e.getMessage());
            failed = true;
            // stop runs with failed set, so the listener gets null, and the return skips
            // rescheduling.
            stop();
            return;
        }
        // The delay is integer division, so at 15 fps it is 66 ms: frames come slightly faster
        // than their 66.7 ms presentation spacing.
        handler.postDelayed(captureTask, 1000 / encoderConfig.frameRate);
    }

    private long presentationTimeUs() {
        // At 15 fps, frame 3 gets 3 * 1000000 / 15 = 200000 microseconds.
        return frameIndex * 1000000L / encoderConfig.frameRate;
    }

    /** Moves whatever the encoder has ready into the muxer; at end of stream, until the last buffer. */
    private void drain(boolean endOfStream) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int waits = 0;
        while (true) {
            int index = encoder.dequeueOutputBuffer(info, TIMEOUT_US);
            // The output format arrives once, before the first encoded sample; only then can the
            // track be added and the muxer started.
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                track = muxer.addTrack(encoder.getOutputFormat());
                muxer.start();
            } else if (index >= 0) {
                // Codec-config buffers are not written as samples, and samples that arrive before
                // the track exists are dropped. Either way the buffer is still released below.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0 && track >= 0) {
                    muxer.writeSampleData(track, encoder.getOutputBuffer(index), info);
                    framesWritten++;
                }
                encoder.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return;
            } else if (!endOfStream || ++waits > 100) {
                return;
            }
        }
    }

    /** ARGB to YUV 4:2:0 (BT.601): the Y plane, then U and V planes or interleaved UV pairs. */
    private void toYuv() {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        boolean planar = colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
        int u = width * height;
        // For planar, U is a quarter-size plane after Y and V is another after it. For
        // semi-planar, V starts one byte after U and both advance by two, interleaving UV pairs.
        int v = planar ? u + u / 4 : u + 1;
        int step = planar ? 1 : 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int color = pixels[y * width + x];
                int r = (color >> 16) & 0xff;
                int g = (color >> 8) & 0xff;
                int b = color & 0xff;
                // Fixed-point BT.601 studio range. Red (255,0,0) gives ((66*255 + 128) >> 8) + 16
                // = 66 + 16 = 82.
                yuv[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // One chroma sample per 2x2 block, taken from its top-left pixel rather than
                // averaged over the block.
                if ((y & 1) == 0 && (x & 1) == 0) {
                    // For red, U = (-9562 >> 8) + 128 = -38 + 128 = 90, because the arithmetic
                    // shift rounds down; V = (28688 >> 8) + 128 = 240.
                    yuv[u] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    yuv[v] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    u += step;
                    v += step;
                }
            }
        }
    }

    private void release() {
        if (encoder != null) {
            try {
                encoder.stop();
            } catch (IllegalStateException ignored) {
                // Never started.
            }
            encoder.release();
            encoder = null;
        }
        // Nulling both makes a later release skip them.
        if (muxer != null) {
            muxer.release();
            muxer = null;
        }
    }
}
