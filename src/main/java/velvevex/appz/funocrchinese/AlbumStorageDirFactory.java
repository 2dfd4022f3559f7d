/*
 * Abstract base whose subclasses map an album name to the directory where that album's files are
 * stored.
 */
package velvevex.appz.funocrchinese;

import java.io.File;

public abstract class AlbumStorageDirFactory {
    public abstract File getAlbumStorageDir(String albumName);
}
