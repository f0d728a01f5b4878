/*
 * Drives logout from the account info screen and follows the screens that come after it. After
 * login, the account-info PreferenceActivity is opened, and the YNotePreference titled with the
 * logout string is found in its window and tapped. The app must then report not logged in, with an
 * empty session. The intent the screen started must target MainActivity with the login action.
 * Once that is started, the intents MainActivity started for a result are drained until one
 * targets LoginActivity, which must carry the login action too.
 */
package com.youdao.note.fragment.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.LoginActivity;
import com.youdao.note.activity2.MainActivity;
import com.youdao.note.activity2.PreferenceActivity;
import com.youdao.note.activity2.StartJobsSupport;
import com.youdao.note.ui.preference.YNotePreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The user logs out in the account info: the session is dropped, and the main screen, brought
 * back with the login action, opens the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    @Test
    public void logoutFromAccountInfoLeadsToLogin() {
        YNoteApplication app = StartJobsSupport.login();
        Intent open = new Intent(app, PreferenceActivity.class).setAction(PreferenceActivity.ACTION_ACCOUNT_INFO);
        PreferenceActivity account = StartJobsSupport.start(PreferenceActivity.class, open).get();

        YNotePreference logout = findByTitle(account.getWindow().getDecorView(),
                account.getString(com.youdao.corp.R.string.logout));
        assertNotNull(logout);
        StartJobsSupport.tap(logout);
        assertFalse(app.isLogin());
        assertEquals("", app.getYNoteSession());

        Intent toMain = shadowOf(account).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        assertEquals("com.youdao.note.action.login", toMain.getAction());
        MainActivity main = StartJobsSupport.start(MainActivity.class, toMain).get();
        ShadowActivity.IntentForResult login = null;
        ShadowActivity.IntentForResult next;
        // Each getNextStartedActivityForResult call takes one queued intent and gives null once
        // the queue is empty. The loop therefore stops at the first LoginActivity intent, or when
        // nothing is left, in which case login stays null.
        while (login == null && (next = shadowOf(main).getNextStartedActivityForResult()) != null) {
            if (LoginActivity.class.getName().equals(next.intent.getComponent().getClassName())) {
                login = next;
            }
        }
        assertNotNull("the main screen opens no login", login);
        assertEquals("com.youdao.note.action.login", login.intent.getAction());
    }

    /**
     * Depth-first search that returns the first YNotePreference whose subtree holds a TextView
     * with exactly the title. A matching preference is returned before its children are searched;
     * null means no such preference exists below the view.
     */
    private static YNotePreference findByTitle(View view, String title) {
        if (view instanceof YNotePreference && hasText(view, title)) {
            return (YNotePreference) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                YNotePreference found = findByTitle(group.getChildAt(i), title);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static boolean hasText(View view, String text) {
        // A TextView decides by its own text alone, and only ViewGroups recurse, so text held by
        // any other kind of view is never seen.
        if (view instanceof TextView) {
            return text.equals(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (hasText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
