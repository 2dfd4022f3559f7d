/*
 * Lists the files in a directory whose names end with a dot plus one of the given extensions.
 * FileList stores the directory and extensions in fields before listing, and IMAGE_FILTER reads
 * the stored extensions, so the filter needs them set first.
 */
package velvevex.appz.image;

import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;

public class ListPhoto {

    private File _Dir;
    private String[] _Extensions;

    public File GetDir() {
        return _Dir;
    }

    public void SetDir(File dir) {
        _Dir = dir;
    }

    public String[] GetExtentsions() {
        return _Extensions;
    }

    public void SetExtension(String[] extension) {
        this._Extensions = extension;
    }

    public File[] FileList(File dir, String[] extensions) {
        _Dir = dir;
        _Extensions = extensions;
        Log.d("dir", dir.toString());
        Log.d("extn", extensions.toString());
        // Stays null when dir is not a directory, and listFiles may also return null, so callers
        // must check.
        File[] files = null;
        if (dir.isDirectory()) {
            files = dir.listFiles(IMAGE_FILTER);
        }
        return files;
    }

    public FilenameFilter IMAGE_FILTER = new FilenameFilter() {

        public boolean accept(File dir, String name) {

            boolean isValid = false;
            for (final String ext : _Extensions) {
                // The match is case-sensitive: with extension "jpg", "a.jpg" passes but "a.JPG"
                // does not.
                if (name.endsWith("." + ext)) {
                    isValid = true;
                    break;
                }
            }
            return isValid;
        }
    };

}
