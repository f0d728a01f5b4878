/*
 * Checks TaskManager.pullNoteIfNeed for a note whose meta is stored but whose body is not. The
 * meta is built from the same entry JSON the sync tests use. The fake server answers the by-id
 * request with that entry and the download request with an HTML body. A data listener keeps the
 * first successful note update. The test runs the looper until one arrives, then checks the body
 * of both the delivered note and the stored one.
 */
package com.youdao.note.task;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.BaseData;
import com.youdao.note.data.Note;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.data.YDocEntryMeta;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.ui.config.Consts;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/** Opening a synced note whose body is not here yet: its meta is checked and its body fetched. */
@RunWith(RobolectricTestRunner.class)
public class PullNoteContentTest {
    private final FakeNoteServer mServer = new FakeNoteServer();

    @Before
    public void setUp() throws Exception {
        mServer.start();
        FakeNoteServer.logIn("open-user@example.com");
    }

    @After
    public void tearDown() throws Exception {
        mServer.stop();
    }

    @Test
    public void bodyOfASyncedNoteIsFetchedWhenOpened() throws Exception {
        String entry = SyncNotesTest.entry("note1", "nb1", "plan.note", 4, false);
        // entry() wraps the object as {"entry":{...}}. Dropping the first 9 characters (the
        // 9-character {"entry": prefix) and the last brace leaves the inner object, which is also
        // what getById answers with.
        entry = entry.substring(9, entry.length() - 1);
        DataSource ds = YNoteApplication.getInstance().getDataSource();
        final NoteMeta meta = YDocEntryMeta.fromJsonObject(new JSONObject(entry)).toNoteMeta();
        ds.insertOrUpdateNoteMeta(meta);
        mServer.reply("personal/file/note1?method=getById", entry)
                .reply("personal/sync?method=download", "<p>from the server</p>");
        final Note[] got = new Note[1];
        TaskManager tm = YNoteApplication.getInstance().getTaskManager();
        // The listener is registered before the pull so that the update cannot be missed. Only
        // successful note updates are kept.
        tm.registDataListener(new TaskManager.DataUpdateListener() {
            @Override
            public void onUpdate(int type, BaseData data, boolean succeed) {
                if (type == Consts.DATA_TYPE.DATA_TYPE_NOTE && succeed) {
                    got[0] = (Note) data;
                }
            }
        });

        // The result is delivered asynchronously through the listener, hence the looper wait
        // below.
        tm.pullNoteIfNeed(meta, true);
        FakeNoteServer.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return got[0] != null;
            }
        });

        assertTrue(got[0].getBody(), got[0].getBody().contains("from the server"));
        // Reading the note back through its stored meta shows that the body was saved, not only
        // delivered to the listener.
        Note stored = ds.getNote(ds.getNoteMetaById("note1"));
        assertNotNull(stored);
        assertTrue(stored.getBody().contains("from the server"));
    }
}
