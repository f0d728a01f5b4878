/*
 * Stores a note for a logged-in user, logs out, then starts ShortcutActivity with the kind of
 * intent a note shortcut carries. The screen must ask for LoginActivity for a result and stay
 * open. After a new login and RESULT_OK, it must start ShortcutActivity again, and that second
 * start must open SingleNoteActivity with the note's id.
 */
package com.youdao.note.activity2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.Note;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The user taps a home-screen shortcut to a note after having logged out: the shortcut asks for
 * the login first, and once the user is logged in again the note opens.
 */
@RunWith(RobolectricTestRunner.class)
public class NoteShortcutTest {

    @Test
    public void shortcutWhileLoggedOutOpensTheNoteAfterLogin() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        YNoteApplication app = StartJobsSupport.login();
        app.setEverLogin();
        Note note = new Note(false);
        note.setTitle("pinned");
        note.setBody("on the home screen");
        note.setNoteBookId(app.getMobileDefaultFolderId());
        app.getDataSource().insertOrUpdateNote(note);
        // The logout comes after the insert, so the shortcut points at a note stored while the
        // user was logged in.
        app.logOut(null);

        // the shortcut's intent, as LaunchUtils.addShortcut installs it for a note
        Intent shortcut = new Intent("com.youdao.shortcut.action")
                .setClass(app, ShortcutActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("com.youdao.note.action.shortcut.type", "VIEW_NOTE_SHORTCUT")
                .putExtra("user_id", StartJobsSupport.USER)
                .putExtra("noteid", note.getNoteId())
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, "pinned");
        ShortcutActivity screen = StartJobsSupport.start(ShortcutActivity.class, shortcut).get();
        // The login request is taken off the shadow's queue here so it can be answered below.
        ShadowActivity.IntentForResult login = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        // The shortcut screen has to stay alive to receive the login result.
        assertFalse(screen.isFinishing());

        // the user logs in again
        StartJobsSupport.login();
        // Delivers the result as if LoginActivity had returned RESULT_OK with no data.
        shadowOf(screen).receiveResult(login.intent, Activity.RESULT_OK, null);
        // After the result, the screen starts ShortcutActivity anew rather than opening the note
        // itself.
        Intent again = shadowOf(app).getNextStartedActivity();
        assertNotNull(again);
        assertEquals(ShortcutActivity.class.getName(), again.getComponent().getClassName());
        // Only this second start, made while logged in, leads to the note.
        StartJobsSupport.start(ShortcutActivity.class, again);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(SingleNoteActivity.class.getName(), open.getComponent().getClassName());
        // The note id reaches SingleNoteActivity under the same noteid key the shortcut used.
        assertEquals(note.getNoteId(), open.getStringExtra("noteid"));
    }
}
