/*
 * Checks TaskManager.pushResource for a dirty attachment whose stored transmit id the server
 * rejects. The fake server does four things: it fails the upload to old-tx with a 500 error body,
 * answers a bare upload request with a Location naming new-tx, accepts the upload to new-tx, and
 * answers putResource with the resource's url and size. The push must succeed, an upload to new-tx
 * must be sent, and putResource must carry transmitId new-tx.
 */
package com.youdao.note.task;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.resource.BaseResourceMeta;
import com.youdao.note.data.resource.GeneralResourceMeta;
import com.youdao.note.datasource.DataSource;

import org.apache.http.entity.mime.MultipartUploadListener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/** Pushing an attachment whose earlier upload the server no longer knows (the sync's attachment step). */
@RunWith(RobolectricTestRunner.class)
public class PushResourceTest {
    private final FakeNoteServer mServer = new FakeNoteServer();
    /**
     * pushResource takes an upload listener; this one ignores progress.
     */
    private static final MultipartUploadListener NO_PROGRESS = new MultipartUploadListener() {
        @Override
        public void onUploaded(long uploaded) {
        }
    };

    @Before
    public void setUp() throws Exception {
        // Keys are tried in insertion order against the request line plus body, so the specific
        // old-tx and new-tx keys come first. The key ending in " HTTP" matches only a request line
        // whose path ends right after personal/sync/upload, which is the request that opens a new
        // upload.
        mServer.reply("personal/sync/upload/old-tx", new MockResponse().setResponseCode(500).setBody("{\"error\":244}"))
                .reply("personal/sync/upload/new-tx", "")
                .reply("personal/sync/upload HTTP", new MockResponse().setHeader("Location", "/yws/api/personal/sync/upload/new-tx"))
                .reply("method=putResource", new MockResponse().setHeader("url", "http://api.example/res/3/r1")
                        .setBody("{\"fileSize\":2000}"));
        mServer.start();
        FakeNoteServer.logIn("res-user@example.com");
    }

    @After
    public void tearDown() throws Exception {
        mServer.stop();
    }

    /**
     * Stores a dirty resource r1 of note1 with length 2000 and the given transmit id. It then
     * writes 2000 zero bytes at the resource path, so the meta's length and the file's size agree.
     */
    private BaseResourceMeta attachment(String transmitId) throws Exception {
        DataSource ds = YNoteApplication.getInstance().getDataSource();
        GeneralResourceMeta meta = new GeneralResourceMeta();
        meta.setResourceId("r1");
        meta.setNoteId("note1");
        meta.setFileName("report.doc");
        meta.setLength(2000);
        meta.setDirty(true);
        meta.setTransmitId(transmitId);
        ds.insertOrUpdateResourceMeta(meta);
        File file = new File(ds.getResourcePath(meta));
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[2000]);
        out.close();
        return meta;
    }

    @Test
    public void uploadWhoseTransmissionTheServerLostRestartsUnderTheNewId() throws Exception {
        BaseResourceMeta meta = attachment("old-tx");
        // pushResource returns its outcome on the test thread, so the requests below are already
        // recorded without a looper wait.
        assertTrue(YNoteApplication.getInstance().getTaskManager().pushResource(meta, "s1", NO_PROGRESS));
        assertNotNull(mServer.find("personal/sync/upload/new-tx"));
        // find returns the first matching request. Its body is the JSON that must name the new
        // transmit id.
        String put = mServer.find("method=putResource").getBody().readUtf8();
        assertTrue(put, put.contains("\"transmitId\":\"new-tx\""));
    }
}
