package com.youdao.note.fragment.group;

import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import com.youdao.corp.R;
import com.youdao.note.activity2.DockerMainActivity;
import com.youdao.note.data.BaseData;
import com.youdao.note.fragment.YNoteFragment;
import com.youdao.note.task.YNoteFontManager;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.ui.group.GroupNotificationTabPager;

public class NotificationFragment extends YNoteFragment{
    private static final int MSG_INIT_DATA = 1000;
    /**
     * Both delays are in milliseconds: MSG_RETRY_DELAY spaces the init retries in the handler, and
     * REFRESH_DELAY is what every flushAtDelay call here passes.
     */
    private static final int MSG_RETRY_DELAY = 50;
    private static final int REFRESH_DELAY = 100;

    private GroupNotificationTabPager mTabPager;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
     * retries run on that thread.
     */
    protected Handler mHandler =  new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_INIT_DATA:
                    Fragment fragment = mTabPager.getCurrentFragment();
                    // The current page is initialised only once it exists and the user is logged
                    // in. Otherwise the same request is queued again.
                    if (fragment != null && mYNote.isLogin()) {
                        String tabId = (String)msg.obj;

                        // Each branch casts the current page to the type named by tabId, so tabId
                        // must match the page that is visible when this runs.
                        if (GroupNotificationFragment.class.getSimpleName().equals(tabId)) {
                            ((GroupNotificationFragment)mTabPager.getCurrentFragment()).initData();
                        }

                        if (GroupPersonalNotificationFragment.class.getSimpleName().equals(tabId)) {
                            ((GroupPersonalNotificationFragment)mTabPager.getCurrentFragment()).initData();
                        }

                        if (GroupTaskNotificationFragment.class.getSimpleName().equals(tabId)) {
                            ((GroupTaskNotificationFragment)mTabPager.getCurrentFragment()).initData();
                        }

                    } else {
                        // The retry carries the same tab id and repeats every 50 ms with no limit
                        // until both conditions above hold.
                        Message retryMsg = obtainMessage(msg.what);
                        retryMsg.obj = msg.obj;
                        sendMessageDelayed(retryMsg, MSG_RETRY_DELAY);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        getActionBar().setDisplayShowHomeEnabled(false);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notification, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViewPager();
    }

