package vchat.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;

import com.kevin.core.app.KlCore;
import com.kevin.core.utils.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Image file helpers: shrinking a picture before it is sent, and showing a saved one in the
 * gallery.
 */
public class ImageUtil {

    /** Longest side, in pixels, of a picture that is sent as it is. */
    private static final int MAX_SIDE = 1920;
    private static final int JPEG_QUALITY = 85;

    /** Has the media scanner index the file, so gallery apps list it. */
    public static void addToGallery(Context context, File file) {
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }

    /**
     * The file to send for a picture: the file itself when it is not a picture, or is small and
     * upright already; otherwise a JPEG copy in the cache directory, scaled so its longest side is
     * at most 1920 pixels and turned upright by its EXIF orientation.
     */
    public static File processImageFile(File file) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Only the bounds are read here; no pixels are decoded.
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            // A file that does not decode as a picture is sent as it is.
            return file;
        }
        int rotation = readRotation(file);
        int longest = Math.max(bounds.outWidth, bounds.outHeight);
        // Both conditions must hold: a small but rotated picture is still rewritten upright.
        if (longest <= MAX_SIDE && rotation == 0) {
            return file;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // The sample size halves the image only while the longest side stays at or above 1920. For
        // example, 4000 px gives sample size 2 (2000 px), and the scale below takes it to 1920.
        while (longest / (options.inSampleSize * 2) >= MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (bitmap == null) {
            return file;
        }
        // The min with 1 means a picture that only needs rotating is never enlarged.
        float scale = Math.min(1f, (float) MAX_SIDE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        // The picture is scaled first, then rotated, in a single filtered createBitmap.
        matrix.postRotate(rotation);
        // createBitmap can return the source bitmap itself, which is why the finally block
        // recycles it only once.
        Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // The timestamped name keeps successive sends from overwriting one another.
        File out = new File(KlCore.getContext().getCacheDir(), "send_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            result.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, stream);
            return out;
        } catch (IOException e) {
            LogUtil.error("image_util", "cannot write " + out + ": " + e.getMessage());
            // If the copy cannot be written, the original file is sent instead.
            return file;
        } finally {
            if (result != bitmap) {
                result.recycle();
            }
            bitmap.recycle();
        }
    }

    private static int readRotation(File file) {
        try {
            int orientation = new ExifInterface(file.getAbsolutePath())
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                // Flipped and transposed orientations count as upright; only the three pure
                // rotations turn the picture.
                default:
                    return 0;
            }
        } catch (IOException e) {
            // Unreadable EXIF counts as upright.
            return 0;
        }
    }
}
