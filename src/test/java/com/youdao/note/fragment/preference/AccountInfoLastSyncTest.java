/*
 * Checks that the account info screen shows the last-sync label once a sync time is stored. It
 * logs in and writes the current time into the stored user meta, the way a finished sync would. It
 * then opens PreferenceActivity with the account-info action and searches its whole window for
 * that label.
 */
package com.youdao.note.fragment.preference;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.PreferenceActivity;
import com.youdao.note.activity2.StartJobsSupport;
import com.youdao.note.data.UserMeta;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The account info shows when the account last synced, once it has synced (here: now).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountInfoLastSyncTest {

    @Test
    public void accountInfoShowsTheLastSync() {
        YNoteApplication app = StartJobsSupport.login();
        // as the sync stores it when it ends
        UserMeta meta = app.getDataSource().getUserMeta();
        meta.setLastSynceTime(System.currentTimeMillis());
        app.getDataSource().insertOrUpdateUserMeta(app.getUserId_2(), meta);

        PreferenceActivity account = StartJobsSupport.start(PreferenceActivity.class,
                new Intent(app, PreferenceActivity.class).setAction(PreferenceActivity.ACTION_ACCOUNT_INFO)).get();
        // The label is matched by its string resource R.string.lasy_sync_time. The whole text of a
        // TextView must equal that string, so a formatted time is not what is compared.
        assertTrue(hasText(account.getWindow().getDecorView(), account.getString(R.string.lasy_sync_time)));
    }

    /**
     * Depth-first walk that returns true as soon as any TextView in the tree has exactly the given
     * text; a view that is neither a TextView nor a ViewGroup ends its branch with false.
     */
    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
