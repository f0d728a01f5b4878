/*
 * Follows UploadGroupFileTaskManager through the upload of a local group file. First a startUpload
 * call returns a Location header whose last segment is the transmit id. Then an upload request
 * sends the file bytes with that id as transmitId, and createFile names the same id. After pending
 * work settles, the local row with id -5 must be gone, and the server's meta with id 500 must be
 * stored and marked downloaded.
 */
package com.youdao.note.task.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.group.GroupTestSupport;
import com.youdao.note.data.group.GroupFileMeta;
import com.youdao.note.data.group.GroupUserMeta;
import com.youdao.note.datasource.DataSource;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/** Uploading a file into a group: location, body under its transmit id, then the file's meta. */
@RunWith(RobolectricTestRunner.class)
public class UploadGroupFileTest {

    /**
     * A new server for each test instance; tearDown stops it.
     */
    private final GroupTestSupport.Server mServer = new GroupTestSupport.Server();

    @After
    public void tearDown() throws Exception {
        mServer.stop();
    }

    @Test
    public void localFileIsUploadedAndReplacedByTheServersMeta() throws Exception {
        GroupTestSupport.login();
        DataSource ds = YNoteApplication.getInstance().getDataSource();
        GroupUserMeta me = new GroupUserMeta();
        me.setUserID(GroupTestSupport.USER);
        GroupFileMeta meta = new GroupFileMeta();
        meta.setGroupID(41L);
        // This local id -5 must be missing after the upload, replaced by the server's id 500.
        meta.setFileID(-5L);
        meta.setFileName("notes.txt");
        meta.setCreator(me);
        meta.setModifier(me);
        meta.setDirty(true);
        // A length of 5 matches the five bytes of "hello" written below.
        meta.setLength(5);
        ds.insertOrUpdateGroupFileMeta(meta);
        // The bytes go where the group file cache places the meta's relative path, and the upload
        // body assertion below expects to read them from there.
        File file = new File(ds.getGroupFileCache().getAbsolutePath(meta.genRelativePath()));
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write("hello".getBytes("utf-8"));
        out.close();

        mServer.start();
        // The last path segment, tx42, is the value that the upload and createFile requests must
        // then carry as transmitId.
        mServer.answers.put("startUpload", new MockResponse()
                .setHeader("Location", "http://api.example/yws/api/group/41/file/up/tx42"));
        // The createFile answer is the server's meta, with fileId 500 and size 5, which must take
        // the place of the local row.
        mServer.answer("upload", "").answer("createFile", "{\"fileId\":500,\"groupId\":41,\"parentId\":0,"
                + "\"name\":\"notes.txt\",\"createTime\":1,\"lastUpdateTime\":2,\"creator\":{\"userId\":\""
                + GroupTestSupport.USER + "\",\"name\":\"Alice\"},\"modifier\":{\"userId\":\""
                + GroupTestSupport.USER + "\",\"name\":\"Alice\"},\"version\":1,\"size\":5,\"deleted\":false,"
                + "\"domain\":1}");

        UploadGroupFileTaskManager.getInstance().upload(meta);

        assertNotNull(mServer.take("startUpload"));
        RecordedRequest body = mServer.take("upload");
        assertNotNull(body);
        assertEquals("tx42", GroupTestSupport.Server.url(body).queryParameter("transmitId"));
        assertEquals("hello", body.getBody().readUtf8());
        RecordedRequest create = mServer.take("createFile");
        assertNotNull(create);
        assertTrue(create.getBody().readUtf8().contains("transmitId=tx42"));
        // The requests are checked as soon as upload returns, but the stored metas are read only
        // after this settle lets the remaining work finish.
        GroupTestSupport.settle(1000);

        assertNull(ds.getGroupFileMetaById(-5L));
        GroupFileMeta stored = ds.getGroupFileMetaById(500L);
        assertNotNull(stored);
        // The replacement row must count as downloaded, since its bytes were already written on
        // this device.
        assertTrue(stored.isDownloaded());
    }
}
