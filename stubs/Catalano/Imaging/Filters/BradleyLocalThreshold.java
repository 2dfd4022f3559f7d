package Catalano.Imaging.Filters;

import Catalano.Imaging.FastBitmap;

/**
 * Stand-in for the Catalano Framework's BradleyLocalThreshold, which no registry here serves.
 * Bradley's adaptive threshold on a grayscale image: a pixel turns black (0) when it is darker than
 * the mean of the window around it by more than the set fraction, else white (255). The window
 * means come from an integral image, so each costs four look-ups.
 */
public class BradleyLocalThreshold {

    private int windowSize = 41;
    private float pixelBrightnessDifferenceLimit = 0.15f;

    public void applyInPlace(FastBitmap fastBitmap) {
        int width = fastBitmap.getWidth();
        int height = fastBitmap.getHeight();
        int radius = windowSize / 2;

        // integral[y][x] holds the sum of the pixels above and left of (x, y), exclusive.
        long[][] integral = new long[height + 1][width + 1];
        for (int y = 0; y < height; y++) {
            long rowSum = 0;
            for (int x = 0; x < width; x++) {
                rowSum += fastBitmap.getGray(x, y);
                integral[y + 1][x + 1] = integral[y][x + 1] + rowSum;
            }
        }

        for (int y = 0; y < height; y++) {
            int top = Math.max(0, y - radius);
            int bottom = Math.min(height, y + radius + 1);
            for (int x = 0; x < width; x++) {
                int left = Math.max(0, x - radius);
                int right = Math.min(width, x + radius + 1);
                long count = (long) (bottom - top) * (right - left);
                long sum = integral[bottom][right] - integral[top][right]
                        - integral[bottom][left] + integral[top][left];
                // gray < mean * (1 - limit), kept in integers: gray * count < sum * (1 - limit)
                boolean dark = fastBitmap.getGray(x, y) * count < sum * (1 - pixelBrightnessDifferenceLimit);
                fastBitmap.setGray(x, y, dark ? 0 : 255);
            }
        }
    }
}
