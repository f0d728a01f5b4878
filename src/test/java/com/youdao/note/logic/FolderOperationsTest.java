/*
 * Runs the document browser's folder operations against the local data source. setUp signs in a
 * fixed user with a session and starts a YNoteActivity to host the dialogs. Each test creates
 * folders at the root and starts an operation through YDocEntryOperator.performOperation or a
 * dialog helper. It then answers the dialog or screen that opens and checks the stored NoteBook
 * and the entry handed to the callback. The reading-password test also routes the app's servers to
 * a local MockWebServer.
 */
package com.youdao.note.logic;

import static org.junit.Assert.assertEquals;
import com.youdao.note.activity2.StartJobsSupport;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.NotesTestSupport;
import com.youdao.note.activity2.ReadingPasswordActivity;
import com.youdao.note.activity2.YNoteActivity;
import com.youdao.note.data.NoteBook;
import com.youdao.note.data.YDocEntryMeta;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.utils.YDocDialogUtils;
import com.youdao.note.utils.note.YdocUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Folder jobs of the document browser: create, rename, delete, move, reading password. */
@RunWith(RobolectricTestRunner.class)
public class FolderOperationsTest {

    private YNoteApplication mApp;
    private DataSource mDataSource;
    private YNoteActivity mActivity;
    /**
     * Holds the last entry the operator reported through callback(); it stays null until a report
     * happens, which lets a test prove that none did.
     */
    private YDocEntryMeta mCalledBack;

