/*
 * Gets an image from the camera or the gallery, sends it to the UCrop cropper, and shows the
 * cropped bitmap, which can then be thresholded or inverted before Tesseract reads it.
 * onActivityResult sends camera and gallery results to handleBigCameraPhoto, which starts UCrop,
 * and the UCrop result is decoded into originalBitmap and currentBitmap. The filters rewrite
 * currentBitmap, and that is the bitmap OCRScan reads. Scanning runs on a worker thread once the
 * user picks simplified or traditional script. The text and its pinyin then go to the OCR tab,
 * which is found through the tag registered with OCRActivity.
 */
package velvevex.appz.funocrchinese;

import Catalano.Imaging.FastBitmap;
import Catalano.Imaging.Filters.BradleyLocalThreshold;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.googlecode.tesseract.android.TessBaseAPI;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import velvevex.appz.funocrchinese.Helpers.FolderCopy;
import velvevex.appz.image.ImageManipulation;

public class TabFragmentHome extends Fragment {


    //region Class Variable Declaration

    private static final String JPEG_FILE_PREFIX = "IMG_";
    private static final String JPEG_FILE_SUFFIX = ".jpg";
    /**
     * Request codes matched in onActivityResult; they need distinct values, also distinct from
     * UCrop.REQUEST_CROP, so each result reaches the right case.
     */
    private static final int ACTION_TAKE_PHOTO = 66;
    private static final int SELECT_PHOTO = 1;
    private static final int SELECTED_OCR_PHOTO = 2;
    /**
     * Base name of the crop output in the app cache dir; handleBigCameraPhoto appends ".png", so
     * every crop writes over the same file.
     */
    private static final String SAMPLE_CROPPED_IMAGE_NAME = "OCRCCropImage";
    private static final String TAG = "TABFRAGMENTHOME";

    /**
     * Internal files dir path, set in initAlbumStorage and passed to TessBaseAPI.init as the data
     * path for both languages.
     */
    private String DATA_PATH;
    /**
     * Album dir for the app's images; it is null when external storage isn't mounted or the dir
     * can't be made, and in that case the camera button is hidden.
     */
    private File OCR_FOLDER;
    /**
     * Path of the camera output file or of the gallery image; null after a failed file setup,
     * which makes the camera result show an error toast.
     */
    private String mCurrentPhotoPath;
    private AlbumStorageDirFactory mAlbumStorageDirFactory = null;

    /**
     * Written by OCRScan on the worker thread and read by the runOnUiThread block, which is posted
     * only after OCRScan returns.
     */
    private String ocrResult;
    private String simlang = "chi_sim";
    private String tralang = "chi_tra";
    private boolean isSimplifiedLanguageSelected = true;

    Button btnScanOCR;
    ImageView imgViewPhotoTaken;
    ImageButton imgBtnCamera;
    ImageButton imgBtnGallery;
    ImageButton imgBtnOriginal;
    ImageButton imgBtnThreshold;
    ImageButton imgBtnInvert;

    /**
     * originalBitmap is the decoded crop and stays unchanged by filters; currentBitmap is what the
     * filters change and what OCRScan reads.
     */
    private Bitmap originalBitmap;
    private Bitmap currentBitmap;

    /**
     * Latest UCrop output; SetToThreshold reads the image again from here, so a threshold always
     * starts from the unfiltered crop.
     */
    Uri resultUri;

    ProgressDialog progressBar;

    View rootView;

    public TabFragmentHome() {

    }

    //endregion

    //region Event
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // rootView has to be set before initControls, because every view lookup goes through it.
        rootView = inflater.inflate(R.layout.fragment_tab_home, container, false);

        //Assign Tag to the Fragment
        ((OCRActivity)getActivity()).setTabHomeTag(this.getTag());

        initControls();

        initFolder();

        initAlbumStorage();

        // Needs mAlbumStorageDirFactory, so initAlbumStorage must already have run.
        OCR_FOLDER = getOCRAlbumDir();

        imgBtnCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                File f = null;

