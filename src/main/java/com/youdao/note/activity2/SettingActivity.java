/*
 * Hosts one settings page chosen by the launching intent's action. Each of the five ACTION_
 * constants maps to a fragment and a title string, and innerInit places that fragment into
 * R.id.container. An empty or missing action closes the activity at once. An unknown non-empty
 * action leaves the container empty but still enables the up button.
 */
package com.youdao.note.activity2;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.youdao.corp.R;
import com.youdao.note.fragment.SettingAboutFragment;
import com.youdao.note.fragment.SettingGroupCorpFragment;
import com.youdao.note.fragment.SettingNoteFragment;
import com.youdao.note.fragment.SettingNotificationCenterFragment;
import com.youdao.note.fragment.SettingPrivacyFragment;

public class SettingActivity extends LockableActivity {

    /**
     * onCreate compares these action strings with equals, so a match must be exact and
     * case-sensitive.
     */
    public static final String ACTION_NOTE_SETTING = "com.youdao.note.setting.note_setting";

    public static final String ACTION_ABOUT_SETTING = "com.youdao.note.setting.about";

    public static final String ACTION_PRIVACY_PROTECT = "com.youdao.note.setting.privacy_protect";

    public static final String ACTION_GROUP_CORP_SETTING = "com.youdao.note.setting.group_corp_setting";

    public static final String ACTION_NOTIFICATION_CENTER = "com.youdao.note.setting.message_center";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frame_container);
        Intent intent = getIntent();
        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            finish();
        } else {
            // If no action matches, f stays null and titleResId stays 0. The null check below then
            // skips innerInit, so getString is never called with 0.
            Fragment f = null;
            int titleResId = 0;
            if (ACTION_NOTE_SETTING.equals(action)) {
                f = new SettingNoteFragment();
                titleResId = R.string.note_setting;
            } else if (ACTION_GROUP_CORP_SETTING.equals(action)) {
                f = new SettingGroupCorpFragment();
                titleResId = R.string.group_corp_setting;
            } else if (ACTION_PRIVACY_PROTECT.equals(action)) {
                f = new SettingPrivacyFragment();
                titleResId = R.string.privacy_protect;
            } else if (ACTION_ABOUT_SETTING.equals(action)) {
                f = new SettingAboutFragment();
                titleResId = R.string.about;
            } else if (ACTION_NOTIFICATION_CENTER.equals(action)) {
                f = new SettingNotificationCenterFragment();
                titleResId = R.string.notification_center;
            }
            if (f != null) {
                innerInit(f, titleResId);
            }
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void innerInit(Fragment fragment, int resId) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // replace removes any fragment already in the container, and the fragment's simple class
        // name becomes its tag.
        ft.replace(R.id.container, fragment, fragment.getClass().getSimpleName());
        ft.commit();
        // commit is asynchronous, so the fragment attaches later while the title is set right
        // away.
        setYNoteTitle(getString(resId));
    }
}
