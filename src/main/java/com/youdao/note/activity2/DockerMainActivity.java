/*
 * Main screen with four bottom tabs (collaboration, files, notifications, mine), each showing one
 * fragment inside R.id.container. A tab click goes to selectContentTab, which updates tab
 * selection and red points and detects a quick second tap. It then asks the inner
 * FragmentRepository to show the target fragment and hide the previous one in one transaction, and
 * finally retitles the action bar from the repository's current group. Fragments are found again
 * by a tag built from group and index, so each is created once and afterwards only shown or
 * hidden. onCreateIfNeed must run first, since it sets the fragment manager, action bar and tab
 * views that all of this uses.
 */
package com.youdao.note.activity2;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.youdao.corp.R;
import com.youdao.note.data.BaseData;
import com.youdao.note.data.adapter.HidenFragmentPagerAdapter;
import com.youdao.note.fragment.CorpMineEntryFragment;
import com.youdao.note.fragment.YNoteFragment;
import com.youdao.note.fragment.group.GroupEntryFragment;
import com.youdao.note.fragment.group.GroupFileEntryFragment;
import com.youdao.note.fragment.group.NotificationFragment;
import com.youdao.note.loader.MainHomeIconLoader;
import com.youdao.note.log.LogType;
import com.youdao.note.task.YNoteFontManager;
import com.youdao.note.ui.DockerTabView;
import com.youdao.note.ui.config.Consts;

public class DockerMainActivity extends BaseMainActivity {

    public static final int GROUP_INDEX_COUNT = 2;
    public static final int GROUP_YDOC_COUNT = 2;

    /**
     * The group constants double as indexes into mDockerTabs and into the two log-name arrays, so
     * their values must stay within 0 to GROUP_COUNT - 1 and match the order of those arrays.
     */
    public static final int GROUP_CORP = 0;
    public static final int GROUP_DOC = 1;
    public static final int GROUP_NOTIFICATION = 2;
    public static final int GROUP_SETTING = 3;

    public static final int GROUP_COUNT = 4;

    /**
     * Keeps which group and index are on screen and, for each group, the last index shown there,
     * and builds the fragment transactions that switch between them.
     */
    private class FragmentRepository {
        /**
         * Marks a group whose fragment has never been shown.
         */
        private static final int DEFAULT = -1;

        public int mCurGroup = GROUP_CORP;
        public int mCurIndex = 0;
        /**
         * True until the first selection is recorded; while true there is no current fragment to
         * hide or return.
         */
        public boolean mFirst = true;
        private int[] mLastIndexInGroup = new int[GROUP_COUNT];

        public FragmentRepository() {
            for (int i = 0; i < GROUP_COUNT; i++) {
                mLastIndexInGroup[i] = DEFAULT;
            }
        }

        /**
         * Does nothing when the target is already current, except on the very first call. Example:
         * on start (0,0) finds no tag "DockerMainActivity#0_0", adds a new fragment and hides
         * nothing. Then (1,0) adds the files fragment and hides 0_0. Going back to (0,0) shows 0_0
         * again through the first branch, skips adding because that group's last index is 0, and
         * hides 1_0.
         */
        public void selecteFragment(int targetGroup, int targetIndex) {
            if (!mFirst && targetGroup == mCurGroup && targetIndex == mCurIndex) {
                return;
            }
            FragmentTransaction transaction = mFragMnger.beginTransaction();
            // Re-shows the fragment this group had when it was left; skipped for a group never
            // visited.
            if (mCurGroup != targetGroup
                    && mLastIndexInGroup[targetGroup] != DEFAULT) {
                String oldTag = getFragmentTag(targetGroup,
                        mLastIndexInGroup[targetGroup]);
                Fragment newFrag = mFragMnger.findFragmentByTag(oldTag);
                if (newFrag != null) {
                    transaction.show(newFrag);
                }
            }
            // A fragment is created only when no fragment carries its tag yet, so each group and
            // index pair is instantiated once.
            if (targetIndex != mLastIndexInGroup[targetGroup]) {
                String newTag = getFragmentTag(targetGroup, targetIndex);
                Fragment newFrag = mFragMnger.findFragmentByTag(newTag);
                if (newFrag != null) {
                    transaction.show(newFrag);
                } else {
                    transaction.add(R.id.container,
                            newFragment(targetGroup, targetIndex), newTag);
                }
            }

            if (!mFirst && mCurGroup != targetGroup) {
                String curTag = getFragmentTag(mCurGroup, mCurIndex);
                Fragment curFrag = mFragMnger.findFragmentByTag(curTag);
                if (curFrag != null) {
                    transaction.hide(curFrag);
                }
            }

            // Allowing state loss keeps a switch requested after state was saved from throwing;
            // the bookkeeping is updated right after the commit is queued.
            transaction.commitAllowingStateLoss();
            selectGroupAndIndex(targetGroup, targetIndex);
        }

