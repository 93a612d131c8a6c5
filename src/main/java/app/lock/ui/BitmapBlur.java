/*
 * blur copies the bitmap's pixels into an int array, runs three pairs of box-blur passes (rows
 * into a buffer, then columns back) and writes the result into a new ARGB_8888 bitmap. One boxBlur
 * serves both directions, because the caller swaps length and lines, and step and lineStep.
 */
package app.lock.ui;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Software blur (RenderScript's blur stops at radius 25). Three box-blur passes in each direction
 * come close to a Gaussian blur of the given radius.
 */
public class BitmapBlur {

    /**
     * Returns a blurred copy of src; src itself is left alone.
     */
    public static Bitmap blur(Context context, Bitmap src, int radius) {
        int width = src.getWidth();
        int height = src.getHeight();
        // A pass reads one array and writes the other, so two full-size arrays are needed; a
        // 1000x1000 bitmap takes about 8 MB here.
        int[] pixels = new int[width * height];
        int[] buffer = new int[width * height];
        src.getPixels(pixels, 0, width, 0, 0, width, height);
        // Each pass uses a third of the radius, at least 1. Radius 25 gives boxRadius 8 and a
        // window of 17 pixels; radius 2 gives 1.
        int boxRadius = Math.max(1, radius / 3);
        for (int pass = 0; pass < 3; pass++) {
            // Rows are width pixels long with step 1, and lines start width apart. Columns are
            // height pixels long with step width, and lines start 1 apart. Each pair leaves the
            // result back in pixels.
            boxBlur(pixels, buffer, width, height, 1, width, boxRadius);
            boxBlur(buffer, pixels, height, width, width, 1, boxRadius);
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * Blurs each line of in into out with a sliding window of 2 * r + 1 pixels; pixels beyond the
     * ends repeat the edge pixel. step is the distance between two pixels of a line, lineStep the
     * distance between the starts of two lines.
     */
    private static void boxBlur(int[] in, int[] out, int length, int lines, int step, int lineStep, int r) {
        int div = 2 * r + 1;
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            int alpha = 0, red = 0, green = 0, blue = 0;
            // Fills the sum for x = 0: the window runs from -r to r, and indices below 0 are
            // clamped to pixel 0.
            for (int i = -r; i <= r; i++) {
                int p = in[start + clamp(i, length) * step];
                // >>> keeps alpha unsigned; the other channels are shifted and masked with 0xFF.
                alpha += p >>> 24;
                red += (p >> 16) & 0xFF;
                green += (p >> 8) & 0xFF;
                blue += p & 0xFF;
            }
            for (int x = 0; x < length; x++) {
                // Written before the window moves, so pixel x gets the average of the window
                // centred on x; integer division truncates.
                out[start + x * step] = ((alpha / div) << 24) | ((red / div) << 16) | ((green / div) << 8) | (blue / div);
                // Slides the window one pixel by adding pixel x + r + 1 and dropping pixel x - r,
                // both clamped to the line.
                int added = in[start + clamp(x + r + 1, length) * step];
                int removed = in[start + clamp(x - r, length) * step];
                alpha += (added >>> 24) - (removed >>> 24);
                red += ((added >> 16) & 0xFF) - ((removed >> 16) & 0xFF);
                green += ((added >> 8) & 0xFF) - ((removed >> 8) & 0xFF);
                blue += (added & 0xFF) - (removed & 0xFF);
            }
        }
    }

    private static int clamp(int i, int length) {
        return i < 0 ? 0 : (i >= length ? length - 1 : i);
    }
}
