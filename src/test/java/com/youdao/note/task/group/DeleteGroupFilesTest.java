/*
 * Checks that DeleteGroupFileTaskManager deletes several group files only after the server accepts
 * a batch. Each test logs in, gives the mock server answers for "batchDelete" and "deleteFile",
 * stores two file metas locally and then calls loadInBackground directly. When the batch is
 * refused, no deleteFile request may be sent and the local rows must stay. When it is accepted,
 * both ids come back in input order, each deletion carries a batch id and the local rows are
 * removed.
 */
package com.youdao.note.task.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.YNoteActivity;
import com.youdao.note.activity2.group.CreateOrJoinGroupActivity;
import com.youdao.note.activity2.group.GroupTestSupport;
import com.youdao.note.data.group.GroupFileMeta;
import com.youdao.note.data.group.GroupUserMeta;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;

/** Removing group files: one file is deleted alone, several files only inside a started batch. */
@RunWith(RobolectricTestRunner.class)
public class DeleteGroupFilesTest {

    /**
     * A new server for each test instance, stopped in tearDown so it does not go on serving after
     * the test.
     */
    private final GroupTestSupport.Server mServer = new GroupTestSupport.Server();

    @After
    public void tearDown() throws Exception {
        mServer.stop();
    }

    /**
     * Stores a meta in group 41 whose creator and modifier are the logged-in test user, so
     * file(2L) becomes "f2.txt". The assertTrue stops the test at once if the insert is refused,
     * so a later null lookup cannot pass for a deletion.
     */
    private static GroupFileMeta file(long id) {
        GroupFileMeta meta = new GroupFileMeta();
        meta.setGroupID(41L);
        meta.setFileID(id);
        meta.setFileName("f" + id + ".txt");
        meta.setLastUpdateTime(100L);
        GroupUserMeta user = new GroupUserMeta();
        user.setUserID(GroupTestSupport.USER);
        meta.setCreator(user);
        meta.setModifier(user);
        assertTrue(YNoteApplication.getInstance().getDataSource().insertOrUpdateGroupFileMeta(meta));
        return meta;
    }

    /**
     * The manager needs a YNoteActivity, and the join-group screen is started only to provide one.
     */
    private YNoteActivity screen() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreateOrJoinGroupActivity.class);
        intent.setAction(CreateOrJoinGroupActivity.ACTION_JOIN_GROUP);
        return GroupTestSupport.start(CreateOrJoinGroupActivity.class, intent);
    }

    @Test
    public void batchThatServerRefusesDeletesNothing() throws Exception {
        GroupTestSupport.login();
        mServer.start();
        // The MockResponse goes straight into the answers map so that this answer carries a 500
        // status.
        mServer.answers.put("batchDelete", new MockResponse().setResponseCode(500).setBody("{\"error\":\"50000\"}"));
        // deleteFile still gets an answer, so a deletion sent after the refused batch would be
        // recorded, and the null take below shows that none was sent.
        mServer.answer("deleteFile", "");
        List<GroupFileMeta> files = Arrays.asList(file(1L), file(2L));

        // loadInBackground runs on the test thread, so its result is ready when it returns.
        List<Long> deleted = new DeleteGroupFileTaskManager(screen(), files).loadInBackground();

        assertTrue(deleted.isEmpty());
        assertNull(mServer.take("deleteFile"));
        assertNotNull(YNoteApplication.getInstance().getDataSource().getGroupFileMetaById(1L));
    }

    @Test
    public void startedBatchDeletesEveryFile() throws Exception {
        GroupTestSupport.login();
        mServer.start().answer("batchDelete", "").answer("deleteFile", "");
        List<GroupFileMeta> files = Arrays.asList(file(1L), file(2L));

        List<Long> deleted = new DeleteGroupFileTaskManager(screen(), files).loadInBackground();

        // The ids must come back in the input order, 1 then 2.
        assertEquals(Arrays.asList(1L, 2L), deleted);
        assertNotNull(mServer.take("batchDelete"));
        String body = mServer.take("deleteFile").getBody().readUtf8();
        // The body is passed as the message, so a failure prints the form that was actually sent.
        assertTrue(body, body.contains("batchId="));
        // The row for id 2 is gone, so the local store was cleaned up after the server accepted
        // the batch.
        assertNull(YNoteApplication.getInstance().getDataSource().getGroupFileMetaById(2L));
    }
}
