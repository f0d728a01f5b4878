/*
 * A header view for a recording screen that shows an accent selector, a volume meter and the
 * elapsed time. The accent is read from the Configs key "asr_accent" at construction, with
 * mandarin as the default. Tapping the selector opens a popup of five accents. Picking one saves
 * it under the same key, notifies the HeadViewActionListener and relabels the selector. Elapsed
 * milliseconds are shown as two-digit fields, and the hour fields are made visible once the hour
 * is nonzero.
 */
package com.youdao.note.ui.audio;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.datasource.Configs;
import com.youdao.note.logic.YDocOverflowFuncBox;
import com.youdao.note.utils.ScreenUtils;

public class ShorthandRecordHeadView extends FrameLayout implements View.OnClickListener {

    /**
     * These values are stored in Configs and compared against the popup items and the label
     * mapping, so all three places must use the same strings.
     */
    public final static String ASR_ACCENT_MANDARIN = "mandarin";
	public final static String ASR_ACCENT_EN_US = "en_us";
	public final static String ASR_ACCENT_CANTONESE ="cantonese";
	public final static String ASR_ACCENT_HENANESE ="henanese";
	public final static String ASR_ACCENT_SICHUAN ="lmz";

    
    private View mSwitchAccentView;
    private ASRVolumeView mVolumeView;
    private TextView mHourTimeView;
    private TextView mHourTextView;
    private TextView mMinuteTextView;
    private TextView mSecondTextView;
    private YDocOverflowFuncBox mSwitchLanguageOverflowBox;
    private String mAccent;
    
    private Context mContext;
    
