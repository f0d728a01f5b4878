/*
 * Shows group notifications in three tabs: personal at index 0, group at 1 and task at 2. The
 * intent action picks the starting tab. Opening a tab, by intent or by switching, clears that
 * kind's unread count and asks its fragment to load data. If the pager has no current fragment
 * yet, a handler message carrying the fragment's simple class name retries every 50 ms until one
 * exists. Pausing marks the visible tab's messages read, and notification updates clear the
 * visible tab's unread count and refresh the pager.
 */
package com.youdao.note.activity2.group;

import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TabHost;

import com.youdao.corp.R;
import com.youdao.note.activity2.ActivityConsts;
import com.youdao.note.activity2.LockableActivity;
import com.youdao.note.data.BaseData;
import com.youdao.note.fragment.group.GroupNotificationFragment;
import com.youdao.note.fragment.group.GroupPersonalNotificationFragment;
import com.youdao.note.fragment.group.GroupTaskNotificationFragment;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.ui.group.GroupNotificationTabPager;

public class GroupNotificationActivity extends LockableActivity implements
		View.OnClickListener, ActivityConsts.INTENT_EXTRA {
	/**
	 * Delay passed to flushAtDelay on resume, on configuration change and on notification updates.
	 */
	private static final int REFRESH_DELAY = 100;
	private static final int MSG_INIT_DATA = 1000;
	/**
	 * Milliseconds between retries while the pager has no current fragment.
	 */
	private static final int MSG_RETRY_DELAY = 50;

    public static String ACTION_VIEW_NOTIFICATION = "action_view_notification";
    public static String ACTION_VIEW_TASK_NOTIFICATION = "action_view_task_notification";

	private GroupNotificationTabPager mTabPager;

	/**
	 * The message obj holds the simple class name of the tab to load, and only the fragment
	 * matching that name gets initData.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_INIT_DATA:
				Fragment fragment = mTabPager.getCurrentFragment();
				if (fragment != null) {
					String tabId = (String) msg.obj;
					if (GroupNotificationFragment.class.getSimpleName().equals(
							tabId)) {
						((GroupNotificationFragment) mTabPager
								.getCurrentFragment()).initData();
					}
					if (GroupPersonalNotificationFragment.class
							.getSimpleName().equals(tabId)) {
						((GroupPersonalNotificationFragment) mTabPager
								.getCurrentFragment()).initData();
					}
					if (GroupTaskNotificationFragment.class.getSimpleName()
							.equals(tabId)) {
						((GroupTaskNotificationFragment) mTabPager
								.getCurrentFragment()).initData();
					}
				} else {
					// A new message is needed because the handled one is recycled after
					// handleMessage returns; obj is copied so the retry targets the same tab.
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
		setContentView(R.layout.activity2_group_notification);
		setYNoteTitle(getResources().getString(R.string.group_notification_activity_title));
		getActionBar().setDisplayHomeAsUpEnabled(true);
		mTabPager = (GroupNotificationTabPager) findViewById(R.id.home_pager);
		mTabPager.addPage(GroupPersonalNotificationFragment.class,
				R.string.group_notification_activity_personal_notification_title);
		mTabPager.addPage(GroupNotificationFragment.class,
				R.string.group_notification_activity_notification_title);
		mTabPager.addPage(GroupTaskNotificationFragment.class,
				R.string.group_notification_activity_task_notification_title);
		mTabPager.flushAtDelay(REFRESH_DELAY);
        // The order of the addPage calls fixes these indexes: 2 is task, 1 is group, and any other
        // action starts on personal.
        if (ACTION_VIEW_TASK_NOTIFICATION.equals(getIntent().getAction())) {
            mTabPager.setCurrentItem(2);
            mYNote.clearUnreadGroupTaskNotification();
            initGroupTaskNotificationData();
        } else if (ACTION_VIEW_NOTIFICATION.equals(getIntent().getAction())) {
            mTabPager.setCurrentItem(1);
            mYNote.clearUnreadGroupNotification();
            initGroupNotificationData();
        } else {
            mTabPager.setCurrentItem(0);
			mYNote.clearUnreadGroupPersonalNotification();
			initGroupPersonalNotificationData();
        }
		// Tab ids are the fragments' simple class names, the same strings the retry messages carry
		// as obj.
		mTabPager.setOnTabChangeListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				if (GroupNotificationFragment.class.getSimpleName().equals(
						tabId)) {
					mYNote.clearUnreadGroupNotification();
					initGroupNotificationData();
				} else if (GroupPersonalNotificationFragment.class
						.getSimpleName().equals(tabId)) {
					mYNote.clearUnreadGroupPersonalNotification();
					initGroupPersonalNotificationData();
				} else if (GroupTaskNotificationFragment.class.getSimpleName()
						.equals(tabId)) {
					mYNote.clearUnreadGroupTaskNotification();
					initGroupTaskNotificationData();
				}
			}
		});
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

	/**
	 * The tab visible when leaving gets its unread count cleared and its messages marked read.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (mTabPager.getCurrentFragment() instanceof GroupNotificationFragment) {
			mYNote.clearUnreadGroupNotification();
			((GroupNotificationFragment) mTabPager.getCurrentFragment())
					.notifyMsgRead();
		}
		if (mTabPager.getCurrentFragment() instanceof GroupPersonalNotificationFragment) {
			mYNote.clearUnreadGroupPersonalNotification();
			((GroupPersonalNotificationFragment) mTabPager
					.getCurrentFragment()).notifyMsgRead();
		}
		if (mTabPager.getCurrentFragment() instanceof GroupTaskNotificationFragment) {
			mYNote.clearUnreadGroupTaskNotification();
			((GroupTaskNotificationFragment) mTabPager.getCurrentFragment())
					.notifyMsgRead();
		}
	}

	/**
	 * Any of the three notification data types clears the unread count for the visible tab only,
	 * then refreshes the pager after the delay.
	 */
	@Override
	public void onUpdate(int dataType, BaseData data, boolean success) {
		super.onUpdate(dataType, data, success);
		switch (dataType) {
		case Consts.DATA_TYPE.GROUP_NOTIFICATION:
		case Consts.DATA_TYPE.GROUP_PERSONAL_NOTIFICATION:
		case Consts.DATA_TYPE.GROUP_TASK_NOTIFICATION:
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
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * Loads at once when the current fragment exists. Otherwise it removes any pending load
	 * request and queues one for the task tab, so only the latest tab request is retried.
	 */
	private void initGroupTaskNotificationData() {
		Fragment fragment = mTabPager.getCurrentFragment();
		if (fragment != null) {
			((GroupTaskNotificationFragment) mTabPager.getCurrentFragment())
					.initData();
		} else {
			mHandler.removeMessages(MSG_INIT_DATA);
			Message msg = mHandler.obtainMessage(MSG_INIT_DATA);
			msg.obj = GroupTaskNotificationFragment.class.getSimpleName();
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Same pattern as the task tab's loader, with the personal tab's class name as the retry
	 * target.
	 */
	private void initGroupPersonalNotificationData() {
		Fragment fragment = mTabPager.getCurrentFragment();
		if (fragment != null) {
			((GroupPersonalNotificationFragment) mTabPager.getCurrentFragment())
					.initData();
		} else {
			mHandler.removeMessages(MSG_INIT_DATA);
			Message msg = mHandler.obtainMessage(MSG_INIT_DATA);
			msg.obj = GroupPersonalNotificationFragment.class.getSimpleName();
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Same pattern again, with the group tab's class name as the retry target.
	 */
	private void initGroupNotificationData() {
		Fragment fragment = mTabPager.getCurrentFragment();
		if (fragment != null) {
			((GroupNotificationFragment) mTabPager.getCurrentFragment())
					.initData();
		} else {
			mHandler.removeMessages(MSG_INIT_DATA);
			Message msg = mHandler.obtainMessage(MSG_INIT_DATA);
			msg.obj = GroupNotificationFragment.class.getSimpleName();
			mHandler.sendMessage(msg);
		}
	}
}
