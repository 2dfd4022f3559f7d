package com.googlecode.tesseract.android;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for tess-two's TessBaseAPI, whose engine is Android-only native code that cannot load on
 * this JVM. It hands the reading to Debian's tesseract command (package tesseract-ocr) with the same
 * data folder, language and page mode.
 */
public class TessBaseAPI {

    public static final class PageSegMode {
        /** Fully automatic page segmentation, as tesseract's --psm 3. */
        public static final int PSM_AUTO = 3;
    }

    private File mTessdataDir;
    private String mLanguage;
    private int mPageSegMode = PageSegMode.PSM_AUTO;
    private Bitmap mImage;

    /** Finds datapath/tessdata/language.traineddata; false when it is missing. */
    public boolean init(String datapath, String language) {
        mTessdataDir = new File(datapath, "tessdata");
        mLanguage = language;
        return new File(mTessdataDir, language + ".traineddata").isFile();
    }

    public void setPageSegMode(int mode) {
        mPageSegMode = mode;
    }

    public void setImage(Bitmap bitmap) {
        mImage = bitmap;
    }

    /** Runs tesseract on the image; what it printed, or "" when it read nothing or failed. */
    public String getUTF8Text() {
        File image = null;
        try {
            image = File.createTempFile("tess", ".png");
            OutputStream out = new FileOutputStream(image);
            try {
                mImage.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
            Process process = new ProcessBuilder("tesseract", image.getPath(), "stdout",
                    "--tessdata-dir", mTessdataDir.getPath(), "-l", mLanguage,
                    "--psm", String.valueOf(mPageSegMode))
                    .redirectError(ProcessBuilder.Redirect.INHERIT)
                    .start();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            InputStream in = process.getInputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                text.write(buffer, 0, read);
            }
            return process.waitFor() == 0 ? new String(text.toByteArray(), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            return "";
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return "";
        } finally {
            if (image != null) {
                image.delete();
            }
        }
    }
}
