/*
 * Runs the comment screen of one note against a MockWebServer whose dispatcher answers by request
 * line. A sync returns one comment by Bob, an add returns the user's own comment, and anything
 * else gets a 404. The test sets a user, stores a comment-enabled note meta and opens
 * NoteCommentActivity with it. It waits for Bob's row, types and sends a comment, and finds the
 * add request among those recorded. It then waits for two rows, clicks Bob's, picks the first
 * option of the dialog, and checks that the input is shown with Bob in its hint.
 */
package com.youdao.note.activity2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.NoteMeta;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** Comments on a note: the user writes one, the server stores it, the list shows it; then replies to another's. */
@RunWith(RobolectricTestRunner.class)
public class NoteCommentTest {

    /**
     * Bob's comment on note-c as the sync reply lists it; its text first! is what the test later
     * searches the rows for.
     */
    private static final String OTHER = "{\"id\":7,\"fileId\":\"note-c\",\"shareToken\":\"\",\"replyId\":0,"
            + "\"content\":\"first!\",\"commenter\":{\"userId\":\"bob\",\"name\":\"Bob\",\"photo\":\"\"},"
            + "\"createTime\":1,\"modifyTime\":1,\"status\":0,\"opened\":true}";
    /**
     * The reply to the add call: same note, commenter id equal to the user id set below, and
     * content equal to the text the test types.
     */
    private static final String MINE = "{\"id\":8,\"fileId\":\"note-c\",\"shareToken\":\"\",\"replyId\":0,"
            + "\"content\":\"looks good\",\"commenter\":{\"userId\":\"notes-user\",\"name\":\"Me\",\"photo\":\"\"},"
            + "\"createTime\":2,\"modifyTime\":2,\"status\":0,\"opened\":true}";

    private final MockWebServer mServer = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        StartJobsSupport.stopServingAsAppServers(mServer);
    }

    @Test
    public void addCommentThenReplyToAnother() throws Exception {
        // The dispatcher is set before serveAsAppServers, so every request goes through it,
        // including the sync sent while the screen starts.
        mServer.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String line = request.getRequestLine();
                // Requests are matched by a substring of the request line, so any other query
                // parameters after method=sync don't affect the choice.
                if (line.contains("/comment?method=sync")) {
                    return new MockResponse().setBody("{\"list\":[" + OTHER + "],\"totalNum\":1}");
                } else if (line.contains("/comment?method=add")) {
                    return new MockResponse().setBody(MINE);
                }
                // Any other call gets a 404 with an empty JSON object as its body.
                return new MockResponse().setResponseCode(404).setBody("{}");
            }
        });
        StartJobsSupport.serveAsAppServers(mServer);
        YNoteApplication app = YNoteApplication.getInstance();
        // notes-user matches the userId of MINE's commenter.
        app.setUserId("notes-user", 0);
        app.setYNoteSession("session");
        NoteMeta meta = new NoteMeta(false);
        meta.setNoteId("note-c");
        meta.setTitle("shared.note");
        meta.setCommentEnable(true);
        app.getDataSource().insertOrUpdateNoteMeta(meta);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NoteCommentActivity.class);
        intent.putExtra(NoteCommentActivity.BUNDLE_NOTE_META, meta);
        NoteCommentActivity activity = NotesTestSupport.start(NoteCommentActivity.class, intent).get();
        // Bob's synced comment must be in the list before the user writes.
        settleFor(activity, 1);

        StartJobsSupport.tap(activity.findViewById(R.id.add));
        ((EditText) activity.findViewById(R.id.content)).setText("looks good");
        StartJobsSupport.tap(activity.findViewById(R.id.send));
        RecordedRequest sent = null;
        RecordedRequest r;
        // Takes the recorded requests in order, waiting up to 5 s for each, and skips the sync
        // calls until the add arrives; a null means no further request came, and sent then stays
        // null.
        while ((r = mServer.takeRequest(5, TimeUnit.SECONDS)) != null) {
            if (r.getRequestLine().contains("method=add")) {
                sent = r;
                break;
            }
        }
        assertNotNull(sent);
        String form = sent.getBody().readUtf8();
        // The form is URL-encoded, so the space is checked as %20; on failure the form itself is
        // the assertion message.
        assertTrue(form, form.contains("content=looks%20good"));
        // Two rows are expected: Bob's and the one returned by the add.
        settleFor(activity, 2);

        // another's comment: tap it and choose reply
        ListView list = (ListView) activity.findViewById(R.id.list);
        // position stays -1 when no row holds Bob's text, which fails the check below.
        int position = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built straight from the adapter with no convertView, so the ListView need
            // not have laid them out.
            android.view.View row = list.getAdapter().getView(i, null, list);
            if ("first!".equals(((TextView) row.findViewById(R.id.cur_comment)).getText().toString())) {
                position = i;
            }
        }
        assertTrue(position >= 0);
        // performItemClick gets a freshly built row, its position, and the position again as the
        // id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        NotesTestSupport.settle();
        android.app.Dialog options = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ListView choices = (ListView) options.findViewById(R.id.listview);
        // Option 0 of the dialog's list is clicked the same way as the row was.
        choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
        NotesTestSupport.settle();
        EditText input = (EditText) activity.findViewById(R.id.content);
        assertEquals(android.view.View.VISIBLE, input.getVisibility());
        // After the reply choice, the hint of the input names the commenter, Bob.
        assertTrue(input.getHint().toString().contains("Bob"));
    }

    /**
     * Settles up to 30 times, each NotesTestSupport.settle sleeping 5 × 20 ms and idling the main
     * looper 5 × 100 ms, while the list has fewer rows than expected. It then demands exactly that
     * count, so a surplus row also fails.
     */
    private static void settleFor(NoteCommentActivity activity, int expectedComments) {
        ListView list = (ListView) activity.findViewById(R.id.list);
        for (int i = 0; i < 30 && list.getAdapter().getCount() < expectedComments; i++) {
            NotesTestSupport.settle();
        }
        assertEquals(expectedComments, list.getAdapter().getCount());
    }
}
