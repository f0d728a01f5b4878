/*
 * Runs the first-use introduction: a ViewPager shows one page per image, with the last page
 * carrying the buttons that leave the intro. The pager is built in onActivityCreated, and building
 * the last page also wires the enter buttons and the two install check boxes in the fragment's
 * layout. onCreate may start a network fetch of exchange app infos; its callback offers the first
 * uninstalled app on the second check box. Every way out goes through checkBundleInstall, which
 * acts on both check boxes and calls setNotFirst before the activity finishes with RESULT_OK. Demo
 * mode hides the try-now area and finishes when the user drags on the last page.
 */
package com.youdao.note.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.youdao.corp.R;
import com.youdao.note.data.NeteaseExchangeAppInfo;
import com.youdao.note.log.LogType;
import com.youdao.note.logic.NeteaseExchangeHelper;
import com.youdao.note.task.network.GetNeteaseExchangeAppInfosTask;
import com.youdao.note.utils.L;
import com.youdao.note.utils.PkgDownloadUtils;
import com.youdao.note.utils.image.ImageUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 首次引导Fragment
 *
 */
public class FirstUseIntroFragment extends YNoteFragment implements ViewPager.OnPageChangeListener {
    /**
     * Page images in display order; all but the last become plain image pages, and the last
     * becomes the page with the buttons.
     */
    private static int[] helpPicRes = {
                                       R.drawable.intro_new_user_1,
                                       R.drawable.intro_new_user_2,
                                       R.drawable.intro_new_user_3
                                       };
    /**
     * Indicator view ids; updateIndicator turns on the one whose index equals the current page.
     */
    private static int[] helpIndicatorRes = {
                                             R.id.indicator_1,
                                             R.id.indicator_2};

    private static int helpIndicatorOn = R.drawable.help_indicator_on;

    private static int helpIndicatorOff = R.drawable.help_indicator_off;
    
    /**
     * Request code handled in onActivityResult the same way as the enter button.
     */
    private static final int REQUEST_CODE_VIEW_SENIOR = 0x00009876;
    
    /**
     * Set through setDemoMode; it must be set before onActivityCreated to change which views are
     * shown.
     */
    private boolean isDemoMode = false;
    
    /**
     * Previous scroll state seen in demo mode; -1 until the first change.
     */
    private int lastState = -1;
    
    private HelpPagerAdapter mAdapter;
    private ViewPager mViewPager;
    private CheckBox mBundleCheckBox;
    private CheckBox mNeteaseExchangecheckBox;
    
