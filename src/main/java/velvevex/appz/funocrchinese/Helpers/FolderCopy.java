package velvevex.appz.funocrchinese.Helpers;

import android.app.Activity;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a language's Tesseract data from the assets (tessdata/<language>.traineddata) to the
 * tessdata folder under the app's files folder, where Tesseract looks for it.
 */
public class FolderCopy {

    private static final String TAG = "FOLDERCOPY";
    private static final String TESSDATA = "tessdata";

    private final Activity mActivity;
    private final String mLanguage;

    public FolderCopy(Activity activity, String language) {
        mActivity = activity;
        mLanguage = language;
    }

    /**
     * Returns true when the data is in place afterwards. An existing copy is kept.
     */
    public boolean CopyOCRToInternalFolder() {
        File tessFolder = new File(mActivity.getFilesDir(), TESSDATA);
        String fileName = mLanguage + ".traineddata";
        File trainedData = new File(tessFolder, fileName);

        if (trainedData.isFile()) {
            return true;
        }
        if (!tessFolder.isDirectory() && !tessFolder.mkdirs()) {
            Log.e(TAG, "Unable to create " + tessFolder);
            return false;
        }

        InputStream in = null;
        OutputStream out = null;
        try {
            in = mActivity.getAssets().open(TESSDATA + "/" + fileName);
            out = new FileOutputStream(trainedData);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.close();
            out = null;
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Unable to copy " + fileName, e);
            // A partial copy would pass for an existing one next time.
            trainedData.delete();
            return false;
        } finally {
            close(in);
            close(out);
        }
    }

    private static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Log.e(TAG, "Unable to close", e);
            }
        }
    }
}