    public ShorthandRecordHeadView(Context context,AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.shorthand_head_view, this);
        initViews();
        // A stored value that matches no constant still shows the mandarin label.
        mAccent  = Configs.getInstance().getString("asr_accent", ASR_ACCENT_MANDARIN);
        upateSwitchAccentViewText(mAccent);
    }

    private TextView mSwithcAccentTextView;
    
    private void initViews() {
        mSwitchAccentView = findViewById(R.id.asr_switch_accent);
        mSwitchAccentView.setOnClickListener(this);
        mSwithcAccentTextView = (TextView) findViewById(R.id.asr_switch_accent_text);
        mVolumeView = (ASRVolumeView) findViewById(R.id.shorthand_volume_view);
        mHourTimeView = (TextView) findViewById(R.id.asr_time_view_hour);
        mHourTextView = (TextView) findViewById(R.id.asr_time_view_hour_text);
        mMinuteTextView = (TextView) findViewById(R.id.asr_time_view_minute_text);
        mSecondTextView = (TextView) findViewById(R.id.asr_time_view_second_text);
        mSwitchLanguageOverflowBox = new YDocOverflowFuncBox();
    }
    
    /**
     * Constants are compared against the argument, so null or unknown values fall back to the
     * mandarin label.
     */
    private void upateSwitchAccentViewText(String accent) {
        int accentString = R.string.asr_accent_mandarin;
        if (ASR_ACCENT_EN_US.equals(accent)) {
            accentString = R.string.asr_accent_en_us;
        }
        else if(ASR_ACCENT_HENANESE.equals(accent)) {
            accentString = R.string.asr_accent_henanese;
        }
        else if(ASR_ACCENT_CANTONESE.equals(accent)) {
            accentString = R.string.asr_accent_cantonese;
        }
        else if(ASR_ACCENT_SICHUAN.equals(accent)) {
            accentString = R.string.asr_accent_sichuan;
        }
        mSwithcAccentTextView.setText(mContext.getString(accentString));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.asr_switch_accent:
                switchAccent();
                break;
            default:
                break;
        }
    }
    
    public void switchAccent() {
        showSwitchAccentWindow(mAccent);
    }
    
    /**
     * Each popup item carries its own accent. Selecting it updates the field, saves it, notifies
     * the listener and then relabels, so mActionListener must be set before any selection.
     */
    private class SwitchLanguageCallback implements YDocOverflowFuncBox.OverflowFunctionCallback {
        String accent = null;
        
        public SwitchLanguageCallback(String setAccent) {
            accent = setAccent;
        }
        
        @Override
        public void excute() {
            mAccent = accent;
            Configs.getInstance().set("asr_accent", mAccent); 
            mActionListener.switchAccent();
            upateSwitchAccentViewText(mAccent);
        }
    }
    
    private void showSwitchAccentWindow(String defaultAccent) {
        // Rebuilt on every opening. Only the item equal to the current accent is marked selected.
        YDocOverflowFuncBox.OverflowItem[] switchLanguageSet = {                         
                new YDocOverflowFuncBox.SelectTitleItem(R.string.asr_accent_mandarin, //中文
                        ASR_ACCENT_MANDARIN.equals(defaultAccent),
                        new SwitchLanguageCallback(ASR_ACCENT_MANDARIN)),
                new YDocOverflowFuncBox.SelectTitleItem(R.string.asr_accent_en_us, //英语
                        ASR_ACCENT_EN_US.equals(defaultAccent),
                        new SwitchLanguageCallback(ASR_ACCENT_EN_US)),
                        new YDocOverflowFuncBox.SelectTitleItem(R.string.asr_accent_cantonese, //粤语
                                ASR_ACCENT_CANTONESE.equals(defaultAccent),
                                new SwitchLanguageCallback(ASR_ACCENT_CANTONESE)),
                                new YDocOverflowFuncBox.SelectTitleItem(R.string.asr_accent_henanese, //河南话
                                        ASR_ACCENT_HENANESE.equals(defaultAccent),
                                        new SwitchLanguageCallback(ASR_ACCENT_HENANESE)),
                                        new YDocOverflowFuncBox.SelectTitleItem(R.string.asr_accent_sichuan, //四川话
                                                ASR_ACCENT_SICHUAN.equals(defaultAccent),
                                                new SwitchLanguageCallback(ASR_ACCENT_SICHUAN)),
        };
        int width  = mContext.getResources().getDimensionPixelSize(R.dimen.asr_overflow_item_width);
        // The 5 dp offsets are converted to pixels, with x negative and y positive.
        int xOffset = -  ScreenUtils.dip2px(mContext, 5.0F);
        int yOffset =  ScreenUtils.dip2px(mContext, 5.0F);
        mSwitchLanguageOverflowBox.setOverflowData(switchLanguageSet);
        mSwitchLanguageOverflowBox.invokePopupWindow(mSwitchAccentView, xOffset, yOffset, width);
    }
    
    public void updateTimeView(long totalTime) {
        // Worked example: 3,725,000 ms gives hour 1, minute 125,000 / 60,000 = 2 and second 5,000
        // / 1,000 = 5, displayed as 01, 02, 05.
        int hour = (int) (totalTime / 3600000);
        int minute = (int)(totalTime % 3600000 / 60000);
        int second = (int)(totalTime % 60000 / 1000);
        if (0 == hour) {
            mMinuteTextView.setText(toStr(minute));
            mSecondTextView.setText(toStr(second));
        } else {
            mHourTimeView.setVisibility(View.VISIBLE);
            mHourTextView.setVisibility(View.VISIBLE);
            mHourTextView.setText(toStr(hour));
            mMinuteTextView.setText(toStr(minute));
            mSecondTextView.setText(toStr(second));
        }
    }
    
    private String toStr(int time) {
        // Pads values below ten with a leading zero, so 7 becomes "07" and 12 stays "12".
        return (time / 10 == 0 ? "0" + time : Integer.toString(time));
    }
    
    public void updateVolumeView(double volume) {
        mVolumeView.setVolume((float) volume);
    }
    
    public void onStart(long totalTime) {
        // Refreshes the time display before starting the volume meter.
        updateTimeView(totalTime);
        mVolumeView.start();
    }

    public void onStop() {
        mVolumeView.stop();
    }
    
    public static interface HeadViewActionListener {
        //切换发音
        public void switchAccent();
    }
    
    private HeadViewActionListener mActionListener;
    
    public void setActionListener(HeadViewActionListener listener) {
        this.mActionListener = listener;
    }
    
}
