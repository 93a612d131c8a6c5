/*
 * Decodes images at reduced size to limit memory, rotates bitmaps and writes them out as PNG. Both
 * decoders first read only the image bounds. They then compute a power-of-two sample size from
 * those bounds and decode for real, returning null if memory runs out during the full decode.
 */
package app.lock.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class BitmapUtils {

    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Finds the largest power of two for which both halved sides, divided by it, still exceed
        // the request, so the decoded image is never smaller than requested. Example: 4000x3000
        // with 500x500 requested. Halves 2000 and 1500 exceed 500, giving 2; then 1000 and 750
        // exceed 500, giving 4; then 375 does not, so 4 is returned and the decode is 1000x750. An
        // image already within the request gets 1.
        int inSampleSize = 1;

        final int height = options.outHeight;
        final int width = options.outWidth;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    public static Bitmap decodeSampledBitmap(String filename,
                                             int reqWidth, int reqHeight) {

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, decodeFile allocates no pixels and only fills outWidth and
        // outHeight for the size calculation.
        BitmapFactory.decodeFile(filename, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        options.inJustDecodeBounds = false;
        // RGB_565 uses two bytes per pixel instead of four and keeps no alpha channel.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inDither = true;

        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeFile(filename, options);
        } catch (OutOfMemoryError error) {
            // not enough memory for the image: return null
        }
        return bitmap;
    }

    /**
     * Decodes a resource sampled down by powers of two: at least until it fits maxNumOfPixels, and
     * further while its short side stays at or above minSideLength. -1 leaves either limit off.
     */
    public static Bitmap decodeBitmap(Resources res, int resId, int minSideLength, int maxNumOfPixels) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // No density scaling, so the sampled size is the decoded size.
        options.inScaled = false;
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        int width = options.outWidth;
        int height = options.outHeight;

        int sampleSize = 1;
        while (true) {
            // Sides are rounded up so the pixel count is never underestimated. Example: 1000x800
            // with maxNumOfPixels 100000 counts 800000, then 500x400 = 200000, then 250x200 =
            // 50000, stopping at sampleSize 4.
            long sampledPixels = (long) ((width + sampleSize - 1) / sampleSize) * ((height + sampleSize - 1) / sampleSize);
            boolean overBudget = maxNumOfPixels > 0 && sampledPixels > maxNumOfPixels;
            // Doubling continues while the short side after one more doubling still reaches
            // minSideLength. For a short side of 800 and a limit of 100 the size goes 2, 4, 8, and
            // 800/16 = 50 stops it, leaving a short side of 100. A limit of 0 disables the check
            // just like -1.
            boolean canShrink = minSideLength > 0 && Math.min(width, height) / (sampleSize * 2) >= minSideLength;
            if (!overBudget && !canShrink) {
                break;
            }
            sampleSize *= 2;
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        try {
            return BitmapFactory.decodeResource(res, resId, options);
        } catch (OutOfMemoryError error) {
            return null;
        }
    }

    public static Bitmap decodeByteArray(byte[] data) {
        if (data == null) {
            return null;
        }
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * Returns a copy of src turned by degrees (clockwise for positive values), or null for a null src.
     */
    public static Bitmap rotateBitmap(Bitmap src, int degrees) {
        if (src == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Filtering smooths the result. For angles that are not multiples of 90, the new bitmap is
        // larger than src so that it holds the rotated corners.
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }

    /**
     * Writes bitmap to file as PNG. Returns false for a null bitmap or when writing fails.
     */
    public static boolean saveBitmap(Bitmap bitmap, File file) {
        if (bitmap == null) {
            return false;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // PNG is lossless, so the quality value 100 has no effect. A file that cannot be
            // opened raises FileNotFoundException, which is caught as an IOException.
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // nothing left to do
                }
            }
        }
    }

}
