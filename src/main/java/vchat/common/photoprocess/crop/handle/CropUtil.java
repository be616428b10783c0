package vchat.common.photoprocess.crop.handle;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

/**
 * Image helpers of the crop screen: the rotation a photo's EXIF data asks for, and turning a
 * bitmap upright.
 */
public final class CropUtil {

    private CropUtil() {
    }

    /** The clockwise rotation (0, 90, 180 or 270) the file's EXIF orientation asks for. */
    public static int getImageDegree(String path) throws IOException {
        // Throws IOException when the file cannot be read.
        ExifInterface exif = new ExifInterface(path);
        // A missing tag reads as ORIENTATION_NORMAL and gives 0. Mirrored orientations also give
        // 0, since only the three pure rotations are matched.
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    /** A copy of the bitmap turned clockwise by degree; the source is recycled when a copy is made. */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degree) {
        // Any multiple of 360, including 0 and -360, returns the input itself, and it is not
        // recycled.
        if (bitmap == null || degree % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // createBitmap can return its source; recycling only a distinct copy keeps the returned
        // bitmap usable. Once a copy is returned, callers must not use the old bitmap.
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }
}
