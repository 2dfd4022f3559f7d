package velvevex.appz.funocrchinese;

import android.os.Environment;

import java.io.File;

/**
 * From Froyo (API 8): the album lives in the shared Pictures folder.
 */
public final class FroyoAlbumDirFactory extends AlbumStorageDirFactory {

    @Override
    public File getAlbumStorageDir(String albumName) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                albumName);
    }
}
