package imaging;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap helpers for the profile photo.
 */
public final class ImageUtils {

    private ImageUtils() {
    }

    public static Bitmap resize(Bitmap bitmap, int width, int height) {
        // Scales to exactly width by height without keeping the aspect ratio. Filtering is on for
        // a smoother result.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Turns the bitmap upright by the EXIF orientation of the image it was decoded from; an image
     * without one (or before API 24, where EXIF can't be read from a stream) is returned as it is.
     */
    public static Bitmap fixRotation(Bitmap bitmap, Context context, Uri source) throws IOException {
        // ExifInterface can read from an InputStream only from API 24.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return bitmap;
        }
        int orientation;
        try (InputStream in = context.getContentResolver().openInputStream(source)) {
            orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        }
        int degrees;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degrees = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degrees = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degrees = 270;
                break;
            // Normal, undefined and the mirrored orientations (flips, transpose, transverse) are
            // returned without rotation.
            default:
                return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Rotating by 90 or 270 degrees swaps width and height, so 400 by 300 becomes 300 by 400.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
