package velvevex.appz.funocrchinese;

import android.os.Environment;

import java.io.File;

/**
 * Before Froyo there is no public Pictures folder: the album lives in the camera's DCIM folder.
 */
public final class BaseAlbumDirFactory extends AlbumStorageDirFactory {

    @Override
    public File getAlbumStorageDir(String albumName) {
        return new File(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM),
                albumName);
    }
}
