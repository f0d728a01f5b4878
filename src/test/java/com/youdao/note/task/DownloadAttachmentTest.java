/*
 * Checks the attachment pull path of PullResourceTaskManager against a fake note server. Two
 * resource metas of note1 are stored: r1 marked downloaded with a file already at its resource
 * path, and r2 not downloaded, with only the server holding its bytes. Both are pulled through one
 * listener that counts successes and keeps the last progress per resource id. After waiting on the
 * main looper for r2's success, the test checks four things: r1 succeeded without any request, r2
 * reached 100, r2's bytes were written, and r2's stored meta is now downloaded.
 */
package com.youdao.note.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.resource.BaseResourceMeta;
import com.youdao.note.data.resource.GeneralResourceMeta;
import com.youdao.note.datasource.DataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/** Opening a note's attachment: it is downloaded once, with progress, into the resource cache. */
@RunWith(RobolectricTestRunner.class)
public class DownloadAttachmentTest {
    private final FakeNoteServer mServer = new FakeNoteServer();
    /**
     * Wrapped in synchronizedMap because listener callbacks and the test thread can both touch it.
     */
    private final Map<String, Integer> mSucceeded = Collections.synchronizedMap(new HashMap<String, Integer>());
    private final Map<String, Integer> mProgress = Collections.synchronizedMap(new HashMap<String, Integer>());
    private final IPullListener<BaseResourceMeta> mListener = new IPullListener<BaseResourceMeta>() {
        @Override
        public void onSucceed(BaseResourceMeta meta) {
            // Counts rather than flags, so a second success for the same id would show as 2 and
            // fail the check that r1 succeeded exactly once.
            Integer n = mSucceeded.get(meta.getResourceId());
            mSucceeded.put(meta.getResourceId(), n == null ? 1 : n + 1);
        }

        @Override
        public void onFailed(BaseResourceMeta meta, Exception e) {
        }

        @Override
        public void onProgress(BaseResourceMeta meta, int progress) {
            // Only the latest value is kept per id. The test checks that the final value for r2 is
            // 100.
            mProgress.put(meta.getResourceId(), progress);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Only r2's getResource request gets an answer. Any other request, including one for r1,
        // would get the fake server's 500.
        mServer.reply("personal/resource/r2?method=getResource", "attachment-bytes");
        mServer.start();
        FakeNoteServer.logIn("dl-user@example.com");
    }

    @After
    public void tearDown() throws Exception {
        mServer.stop();
    }

    /**
     * Builds and stores a version 2 general resource of note1, named after its id plus .txt.
     */
    private static BaseResourceMeta attachment(String id) {
        GeneralResourceMeta meta = new GeneralResourceMeta();
        meta.setResourceId(id);
        meta.setNoteId("note1");
        meta.setFileName(id + ".txt");
        meta.setVersion(2);
        YNoteApplication.getInstance().getDataSource().insertOrUpdateResourceMeta(meta);
        return meta;
    }

    @Test
    public void missingAttachmentIsDownloadedAndPresentOneIsNot() throws Exception {
        DataSource ds = YNoteApplication.getInstance().getDataSource();
        BaseResourceMeta present = attachment("r1");
        // r1 is marked downloaded and stored again, and a file is written at the path the data
        // source gives for it. Its content is therefore already local.
        present.setDownloaded(true);
        ds.insertOrUpdateResourceMeta(present);
        File presentFile = new File(ds.getResourcePath(present));
        presentFile.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(presentFile);
        out.write("here".getBytes());
        out.close();
        final BaseResourceMeta missing = attachment("r2");

        PullResourceTaskManager manager = PullResourceTaskManager.getInstance(ds);
        manager.pull(present, mListener, "r1", AnoTaskManager.sDefaultGroup);
        manager.pull(missing, mListener, "r2", AnoTaskManager.sDefaultGroup);
        FakeNoteServer.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mSucceeded.containsKey("r2");
            }
        });
        // Sleeps, then runs the looper once more; the second wait's condition is true at once.
        // This delivers callbacks still queued after r2's success before the checks.
        Thread.sleep(300);
        FakeNoteServer.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return true;
            }
        });

        assertEquals(Integer.valueOf(1), mSucceeded.get("r1"));
        // No request for r1 reached the server, so its success came from the local file alone.
        assertNull(mServer.find("personal/resource/r1"));
        assertEquals(Integer.valueOf(100), mProgress.get("r2"));
        File downloaded = new File(ds.getResourcePath(missing));
        assertEquals("attachment-bytes", new String(java.nio.file.Files.readAllBytes(downloaded.toPath())));
        // The meta is read back from the data source, not taken from the object passed to pull.
        assertTrue(ds.getResourceMeta("r2", "note1").isDownloaded());
    }
}