                try {
                    // Creates an empty temp .jpg in the album dir, and the camera app writes the
                    // full-size photo into it through EXTRA_OUTPUT.
                    f = setUpPhotoFile();
                    mCurrentPhotoPath = f.getAbsolutePath();
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(f));
                } catch (IOException e) {
                    e.printStackTrace();
                    // The camera still starts, but with no output file; the null path then leads
                    // onActivityResult to show a failure toast.
                    mCurrentPhotoPath = null;
                }
                startActivityForResult(takePictureIntent, ACTION_TAKE_PHOTO);
            }
        });

        imgBtnGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_PICK);
                i.setType("image/*");
                startActivityForResult(i, SELECT_PHOTO);
            }
        });

        imgBtnOriginal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The drawable is null until a crop has been shown, so these buttons do nothing
                // before an image is loaded.
                if(imgViewPhotoTaken.getDrawable() != null){
                    // The crop is shown again and is also what OCR scans next.
                    currentBitmap = originalBitmap;
                    RefreshDisplayImageView(originalBitmap);
                }
            }
        });

        imgBtnThreshold.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(imgViewPhotoTaken.getDrawable() != null){
                    SetToThreshold();
                }
            }
        });

        imgBtnInvert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(imgViewPhotoTaken.getDrawable() != null){
                    SetToInvert();
                }
            }
        });

        btnScanOCR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(imgViewPhotoTaken.getDrawable() != null){
                    ShowDialog();
                }
            }
        });

        //If folder can't be created or found camera button is disabled
        if(OCR_FOLDER == null){
            imgBtnCamera.setVisibility(View.INVISIBLE);
            Toast.makeText(getContext(), R.string.fail_to_copy_languagefile,
                    Toast.LENGTH_LONG).show();
        }else{
            imgBtnCamera.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    /**
     * Shows a non-cancelable, indeterminate progress dialog, runs OCRScan off the main thread,
     * then posts back to the main thread to deliver the result and dismiss the dialog.
     */
    private void OCRScanProcess(){
        progressBar = new ProgressDialog(getActivity(), R.style.AlertDialogStyle);
        progressBar.setTitle(R.string.alert_title);
        progressBar.setMessage(getResources().getString(R.string.alert_message));
        progressBar.setCancelable(false);
        progressBar.setIndeterminate(true);
        progressBar.show();

        //Create the new thread to run in background and execute the task in new thread.
        new Thread(){
            public void run(){
                OCRScan();

                try {

                    // Fragment lookup, pager changes and dismissing the dialog are view work, so
                    // they have to run on the main thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // Output that is empty or only whitespace counts as a failure: the OCR
                            // tab gets a retry message with empty pinyin, and the pager stays on
                            // this tab.
                            if (ocrResult.trim().length() > 0) {
                                SetFragmentOCRResult(ocrResult, getPinYin(ocrResult));

                                //Move to the second tab
                                ViewPager viewPager = getActivity().findViewById(R.id.container);
                                // Index 1 is the pager's second page.
                                viewPager.setCurrentItem(1);
                            }else{
                                SetFragmentOCRResult("Scan fail,please retry","");
                            }

                            //Stop the progress bar
                            progressBar.dismiss();
                        }
                    });
                }catch (Exception e){

                }
            }
        }.start();
    }

    private void SetFragmentOCRResult(String ocrText, String pinyin){

        // Depends on the OCR tab having registered its tag with OCRActivity, the same way this
        // fragment does in onCreateView.
        TabFragmentOCR tabFragmentOCR = (TabFragmentOCR)getActivity()
                .getSupportFragmentManager()
                .findFragmentByTag(((OCRActivity) getActivity()).getTabOCRTag());

        tabFragmentOCR.SetOCRResult(ocrText,pinyin, isSimplifiedLanguageSelected, false);
    }

    /**
     * For each character in U+4E00–U+9FA5, appends its first lowercase, tone-marked pinyin reading
     * and a space; other characters are copied unchanged, so "中a" gives "zhōng a". The input is
     * trimmed first, and the method is static, so it needs no fragment instance.
     */
    public static String getPinYin(String inputString){

        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITH_TONE_MARK);
        format.setVCharType(HanyuPinyinVCharType.WITH_U_UNICODE);

        char[] input = inputString.trim().toCharArray();
        StringBuffer output = new StringBuffer("");
        try {
            for (int i = 0; i < input.length; i++) {
                // The pattern is tested on a one-character string, so it just checks whether this
                // one char is in the range.
                if (java.lang.Character.toString(input[i]).matches("[\\u4E00-\\u9FA5]+")) {
                    String[] temp =
                            PinyinHelper.toHanyuPinyinStringArray(input[i], format);
                    // A character with several readings returns them all; only the first is kept.
                    output.append(temp[0]);
                    output.append(" ");
                } else
                    output.append(java.lang.Character.toString(input[i]));
            }
        }catch (BadHanyuPinyinOutputFormatCombination e){

            e.printStackTrace();

        }

        return  output.toString();
    }

    /**
     * Always returns 100, and the caller ignores the value. The language is chosen by
     * isSimplifiedLanguageSelected, which is set in ShowDialog before this runs.
     */
    private int OCRScan(){

        final int PERCENT_OK = 100;

        ocrResult = "";
        // A new engine is built for each scan; init loads the chosen language from DATA_PATH.
        TessBaseAPI baseAPI = new TessBaseAPI();

        if(isSimplifiedLanguageSelected){
            baseAPI.init(DATA_PATH, simlang);
        }else{
            baseAPI.init(DATA_PATH, tralang);
        }

        // PSM_AUTO leaves it to Tesseract to find the page layout.
        baseAPI.setPageSegMode(TessBaseAPI.PageSegMode.PSM_AUTO);
        // Reads currentBitmap, so whatever threshold or invert is on screen is what gets read.
        baseAPI.setImage(currentBitmap);
        ocrResult = baseAPI.getUTF8Text();

        // Turns every '_' and '-' in the output into 一, a single horizontal stroke; real dashes in
        // the text are changed as well.
        ocrResult = ocrResult.replace("_","一");
        ocrResult = ocrResult.replace("-","一");

        return PERCENT_OK;
    }

    /**
     * The name is IMG_, a local timestamp in yyyyMMdd_HHmmss form, and an underscore;
     * createTempFile adds unique digits and .jpg, so two photos taken in the same second still get
     * different files.
     */
    private File createImageFile() throws IOException {
        // Create an image file name

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = JPEG_FILE_PREFIX + timeStamp + "_";
        File albumF = getAlbumDir();
        return File.createTempFile(imageFileName, JPEG_FILE_SUFFIX, albumF);
    }

    private String getOCRAlbumName(){
        return getString(R.string.save_album_name);
    }

    /**
     * mkdirs returns false when the dir already exists as well as when it fails, so exists() is
     * used to tell the two cases apart.
     */
    private File getOCRAlbumDir(){

        File storageDir = null;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            storageDir = mAlbumStorageDirFactory.getAlbumStorageDir(getOCRAlbumName());

            if (storageDir != null) {
                if (! storageDir.mkdirs()) {
                    if (! storageDir.exists()){
                        Log.d(getString(R.string.app_name), "failed to create directory");
                        storageDir = null;
                    }
                }
            }

        } else {
            Log.v(getString(R.string.app_name), "External storage is not mounted READ/WRITE.");
        }

        return storageDir;
    }

    /**
     * Sets mCurrentPhotoPath here; the camera click handler sets it again from the returned file.
     */
    private File setUpPhotoFile() throws IOException {
        File f = createImageFile();
        mCurrentPhotoPath = f.getAbsolutePath();
        return f;
    }

    private String getAlbumName() {
        return getString(R.string.album_name);
    }

    /**
     * Same checks as getOCRAlbumDir, but for the album name used for camera photos.
     */
    private File getAlbumDir() {
        File storageDir = null;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            storageDir = mAlbumStorageDirFactory.getAlbumStorageDir(getAlbumName());

            if (storageDir != null) {
                if (! storageDir.mkdirs()) {
                    if (! storageDir.exists()){
                        Log.d(getString(R.string.app_name), "failed to create directory");
                        storageDir = null;
                    }
                }
            }

        } else {
            Log.v(getString(R.string.app_name), "External storage is not mounted READ/WRITE.");
        }

        return storageDir;
    }

    private void initControls() {
        imgBtnCamera = rootView.findViewById(R.id.camera_imagebutton);
        imgBtnGallery = rootView.findViewById(R.id.gallery_imagebutton);
        imgBtnOriginal = rootView.findViewById(R.id.oricrop_imagebutton);
        imgBtnThreshold = rootView.findViewById(R.id.threshold_imagebutton);
        imgBtnInvert = rootView.findViewById(R.id.invert_imagebutton);
        btnScanOCR = rootView.findViewById(R.id.btnScanOCR);
        imgViewPhotoTaken = rootView.findViewById(R.id.phototaken_imageview);
    }

    /**
     * Copies the simplified data first. If that fails, a dialog is shown whose OK button finishes
     * the activity. The traditional copy is tried only after the simplified copy succeeds. If it
     * fails, the user gets only a toast and a log entry, and simplified scanning still works.
     */
    private void initFolder(){
        //Copy Chinese language file untu folder
        FolderCopy folderCopy = new FolderCopy(getActivity(),simlang);
        final boolean folderIsCopy = folderCopy.CopyOCRToInternalFolder();

        //If folder is not copy will not allow user to scan
        if(!folderIsCopy){
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);
            builder.setTitle(getString(R.string.opps_msg));
            builder.setMessage(getString(R.string.fail_to_copy_languagefile));
            builder.setPositiveButton(R.string.button_ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            builder.create().dismiss();
                            getActivity().finish();
                        }
                    });
            builder.show();
        }

        if(folderIsCopy) {
            //Copy Chinese Tranditional language file untu folder
            FolderCopy traFolderCopy = new FolderCopy(getActivity(), tralang);
            boolean traFolderIsCopy = traFolderCopy.CopyOCRToInternalFolder();
            if(!traFolderIsCopy){
                Toast.makeText(getContext(),
                        getString(R.string.fail_to_copy_languagefile), Toast.LENGTH_LONG).show();
                Log.e(TAG,"Unable To Copy chinese tranditaion language file or language file missing");
            }

        }

    }

    private void initAlbumStorage(){
        DATA_PATH = getActivity().getFilesDir().getPath();

        // API 8 (FROYO) and later use FroyoAlbumDirFactory; older versions use
        // BaseAlbumDirFactory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            mAlbumStorageDirFactory = new FroyoAlbumDirFactory();
        } else {
            mAlbumStorageDirFactory = new BaseAlbumDirFactory();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Uri selectedImageUri;

        switch (requestCode) {
            case SELECTED_OCR_PHOTO:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        selectedImageUri = data.getData();
                        // Stores a file path for the picked image; the cropper itself is given the
                        // content Uri, not this path.
                        mCurrentPhotoPath = ImageManipulation.getRealPathFromURI(getActivity(), selectedImageUri);
                        handleBigCameraPhoto(selectedImageUri);
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                    }
                }
                break;

            case SELECT_PHOTO:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        selectedImageUri = data.getData();
                        mCurrentPhotoPath = ImageManipulation.getRealPathFromURI(getActivity(), selectedImageUri);
                        handleBigCameraPhoto(selectedImageUri);
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                    }
                }
                break;
            case ACTION_TAKE_PHOTO:
                if (resultCode == Activity.RESULT_OK) {
                    if (mCurrentPhotoPath != null) {
                        File f = new File(mCurrentPhotoPath);
                        Uri contentUri = Uri.fromFile(f);
                        handleBigCameraPhoto(contentUri);
                    }else{
                        Toast.makeText(getContext(), R.string.photo_create_fail_msg, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case UCrop.REQUEST_CROP:
                if (resultCode == Activity.RESULT_OK) {
                    resultUri = UCrop.getOutput(data);
                    if (resultUri != null) {
                        try {
                            InputStream inputStream = getActivity().getContentResolver().openInputStream(resultUri);
                            // Decoded at full size with no options; both fields point to this one
                            // Bitmap, so the Original button brings back this exact object.
                            Bitmap bitmapResult = BitmapFactory.decodeStream(inputStream, null, null);
                            inputStream.close();

                            //set the current Bitmap
                            currentBitmap = bitmapResult;
                            originalBitmap = bitmapResult;
                            RefreshDisplayImageView(originalBitmap);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }

                } else if (resultCode == UCrop.RESULT_ERROR) {
                    UCrop.getError(data);
                }
                break;


        }

    }

    private void RefreshDisplayImageView(Bitmap inputBitMap){
        imgViewPhotoTaken.setImageDrawable(null);
        imgViewPhotoTaken.setImageBitmap(inputBitMap);
    }

    /**
     * Free-style crop lets the crop box take any aspect ratio; the toolbar and active widgets use
     * the app's primary color.
     */
    private UCrop advancedConfig(@NonNull UCrop uCrop) {
        UCrop.Options options = new UCrop.Options();
        options.setFreeStyleCropEnabled(true);
        options.setToolbarColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
        options.setActiveWidgetColor(ContextCompat.getColor(getActivity(),
                R.color.colorPrimary));

        return uCrop.withOptions(options);
    }

    /**
     * Starts UCrop with the activity, so the crop result is delivered to the host activity's
     * onActivityResult.
     */
    private void handleBigCameraPhoto(Uri sourceURI) {

        if (sourceURI != null) {

            //set file name for cached crop file
            String destinationFileName = SAMPLE_CROPPED_IMAGE_NAME;

            destinationFileName += ".png";

            // The output goes to a fixed file in the cache dir, which each new crop writes over.
            UCrop uCrop = UCrop.of(sourceURI, Uri.fromFile(new File(getActivity().getCacheDir(), destinationFileName)));
            uCrop = advancedConfig(uCrop);

            uCrop.start(getActivity());
        }

    }

    /**
     * Decodes the crop again from resultUri each time, so clicking twice does not stack and any
     * invert is thrown away. The image is turned to grayscale before the Bradley local threshold
     * is applied in place, which gives a black-and-white image.
     */
    private void SetToThreshold() {

        try {

            InputStream inputStream = getActivity().getContentResolver().openInputStream(resultUri);
            Bitmap bitmapResult = BitmapFactory.decodeStream(inputStream, null, null);
            inputStream.close();

            //Catalano Library
            FastBitmap fb = new FastBitmap(bitmapResult);
            fb.toGrayscale();

            BradleyLocalThreshold bdl = new BradleyLocalThreshold();
            bdl.applyInPlace(fb);

            currentBitmap = fb.toBitmap();

            // originalBitmap is left unchanged, so the Original button can still bring back the
            // crop.
            imgViewPhotoTaken.setImageBitmap(currentBitmap);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Works on currentBitmap, so it acts on whatever is shown now, including a thresholded image.
     */
    private void SetToInvert() {
        currentBitmap = ImageManipulation.ConvertToNegativeImage(currentBitmap);
        imgViewPhotoTaken.setImageBitmap(currentBitmap);
    }

    /**
     * The positive button picks simplified and the negative button picks traditional; each sets
     * the flag before calling OCRScanProcess, so OCRScan reads the chosen language. Closing the
     * dialog any other way starts no scan.
     */
    private void ShowDialog(){
        AlertDialog.Builder selectLanguageBuilder = new AlertDialog.Builder(getContext());
        selectLanguageBuilder.setMessage(R.string.dialog_selectlanguage);
        selectLanguageBuilder.setCancelable(true);
        selectLanguageBuilder.setPositiveButton(
                R.string.simplified_language_selected,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        isSimplifiedLanguageSelected = true;
                        OCRScanProcess();
                    }
                });
        selectLanguageBuilder.setNegativeButton(
                R.string.tranditional_language_selected,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        isSimplifiedLanguageSelected = false;
                        OCRScanProcess();
                    }
                });
        AlertDialog alertSelectLanguage = selectLanguageBuilder.create();

        // The buttons are styled in onShow because getButton returns null until the dialog has
        // been shown.
        alertSelectLanguage.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button positiveButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setTextColor(ContextCompat.getColor(getContext(),R.color.colorDark));
                positiveButton.setTypeface(Typeface.DEFAULT_BOLD);
                positiveButton.invalidate();

                Button negativeButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                negativeButton.setTextColor(ContextCompat.getColor(getContext(),R.color.colorDark));
                negativeButton.setTypeface(Typeface.DEFAULT_BOLD);
                negativeButton.invalidate();
            }
        });

        alertSelectLanguage.show();
    }
    //endregion

}
