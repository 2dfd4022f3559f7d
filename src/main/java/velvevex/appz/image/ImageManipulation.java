package velvevex.appz.image;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

public class ImageManipulation {

    private static final String TAG = "IMAGEMANIPULATION";

    /**
     * The file path behind a picked image: MediaStore's DATA column for a content Uri, the path of
     * a file Uri. Returns null when neither is known; it never throws, since the caller goes on to
     * crop the Uri itself.
     */
    public static String getRealPathFromURI(Activity activity, Uri contentUri) {
        if (contentUri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(contentUri.getScheme())) {
            return contentUri.getPath();
        }

        Cursor cursor = null;
        try {
            String[] projection = {MediaStore.Images.Media.DATA};
            cursor = activity.getContentResolver().query(contentUri, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (columnIndex >= 0) {
                    return cursor.getString(columnIndex);
                }
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "No path for " + contentUri, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * A new bitmap of the same size: red, green and blue become 255 minus their value, alpha is kept.
     */
    public static Bitmap ConvertToNegativeImage(Bitmap inputBitmap) {
        int width = inputBitmap.getWidth();
        int height = inputBitmap.getHeight();
        int[] pixels = new int[width * height];
        inputBitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        for (int i = 0; i < pixels.length; i++) {
            // XOR with 0xFF flips each colour byte to 255 minus itself.
            pixels[i] ^= 0x00FFFFFF;
        }

        Bitmap negative = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        negative.setPixels(pixels, 0, width, 0, 0, width, height);
        return negative;
    }
}
