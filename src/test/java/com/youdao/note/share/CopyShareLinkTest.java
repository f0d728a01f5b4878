/*
 * Runs the note-link sharing flows against a MockWebServer used as the app's servers. Its
 * dispatcher answers publish and sendText requests, returns 500 for every other request, and keeps
 * the matched requests in volatile fields. Those fields are written on the server's thread and
 * read on the test thread. One test taps the note's share button and then copy link, polling until
 * the clipboard holds the returned link. The other picks a chat in ShareToP2PListActivity,
 * recreates the activity, confirms in the dialog that comes back, and checks that the send request
 * names the chosen user.
 */
package com.youdao.note.share;

import static org.junit.Assert.assertEquals;
import com.youdao.note.activity2.StartJobsSupport;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.NotesTestSupport;
import com.youdao.note.activity2.SingleNoteActivity;
import com.youdao.note.activity2.group.GroupTestSupport;
import com.youdao.note.activity2.group.ShareToP2PListActivity;
import com.youdao.note.data.Note;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.data.group.GroupUserMeta;
import com.youdao.note.data.group.P2PChatMsg;
import com.youdao.note.datasource.DataSource;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Job: share a note's link. The note's share button opens the share panel; "copy link" publishes
 * the note on the server and puts the returned link on the clipboard. Shared into a person's chat,
 * the link goes to that person as a message.
 */
@RunWith(RobolectricTestRunner.class)
public class CopyShareLinkTest {

    private final MockWebServer mServer = new MockWebServer();
    /**
     * The dispatcher sets these on the server thread; volatile lets the test thread see the write.
     */
    private volatile RecordedRequest mPublish;
    private volatile RecordedRequest mSend;

    @After
    public void tearDown() throws Exception {
        // Pairs with the serveAsAppServers call made in each test.
        StartJobsSupport.stopServingAsAppServers(mServer);
    }

    @Test
    public void copyLinkPutsThePublishedLinkOnTheClipboard() throws Exception {
        mServer.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getRequestLine().contains("personal/share?method=publish")) {
                    mPublish = request;
                    return new MockResponse().setBody("{\"url\":\"http://note.example/s/abc\"}");
                }
                // Unmatched requests get a 500.
                return new MockResponse().setResponseCode(500);
            }
        });
        StartJobsSupport.serveAsAppServers(mServer);
        YNoteApplication app = YNoteApplication.getInstance();
        // The user id and session are set directly rather than through a login screen.
        app.setUserId("share-user@example.com", 0);
        app.setYNoteSession("YNOTE_SESS=v2|test-session");
        DataSource dataSource = app.getDataSource();
        Note note = new Note(false);
        NoteMeta meta = note.getNoteMeta();
        meta.setTitle("plan.note");
        meta.setVersion(1);
        meta.setNoteBook(app.getMobileDefaultFolderId());
        note.setBody("the plan");
        dataSource.insertOrUpdateNote(note, meta.getNoteBook());
        // After the note is inserted, its meta is saved again with dirty cleared.
        meta.setDirty(false);
        dataSource.insertOrUpdateNoteMeta(meta);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SingleNoteActivity.class);
        intent.putExtra("noteid", meta.getNoteId());
        SingleNoteActivity activity = NotesTestSupport.start(SingleNoteActivity.class, intent).get();

        StartJobsSupport.tap(activity.findViewById(R.id.menu_share));
        // settle lets the share panel dialog appear before its link button is looked up.
        NotesTestSupport.settle();
        StartJobsSupport.tap(ShadowDialog.getLatestDialog().findViewById(R.id.share_link));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Publishing finishes off the main thread. The loop polls up to 200 times at 20 ms, about
        // 4 seconds, idling the main looper so work posted there can put the link on the
        // clipboard.
        for (int i = 0; i < 200 && !clipboard.hasPrimaryClip(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertNotNull(mPublish);
        String form = mPublish.getBody().readUtf8();
        // The form has to name the note by its id and carry to=copy.
        assertTrue(form, form.contains("fileId=" + meta.getNoteId()));
        assertTrue(form, form.contains("to=copy"));
        assertEquals("http://note.example/s/abc", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void sharingToAChatAfterRotationSendsTheLinkToTheChosenUser() throws Exception {
        mServer.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getRequestLine().contains("personal/share?method=publish")) {
                    return new MockResponse().setBody("{\"url\":\"http://note.example/s/abc\"}");
                }
                if (request.getRequestLine().contains("method=sendText")) {
                    mSend = request;
                    return new MockResponse().setBody("{\"id\":7001,\"time\":1700000000000}");
                }
                return new MockResponse().setResponseCode(500);
            }
        });
        StartJobsSupport.serveAsAppServers(mServer);
        YNoteApplication app = YNoteApplication.getInstance();
        app.setUserId("share-user@example.com", 0);
        app.setYNoteSession("YNOTE_SESS=v2|test-session");
        // Only the note meta is stored here, with no body.
        NoteMeta meta = new Note(false).getNoteMeta();
        meta.setTitle("plan.note");
        app.getDataSource().insertOrUpdateNoteMeta(meta);
        GroupUserMeta bob = new GroupUserMeta();
        bob.setUserID("bob@example.com");
        P2PChatMsg earlier = new P2PChatMsg();
        earlier.setUser(bob);
        earlier.setMsg("hello");
        // An earlier message from bob under the two users' session key puts bob's chat in the
        // list, so row 0 is that chat.
        earlier.setMsgTime(1000L);
        earlier.setSessionKey(P2PChatMsg.generateSessionKey("share-user@example.com", "bob@example.com"));
        app.getDataSource().insertOrUpdateP2PChatMsg(earlier, false);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareToP2PListActivity.class);
        intent.putExtra("noteid", meta.getNoteId());
        ActivityController<ShareToP2PListActivity> controller = Robolectric.buildActivity(ShareToP2PListActivity.class, intent);
        GroupTestSupport.start(controller);
        StartJobsSupport.tap(((ListView) controller.get().findViewById(android.R.id.list)).getChildAt(0));
        // Recreating after the chat is picked checks that the new activity gets the confirm dialog
        // back under its fragment tag.
        controller.recreate();
        DialogFragment confirm = (DialogFragment) controller.get().getFragmentManager()
                .findFragmentByTag("ShareToP2pChatConfirmDialog");
        StartJobsSupport.tap(confirm.getDialog().findViewById(R.id.btn_ok));
        // A settle of 3000 gives the publish and sendText requests time to finish.
        StartJobsSupport.settle(3000);

        assertNotNull(mSend);
        // The form body is URL-encoded, so the @ in bob's id appears as %40.
        assertTrue(mSend.getBody().readUtf8().contains("other=bob%40example.com"));
        assertEquals(app.getString(R.string.share_succ), ShadowToast.getTextOfLatestToast());
    }
}
