package velvevex.appz.funocrchinese;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.yalantis.ucrop.UCrop;

/**
 * Launcher activity: a pager with the home tab (index 0) and the OCR tab (index 1). Each tab
 * registers its fragment tag here so the other can find it.
 */
public class OCRActivity extends AppCompatActivity {

    //region Class Variable Declaration
    private String mTabHomeTag;
    private String mTabOCRTag;
    //endregion

    //region Event
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ocr);

        ViewPager viewPager = findViewById(R.id.container);
        viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager()));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Camera and gallery results were started by the home tab and reach it through super.
        super.onActivityResult(requestCode, resultCode, data);

        // uCrop is started with the activity, so its result arrives here and goes on to the home tab.
        if (requestCode == UCrop.REQUEST_CROP) {
            Fragment tabHome = getSupportFragmentManager().findFragmentByTag(mTabHomeTag);
            if (tabHome != null) {
                tabHome.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
    //endregion

    //region Tags
    public void setTabHomeTag(String tabHomeTag) {
        mTabHomeTag = tabHomeTag;
    }

    public String getTabOCRTag() {
        return mTabOCRTag;
    }

    public void setTabOCRTag(String tabOCRTag) {
        mTabOCRTag = tabOCRTag;
    }
    //endregion

    private class TabPagerAdapter extends FragmentPagerAdapter {

        TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Index 1 is the OCR tab that a scan moves to.
            return position == 0 ? new TabFragmentHome() : new TabFragmentOCR();
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(position == 0 ? R.string.tab_home : R.string.tab_ocr);
        }
    }
}
