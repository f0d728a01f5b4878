/*
 * Stores a synced PDF meta built from server-style JSON and has the fake server answer the sync
 * download with 5000 bytes. DownloadFileTaskManager.download then fetches the file while a
 * registered listener records the last progress value and whether success was reported for id "f1"
 * at version 2. The test waits on that flag. It then checks that progress reached 100, that the
 * cached file holds 5000 bytes and that the manager's progress for the meta has gone back to 0.
 */
package com.youdao.note.task.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.data.YDocEntryMeta;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.task.FakeNoteServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/** Opening a synced file (a PDF) that is not here yet: it is downloaded with progress. */
@RunWith(RobolectricTestRunner.class)
public class DownloadYDocFileTest {
    private final FakeNoteServer mServer = new FakeNoteServer();

    @Before
    public void setUp() throws Exception {
        // Each test gets its own started server and a logged-in account.
        mServer.start();
        FakeNoteServer.logIn("file-user@example.com");
    }

    @After
    public void tearDown() throws Exception {
        mServer.stop();
    }

    @Test
    public void fileIsDownloadedWithProgressAndListenersAreTold() throws Exception {
        // A fileSize of 5000 matches the 5000-character reply below, so the size of the written
        // file can be compared exactly.
        final NoteMeta meta = YDocEntryMeta.fromJsonObject(new JSONObject("{\"id\":\"f1\",\"version\":2,"
                + "\"name\":\"report.pdf\",\"parentId\":\"\",\"fileNum\":0,\"dirNum\":0,\"subTreeFileNum\":0,"
                + "\"subTreeDirNum\":0,\"domain\":1,\"fileSize\":5000}")).toNoteMeta();
        DataSource ds = YNoteApplication.getInstance().getDataSource();
        ds.insertOrUpdateNoteMeta(meta);
        // new char[5000] is all '\0', and replacing each one with 'x' gives a 5000-character body.
        mServer.reply("personal/sync?method=download", new String(new char[5000]).replace('\0', 'x'));
        // Starting at -1 tells "never called" apart from any real progress value.
        final int[] progress = {-1};
        // One-element arrays let the anonymous listener store results that the test thread can
        // read.
        final boolean[] done = new boolean[1];
        DownloadFileTaskManager manager = DownloadFileTaskManager.getInstance();
        manager.registerListener(new DownloadFileTaskManager.DownloadYDocFileListener() {
            @Override
            public void onDownloadYDocFileSucceed(String noteId, int version) {
                // Success counts only for the expected id "f1" at version 2.
                done[0] = "f1".equals(noteId) && version == 2;
            }

            @Override
            public void onDownloadYDocFileFailed(String noteId, int version) {
            }

            @Override
            public void onDownloadYDocFileProgressUpdate(String noteId, int version, int p) {
                progress[0] = p;
            }

            @Override
            public void onDownloadYDocCancel(String noteId, int version) {
            }
        });

        manager.download(meta);
        // Polls until the listener has reported success.
        FakeNoteServer.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return done[0];
            }
        });

        assertEquals(100, progress[0]);
        File file = new File(ds.getNoteCache(1).getAbsolutePath(meta.genRelativePath()));
        assertEquals(5000, Files.size(file.toPath()));
        // Once the download has finished, the manager reports 0 for the meta, not 100.
        assertEquals(0, manager.getDownloadedProgress(meta));
        assertTrue(done[0]);
    }
}
