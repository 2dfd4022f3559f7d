package Catalano.Imaging;

import android.graphics.Bitmap;

/**
 * Stand-in for the Catalano Framework's FastBitmap, which no registry here serves: an ARGB pixel
 * buffer with the members the app and the BradleyLocalThreshold stand-in call.
 */
public class FastBitmap {

    private final int width;
    private final int height;
    private final int[] pixels;

    public FastBitmap(Bitmap bitmap) {
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** Grey level of a grayscale image: any one channel. */
    public int getGray(int x, int y) {
        return pixels[y * width + x] & 0xFF;
    }

    public void setGray(int x, int y, int gray) {
        pixels[y * width + x] = (pixels[y * width + x] & 0xFF000000) | (gray << 16) | (gray << 8) | gray;
    }

    /** Luminance (ITU-R BT.601 weights) into all three channels; alpha is kept. */
    public void toGrayscale() {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = pixels[y * width + x];
                int gray = (int) Math.round(0.299 * ((p >> 16) & 0xFF) + 0.587 * ((p >> 8) & 0xFF)
                        + 0.114 * (p & 0xFF));
                setGray(x, y, gray);
            }
        }
    }

    public Bitmap toBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