    /**
     * Captured when the fragment is constructed; constructLastView and checkBundleInstall rely on
     * this snapshot, not on the current bundle.
     */
    private boolean mCheckBundle = mYNote.mAppBundle != null;
    private static final String VIP_INTRO_VIDEO_URL = "http://notes.example/vip-intro";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().hide();
        L.i(this, "construct onCreate");
        // The instance survives configuration changes; mAdapter and its page views are rebuilt
        // with each new view.
        setRetainInstance(true);
        // With the instance retained, onCreate runs once per instance, so the fetch is not
        // repeated on rotation.
        tryGetNeteaseExchangeAppInfos();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_first_intro, container, false);
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        if (isDemoMode) {
            findViewById(R.id.try_now_container).setVisibility(View.GONE);
        } else {
            findViewById(R.id.try_now_container).setVisibility(View.VISIBLE);
        }
        
        // The layout gives the pager the android.R.id.tabs id.
        mViewPager = (ViewPager) getView().findViewById(android.R.id.tabs);
        
        mAdapter = new HelpPagerAdapter();
        mViewPager.setAdapter(mAdapter);
        // A limit of 3 keeps all the prebuilt pages attached.
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.setOnPageChangeListener(this);
        // Sets the indicator and button visibility for the first page before any page change
        // arrives.
        updateIndicator(0); // 指示器指到第一个
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // In demo mode a drag that goes straight to idle while the last page is shown finishes the
        // activity.
        if (isDemoMode) {
            if (state == ViewPager.SCROLL_STATE_IDLE &&
                lastState == ViewPager.SCROLL_STATE_DRAGGING &&
                mViewPager.getCurrentItem() == helpPicRes.length - 1) {
                getActivity().finish();
            }
            lastState = state;
        }
    }
    
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }
    
    @Override
    public void onPageSelected(int position) {
        updateIndicator(position);
    }
    
    /**
     * Shows the try-now area only on the last page outside demo mode and switches the indicator
     * backgrounds for position. Example: with two indicator ids, position 2 matches neither, so
     * both are set off.
     */
    private void updateIndicator(int position) {
        if (helpPicRes.length == 1) {
            if (!isDemoMode) {
                findViewById(R.id.try_now_container).setVisibility(View.VISIBLE);
            }
            for (int i = 0; i < helpIndicatorRes.length; i++) {
                getView().findViewById(helpIndicatorRes[i]).setVisibility(View.INVISIBLE);
            }
        } else {
            if (!isDemoMode) {
                findViewById(R.id.indicators).setVisibility(View.GONE);
                if (position == helpPicRes.length - 1) {
                    findViewById(R.id.try_now_container).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.try_now_container).setVisibility(View.GONE);
                }
            }
            for (int i = 0; i < helpIndicatorRes.length; i++) {
                if (i != position) {
                    getView().findViewById(helpIndicatorRes[i]).setBackgroundDrawable(getResources().getDrawable(helpIndicatorOff));
                } else {
                    getView().findViewById(helpIndicatorRes[i]).setBackgroundDrawable(getResources().getDrawable(helpIndicatorOn));
                }
            }
        }
        
        // Each time the last page is selected with the bundle box checked, another guide log is
        // sent.
        if (mYNote.mAppBundle != null && position == helpPicRes.length - 1) {
            CheckBox checkBox = (CheckBox)findViewById(R.id.checkbox_bundle_install);
            if (checkBox != null && checkBox.isChecked()) {
                mYNote.mAppBundle.sendGuideLog();
            }
        }
    }
    
    
    /**
     * Holds prebuilt page views; instantiateItem attaches the cached view and returns it, which is
     * why isViewFromObject can compare by identity.
     */
    private class HelpPagerAdapter extends PagerAdapter {
        private List<View> mListViews;

        public HelpPagerAdapter() {
            L.i(this, "construct HelpPagerAdapter");
            mListViews = new ArrayList<View>();
            // Builds length - 1 plain pages, then the final page with the controls.
            for (int i = 0; i < helpPicRes.length-1; i++) {
                mListViews.add(constructHelpView(i));
            }
            mListViews.add(constructLastView());
        }

        @Override
        public int getCount() {
            return mListViews.size();
        }

        @Override
        public Object instantiateItem(View collection, int position) {
            ((ViewPager) collection).addView(mListViews.get(position), 0);
            return mListViews.get(position);
        }

        @Override
        public void destroyItem(View collection, int position, Object view) {
            ((ViewPager) collection).removeView(mListViews.get(position));
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
    
    private View constructHelpView(int index) {
        // Inflated without a parent; the pager supplies one when instantiateItem adds the view.
        ImageView iv = (ImageView) getLayoutInflaterFromActivity().inflate(R.layout.first_intro_image_view, null);
        iv.setImageBitmap(ImageUtils.decodeResourcesBitmap(getApplicationContext(), helpPicRes[index]));
        return iv;
    }
    
    /**
     * Builds the final page and, as a side effect, wires the controls found in the fragment's
     * layout, so the view must already exist when the adapter is built.
     */
    private View constructLastView() {
        ImageView iv = (ImageView) getLayoutInflaterFromActivity().inflate(R.layout.first_intro_image_view, null);
        iv.setImageResource(helpPicRes[helpPicRes.length - 1]); 
        // Enter: act on the check boxes, then finish with RESULT_OK and no data.
        findViewById(R.id.enter_app).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBundleInstall();
                setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        });
        // The OCR entry finishes the same way but returns an intent with action "aciton.ocr.guide"
        // for the caller to act on.
        findViewById(R.id.enter_ocr).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBundleInstall();
                Intent intent = new Intent();
                intent.setAction("aciton.ocr.guide");
                setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }
        });
        mBundleCheckBox = (CheckBox) findViewById(R.id.checkbox_bundle_install);
        mNeteaseExchangecheckBox = (CheckBox) findViewById(R.id.checkbox_netease_exchange_install);
        // When the bundle still needs installing, its box is shown pre-checked and guide status 1
        // is set; otherwise the box is hidden and status 0 is set.
        if (mCheckBundle) {
            if (!mYNote.mAppBundle.needToInstall()) {
                mBundleCheckBox.setVisibility(View.INVISIBLE);
                mYNote.mAppBundle.setGuideStatus(0);
            } else {
                // The tip text is looked up by resource name at run time through getIdentifier.
                mBundleCheckBox.setText(getResources()
                        .getIdentifier("bundle_install_tips", "string", getApplicationContext().getPackageName()));
                mBundleCheckBox.setVisibility(View.VISIBLE);
                mYNote.mAppBundle.setGuideStatus(1);
                // 默认勾选
                mBundleCheckBox.setChecked(true);
            }
        } else {
            mBundleCheckBox.setVisibility(View.INVISIBLE);
        }
        return iv;
    }
    
    private void tryGetNeteaseExchangeAppInfos() {
        // Fetches only when the exchange was not launched before, the feature is enabled and Wi-Fi
        // is available.
        if (!mYNote.isNeteaseExchangeAlreadyLaunched()
                && mYNote.isNeteaseExchangeEnabled()
                && mYNote.isWifiAvailable()) {
            mTaskManager.pullNeteaseExchangeAppInfos(
                    new GetNeteaseExchangeAppInfosTask.GetAppInfosCallback() {
                        @Override
                        public void onSucceed(List<NeteaseExchangeAppInfo> appInfos) {
                            if(appInfos != null){
                                // Offers only the first listed app that is not yet installed; the
                                // return stops the search there.
                                for(NeteaseExchangeAppInfo info : appInfos){
                                    if(!PkgDownloadUtils.isPackageInstalled(info.getPackageName())){
                                        showNeteaseExchangeBunble(info);
                                        return;
                                    }
                                }
                            }
                        }
                    });
        }
    }
    
    /**
     * Applies the user's choices on leaving the intro; it reads both check boxes, so it must run
     * after constructLastView.
     */
    private void checkBundleInstall() {
        // The bundle choice counts only if its box was shown.
        if (mCheckBundle && mBundleCheckBox.getVisibility() == View.VISIBLE) {
            mYNote.mAppBundle.handleUserClickWithBundleCheckBox(getActivity(), mBundleCheckBox.isChecked());
        }
        
        if (mYNote.mAppBundle != null) {
            mYNote.mAppBundle.setNeedReportBundleInfo(true);
        }
        
        // A visible exchange box marks the exchange as launched whether or not it is checked; only
        // a checked box logs and starts the download.
        if (mNeteaseExchangecheckBox.getVisibility() == View.VISIBLE) {
            mYNote.setNeteaseExchangeAlreadyLaunched(true);
            if (mNeteaseExchangecheckBox.isChecked()) {
                mLogRecorder.addTime("NeteasenewsBundleTimes");
                mLogReporter.addLog(LogType.ACTION, "NeteasenewsBundle");
                // The app info comes from the tag set in showNeteaseExchangeBunble.
                NeteaseExchangeAppInfo appInfo = (NeteaseExchangeAppInfo) mNeteaseExchangecheckBox.getTag();
                NeteaseExchangeHelper helper = new NeteaseExchangeHelper(getYNoteActivity(), appInfo);
                helper.downloadExchangeApp();
            }
        }
        mYNote.setNotFirst();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the request finishes the intro like the enter button, whatever resultCode
        // is.
        switch (requestCode) {
            case REQUEST_CODE_VIEW_SENIOR:
                checkBundleInstall();
                setResult(Activity.RESULT_OK);
                getActivity().finish();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Stores the app info in the box's tag for checkBundleInstall, and shows the box checked by
     * default.
     */
    private void showNeteaseExchangeBunble(NeteaseExchangeAppInfo appInfo) {
        mLogRecorder.addTime("ShowNeteasenewsBundleTimes");
        mLogReporter.addLog(LogType.ACTION, "ShowNeteasenewsBundle");
        mNeteaseExchangecheckBox.setTag(appInfo);
        mNeteaseExchangecheckBox.setText(appInfo.getDownloadMsg());
        mNeteaseExchangecheckBox.setVisibility(View.VISIBLE);
        mNeteaseExchangecheckBox.setChecked(true);
    }
    
    public void setDemoMode(boolean isDemoMode) {
        this.isDemoMode = isDemoMode;
    }

}
