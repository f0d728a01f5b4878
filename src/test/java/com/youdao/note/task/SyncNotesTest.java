/*
 * Runs the app's sync against a fake note server and checks what reaches the data source and which
 * requests go out. setUp registers a base state (empty access matrix, user meta with rv 5 and df
 * nb1, root plus notebook nb1 under filter=1, note1 in nb1 under filter=2) and logs in. Each test
 * adds or overrides replies, often around a first sync, then syncs again. syncAndWait starts a
 * foreground sync and runs the main looper until the end callback, returning the SYNC_FINISH
 * outcome. entry and userMeta build the server JSON.
 */
package com.youdao.note.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.SplashActivity;
import com.youdao.note.activity2.StartJobsSupport;
import com.youdao.note.data.BaseData;
import com.youdao.note.data.Note;
import com.youdao.note.data.NoteBook;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.data.Tag;
import com.youdao.note.data.resource.BaseResourceMeta;
import com.youdao.note.data.resource.GeneralResourceMeta;
import com.youdao.note.datasource.Configs;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.utils.note.YdocUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

/**
 * The sync job, started as the sync bar starts it: notebooks, notes, attachments, tags and shared
 * notes come down from the server, local changes go up, and the server's error answers are handled.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncNotesTest {
    /**
     * A fresh server per test. Several tests clear its requests between two syncs, so the finds
     * look only at the second sync.
     */
    private final FakeNoteServer mServer = new FakeNoteServer();

    /**
     * Builds one server entry wrapped as {"entry":{...}}. A null parent omits parentId; an empty
     * string makes the root the parent. Prefixing substring(9) with {"entry": again, as several
     * tests do, rebuilds the same wrapped text. Example: entry("nb1", "", "work", 3, true) is a
     * directory named work at version 3 under the root.
     */
    static String entry(String id, String parent, String name, int version, boolean dir) {
        return "{\"entry\":{\"id\":\"" + id + "\",\"version\":" + version + ",\"name\":\"" + name + "\","
                + (parent == null ? "" : "\"parentId\":\"" + parent + "\",")
                + "\"fileNum\":0,\"dirNum\":0,\"subTreeFileNum\":0,\"subTreeDirNum\":0,\"domain\":0,"
                + "\"dir\":" + dir + ",\"modifyTimeForSort\":1500000000,\"createTimeForSort\":1500000000}}";
    }

    /**
     * Builds the user-meta answer. rv carries the root version, and tv is -1 here. Tests add
     * recover or raise tv by string replaces on this text.
     */
    static String userMeta(int rootVersion) {
        return "{\"df\":\"nb1\",\"ll\":0,\"lp\":0,\"u\":0,\"q\":1000,\"tv\":-1,\"rv\":" + rootVersion + "}";
    }

    @Before
    public void setUp() throws Exception {
        // These base replies are shared by all tests. A later reply() with the same key replaces
        // the value but keeps the key's first position in the LinkedHashMap, so the match order
        // stays as registered here.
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
        // Clears the proxying that failedSyncSendsItsOpLogOverHttps sets with proxyAppHostsTo,
        // before the server is stopped.
        StartJobsSupport.clearAppHostsProxy();
        mServer.stop();
    }

    /** Starts a foreground sync, as the sync bar does, and waits for its end; returns its outcome. */
    static boolean syncAndWait() throws Exception {
        return syncAndWait(false);
    }

    /**
     * A new listener is registered on every call and none is removed. In a test with several
     * syncs, earlier listeners also hear later SYNC_FINISH updates, but each sets only its own
     * flag.
     */
    static boolean syncAndWait(boolean pullOfflineNoteBooks) throws Exception {
        YNoteApplication app = YNoteApplication.getInstance();
        final AtomicBoolean ended = new AtomicBoolean();
        final AtomicBoolean succeeded = new AtomicBoolean();
        app.getTaskManager().registDataListener(new TaskManager.DataUpdateListener() {
            @Override
            public void onUpdate(int type, BaseData entry, boolean succeed) {
                if (type == Consts.DATA_TYPE.SYNC_FINISH) { // the sync's end, as the sync bar hears it
                    succeeded.set(succeed);
                }
            }
        });
        // The result must be true. A sync that did not start would never call onSyncEnd, and
        // waitFor would fail after 20 s.
        boolean started = app.getSyncManager().startSync(false, pullOfflineNoteBooks, true, true, new Syncer.SyncListener() {
            @Override
            public void onSyncStart(boolean runInBackground) {
            }

            @Override
            public void onSyncEnd() {
                ended.set(true);
            }
        }, null);
        assertTrue(started);
        // Runs the looper until onSyncEnd. The returned value is the last SYNC_FINISH outcome
        // seen, and stays false if none was posted.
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
        // The user meta's rv and the root entry's version are both 5. This confirms the root
        // version was recorded, not which of the two set it.
        assertEquals(5, ds.getLocalRootVersion());
        assertTrue(ds.getUserMeta().getLastSynceTime() > 0);
        // every request carries the logged-in session
        assertTrue(mServer.find("/user?method=get").getHeader("Cookie").contains("YNOTE_SESS=v2|test-session"));
    }

    @Test
    public void syncListsTheResourcesOfPulledNotes() throws Exception {
        // listrawres answers with the note itself (isnote true, path /nb1/note1, version 4)
        // followed by one raw resource. The resource must be stored under note1 with the name,
        // version and size given by rn, v and sz.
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
    public void syncSendsALocalDeleteAndDropsTheNote() throws Exception {
        assertTrue(syncAndWait());
        DataSource ds = YNoteApplication.getInstance().getDataSource();
        // A local delete made after the first sync. The server's answer for fileId=note1 has
        // deleted:true inserted before domain, at version 6.
        assertTrue(YdocUtils.deleteYDocEntry(ds.getYDocEntryById("note1")));
        mServer.reply("fileId=note1", "{\"entry\":" + entry("note1", "1", "plan.note", 6, false)
                .replace("\"domain\"", "\"deleted\":true,\"domain\"").substring(9));
        // The second sync's first user-meta request gets rv 5 and every later one gets rv 6, since
        // the last reply repeats.
        mServer.replies("/user?method=get", userMeta(5), userMeta(6));
        mServer.requests.clear();

        assertTrue(syncAndWait());

        // The delete is found by its fileId in the form body. Decoded, it must name the path
        // /work, which is the notebook's name rather than its id nb1.
        String delete = URLDecoder.decode(mServer.find("fileId=note1").getBody().readUtf8(), "UTF-8");
        assertTrue(delete, delete.contains("namePath=/work"));
        assertNull(ds.getNoteMetaById("note1"));
    }

    @Test
    public void syncSendsALocalMoveAndRename() throws Exception {
        // Adds notebook nb2 and a second note, note2 in nb1, to the base listings.
        mServer.reply("filter=1", "{\"values\":[" + entry("", null, "root", 5, true) + ","
                + entry("nb1", "", "work", 3, true) + "," + entry("nb2", "", "home", 3, true) + "]}")
                .reply("filter=2", "{\"values\":[" + entry("note1", "nb1", "plan.note", 4, false) + ","
                        + entry("note2", "nb1", "list.note", 4, false) + "]}");
        assertTrue(syncAndWait());
        DataSource ds = YNoteApplication.getInstance().getDataSource();
        NoteMeta moved = ds.getNoteMetaById("note1");
        // The move is saved with only a new notebook. The rename is saved with metaDirty set as
        // well. Both changes must reach the server.
        moved.setNoteBook("nb2");
        ds.insertOrUpdateNoteMeta(moved);
        NoteMeta renamed = ds.getNoteMetaById("note2");
        renamed.setTitle("todo.note");
        renamed.setMetaDirty(true);
        ds.insertOrUpdateNoteMeta(renamed);
        // Each change gets its own answer with a new version, 6 for the move and 7 for the rename,
        // which the stored metas must take. rv rises to 7 after the first user-meta request.
        mServer.reply("fileId=note1", "{\"entry\":" + entry("note1", "nb2", "plan.note", 6, false).substring(9))
                .reply("fileId=note2", "{\"entry\":" + entry("note2", "nb1", "todo.note", 7, false).substring(9));
        mServer.replies("/user?method=get", userMeta(5), userMeta(7));
        mServer.requests.clear();

        assertTrue(syncAndWait());

        // The form bodies are URL-decoded before parentId and name are checked.
        String move = URLDecoder.decode(mServer.find("fileId=note1").getBody().readUtf8(), "UTF-8");
        assertTrue(move, move.contains("parentId=nb2"));
        String rename = URLDecoder.decode(mServer.find("fileId=note2").getBody().readUtf8(), "UTF-8");
        assertTrue(rename, rename.contains("name=todo.note"));
        assertFalse(ds.getNoteMetaById("note1").needSync());
        assertEquals(6, ds.getNoteMetaById("note1").getVersion());
        assertFalse(ds.getNoteMetaById("note2").needSync());
        assertEquals(7, ds.getNoteMetaById("note2").getVersion());
    }

    @Test
    public void syncPullsNotesSharedByOthers() throws Exception {
        // The user meta adds MYSHARE_UPDATE_TIME. The myshare pull returns one entry whose
        // entryProps holds the owner id as an escaped JSON string, with its times changed to
        // 1600000000.
        mServer.reply("/user?method=get", "{\"df\":\"nb1\",\"ll\":0,\"lp\":0,\"u\":0,\"q\":1000,\"tv\":-1,\"rv\":5,"
                + "\"MYSHARE_UPDATE_TIME\":1600000000000}")
                .reply("personal/myshare?method=pull", "{\"values\":[" + entry("shared1", "x", "their.note", 3, false)
                        .replace("\"domain\"", "\"entryProps\":\"{\\\"ownerId\\\":\\\"friend@example.com\\\"}\",\"domain\"")
                        .replace("1500000000", "1600000000") + "]}");
        assertTrue(syncAndWait());
        DataSource ds = YNoteApplication.getInstance().getDataSource();
        NoteMeta shared = ds.getNoteMetaById("shared1");
        assertNotNull(shared);
        // The owner id comes out of entryProps, and this user's shared-doc sync time equals the
        // MYSHARE_UPDATE_TIME from the user meta.
        assertEquals("friend@example.com", shared.getOwnerId());
        assertEquals(1600000000000L, ds.getSharedDocLastSyncTime("sync-user@example.com"));
    }

    @Test
    public void syncDownloadsTheNotesOfAnOfflineNotebook() throws Exception {
        assertTrue(syncAndWait());
        YNoteApplication app = YNoteApplication.getInstance();
        DataSource ds = app.getDataSource();
        // the user turns on offline for the notebook (as OfflineDownloadToastDialog does) and allows
        // downloads without Wi-Fi in the settings
        app.resetDownloadNotesFlag();
        NoteBook nb = ds.getNoteBookById("nb1");
        nb.setOffline(true);
        ds.insertOrUpdateNoteBookMeta(nb);
        app.setDownNoteBookOnlyUnderWifi(false);
        // Every note download request gets this HTML.
        mServer.reply("personal/sync?method=download", "<p>kept for the train</p>");

        // The outcome is not asserted. Only the download, the stored body and the notebook's
        // all-downloaded flag are checked.
        syncAndWait(true);

        assertNotNull(mServer.find("personal/sync?method=download"));
        Note note = ds.getNote(ds.getNoteMetaById("note1"));
        assertTrue(note.getBody(), note.getBody().contains("kept for the train"));
        assertTrue(ds.getNoteBookById("nb1").isNotesAllDownloaded());
    }

    @Test
    public void syncOnWifiCachesTheLatestNotes() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) YNoteApplication.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow connectivity manager reports a connected Wi-Fi network, so the sync runs as
        // on Wi-Fi.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // offlineSyncSetting supplies the caching limits, and offlineSync answers every body
        // request with the same HTML.
        mServer.reply("method=offlineSyncSetting", "{\"totalSizeLimit\":100,\"totalNotes\":20,"
                + "\"noteSizeLimit\":1000000,\"noteResLimit\":10,\"syncInterval\":60}")
                .reply("personal/sync?method=offlineSync", "<p>ready before you open it</p>")
                // the latest notes are those with a transaction (an edit) behind them
                .reply("filter=2", "{\"values\":[" + entry("note1", "nb1", "plan.note", 4, false)
                        .replace("\"domain\"", "\"transactionId\":\"t1\",\"transactionTime\":1500000000,\"domain\"") + "]}");

        assertTrue(syncAndWait());
        final DataSource ds = YNoteApplication.getInstance().getDataSource();
        // The cached body can arrive after the sync has ended, so the looper keeps running until
        // note1's note is readable.
        FakeNoteServer.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ds.getNote(ds.getNoteMetaById("note1")) != null;
            }
        });
        assertTrue(ds.getNote(ds.getNoteMetaById("note1")).getBody().contains("ready before you open it"));
    }

    @Test
    public void syncSendsLocalNotesBackWhenTheServerAsksForRecovery() throws Exception {
        assertTrue(syncAndWait());
        DataSource ds = YNoteApplication.getInstance().getDataSource();
        // A body is stored for note1 after the first sync. Only the next sync's first user-meta
        // answer asks for recovery.
        Note note = new Note(ds.getNoteMetaById("note1"), "<p>only copy</p>");
        assertTrue(ds.insertOrUpdateNote(note));
        mServer.replies("/user?method=get", userMeta(5).replace("}", ",\"recover\":true}"), userMeta(5));
        mServer.reply("personal/recover?method=push", "{\"result\":true}");

        assertTrue(syncAndWait());

        // The recovery push must carry note1's id and its body. Afterwards listAllRecoverData must
        // be empty, so nothing is left to send again.
        String recover = URLDecoder.decode(mServer.find("personal/recover?method=push").getBody().readUtf8(), "UTF-8");
        assertTrue(recover, recover.contains("fileId=note1") && recover.contains("only copy"));
        android.database.Cursor left = ds.listAllRecoverData();
        assertEquals(0, left.getCount());
        left.close();
    }

    @Test
    public void syncTakesTheServerTagsWhenTheirVersionIsNewer() throws Exception {
        // The user meta raises tv from -1 to 3. tag?method=get supplies one tag, and
        // tag?method=set answers with v 4.
        mServer.reply("/user?method=get", userMeta(5).replace("\"tv\":-1", "\"tv\":3"))
                .reply("tag?method=get", "{\"tags\":[{\"id\":\"t1\",\"name\":\"travel\","
                        + "\"datecreated\":1500000000,\"dateupdated\":1500000000}]}")
                .reply("tag?method=set", "{\"v\":4}");
        assertTrue(syncAndWait());
        List<Tag> tags = YNoteApplication.getInstance().getDataSource().getTagAccessor().getTags();
        assertEquals(1, tags.size());
        assertEquals("travel", tags.get(0).getName());
        // A set request is also sent, and its reply's v becomes the stored local_tag_version.
        assertNotNull(mServer.find("tag?method=set"));
        assertEquals(4, Configs.getInstance().getInt("local_tag_version", -1));
    }

    @Test
    public void syncThatStillFindsServerChangesAtItsEndFails() throws Exception {
        // the final check of the user meta shows a newer root than the sync has pulled
        mServer.replies("/user?method=get", userMeta(5), userMeta(5), userMeta(7));
        // The first two user-meta requests get rv 5 and every later one gets rv 7. The sync must
        // report failure through SYNC_FINISH.
        assertFalse(syncAndWait());
    }

    /** A failed sync sends the op log (the use warning was accepted), over TLS: the proxy sees a tunnel. */
    @Test
    public void failedSyncSendsItsOpLogOverHttps() throws Exception {
        // The splash activity is built and set up so that the use warning dialog exists to be
        // accepted.
        Robolectric.buildActivity(SplashActivity.class, new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class)).setup();
        StartJobsSupport.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok)); // the user accepts the use warning
        StartJobsSupport.proxyAppHostsTo(mServer.server.getPort()); // https too, as the start does
        // A 500 for the user meta makes this sync fail.
        mServer.reply("/user?method=get", new MockResponse().setResponseCode(500));
        assertFalse(syncAndWait());
        // The op log is sent after the sync, so the looper runs until a request naming the report
        // host shows up.
        FakeNoteServer.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mServer.find("crash-report.example") != null;
            }
        });
        // Because https goes through the proxy, the server records only a CONNECT tunnel to port
        // 443, not the request inside it.
        assertTrue(mServer.find("crash-report.example").getRequestLine().startsWith("CONNECT crash-report.example:443"));
    }

    @Test
    public void syncPushesNewLocalNote() throws Exception {
        DataSource ds = YNoteApplication.getInstance().getDataSource();
        // A note created only locally, in nb1 with a title, a modify time and a body. Its
        // generated id is used to build the push answer.
        Note note = new Note(false);
        NoteMeta meta = note.getNoteMeta();
        meta.setTitle("local.note");
        meta.setNoteBook("nb1");
        meta.setModifyTime(System.currentTimeMillis());
        note.setBody("<p>written offline</p>");
        assertTrue(ds.insertOrUpdateNote(note));
        String id = meta.getNoteId();
        // Every method=push request gets this entry, carrying the local id at version 6.
        mServer.reply("method=push", "{\"entry\":" + entry(id, "nb1", "local.note", 6, false).substring(9));

        assertTrue(syncAndWait());

        String body = URLDecoder.decode(mServer.find("method=push").getBody().readUtf8(), "UTF-8");
        // The decoded form carries the id and the body. After the answer the meta is clean and at
        // version 6.
        assertTrue(body, body.contains("fileId=" + id) && body.contains("written offline"));
        NoteMeta pushed = ds.getNoteMetaById(id);
        assertFalse(pushed.isDirty());
        assertEquals(6, pushed.getVersion());
    }

    @Test
    public void syncUploadsANoteAttachmentBeforeTheNote() throws Exception {
        DataSource ds = YNoteApplication.getInstance().getDataSource();
        Note note = new Note(false);
        NoteMeta meta = note.getNoteMeta();
        meta.setTitle("with.file");
        meta.setNoteBook("nb1");
        note.setBody("<p>see attachment</p>");
        assertTrue(ds.insertOrUpdateNote(note));
        // Attachment r9 of the new note, marked dirty, with 300 zero bytes written at its resource
        // path.
        GeneralResourceMeta res = new GeneralResourceMeta();
        res.setResourceId("r9");
        res.setNoteId(meta.getNoteId());
        res.setFileName("a.doc");
        res.setLength(300);
        res.setDirty(true);
        ds.insertOrUpdateResourceMeta(res);
        File file = new File(ds.getResourcePath(res));
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[300]);
        out.close();
        // Replies in match order: the tx9 upload, a bare upload request ending in " HTTP" that
        // returns a Location, putResource, then push.
        mServer.reply("personal/sync/upload/tx9", "")
                .reply("personal/sync/upload HTTP", new MockResponse().setHeader("Location", "/upload/tx9"))
                .reply("method=putResource", new MockResponse().setHeader("url", "http://api.example/res/2/r9")
                        .setBody("{\"fileSize\":300}"))
                .reply("method=push", "{\"entry\":" + entry(meta.getNoteId(), "nb1", "with.file", 6, false).substring(9));

        assertTrue(syncAndWait());

        // Records the first index of each request kind. putResource must be found and push must
        // come after it, so the note is sent only after its attachment.
        int putResource = -1;
        int push = -1;
        for (int i = 0; i < mServer.requests.size(); i++) {
            String line = mServer.requests.get(i).getRequestLine();
            // The < 0 test keeps the first match, so later matching requests leave the index
            // unchanged.
            putResource = line.contains("method=putResource") && putResource < 0 ? i : putResource;
            push = line.contains("method=push") && push < 0 ? i : push;
        }
        assertTrue(putResource >= 0 && push > putResource);
        assertFalse(ds.getResourceMeta("r9", meta.getNoteId()).isDirty());
        assertFalse(ds.getNoteMetaById(meta.getNoteId()).isDirty());
    }

    @Test
    public void syncRenamesANoteAsTheServerAdvisesOnANameClash() throws Exception {
        DataSource ds = YNoteApplication.getInstance().getDataSource();
        Note note = new Note(false);
        NoteMeta meta = note.getNoteMeta();
        meta.setTitle("idea.note");
        meta.setNoteBook("nb1");
        note.setBody("<p>mine</p>");
        assertTrue(ds.insertOrUpdateNote(note));
        String id = meta.getNoteId();
        // The first push gets a 500 with error 20108 and an adviceName. The second push gets the
        // entry under that name at version 6, and that answer repeats for any later push.
        mServer.replies("method=push",
                new MockResponse().setResponseCode(500).setBody("{\"error\":20108,\"adviceName\":\"idea(2).note\"}"),
                new MockResponse().setBody("{\"entry\":" + entry(id, "nb1", "idea(2).note", 6, false).substring(9)));

        assertTrue(syncAndWait());

        int pushes = 0;
        String last = null;
        // Iterates a copy of the synchronized list, and clone() reads each body without consuming
        // it.
        for (RecordedRequest r : new ArrayList<RecordedRequest>(mServer.requests)) {
            if (r.getRequestLine().contains("method=push")) {
                pushes++;
                last = URLDecoder.decode(r.getBody().clone().readUtf8(), "UTF-8");
            }
        }
        // Exactly two pushes: the rejected one and the retry. The retry's decoded body carries the
        // advised name, and the stored title follows it.
        assertEquals(2, pushes);
        assertTrue(last, last.contains("name=idea(2).note"));
        assertEquals("idea(2).note", ds.getNoteMetaById(id).getTitle());
        assertFalse(ds.getNoteMetaById(id).isDirty());
    }

    @Test
    public void syncPushesNewLocalNotebook() throws Exception {
        DataSource ds = YNoteApplication.getInstance().getDataSource();
        // Creates a local directory named plans under the root (parent "") and reads back its
        // generated id.
        YdocUtils.createYDocDir("", "plans");
        String id = ds.getYDocEntryByTitle("", "plans").getEntryId();
        mServer.reply("method=push", "{\"entry\":" + entry(id, "", "plans", 6, true).substring(9));

        // The outcome is not asserted; only the push and the stored notebook are checked.
        syncAndWait();

        RecordedRequest push = mServer.find("method=push");
        assertNotNull(push);
        String body = URLDecoder.decode(push.getBody().readUtf8(), "UTF-8");
        // A directory push must carry dir=true along with its id and name.
        assertTrue(body, body.contains("fileId=" + id) && body.contains("dir=true") && body.contains("name=plans"));
        NoteBook pushed = ds.getNoteBookById(id);
        assertFalse(pushed.isDirty());
        assertEquals(6, pushed.getVersion());
    }

    @Test
    public void syncEndsWhenANameClashIsWithANotebookWhoseParentIsNotStored() throws Exception {
        assertTrue(syncAndWait());
        DataSource ds = YNoteApplication.getInstance().getDataSource();
        // Turns nb1 into a dirty notebook named plans whose parent id, gone, is not a stored
        // notebook. A new root directory also named plans is then created.
        NoteBook clashing = ds.getNoteBookById("nb1");
        clashing.setParentID("gone");
        clashing.setTitle("plans");
        clashing.setDirty(true);
        ds.insertOrUpdateNoteBookMeta(clashing);
        YdocUtils.createYDocDir("", "plans");
        String id = ds.getYDocEntryByTitle("", "plans").getEntryId();
        // The new directory's first push fails with error 20108, an advised name and nb1 as the
        // duplicate, and its retry succeeds. nb1's own push is answered at version 7 under parent
        // gone.
        mServer.replies("fileId=" + id,
                new MockResponse().setResponseCode(500).setBody("{\"error\":20108,\"adviceName\":\"plans(2)\","
                        + "\"duplicateFileId\":\"nb1\"}"),
                new MockResponse().setBody("{\"entry\":" + entry(id, "", "plans", 6, true).substring(9)))
                .reply("fileId=nb1", "{\"entry\":" + entry("nb1", "gone", "plans", 7, true).substring(9));

        // The outcome is not asserted. Both notebooks must be left not dirty once the sync ends.
        syncAndWait();

        assertFalse(ds.getNoteBookById("nb1").isDirty());
        assertFalse(ds.getNoteBookById(id).isDirty());
    }

    @Test
    public void recoveryKeepsTheNoteBackWhileOneOfItsAttachmentsFailed() throws Exception {
        assertTrue(syncAndWait());
        DataSource ds = YNoteApplication.getInstance().getDataSource();
        // note1 gets a local body and two downloaded 300-byte attachments, r1 and r2, with files
        // written at their resource paths.
        assertTrue(ds.insertOrUpdateNote(new Note(ds.getNoteMetaById("note1"), "<p>only copy</p>")));
        for (String rid : new String[] {"r1", "r2"}) {
            GeneralResourceMeta res = new GeneralResourceMeta();
            res.setResourceId(rid);
            res.setNoteId("note1");
            res.setFileName(rid + ".doc");
            res.setLength(300);
            res.setDownloaded(true);
            ds.insertOrUpdateResourceMeta(res);
            File file = new File(ds.getResourcePath(res));
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            out.write(new byte[300]);
            out.close();
        }
        // Only the first user-meta answer asks for recovery.
        mServer.replies("/user?method=get", userMeta(5).replace("}", ",\"recover\":true}"), userMeta(5));
        // The first recovery upload is cut off during its response body and later ones succeed, so
        // exactly one of the two attachment uploads fails.
        mServer.replies("personal/recover?method=putResource",
                new MockResponse().setBody("{\"result\":true}").setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY),
                new MockResponse().setBody("{\"result\":true}"));
        mServer.reply("personal/recover?method=push", "{\"result\":true}");

        syncAndWait();

        // Both attachment uploads are attempted, but with one of them failed the note itself is
        // not pushed for recovery.
        assertEquals(2, count("personal/recover?method=putResource"));
        assertNull(mServer.find("personal/recover?method=push"));
    }

    /**
     * Counts recorded requests whose request line contains pathPart; unlike find, the body is
     * ignored. A copy of the list is iterated.
     */
    private int count(String pathPart) {
        int n = 0;
        for (RecordedRequest r : new ArrayList<RecordedRequest>(mServer.requests)) {
            n += r.getRequestLine().contains(pathPart) ? 1 : 0;
        }
        return n;
    }
}
