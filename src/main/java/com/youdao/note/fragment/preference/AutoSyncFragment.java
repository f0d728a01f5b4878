/*
 * Preference screen with two switches: auto sync, and sync only under Wi-Fi. Turning auto sync on
 * stores the period "15", resets the sync manager's timer with 15 and enables the Wi-Fi switch.
 * Turning it off stores "-1", stops auto sync and disables the Wi-Fi switch. The Wi-Fi switch
 * saves its own checked state on its own, whatever the auto-sync state is.
 */
package com.youdao.note.fragment.preference;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import com.youdao.corp.R;
import com.youdao.note.ui.preference.YNotePreference;

import java.util.LinkedList;
import java.util.List;

public class AutoSyncFragment extends PreferenceFragment implements View.OnClickListener {
    /**
     * Kept as fields so the auto-sync listener can enable or disable the Wi-Fi row; both are
     * recreated each time getPreferenceItems runs.
     */
    YNotePreference mAutoSync;
    YNotePreference mSyncUnderWifi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected List<YNotePreference> getPreferenceItems() {
        List<YNotePreference> ret = new LinkedList<YNotePreference>();
        mAutoSync = new YNotePreference(getActivity());
        // Created before mAutoSync's listener is attached, because that listener touches
        // mSyncUnderWifi.
        mSyncUnderWifi = new YNotePreference(getActivity());

        mAutoSync.setTitle(R.string.auto_sync);
        mAutoSync.setChecked(mYNote.isAutoSyncEnable());
        mAutoSync.setOnCheckedListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mSyncUnderWifi.setEnabled(isChecked);
                    // The period is stored as the string "15", and the timer is reset with the
                    // same value 15, so the two stay in step.
                    mYNote.setAutoSyncPeriod("15");
                    mSyncUnderWifi.setEnabled(true);
                    mYNote.getSyncManager().resetTime(15);
                } else {
                    mSyncUnderWifi.setEnabled(false);
                    // "-1" disables auto sync
                    mYNote.setAutoSyncPeriod("-1");
                    mYNote.getSyncManager().stopAutoSync();
                }
            }
        });
        mAutoSync.setOnClickListener(this);
        ret.add(mAutoSync);
        mSyncUnderWifi.setTitle(R.string.auto_sync_wifi_only);
        mSyncUnderWifi.setChecked(mYNote.syncOnlyUnderWifi());
        mSyncUnderWifi.setOnCheckedListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mYNote.setSyncOnlyUnderWifi(isChecked);
            }
        });
        // The starting enabled state follows the stored auto-sync flag, matching what the listener
        // sets on later changes.
        mSyncUnderWifi.setEnabled(mYNote.isAutoSyncEnable());
        mSyncUnderWifi.setOnClickListener(this);
        ret.add(mSyncUnderWifi);
        return ret;
    }

    @Override
    public void onClick(View v) {

    }
}
