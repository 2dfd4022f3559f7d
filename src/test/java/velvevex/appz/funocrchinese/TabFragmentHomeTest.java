/*
 * Robolectric tests that start OCRActivity and play every outside app by hand: each camera,
 * gallery or uCrop intent the home tab starts is read back with getNextStartedActivityForResult
 * and answered through receiveResult, and the activity passes uCrop's result on to the home tab.
 * Test images are drawn with java.awt and written as PNG files, so expected pixels can be computed
 * from the same formulas that drew them. Scans read printed text with Tesseract and wait on its
 * progress dialog, and the OCR tab is found through the tag it registers with the activity.
 */
package velvevex.appz.funocrchinese;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Drives OCRActivity as a user would, feeding back what a camera app, a gallery and uCrop return.
 */
@RunWith(RobolectricTestRunner.class)
public class TabFragmentHomeTest {

    /**
     * Opaque ARGB values, as getPixel returns them; a threshold result must match these exactly,
     * alpha included.
     */
    private static final int BLACK = 0xFF000000;
    private static final int WHITE = 0xFFFFFFFF;

    /**
     * Set by start(); tests that touch the UI call it only after arranging any files or providers
     * they need.
     */
    private OCRActivity activity;

    @Before
    public void mountStorage() {
        // Robolectric starts with the external storage removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    //region User actions
    @Test
    public void startShowsBothTabsAndPreparesTheData() {
        start();
        assertEquals(0, pager().getCurrentItem());
        // The pager also builds the neighbouring OCR page, so its fragment and tag exist before
        // any swipe.
        assertNotNull(ocrTab());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.camera_imagebutton).getVisibility());
        // Both languages must be copied out of the assets with some content; length() is 0 for a
        // missing file, so a failed copy fails the assertion rather than throwing.
        assertTrue(new File(activity.getFilesDir(), "tessdata/chi_sim.traineddata").length() > 0);
        assertTrue(new File(activity.getFilesDir(), "tessdata/chi_tra.traineddata").length() > 0);
        assertTrue(albumDir(R.string.save_album_name).isDirectory());
        // No dialog means the simplified copy did not fail; compare
        // missingSimplifiedDataShowsADialogWhoseOKCloses.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void cameraPhotoGoesToTheCropper() {
        // Registered before start so that the media provider call made when the camera button is
        // pressed reaches MediaScanner, which records the photo path in scanned.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        start();
        IntentForResult camera = clickForResult(R.id.camera_imagebutton);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        File photo = new File(MediaScanner.scanned);
        assertEquals(albumDir(R.string.album_name), photo.getParentFile());
        // Expected name: IMG_, eight digits, underscore, six digits, underscore, a number, .jpg;
        // the name itself is the failure message.
        assertTrue(photo.getName(), photo.getName().matches("IMG_\\d{8}_\\d{6}_\\d+\\.jpg"));

