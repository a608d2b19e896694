// Stand-in for the RenderScript Toolkit's blur, whose only published build carries Android-only
// native code. It blurs in plain Java: each pixel becomes the mean of the pixels within radius of
// it (a square window), each channel, alpha included, with edges clamped.
package com.google.android.renderscript;

import android.graphics.Bitmap;

public final class Toolkit {
    public static final Toolkit INSTANCE = new Toolkit();

    private Toolkit() {
    }

    public Bitmap blur(Bitmap inputBitmap, int radius) {
        if (radius < 1 || radius > 25) {
            throw new IllegalArgumentException("The radius should be between 1 and 25. " + radius + " provided.");
        }
        int width = inputBitmap.getWidth();
        int height = inputBitmap.getHeight();
        int[] pixels = new int[width * height];
        inputBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // A square mean is a horizontal mean of a vertical mean.
        pixels = meanAlong(pixels, width, height, 1, width, radius);
        pixels = meanAlong(pixels, height, width, width, 1, radius);
        // The output is always ARGB_8888 in this stub, whatever the input; the real Toolkit
        // accepts only ARGB_8888 or ALPHA_8 input and keeps its config.
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        output.setPixels(pixels, 0, width, 0, 0, width, height);
        return output;
    }

    /** Means over lines of the given length, stepping by step within a line and by lineStep between lines. */
    private static int[] meanAlong(int[] pixels, int length, int lines, int step, int lineStep, int radius) {
        int[] result = new int[pixels.length];
        int count = 2 * radius + 1;
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            for (int i = 0; i < length; i++) {
                long a = 0, r = 0, g = 0, b = 0;
                for (int k = i - radius; k <= i + radius; k++) {
                    int color = pixels[start + Math.min(length - 1, Math.max(0, k)) * step];
                    a += color >>> 24;
                    r += (color >> 16) & 0xff;
                    g += (color >> 8) & 0xff;
                    b += color & 0xff;
                }
                result[start + i * step] = (int) ((a / count) << 24 | (r / count) << 16 | (g / count) << 8 | (b / count));
            }
        }
        return result;
    }
}
