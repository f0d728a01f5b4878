/*
 * Shows fragment pages in a ViewPager under a row of tabs, with YNoteTabAdapter linking the
 * TabHost to the pager. init inflates the layout and sets up the TabHost before the adapter is
 * built. It casts the context to FragmentActivity, so this view must be created inside one. Each
 * page is added with its fragment class, and the class's simple name becomes the tab tag that
 * setCurrentPage later uses. The per-index helpers reach into a tab's indicator view to show, hide
 * or change its text, badge and image, and touches on this view are logged before normal dispatch.
 */
package com.youdao.note.ui;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.fragment.YNoteFragment;

public class YNoteTabPager extends FrameLayout {

    private ViewPager mViewPager;
    private TabHost mTabHost;
    private YNoteTabAdapter mTabsAdapter;
    private Context mContext;
    private TabWidget mTabWidget;
    /**
     * Text, badge and image views of the most recently added indicator. Each addPage call
     * overwrites them.
     */
    private TextView mTextView;
    private TextView mNumView;
    private ImageView mImageView;

    public YNoteTabPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init();
    }

    public YNoteTabPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public YNoteTabPager(Context context) {
        super(context);
        mContext = context;
        init();
    }

    private void init() {
        LayoutInflater.from(mContext).inflate(R.layout.ynote_tab_pager, this,
                true);
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        mTabWidget=(TabWidget)findViewById(android.R.id.tabs);
        // TabHost.setup() has to run before any tab spec is added, which is why it comes before
        // creating the adapter.
        mTabHost.setup();
        mTabsAdapter = new YNoteTabAdapter((FragmentActivity) mContext,mTabHost, mViewPager);
    }

    /**
     * Looks the tab up by the class's simple name, so two fragment classes with the same simple
     * name in different packages would share one tag.
     */
    public <T extends YNoteFragment> void setCurrentPage(Class<T> clazz) {
        mTabHost.setCurrentTabByTag(clazz.getSimpleName());
    }

    /**
     * Builds an indicator from home_tab_indicator and fills it from resource ids. A value above 0
     * sets and shows that part; 0 or a negative value hides it. tabNumResId is a background
     * drawable for the badge, and the number itself comes later from setNumAt.
     */
    public <T extends YNoteFragment> void addPage(Class<T> clazz,
            int labelResId, int tabNumResId, int tabImageId) {
        View view = LayoutInflater.from(getContext()).inflate(
                R.layout.home_tab_indicator, null);
        mTextView = (TextView) view.findViewById(R.id.tab_text);
        mNumView = (TextView) view.findViewById(R.id.tab_new_info_num);
        mImageView = (ImageView) view.findViewById(R.id.tab_image);
        if(labelResId>0){
            mTextView.setText(mContext.getString(labelResId));
            mTextView.setVisibility(View.VISIBLE);
        }else{
            mTextView.setVisibility(View.GONE);
        }
       
        if(tabNumResId>0){
            mNumView.setBackgroundDrawable(mContext.getResources().getDrawable(tabNumResId));
            mNumView.setVisibility(View.VISIBLE);
        }else{
            mNumView.setVisibility(View.GONE);
        }
        
        if(tabImageId>0){
            mImageView.setImageDrawable(mContext.getResources().getDrawable(tabImageId));
            mImageView.setVisibility(View.VISIBLE);
        }else{
            mImageView.setVisibility(View.GONE);
        }
        mTabsAdapter.addTab(mTabHost.newTabSpec(clazz.getSimpleName())
                .setIndicator(view), clazz, null);
    }

    /**
     * Passing -1 hides both badge and image, which leaves a label-only tab.
     */
    public <T extends YNoteFragment> void addPage(Class<T> clazz, int labelResId) {
        addPage(clazz, labelResId, -1, -1);
    }

    /**
     * Replaces any listener set earlier, since the adapter keeps only one.
     */
    public void onTabChenageListener(TabHost.OnTabChangeListener listener) {
        mTabsAdapter.setOnTabChangeListener(listener);
    }
    
    public void hideTabWidget(){
        mTabWidget.setVisibility(View.GONE);
    }
    
    public void showTabWidget(){
        mTabWidget.setVisibility(View.VISIBLE);
    }
    
    /**
     * Searches the current tab's content view, not its indicator, and only ever makes the found
     * view visible.
     */
    public void showCurrentImageOrText(int resId){
        View view=mTabHost.getCurrentView().findViewById(resId);
        if(view!=null){
            view.setVisibility(View.VISIBLE);
        }
    }
    
    public void setTextColorAt(int index, boolean isLogin){
        View view=mTabHost.getTabWidget().getChildTabViewAt(index).findViewById(R.id.tab_text);
    }
    
    /**
     * The index must be between 0 and the tab count minus 1, because the indicator returned for it
     * is used directly, here and in the helpers below. The image is changed only if the found view
     * is an ImageView.
     */
    public void setImageAt(int index,int resId){
        View view=mTabHost.getTabWidget().getChildTabViewAt(index).findViewById(R.id.tab_image);
        if(view!=null&&view instanceof ImageView){
            ((ImageView) view).setImageResource(resId);
        }
    }
    
    public void hideImageAt(int index){
        View view=mTabHost.getTabWidget().getChildTabViewAt(index).findViewById(R.id.tab_image);
        if(view!=null){
            view.setVisibility(View.GONE);
        }
    }
    
    public void showImageAt(int index){
        View view=mTabHost.getTabWidget().getChildTabViewAt(index).findViewById(R.id.tab_image);
        if(view!=null){
            view.setVisibility(View.VISIBLE);
        }
    }
    
    public void hideTextAt(int index){
        View view=mTabHost.getTabWidget().getChildTabViewAt(index).findViewById(R.id.tab_text);
        if(view!=null){
            view.setVisibility(View.GONE);
        }
    }
    
    public void showTextAt(int index){
        View view=mTabHost.getTabWidget().getChildTabViewAt(index).findViewById(R.id.tab_text);
        if(view!=null){
            view.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Sets only the badge text, so 5 becomes "5". Visibility is left as it is, so call showNumAt
     * to reveal the badge.
     */
    public void setNumAt(int index,int num){
        TextView textView=(TextView) mTabHost.getTabWidget().getChildTabViewAt(index).findViewById(R.id.tab_new_info_num);
        if(textView!=null){
            textView.setText(String.valueOf(num));
        }
    }
    
    public void hideNumAt(int index){
        View view=mTabHost.getTabWidget().getChildTabViewAt(index).findViewById(R.id.tab_new_info_num);
        if(view!=null){
            view.setVisibility(View.GONE);
        }
    }
    
    public void showNumAt(int index){
        View view=mTabHost.getTabWidget().getChildTabViewAt(index).findViewById(R.id.tab_new_info_num);
        if(view!=null){
            view.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * On ACTION_DOWN, the touch point is logged as x then y, each zero-padded to four digits. The
     * point (12, 345) gives "00120345", and values above 9999 make the string longer. The result
     * still comes from the superclass, so interception is unchanged.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if(ev==null)return false;
        final int x = (int) ev.getX();
        final int y = (int) ev.getY();
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            YNoteApplication app=YNoteApplication.getInstance();
            app.getLogRecorder().setScreenTouch(String.format("%04d%04d", Integer.valueOf(x), Integer.valueOf(y)));
            break;
        }
        return super.onInterceptTouchEvent(ev);
    }
    
    /**
     * Adds one optional listener that is told about each tab change after TabsAdapter has handled
     * it.
     */
    public static class YNoteTabAdapter extends TabsAdapter{

        public TabHost.OnTabChangeListener mOnTabChangeListener;
        
        public YNoteTabAdapter(Activity activity, TabHost tabHost,
                ViewPager pager) {
            super(activity, tabHost, pager);
        }
        
        public void setOnTabChangeListener(TabHost.OnTabChangeListener listener){
            mOnTabChangeListener = listener;
        }
        
        @Override
        public void onTabChanged(String tabId) {
            super.onTabChanged(tabId);
            if (mOnTabChangeListener != null){
                mOnTabChangeListener.onTabChanged(tabId);
            }
        }
    }
}