    @Before
    public void setUp() {
        mApp = YNoteApplication.getInstance();
        mApp.setUserId("notes-user", 0);
        mApp.setYNoteSession("session");
        mDataSource = mApp.getDataSource();
        mActivity = NotesTestSupport.start(YNoteActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), YNoteActivity.class)).get();
    }

    /**
     * Creates the folder at the root and looks it up again by title, so titles must be unique at
     * the root within a test.
     */
    private YDocEntryMeta newFolder(String title) {
        YdocUtils.createYDocDir("", title);
        return mDataSource.getYDocEntryByTitle("", title);
    }

    private YDocEntryOperator.OperateCallback callback() {
        return new YDocEntryOperator.OperateCallback() {
            @Override
            public void operateEntry(YDocEntryMeta entryMeta) {
                mCalledBack = entryMeta;
            }
        };
    }

    /**
     * Acts on whichever dialog was shown last, so it must be called while the dialog under test is
     * the latest one.
     */
    private static void clickOk() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        StartJobsSupport.tap(dialog.findViewById(R.id.btn_ok));
        NotesTestSupport.settle();
    }

    @Test
    public void createFolderFromDialog() {
        YDocDialogUtils.showFolderCreateDialog(mActivity, "");
        NotesTestSupport.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input_box)).setText("plans");
        clickOk();
        YDocEntryMeta meta = mDataSource.getYDocEntryByTitle("", "plans");
        assertNotNull(meta);
        assertTrue(meta.isDirectory());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void renameFolder() {
        YDocEntryMeta folder = newFolder("old");
        new YDocEntryOperator(mActivity).performOperation("", folder, YDocEntryOperator.OP_RENAME, callback());
        NotesTestSupport.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input_box)).setText("new");
        StartJobsSupport.tap(dialog.findViewById(R.id.btn_ok));
        NotesTestSupport.settle();
        assertEquals("new", mDataSource.getNoteBookById(folder.getEntryId()).getTitle());
        // The callback gets an entry with the renamed folder's id, not necessarily the same
        // object, so ids are compared.
        assertEquals(folder.getEntryId(), mCalledBack.getEntryId());
    }

    @Test
    public void deleteFolder() {
        YDocEntryMeta folder = newFolder("trash me");
        new YDocEntryOperator(mActivity).performOperation("", folder, YDocEntryOperator.OP_DEL, callback());
        NotesTestSupport.settle();
        clickOk();
        NoteBook stored = mDataSource.getNoteBookById(folder.getEntryId());
        // Delete may either remove the row or keep it flagged as deleted; both count as success.
        assertTrue(stored == null || stored.isDeleted());
        assertNotNull(mCalledBack);
    }

    @Test
    public void moveFolderToTheTopFromTheMoveScreen() {
        YDocEntryMeta outer = newFolder("outer");
        YdocUtils.createYDocDir(outer.getEntryId(), "inner");
        YDocEntryMeta inner = mDataSource.getYDocEntryByTitle(outer.getEntryId(), "inner");
        // YDocEntryOperator's move starts the move screen for the entry
        new YDocEntryOperator(mActivity).performOperation("", inner, YDocEntryOperator.OP_MOVE, callback());
        // The move operation leaves the choice of target to a screen started for a result.
        // NotesListActivity is started here from the captured intent, and select_here is tapped
        // there.
        Intent move = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        Activity screen = NotesTestSupport.start(com.youdao.note.activity2.NotesListActivity.class, move).get();
        StartJobsSupport.tap(screen.findViewById(R.id.select_here));
        // inner began with outer's id as its parent; afterwards its parent must be the same
        // top-level value newFolder creates folders under.
        assertEquals("", mDataSource.getNoteBookById(inner.getEntryId()).getParentID());
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void moveIntoMissingFolderIsNoSuccess() {
        YDocEntryMeta folder = newFolder("wanderer");
        // moveYDocEntry reports failure for a target folder that does not exist, and the folder
        // keeps its top-level parent.
        assertFalse(YdocUtils.moveYDocEntry(folder.getEntryId(), "no-such-folder"));
        assertEquals("", mDataSource.getNoteBookById(folder.getEntryId()).getParentID());
    }

    @Test
    public void lockFolderAfterSettingTheReadingPassword() throws Exception {
        okhttp3.mockwebserver.MockWebServer server = new okhttp3.mockwebserver.MockWebServer();
        // Every request, whatever its path, gets status 200 with an empty JSON object, so each
        // server call the password flow makes succeeds.
        server.setDispatcher(new okhttp3.mockwebserver.Dispatcher() {
            @Override
            public okhttp3.mockwebserver.MockResponse dispatch(okhttp3.mockwebserver.RecordedRequest request) {
                return new okhttp3.mockwebserver.MockResponse().setBody("{}");
            }
        });
        StartJobsSupport.serveAsAppServers(server);
        try {
            // A fresh UserMeta is stored for the user, so the password operation first shows the
            // dialog that leads to setting a reading password; the later check expects a non-empty
            // stored password.
            mDataSource.insertOrUpdateUserMeta(mApp.getUserId_2(), new com.youdao.note.data.UserMeta());
            YDocEntryMeta folder = newFolder("diary");
            YDocEntryOperator operator = new YDocEntryOperator(mActivity);
            operator.performOperation("", folder, YDocEntryOperator.OP_PASSWORD, callback());
            NotesTestSupport.settle();
            // no reading password yet: the user is guided to set one
            clickOk();
            ShadowActivity.IntentForResult set = shadowOf(mActivity).getNextStartedActivityForResult();
            assertEquals("com.youdao.note.action.SET_READING_PASSWORD", set.intent.getAction());
            Activity screen = NotesTestSupport.start(ReadingPasswordActivity.class, set.intent).get();
            ((EditText) screen.findViewById(R.id.first_password)).setText("open sesame");
            ((EditText) screen.findViewById(R.id.confirm_password)).setText("open sesame");
            StartJobsSupport.tap(screen.findViewById(R.id.confirm_button));
            // The screen may finish only after further queued work, so settle is repeated at most
            // 20 times and stops as soon as the screen is finishing.
            for (int i = 0; i < 20 && !screen.isFinishing(); i++) {
                NotesTestSupport.settle();
            }
            okhttp3.mockwebserver.RecordedRequest request;
            boolean asked = false;
            // takeRequest waits up to 5 seconds per request and gives null when none arrives. The
            // loop ends at the first request line holding the password path, or when the server
            // goes quiet.
            while (!asked && (request = server.takeRequest(5, java.util.concurrent.TimeUnit.SECONDS)) != null) {
                asked = request.getRequestLine().contains("/user?method=password");
            }
            assertTrue(asked);
            assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
            assertFalse(android.text.TextUtils.isEmpty(mDataSource.getUserMeta().getPassword()));

            // Robolectric does not hand the result back to the caller, so the operator's
            // onActivityResult is called with the captured request code. Only then must the folder
            // be encrypted and the very same folder object be reported.
            operator.onActivityResult(set.requestCode, Activity.RESULT_OK, null);
            assertTrue(mDataSource.getNoteBookById(folder.getEntryId()).isEncrypted());
            assertSame(folder, mCalledBack);

            // opening the locked folder asks for the reading password first
            mCalledBack = null;
            YDocEntryMeta locked = mDataSource.getYDocEntryById(folder.getEntryId());
            // Once the folder is encrypted, opening it starts the verify screen instead of
            // reporting the entry, so the callback stays null until the verified result is fed
            // back.
            operator.performOperation("", locked, YDocEntryOperator.OP_OPEN, callback());
            ShadowActivity.IntentForResult verify = shadowOf(mActivity).getNextStartedActivityForResult();
            assertEquals("com.youdao.note.action.VERIFY_READING_PASSWORD", verify.intent.getAction());
            assertNull(mCalledBack);
            Activity ask = NotesTestSupport.start(ReadingPasswordActivity.class, verify.intent).get();
            ((EditText) ask.findViewById(R.id.confirm_password)).setText("open sesame");
            StartJobsSupport.tap(ask.findViewById(R.id.confirm_button));
            NotesTestSupport.settle();
            assertEquals(Activity.RESULT_OK, shadowOf(ask).getResultCode());
            operator.onActivityResult(verify.requestCode, Activity.RESULT_OK, null);
            assertSame(locked, mCalledBack);
        } finally {
            StartJobsSupport.stopServingAsAppServers(server);
        }
    }
}
