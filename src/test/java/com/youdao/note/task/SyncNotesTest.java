package com.youdao.note.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.BaseData;
import com.youdao.note.data.NoteBook;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.data.resource.BaseResourceMeta;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.utils.note.YdocUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLDecoder;
import java.util.concurrent.Callable;

import okhttp3.mockwebserver.RecordedRequest;
import java.util.concurrent.atomic.AtomicBoolean;

/** The sync job: a logged-in user starts a sync; the server's notebooks and notes land locally. */
@RunWith(RobolectricTestRunner.class)
public class SyncNotesTest {
    private final FakeNoteServer mServer = new FakeNoteServer();

    static String entry(String id, String parent, String name, int version, boolean dir) {
        return "{\"entry\":{\"id\":\"" + id + "\",\"version\":" + version + ",\"name\":\"" + name + "\","
                + (parent == null ? "" : "\"parentId\":\"" + parent + "\",")
                + "\"fileNum\":0,\"dirNum\":0,\"subTreeFileNum\":0,\"subTreeDirNum\":0,\"domain\":0,"
                + "\"dir\":" + dir + ",\"modifyTimeForSort\":1500000000,\"createTimeForSort\":1500000000}}";
    }

    static String userMeta(int rootVersion) {
        return "{\"df\":\"nb1\",\"ll\":0,\"lp\":0,\"u\":0,\"q\":1000,\"tv\":-1,\"rv\":" + rootVersion + "}";
    }

    @Before
    public void setUp() throws Exception {
        mServer.reply("accessmatrix", "[]")
                .reply("/user?method=get", userMeta(5))
                .reply("filter=1", "{\"values\":[" + entry("", null, "root", 5, true) + ","
                        + entry("nb1", "", "work", 3, true) + "]}")
                .reply("filter=2", "{\"values\":[" + entry("note1", "nb1", "plan.note", 4, false) + "]}");
        mServer.start();
        FakeNoteServer.logIn("sync-user@example.com");
    }

    @After
    public void tearDown() throws Exception {
        mServer.stop();
    }

    /** Starts a foreground sync of the user's own notes, as the sync bar does, and waits for its end. */
    static boolean syncAndWait() throws Exception {
        YNoteApplication app = YNoteApplication.getInstance();
        final AtomicBoolean ended = new AtomicBoolean();
        final AtomicBoolean succeeded = new AtomicBoolean();
        app.getTaskManager().registDataListener(new TaskManager.DataUpdateListener() {
            @Override
            public void onUpdate(int type, BaseData entry, boolean succeed) {
                if (type == 24) { // the sync's end, as the sync bar hears it
                    succeeded.set(succeed);
                }
            }
        });
        boolean started = app.getSyncManager().startSync(false, false, true, false, new Syncer.SyncListener() {
            @Override
            public void onSyncStart(boolean runInBackground) {
            }

            @Override
            public void onSyncEnd() {
                ended.set(true);
            }
        }, null);
        assertTrue(started);
        FakeNoteServer.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ended.get();
            }
        });
        return succeeded.get();
    }

    @Test
    public void syncPullsNotebooksAndNotes() throws Exception {
        assertTrue(syncAndWait());
        YNoteApplication app = YNoteApplication.getInstance();
        DataSource ds = app.getDataSource();
        assertNotNull(ds.getNoteBookById("nb1"));
        NoteMeta note = ds.getNoteMetaById("note1");
        assertNotNull(note);
        assertEquals("nb1", note.getNoteBook());
        assertEquals(5, ds.getLocalRootVersion());
    }

    @Test
    public void syncListsTheResourcesOfPulledNotes() throws Exception {
        mServer.reply("method=listrawres", "[{\"isnote\":true,\"p\":\"/nb1/note1\",\"nv\":4},"
                + "{\"isnote\":false,\"rid\":\"r1\",\"rt\":2,\"v\":2,\"rn\":\"plan.pdf\",\"sz\":20000,"
                + "\"mt\":1500000000,\"url\":\"http://api.example/res/2/r1\"}]");
        assertTrue(syncAndWait());
        BaseResourceMeta res = YNoteApplication.getInstance().getDataSource().getResourceMeta("r1", "note1");
        assertNotNull(res);
        assertEquals("plan.pdf", res.getFileName());
        assertEquals(2, res.getVersion());
        assertEquals(20000, res.getLength());
    }

    @Test
    public void syncThatStillFindsServerChangesAtItsEndFails() throws Exception {
        // the final check of the user meta shows a newer root than the sync has pulled
        mServer.replies("/user?method=get", userMeta(5), userMeta(5), userMeta(7));
        assertFalse(syncAndWait());
    }

    @Test
    public void syncPushesNewLocalNotebook() throws Exception {
        DataSource ds = YNoteApplication.getInstance().getDataSource();
        YdocUtils.createYDocDir("", "plans");
        String id = ds.getYDocEntryByTitle("", "plans").getEntryId();
        mServer.reply("method=push", "{\"entry\":" + entry(id, "", "plans", 6, true).substring(9));

        syncAndWait();

        RecordedRequest push = mServer.find("method=push");
        assertNotNull(push);
        String body = URLDecoder.decode(push.getBody().readUtf8(), "UTF-8");
        assertTrue(body, body.contains("fileId=" + id) && body.contains("dir=true") && body.contains("name=plans"));
        NoteBook pushed = ds.getNoteBookById(id);
        assertFalse(pushed.isDirty());
        assertEquals(6, pushed.getVersion());
    }
}