        public void selectGroupAndIndex(int targetGroup, int targetIndex) {
            mCurGroup = targetGroup;
            mCurIndex = targetIndex;
            // Remembering the index per group is what lets a later return to this group show the
            // same fragment.
            mLastIndexInGroup[mCurGroup] = mCurIndex;
            mFirst = false;
        }

        /**
         * Null before any selection; after that the lookup may still be null if no fragment has
         * that tag.
         */
        public Fragment getCurFragment() {
            return mFirst ? null : mFragMnger
                    .findFragmentByTag(getFragmentTag(mCurGroup, mCurIndex));
        }

        public Fragment getSpecificFragment(int group, int index) {
            return mFragMnger.findFragmentByTag(getFragmentTag(group, index));
        }

        /**
         * For example "DockerMainActivity#2_0" for notifications; the pager adapter below builds
         * its names with this same method.
         */
        public String getFragmentTag(int group, int index) {
            return "DockerMainActivity#" + group + "_" + index;
        }

        /**
         * The index is ignored: each group maps to one fragment class, and an unknown group yields
         * null.
         */
        public Fragment newFragment(int group, int index) {
            Fragment fragment = null;
            switch (group) {
                case GROUP_DOC:
                    fragment = new GroupFileEntryFragment();
                    break;
                case GROUP_CORP:
                    fragment = new GroupEntryFragment();
                    break;
                case GROUP_NOTIFICATION:
                    fragment = new NotificationFragment();
                    break;
                case GROUP_SETTING:
                    fragment = new CorpMineEntryFragment();
                    break;
            }
            return fragment;
        }
    }

    private FragmentRepository mRepository = new FragmentRepository();
    private DockerTabView[] mDockerTabs = new DockerTabView[GROUP_COUNT];
    /**
     * Bound to the looper of the thread that constructs the activity; used for the delayed icon
     * reload in onUpdateIfNeed.
     */
    protected Handler mHandler = new Handler();

    private ActionBar mActionBar;
    private View mFragContainer;
    private FragmentManager mFragMnger;
    private MainHomeIconLoader mHomeIconLoader;
    /**
     * Timestamps of the last tap on the files and collaboration tabs made while already on them,
     * used for the double-tap check; 0 means no pending first tap.
     */
    private long mDockerTabYdocLastClickTime = 0;
    private long mDockerTabCorpLastClickTime = 0;
    /**
     * Indexed by group constant, so entry order must follow GROUP_CORP, GROUP_DOC,
     * GROUP_NOTIFICATION, GROUP_SETTING.
     */
    private final String[] mTabClickParam = {
            "ViewnewTimes",
            "ViewfileTimes",
            "ViewnoticeTimes",
            "ViewmeTimes"
    };

    private final String[] mTabReportParam = {
            "Viewnew",
            "Viewfile",
            "Viewnotice",
            "Viewme"
    };

    /**
     * Hides the up arrow and the built-in title, since titles go through setYNoteTitle, and starts
     * loading the home icon that onCreateOptionsMenuIfNeed later places on the bar.
     */
    private void initActionBar() {
        mActionBar = getActionBar();
        YNoteFontManager.setTypeface(mActionBar);
        mActionBar.setDisplayHomeAsUpEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(false);
        mHomeIconLoader = new MainHomeIconLoader(this);
        mHomeIconLoader.load();
    }

