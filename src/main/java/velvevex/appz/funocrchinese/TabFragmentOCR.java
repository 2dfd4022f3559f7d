package velvevex.appz.funocrchinese;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Second tab. Shows the text that the home tab read, its pinyin and the language it was read as.
 */
public class TabFragmentOCR extends Fragment {

    //region Class Variable Declaration
    TextView txtLanguage;
    TextView txtOCRText;
    TextView txtPinyin;

    View rootView;

    public TabFragmentOCR() {

    }
    //endregion

    //region Event
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_tab_ocr, container, false);

        //Assign Tag to the Fragment, so the home tab can find it
        ((OCRActivity)getActivity()).setTabOCRTag(this.getTag());

        txtLanguage = rootView.findViewById(R.id.language_textview);
        txtOCRText = rootView.findViewById(R.id.ocrtext_textview);
        txtPinyin = rootView.findViewById(R.id.pinyin_textview);

        return rootView;
    }
    //endregion

    /**
     * The fourth argument is passed as false by the home tab; nothing in the app gives it a meaning.
     */
    public void SetOCRResult(String ocrText, String pinyin, boolean isSimplified, boolean unusedFlag) {
        txtLanguage.setText(isSimplified ? R.string.simplified_language_selected
                : R.string.tranditional_language_selected);
        txtOCRText.setText(ocrText);
        txtPinyin.setText(pinyin);
    }
}
