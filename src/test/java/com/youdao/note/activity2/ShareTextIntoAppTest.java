/*
 * Starts ActionSendActivity with share intents through send(), which also accepts the first-use
 * warning, then checks what was saved or which screen was started. Notes saved by a share are read
 * back from the data source's list of dirty and moved notes. The offline test removes the active
 * network before the mail share.
 */
package com.youdao.note.activity2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.NoteMeta;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Job: another app hands text to the note app (ActionSendActivity); with the plain-note action it
 * is saved at once as a note whose title is taken from the text.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTextIntoAppTest {

    /**
     * This builds and sets up the screen and idles 100 ms so a dialog can appear. If the latest
     * dialog is the use warning, recognised by its no_more_remind view, it presses OK; a dialog
     * without that view is left as it is. A second 100 ms idle lets the share go on after the
     * dialog.
     */
    private static ActivityController<ActionSendActivity> send(Intent intent) {
        ActivityController<ActionSendActivity> controller = Robolectric.buildActivity(ActionSendActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Dialog warning = ShadowDialog.getLatestDialog();
        if (warning != null && warning.isShowing() && warning.findViewById(R.id.no_more_remind) != null) {
            StartJobsSupport.tap(warning.findViewById(R.id.btn_ok));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return controller;
    }

    /**
     * With the plain-note action the screen saves and must already be finishing after send().
     */
    private void share(String text) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActionSendActivity.class);
        intent.setAction("com.youdao.note.action.CREATE_PLAIN_NOTE");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        ActionSendActivity activity = send(intent).get();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sharedTextIsSavedAsNoteTitledByItsFirstWords() throws Exception {
        // Two shares give two notes, each titled by its first word plus ".note": "Hello world!"
        // becomes "Hello.note" and "Shopping" becomes "Shopping.note".
        share("Hello world!");
        share("Shopping");

        List<String> titles = new ArrayList<String>();
        for (NoteMeta meta : YNoteApplication.getInstance().getDataSource().getDirtyAndMovedNoteMetas()) {
            titles.add(meta.getTitle());
        }
        // The titles are sorted so the check doesn't depend on the order the data source returns.
        Collections.sort(titles);
        assertEquals(Arrays.asList("Hello.note", "Shopping.note"), titles);
    }

    @Test
    public void aShareHandedToTheOpenScreenOpensItsOwnText() throws Exception {
        Intent first = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "Shopping");
        ActivityController<ActionSendActivity> controller = send(first.setClass(RuntimeEnvironment.getApplication(), ActionSendActivity.class));
        // This drains the activity started for the first share, so the next call returns only what
        // the second share starts.
        shadowOf(controller.get()).getNextStartedActivity();
        // new Intent(first) keeps the action and class but replaces the text. The controller
        // delivers it to the screen that is already running, as a new intent.
        controller.newIntent(new Intent(first).putExtra(Intent.EXTRA_TEXT, "Groceries"));

        Intent editor = shadowOf(controller.get()).getNextStartedActivity();
        // The started screen must carry the second text, not the first.
        assertEquals("Groceries", editor.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aMailSavedWhileOfflineEndsTheScreen() throws Exception {
        StartJobsSupport.login();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With a null active network, the app finds no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActionSendActivity.class);
        // This is the mail-save action, with a title and a mail link as its text. Offline, the
        // screen must still finish rather than stay open.
        intent.setAction("com.youdao.note.action.SAVE_MAIL_MASTER_AS_NOTE");
        intent.putExtra(Intent.EXTRA_TITLE, "Invoice");
        intent.putExtra(Intent.EXTRA_TEXT, "http://mail.example.com/read?id=1");

        assertTrue(send(intent).get().isFinishing());
    }
}