    private void initDockerTabs() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tab's tag holds its group constant, set below, so one listener serves all
                // four tabs and indexes the log arrays with it.
                int index = (Integer) v.getTag();
                // -1 asks for the default page, which selectContentTab turns into 0.
                selectContentTab(index, -1);
                mLogRecorder.addTime(mTabClickParam[index]);
                mLogReporter.addLog(LogType.ACTION, mTabReportParam[index]);
            }
        };
        int index = GROUP_DOC;
        mDockerTabs[index] = (DockerTabView) findViewById(R.id.tab_doc);
        mDockerTabs[index].initTab(R.drawable.docker_tab_doc_selector,
                R.string.tab_title_doc);
        mDockerTabs[index].setTag(index);
        mDockerTabs[index].setOnClickListener(listener);
        index = GROUP_CORP;
        mDockerTabs[index] = (DockerTabView) findViewById(R.id.tab_corp);
        mDockerTabs[index].initTab(R.drawable.docker_tab_corp_selector,
                R.string.tab_title_news);
        mDockerTabs[index].setTag(index);
        mDockerTabs[index].setOnClickListener(listener);
        index = GROUP_NOTIFICATION;
        mDockerTabs[index] = (DockerTabView) findViewById(R.id.tab_notification);
        mDockerTabs[index].initTab(R.drawable.docker_tab_notification_selector,
                R.string.tab_title_notification);
        mDockerTabs[index].setTag(index);
        mDockerTabs[index].setOnClickListener(listener);
        index = GROUP_SETTING;
        mDockerTabs[index] = (DockerTabView) findViewById(R.id.tab_setting);
        mDockerTabs[index].initTab(R.drawable.docker_tab_setting_selector,
                R.string.mine);
        mDockerTabs[index].setTag(index);
        mDockerTabs[index].setOnClickListener(listener);
        // The mine tab's red point shows only when both stored flags are true; onBroadcast
        // recomputes the same condition.
        mDockerTabs[index].setRedPoint(mYNote.getMineTabRedPointIsShow() && mYNote.getHasNewNotification());
    }

    @Override
    protected void handleActionForFirstIntro(String action) {
        super.handleActionForFirstIntro(action);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    protected void selectContentTab(int targetIndex, int pageIndex) {
        // The old tab is deselected before selecteFragment changes mCurGroup, so this still reads
        // the group being left.
        mDockerTabs[mRepository.mCurGroup].setSelected(false);
        mDockerTabs[targetIndex].setSelected(true);
        int containerState = View.VISIBLE;
        switch (targetIndex) {
            case GROUP_SETTING:
                // Opening the mine tab clears its red point both in storage and on screen.
                mYNote.setMineTabRedPointIsShown(false);
                mDockerTabs[targetIndex].setRedPoint(false);
                break;
            default:
                break;
        }


        if (pageIndex < 0) {
            pageIndex = 0;
        }
        // a second tap on the current tab within 400ms scrolls to top and refreshes
        long time = System.currentTimeMillis();
        // Only taps made while the same tab is already current count. Example: taps at 1000 ms and
        // 1300 ms on the files tab are 300 ms apart, under 400, so the second triggers
        // srollToTopAndSync and the stamp resets to 0, making a third tap start a new pair.
        if (mRepository.mCurGroup == GROUP_DOC) {
            if (targetIndex == GROUP_DOC) {
                if (time - mDockerTabYdocLastClickTime < 400) {
                    srollToTopAndSync(GROUP_DOC);
                    mDockerTabYdocLastClickTime = 0;
                } else {
                    mDockerTabYdocLastClickTime = time;
                }
            }
        } else if (mRepository.mCurGroup == GROUP_CORP) {
            if (targetIndex == GROUP_CORP) {
                if (time - mDockerTabCorpLastClickTime < 400) {
                    srollToTopAndSync(GROUP_CORP);
                    mDockerTabCorpLastClickTime = 0;
                } else {
                    mDockerTabCorpLastClickTime = time;
                }
            }
        }
        // setActionBar must follow this call because it reads the group that selecteFragment has
        // just stored.
        mRepository.selecteFragment(targetIndex, pageIndex);
        setActionBar();
        mFragContainer.setVisibility(containerState);

        // Each time the notification tab is opened, its red point is set from unread group
        // notifications, personal and task ones included.
        if (targetIndex == GROUP_NOTIFICATION) {
            setDockerTabRedPoint(GROUP_NOTIFICATION, mYNote.hasUnreadGroupNotificationIncludePersonalAndTask());
        }
    }

    /**
     * Acts only on the collaboration group and only when logged in; the current fragment there is
     * a GroupEntryFragment because newFragment builds that class for GROUP_CORP.
     */
    private void srollToTopAndSync(int currentGroup) {
        Fragment curGroupFragment = getCurrentFragment();
        if (null != curGroupFragment) {
            switch (currentGroup) {
                case GROUP_CORP:
                    if (mYNote.isLogin()) {
                        ((GroupEntryFragment) curGroupFragment).scrollToRefresh();
                    }
                    break;
                case GROUP_DOC:
                    break;
            }
        }
    }

    public void setDockerTabRedPoint(int tabIndex, boolean bVisible) {
        mDockerTabs[tabIndex].setRedPoint(bVisible);
    }

    @Override
    public boolean onCreateOptionsMenuIfNeed(Menu menu) {
        // Uses the icon stored by mHomeIconLoader; initActionBar must have run so mActionBar and
        // the loader exist.
        mActionBar.setIcon(mHomeIconLoader.getStoredHomeIcon());
        setActionBar();
        return true;
    }

    /**
     * Title and home-icon visibility follow the repository's current group; only the collaboration
     * tab shows the home icon.
     */
    private void setActionBar() {
        switch (mRepository.mCurGroup) {
            case GROUP_CORP:
                setYNoteTitle(getString(R.string.cooperation));
                mActionBar.setDisplayShowHomeEnabled(true);
                break;
            case GROUP_NOTIFICATION:
                setYNoteTitle(getString(R.string.notification));
                mActionBar.setDisplayShowHomeEnabled(false);
                break;
            case GROUP_DOC:
                setYNoteTitle(getString(R.string.actionbar_group_file));
                mActionBar.setDisplayShowHomeEnabled(false);
                break;
            case GROUP_SETTING:
                setYNoteTitle(getString(R.string.mine));
                mActionBar.setDisplayShowHomeEnabled(false);
                break;
        }
    }

    public Fragment getCurrentFragment() {
        return mRepository.getCurFragment();
    }

    protected Fragment getSpecificFragment(int group, int index) {
        return mRepository.getSpecificFragment(group, index);
    }

    @Override
    public void onUpdateIfNeed(int type, BaseData result, boolean succeed) {
        // GROUP_USER_REFRESH has no break, so it reloads the icon at once and then falls into the
        // update case, reloading again 20 ms later when the update succeeded.
        switch (type) {
            case Consts.DATA_TYPE.GROUP_USER_REFRESH: {
                mHomeIconLoader.load();
            }
            case Consts.DATA_TYPE.GROUP_USER_UPDATE:
                if (succeed) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mHomeIconLoader.load();
                        }
                    }, 20);
                }
                break;
        }
    }

    protected int[] getCurrentFragmentIndex() {
        // A new two-element array {group, index} on each call, so a caller holding it does not see
        // later switches.
        return new int[]{mRepository.mCurGroup, mRepository.mCurIndex};
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The current fragment gets the first chance to handle the home button; if it is
                // absent or declines, the home icon action runs, which always reports the item
                // handled.
                YNoteFragment curFragment = (YNoteFragment) getCurrentFragment();
                result = curFragment != null && curFragment.onHomePressed();
                if (!result) {
                    result = onHomeIconClick();
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Opens the account page when logged in, otherwise starts login; returns true either way.
     */
    private boolean onHomeIconClick() {
        if (mYNote.isLogin()) {
            Intent intent = new Intent(this, YDocAccountInfoActivity.class);
            startActivity(intent);
            mLogRecorder.addViewAccountTimes();
            mLogReporter.addLog(LogType.ACTION, "ViewAccount");
        } else {
            sendLogin(null);
        }
        return true;
    }

    /**
     * Only stored and returned by the two methods below.
     */
    private boolean mViewPagerLocked = false;

    public boolean isViewPagerLocked() {
        return mViewPagerLocked;
    }

    public void setViewPagerLocked(boolean locked) {
        mViewPagerLocked = locked;
    }

    @Override
    protected void onCreateIfNeed(Bundle savedInstanceState) {
        // The layout is set first because the container and tab views looked up below come from
        // it, and the fragment manager is set before any tab selection can use it.
        setContentView(R.layout.ybox_main_activity);
        mFragMnger = getFragmentManager();
        mFragContainer = findViewById(R.id.container);
        initActionBar();
        initDockerTabs();
    }

    @Override
    public void onBroadcast(Intent intent) {
        super.onBroadcast(intent);
        // A new-notification broadcast re-evaluates the mine tab red point with the same rule as
        // initDockerTabs.
        if ("com.youdao.note.action.NEW_NOTIFICATION".equals(intent.getAction())) {
            mDockerTabs[GROUP_SETTING].setRedPoint(mYNote.getMineTabRedPointIsShow() && mYNote.getHasNewNotification());
        }
    }

    /**
     * Builds files-group fragments under the repository's tags, so a page it creates can be found
     * as "DockerMainActivity#1_" + position; getCount reports two pages.
     */
    private class MainFragmentPagerAdapter extends HidenFragmentPagerAdapter {
        public MainFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return mRepository.newFragment(GROUP_DOC, position);
        }

        @Override
        public int getCount() {
            return GROUP_YDOC_COUNT;
        }

        @Override
        protected String makeFragmentName(int containId, int position) {
            return mRepository.getFragmentTag(GROUP_DOC, position);
        }
    }
}