    private void initViewPager() {
        mTabPager = (GroupNotificationTabPager) findViewById(R.id.notification_pager);
        YNoteFontManager.setTypeface(mTabPager);

        // Page order matters: index 0 is the personal page, which resetNotificationTabs selects
        // and then loads as personal data.
        mTabPager.addPage(GroupPersonalNotificationFragment.class,
                R.string.group_notification_activity_personal_notification_title);

        mTabPager.addPage(GroupNotificationFragment.class,
                R.string.group_notification_activity_notification_title);

        mTabPager.addPage(GroupTaskNotificationFragment.class,
                        R.string.group_notification_activity_task_notification_title);


        // This runs after the pages are added, so that setCurrentItem(0) has a page to select.
        resetNotificationTabs(false);

        mTabPager.setOnTabChangeListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // The tab's unread count is cleared before its data loads, so the badge computed
                // below already leaves this tab out.
                if (GroupNotificationFragment.class.getSimpleName().equals(tabId)) {
                    mYNote.clearUnreadGroupNotification();
                    initGroupNotificationData();
                } else if (GroupPersonalNotificationFragment.class.getSimpleName().equals(tabId)) {
                    mYNote.clearUnreadGroupPersonalNotification();
                    initGroupPersonalNotificationData(false);
                } else if (GroupTaskNotificationFragment.class.getSimpleName().equals(tabId)) {
                    mYNote.clearUnreadGroupTaskNotification();
                    initGroupTaskNotificationData();
                }
                // Posted so the dock badge is recomputed only after this tab change and the clear
                // above have finished.
                mTabPager.post(new Runnable() {
                    @Override
                    public void run() {
                        DockerMainActivity activity = (DockerMainActivity) getActivity();
                        activity.setDockerTabRedPoint(DockerMainActivity.GROUP_NOTIFICATION, mYNote.hasUnreadGroupNotificationIncludePersonalAndTask());
                    }
                });
            }
        });
    }

    /**
     * This returns to the personal tab and clears its unread count. When clearData is true, the
     * personal list is emptied before it reloads.
     */
    public void resetNotificationTabs(boolean clearData) {
        mTabPager.flushAtDelay(REFRESH_DELAY);
        mTabPager.setCurrentItem(0);
        mYNote.clearUnreadGroupPersonalNotification();
        initGroupPersonalNotificationData(clearData);
    }

    /**
     * Only the visible tab's unread counter is cleared. The others keep their counts for the badge
     * check below.
     */
    private void clearUnreadNotifications() {
        if (mTabPager != null) {
            if (mTabPager.getCurrentFragment() instanceof GroupNotificationFragment) {
                mYNote.clearUnreadGroupNotification();
            }
            if (mTabPager.getCurrentFragment() instanceof GroupPersonalNotificationFragment) {
                mYNote.clearUnreadGroupPersonalNotification();
            }
            if (mTabPager.getCurrentFragment() instanceof GroupTaskNotificationFragment) {
                mYNote.clearUnreadGroupTaskNotification();
            }
            mTabPager.flushAtDelay(REFRESH_DELAY);

            mTabPager.post(new Runnable() {
                @Override
                public void run() {
                    DockerMainActivity activity = (DockerMainActivity) getActivity();
                    activity.setDockerTabRedPoint(DockerMainActivity.GROUP_NOTIFICATION, mYNote.hasUnreadGroupNotificationIncludePersonalAndTask());
                }
            });
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mTabPager.flushAtDelay(REFRESH_DELAY);
    }

    @Override
    public void onResume() {
        super.onResume();
        mTabPager.flushAtDelay(REFRESH_DELAY);
    }

    @Override
    public void onPause() {
        super.onPause();
        // On pause, only the visible tab is marked read, both in the app counters and through the
        // fragment's own notifyMsgRead.
        if (mTabPager != null) {
            if (mTabPager.getCurrentFragment() instanceof GroupNotificationFragment) {
                mYNote.clearUnreadGroupNotification();
                ((GroupNotificationFragment)mTabPager.getCurrentFragment()).notifyMsgRead();
            }
            if (mTabPager.getCurrentFragment() instanceof GroupPersonalNotificationFragment) {
                mYNote.clearUnreadGroupPersonalNotification();
                ((GroupPersonalNotificationFragment)mTabPager.getCurrentFragment()).notifyMsgRead();
            }
            if (mTabPager.getCurrentFragment() instanceof GroupTaskNotificationFragment) {
                mYNote.clearUnreadGroupTaskNotification();
                ((GroupTaskNotificationFragment)mTabPager.getCurrentFragment()).notifyMsgRead();
            }
        }
    }

    private void initGroupTaskNotificationData() {
        Fragment fragment = mTabPager.getCurrentFragment();
        if (fragment != null && mYNote.isLogin()) {
            ((GroupTaskNotificationFragment)mTabPager
                    .getCurrentFragment()).initData();
        } else {
            // Any pending init request is dropped first, including one for another tab, so only
            // the most recent tab is retried.
            mHandler.removeMessages(MSG_INIT_DATA);
            Message msg = mHandler.obtainMessage(MSG_INIT_DATA);
            msg.obj = GroupTaskNotificationFragment.class.getSimpleName();
            mHandler.sendMessage(msg);
        }
    }

    private void initGroupPersonalNotificationData(boolean clearData) {
        Fragment fragment = mTabPager.getCurrentFragment();
        if (fragment != null && mYNote.isLogin()) {
            GroupPersonalNotificationFragment notificationFragment = (GroupPersonalNotificationFragment)mTabPager
                    .getCurrentFragment();

            if (clearData) {
                notificationFragment.clearData();
            }

            notificationFragment.initData();
        } else {
            mHandler.removeMessages(MSG_INIT_DATA);
            Message msg = mHandler.obtainMessage(MSG_INIT_DATA);
            msg.obj = GroupPersonalNotificationFragment.class.getSimpleName();
            mHandler.sendMessage(msg);
        }
    }

    private void initGroupNotificationData() {
        Fragment fragment = mTabPager.getCurrentFragment();
        if (fragment != null && mYNote.isLogin()) {
            ((GroupNotificationFragment)mTabPager
                    .getCurrentFragment()).initData();
        } else {
            mHandler.removeMessages(MSG_INIT_DATA);
            Message msg = mHandler.obtainMessage(MSG_INIT_DATA);
            msg.obj = GroupNotificationFragment.class.getSimpleName();
            mHandler.sendMessage(msg);
        }
    }

    @Override
    public void onUpdate(int dataType, BaseData data, boolean succeed) {
        super.onUpdate(dataType, data, succeed);

        switch (dataType) {
            // Only data types 43 to 45 refresh the pager here. Every other type is passed to the
            // superclass and otherwise ignored.
            case Consts.DATA_TYPE.GROUP_NOTIFICATION:
            case Consts.DATA_TYPE.GROUP_PERSONAL_NOTIFICATION:
            case Consts.DATA_TYPE.GROUP_TASK_NOTIFICATION:
                mTabPager.flushAtDelay(REFRESH_DELAY);
                break;
            default:
                break;
        }
    }
}