        // The camera returns no data Intent, so the app must crop the file it prepared itself.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertEquals(Uri.fromFile(photo), cropInput(shadowOf(activity).getNextStartedActivityForResult()));
    }

    @Test
    public void galleryPictureGoesToTheCropper() {
        start();
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // A content Uri from the gallery must reach uCrop unchanged as its input.
        assertEquals(picked, cropInput(pick(picked)));
    }

    @Test
    public void cropResultIsShown() throws IOException {
        start();
        crop(unevenlyLitBars());
        // The crop is shown as delivered: 200 px wide, and at x = 199 the ground is 235 -
        // 140*199/200 = 96 with integer division, i.e. 0xFF606060.
        assertEquals(200, shownBitmap().getWidth());
        assertEquals(gray(grayAt(199)), shownBitmap().getPixel(199, 10));
    }

    @Test
    public void thresholdTurnsUnevenlyLitBarsBlackOnWhite() throws IOException {
        start();
        crop(unevenlyLitBars());
        click(R.id.threshold_imagebutton);
        // Every pixel is checked, and no single global cut could pass: the bar at x = 10 is 228/2
        // = 114 while the ground at x = 199 is 96, so the result must depend on local brightness.
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 60; y++) {
                assertEquals("at " + x + "," + y, isBar(x) ? BLACK : WHITE, shownBitmap().getPixel(x, y));
            }
        }
    }

    @Test
    public void invertShowsTheNegativeAndStacks() throws IOException {
        start();
        crop(unevenlyLitBars());
        click(R.id.invert_imagebutton);
        // Ground at x = 150 is 130, so the negative is 125; the second invert brings back 130,
        // showing it acts on the image already shown.
        assertEquals(gray(255 - grayAt(150)), shownBitmap().getPixel(150, 10));
        click(R.id.invert_imagebutton);
        assertEquals(gray(grayAt(150)), shownBitmap().getPixel(150, 10));
    }

    @Test
    public void originalShowsTheCropAndScansIt() throws IOException {
        start();
        crop(unevenlyLitBars());
        click(R.id.threshold_imagebutton);
        click(R.id.oricrop_imagebutton);
        // After threshold, the original button brings back the crop: 235 at the left edge.
        assertEquals(gray(grayAt(0)), shownBitmap().getPixel(0, 0));
        // Invert works on the image that is scanned: the crop again, not the thresholded one.
        click(R.id.invert_imagebutton);
        // 255 - 235 = 20; inverting the thresholded white at this pixel would have given 0.
        assertEquals(gray(255 - grayAt(0)), shownBitmap().getPixel(0, 0));
    }

    @Test
    public void scanShowsTextAndPinyinOnTheOCRTab() throws IOException {
        start();
        crop(printed("我们学习中文"));
        // The positive button reads as simplified Chinese and the negative as traditional, as the
        // language line then shows; a successful scan moves the pager to the OCR tab, index 1.
        scan(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, pager().getCurrentItem());
        // Whitespace is removed so that spacing and line breaks in Tesseract's text don't count.
        assertEquals("我们学习中文", ocrText(R.id.ocrtext_textview).replaceAll("\\s", ""));
        // Only the end of the pinyin is pinned, with one space after each syllable including the
        // last; the full pinyin is the failure message.
        assertTrue(ocrText(R.id.pinyin_textview), ocrText(R.id.pinyin_textview).endsWith("men xué xí zhōng wén "));
        assertEquals(activity.getString(R.string.simplified_language_selected), ocrText(R.id.language_textview));

        // A second scan on the same activity replaces the OCR tab's text and language line.
        crop(printed("繁體中文"));
        scan(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("繁體中文", ocrText(R.id.ocrtext_textview).replaceAll("\\s", ""));
        assertEquals(activity.getString(R.string.tranditional_language_selected), ocrText(R.id.language_textview));
    }

    @Test
    public void getPinYinConvertsOnlyChineseCharacters() {
        // Chinese characters become toned pinyin, other characters stay as they are, and tokens
        // are separated by single spaces.
        assertEquals("zhōng a", TabFragmentHome.getPinYin("中a"));
        // Outer blanks vanish and non-Chinese runs stay unbroken: "1," keeps its comma attached.
        assertEquals("nǚ 1,", TabFragmentHome.getPinYin(" 女1, "));
        assertEquals("", TabFragmentHome.getPinYin("   "));
    }
    //endregion

    //region Failures
    @Test
    public void missingSimplifiedDataShowsADialogWhoseOKCloses() throws IOException {
        // A file where the tessdata folder belongs: nothing can be copied.
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "tessdata").createNewFile());
        // The blocking file sits in the application's files folder, which the activity also uses,
        // so FolderCopy's mkdirs fails and the simplified copy returns false.
        start();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.fail_to_copy_languagefile),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the button's dismissal and the finish it triggers run before isFinishing is
        // checked.
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void missingTraditionalDataOnlyWarns() {
        // A folder where the traditional data belongs.
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "tessdata/chi_tra.traineddata").mkdirs());
        // A folder can't be opened for writing, so only the traditional copy returns false; that
        // costs a toast, not the blocking dialog.
        start();
        assertEquals(activity.getString(R.string.fail_to_copy_languagefile), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void unmountedStorageHidesTheCamera() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        start();
        // Unmounted storage hides the camera button as INVISIBLE, not GONE, and shows the
        // language-file toast.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.camera_imagebutton).getVisibility());
        assertEquals(activity.getString(R.string.fail_to_copy_languagefile), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cameraWithoutPhotoFileToastsOnReturn() throws IOException {
        start();
        // A file where the photo album belongs: no photo file can be made in it.
        assertTrue(albumDir(R.string.album_name).createNewFile());
        // The camera intent still goes out; the missing photo file only shows once the camera
        // returns.
        IntentForResult camera = clickForResult(R.id.camera_imagebutton);
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertEquals(activity.getString(R.string.photo_create_fail_msg), ShadowToast.getTextOfLatestToast());
        // With no photo file there is nothing to crop, so nothing further is started.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void blankScanShowsTheFailMessageAndStays() throws IOException {
        start();
        // With no image picked yet, pressing Scan opens no language dialog.
        click(R.id.btnScanOCR);
        assertNull("no image, no dialog", ShadowDialog.getLatestDialog());

        // printed("") is an 80 x 120 all-white image, so Tesseract finds no text.
        crop(printed(""));
        scan(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Scan fail,please retry", ocrText(R.id.ocrtext_textview));
        // A failed scan writes its message into the OCR tab but leaves the pager on the home tab.
        assertEquals(0, pager().getCurrentItem());
    }
    //endregion

    //region Helpers
    private void start() {
        // setupActivity takes the activity through create, start and resume and makes it visible,
        // so the tabs' views exist on return.
        activity = Robolectric.setupActivity(OCRActivity.class);
    }

    private void idle() {
        // Runs the tasks queued on the main looper, such as work posted by click listeners and
        // dialogs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private IntentForResult clickForResult(int id) {
        click(id);
        // Returns and consumes the latest intent started for a result, or null when there is none.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private ViewPager pager() {
        return activity.findViewById(R.id.container);
    }

    private File albumDir(int nameId) {
        // The same path FroyoAlbumDirFactory builds: the named album inside the public Pictures
        // folder.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                activity.getString(nameId));
    }

    private TabFragmentOCR ocrTab() {
        // Relies on the tag TabFragmentOCR registers in onCreateView, so this is null until that
        // view has been made.
        return (TabFragmentOCR) activity.getSupportFragmentManager().findFragmentByTag(activity.getTabOCRTag());
    }

    private String ocrText(int id) {
        return ((TextView) ocrTab().getView().findViewById(id)).getText().toString();
    }

    private Bitmap shownBitmap() {
        ImageView view = activity.findViewById(R.id.phototaken_imageview);
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /** Picks an image in the gallery; returns what the home tab started next. */
    private IntentForResult pick(Uri picked) {
        IntentForResult gallery = clickForResult(R.id.gallery_imagebutton);
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        assertEquals("image/*", gallery.intent.getType());
        // The gallery answers RESULT_OK with the picked Uri as the data Intent's data.
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private static Uri cropInput(IntentForResult crop) {
        assertEquals(UCropActivity.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode);
        // Also checks the result will come back under REQUEST_CROP, which OCRActivity forwards to
        // the home tab.
        return crop.intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI);
    }

    /** Picks the image, and uCrop returns it as the crop, written where the app asked. */
    private void crop(BufferedImage image) throws IOException {
        File source = File.createTempFile("picked", ".png");
        source.deleteOnExit();
        ImageIO.write(image, "png", source);
        // A file Uri lets getRealPathFromURI return its path directly, with no MediaStore query.
        IntentForResult crop = pick(Uri.fromFile(source));
        Uri output = crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // uCrop itself never runs: the test writes the image at the output path the app chose,
        // then returns RESULT_OK with that Uri.
        ImageIO.write(image, "png", new File(output.getPath()));
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK,
                new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
    }

    /** Chooses a language in the scan dialog and waits for Tesseract's result. */
    private void scan(int languageButton) {
        click(R.id.btnScanOCR);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(languageButton).performClick();
        idle();
        // The language button's click leaves a progress dialog open while the text is read.
        Dialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // Waits at most 120000 ms, polling every 50 ms; each pass idles the main looper so that
        // work the scan posts back can run and close the dialog.
        long deadline = System.currentTimeMillis() + 120_000;
        while (progress.isShowing() && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends the test as a failure instead of being swallowed.
                throw new AssertionError(e);
            }
            idle();
        }
        assertFalse("the scan did not end", progress.isShowing());
    }

    private static int gray(int level) {
        // Repeats the level in all three channels over opaque alpha: gray(96) = 0xFF606060.
        return BLACK | 0x010101 * level;
    }

    /** A ground lit from the left: 235 down to 95 at the right edge. */
    private static int grayAt(int x) {
        // Integer division: x = 0 gives 235, x = 150 gives 130, x = 199 gives 96.
        return 235 - 140 * x / 200;
    }

    private static boolean isBar(int x) {
        // Bars are columns 10 to 13 of every 25, so eight 4 px bars span 200 px; columns 0, 150
        // and 199, which the tests sample, are ground.
        return x % 25 >= 10 && x % 25 < 14;
    }

    /** Dark bars, each half as bright as the ground beside it, on an unevenly lit ground. */
    private static BufferedImage unevenlyLitBars() {
        BufferedImage image = new BufferedImage(200, 60, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 60; y++) {
                // Each bar is half its local ground, so contrast is relative: 114 against 228 at x
                // = 10.
                image.setRGB(x, y, gray(isBar(x) ? grayAt(x) / 2 : grayAt(x)));
            }
        }
        return image;
    }

    /** Black Chinese text printed on white with Debian's WenQuanYi Zen Hei font. */
    private static BufferedImage printed(String text) {
        // Width grows 56 px per character plus 80 px of margin: 416 px for six characters, 80 px
        // for none.
        BufferedImage image = new BufferedImage(80 + 56 * text.length(), 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.BLACK);
        g.setFont(new Font("WenQuanYi Zen Hei", Font.PLAIN, 48));
        g.drawString(text, 40, 78);
        g.dispose();
        return image;
    }

    /** The device's media provider, as far as the camera intent needs it: it scans the photo's file Uri. */
    public static class MediaScanner extends ContentProvider {
        /**
         * Static so the test can read it after the app's call; it keeps the last path it was
         * given.
         */
        static String scanned;

        @Override
        public Bundle call(String method, String path, Bundle extras) {
            scanned = path;
            Bundle out = new Bundle();
            // Answers with a content Uri in the external images table, ending in /1.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"));
            return out;
        }

        /**
         * Only call is used; the other members are required by ContentProvider and do nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
    //endregion
}
