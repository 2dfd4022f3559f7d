/*
 * Robolectric tests of ListPhoto.FileList: from a folder it must return only files whose names end
 * in a dot and one of the given extensions, matched case by case, and null when given a file
 * instead of a folder.
 */
package velvevex.appz.image;

import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class ListPhotoTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void fileListKeepsNamesEndingInAnExtension() throws IOException {
        for (String name : new String[]{"a.jpg", "b.png", "c.JPG", "djpg", "e.jpg.txt"}) {
            folder.newFile(name);
        }
        // c.JPG, djpg and e.jpg.txt must be left out; comparing sets makes the order irrelevant.
        File[] files = new ListPhoto().FileList(folder.getRoot(), new String[]{"jpg", "png"});
        assertEquals(new HashSet<>(Arrays.asList(new File(folder.getRoot(), "a.jpg"), new File(folder.getRoot(), "b.png"))),
                new HashSet<>(Arrays.asList(files)));
    }

    @Test
    public void fileListOfANonFolderIsNull() throws IOException {
        assertNull(new ListPhoto().FileList(folder.newFile("a.jpg"), new String[]{"jpg"}));
    }
}
