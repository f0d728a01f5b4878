/*
 * Shows a settings screen with a master switch for group corp notifications and two sub-switches
 * for sound and vibration. Each switch takes its starting state from mYNote and writes changes
 * back to it, then asks XiaomiPushManager to update the push notification type. The master switch
 * also shows or hides the sub-switches and the divider views, and initVisible applies the same
 * rule once during setup. initViews needs the inflated layout, and the divider list must be built
 * before initVisible or the master listener uses it.
 */
package com.youdao.note.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.push.XiaomiPushManager;
import com.youdao.note.ui.preference.YNotePreference;

import java.util.ArrayList;
import java.util.List;

public class SettingGroupCorpFragment extends YNoteFragment {

    private YNotePreference mGroupCorpNotification;
    private YNotePreference mGroupCorpSoundNotification;
    private YNotePreference mGroupCorpVibrationNotification;

    /**
     * Ids looked up by initDividerViews; an id not found in the layout is skipped, so the list may
     * end up with fewer than three views.
     */
    private int[] mGroupCorpNotificationDividerIds = new int[]{
            R.id.group_corp_divider_1,
            R.id.group_corp_divider_2,
            R.id.group_corp_divider_3
    };

    /**
     * Null until initDividerViews fills it, so initVisible and the master listener depend on that
     * method having run first.
     */
    private List<View> mGroupCorpNotificationDividers;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setting_group_corp, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView has inflated the layout that initViews searches with
        // findViewById.
        initViews();
    }

    private void initViews() {
        mGroupCorpNotification = (YNotePreference) findViewById(R.id.group_corp_notification);
        mGroupCorpNotification.setTitle(R.string.group_corp_notification);
        // The stored value is set before the listener is attached, so this initial state does not
        // go through the listener below.
        mGroupCorpNotification.setChecked(mYNote.getGroupCorpNotification());
        mGroupCorpNotification.setOnCheckedListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mYNote.setGroupCorpNotification(isChecked);
                XiaomiPushManager.getInstance().updatePushNotificationType(getApplicationContext());
                // Sound, vibration and dividers are visible only while the master switch is on;
                // GONE also removes the space they take in the layout.
                int isShow = isChecked ? View.VISIBLE : View.GONE;
                mGroupCorpSoundNotification.setVisibility(isShow);
                mGroupCorpVibrationNotification.setVisibility(isShow);
                for (int i = 0; i < mGroupCorpNotificationDividers.size(); i++) {
                    mGroupCorpNotificationDividers.get(i).setVisibility(isShow);
                }
            }
        });

        TextView pushTipsTextView = (TextView) findViewById(R.id.group_corp_notification_tips);
        pushTipsTextView.setText(R.string.group_corp_notification_tips);

        mGroupCorpSoundNotification = (YNotePreference) findViewById(R.id.group_corp_sound_notification);
        mGroupCorpSoundNotification.setTitle(R.string.group_corp_sound_notification);
        mGroupCorpSoundNotification.setChecked(mYNote.getGroupCorpSoundNotification());
        mGroupCorpSoundNotification.setOnCheckedListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mYNote.setGroupCorpSoundNotification(isChecked);
                XiaomiPushManager.getInstance().updatePushNotificationType(getApplicationContext());
            }
        });

        mGroupCorpVibrationNotification = (YNotePreference) findViewById(R.id.group_corp_vibration_notification);
        mGroupCorpVibrationNotification.setTitle(R.string.group_corp_vibration_notification);
        mGroupCorpVibrationNotification.setChecked(mYNote.getGroupCorpVibrationNotification());
        mGroupCorpVibrationNotification.setOnCheckedListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mYNote.setGroupCorpVibrationNotification(isChecked);
                XiaomiPushManager.getInstance().updatePushNotificationType(getApplicationContext());
            }
        });

        // Dividers must be collected before initVisible loops over them.
        initDividerViews();
        initVisible();
    }

    private void initVisible() {
        // Applies the master listener's visibility rule from the stored value, because the initial
        // setChecked ran before any listener was attached.
        int isShow = mYNote.getGroupCorpNotification() ? View.VISIBLE : View.GONE;
        mGroupCorpSoundNotification.setVisibility(isShow);
        mGroupCorpVibrationNotification.setVisibility(isShow);
        for (int i = 0; i < mGroupCorpNotificationDividers.size(); i++) {
            mGroupCorpNotificationDividers.get(i).setVisibility(isShow);
        }
    }

    private void initDividerViews() {
        mGroupCorpNotificationDividers = new ArrayList<View>();
        for (int i = 0; i < mGroupCorpNotificationDividerIds.length; i++) {
            View view = findViewById(mGroupCorpNotificationDividerIds[i]);
            // A missing id gives null, and skipping it keeps the later setVisibility loops from
            // failing on a null entry.
            if (null != view) {
                mGroupCorpNotificationDividers.add(view);
            }
        }
    }
}
