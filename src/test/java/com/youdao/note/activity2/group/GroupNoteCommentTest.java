/*
 * Tests GroupNoteCommentActivity for file 11 of group 41 against the mock server. One test writes
 * and sends a comment, checks the "add" request's path and form body, then checks that the list
 * shows exactly the comment from the server's reply. The other checks that opening the screen
 * alone sends a "sync" request whose form starts at lastCreateTime 0.
 */
package com.youdao.note.activity2.group;

import static org.junit.Assert.assertEquals;
import com.youdao.note.activity2.StartJobsSupport;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.group.GroupFileComment;
import com.youdao.note.data.group.GroupFileMeta;
import com.youdao.note.data.group.GroupUserMeta;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import okhttp3.mockwebserver.RecordedRequest;

/** The comment job of group files and notes: a typed comment is published and listed. */
@RunWith(RobolectricTestRunner.class)
public class GroupNoteCommentTest {

    /**
     * A new server for each test instance, stopped in tearDown.
     */
    private final GroupTestSupport.Server mServer = new GroupTestSupport.Server();

    @After
    public void tearDown() throws Exception {
        mServer.stop();
    }

    @Test
    public void typedCommentIsPublishedAndListed() throws Exception {
        YNoteApplication app = GroupTestSupport.login();
        GroupFileMeta meta = planOfTheDesignTeam(app);
        GroupUserMeta bob = new GroupUserMeta();
        bob.setUserID("bob@example.com");
        // Creator and modifier are set before the file meta is stored; only this test stores the
        // meta.
        meta.setCreator(bob);
        meta.setModifier(bob);
        app.getDataSource().insertOrUpdateGroupFileMeta(meta);
        // The reply is the created comment with content "looks good", which the list is expected
        // to show afterwards.
        mServer.start().answer("add", "{\"id\":3,\"fileId\":11,\"groupId\":41,\"replyId\":0,\"createTime\":5,"
                + "\"content\":\"looks good\",\"commenter\":{\"userId\":\"" + GroupTestSupport.USER
                + "\",\"name\":\"Alice\"},\"removed\":false}");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupNoteCommentActivity.class);
        intent.putExtra("BUNDLE_GROUP_FILE_META", meta);
        GroupNoteCommentActivity activity = GroupTestSupport.start(GroupNoteCommentActivity.class, intent);
        GroupTestSupport.settle(500);

        StartJobsSupport.tap(activity.findViewById(R.id.add));
        ((EditText) activity.findViewById(R.id.content)).setText("looks good");
        StartJobsSupport.tap(activity.findViewById(R.id.send));

        RecordedRequest request = mServer.take("add");
        assertNotNull(request);
        // url() reads the full URL from the proxy request line, so the path includes
        // /group/41/file/11/comment.
        assertTrue(GroupTestSupport.Server.url(request).encodedPath().endsWith("/group/41/file/11/comment"));
        // Only "content=looks" is matched because form encoding changes the space that follows
        // "looks".
        assertTrue(request.getBody().readUtf8().contains("content=looks"));
        GroupTestSupport.settle(1000);

        ListView list = (ListView) activity.findViewById(R.id.list);
        // The ListView adapter also counts header and footer views, so they are subtracted, and
        // the first data row sits at index getHeaderViewsCount().
        assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        GroupFileComment shown = (GroupFileComment) list.getAdapter().getItem(list.getHeaderViewsCount());
        assertEquals("looks good", shown.getContent());
    }

    @Test
    public void openingCommentsPullsTheNewerOnes() throws Exception {
        YNoteApplication app = GroupTestSupport.login();
        GroupFileMeta meta = planOfTheDesignTeam(app);
        // An empty array means the server has no newer comments.
        mServer.start().answer("sync", "[]");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupNoteCommentActivity.class);
        intent.putExtra("BUNDLE_GROUP_FILE_META", meta);
        GroupTestSupport.start(GroupNoteCommentActivity.class, intent);

        // No tap is needed: the pull is sent while the screen starts.
        RecordedRequest pull = mServer.take("sync");
        assertNotNull(pull);
        assertTrue(GroupTestSupport.Server.url(pull).encodedPath().endsWith("/group/41/file/11/comment"));
        String form = pull.getBody().readUtf8();
        // With no comments stored for the file, the form must begin with lastCreateTime=0.
        assertTrue(form, form.startsWith("lastCreateTime=0&"));
    }

    /** The group "Design team" (41), stored, and its file plan.doc (11). */
    private static GroupFileMeta planOfTheDesignTeam(YNoteApplication app) {
        app.getDataSource().insertOrUpdateGroup(GroupTestSupport.group(41L, "Design team"));
        // Only the group is stored here; the file meta is returned unstored for each test to fill
        // in or pass as it is.
        GroupFileMeta meta = new GroupFileMeta();
        meta.setGroupID(41L);
        meta.setFileID(11L);
        meta.setFileName("plan.doc");
        return meta;
    }
}
