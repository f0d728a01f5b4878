/*
 * Builds a notepad database at the importer's user DB path, with two notes, one folder, one label
 * and an audio file on disk. setUp copies it to the working-copy path and calls beginImport;
 * tearDown calls endImport and clears the static label and notebook maps so nothing carries into
 * the next test. One test imports directly and inspects the DataSource. One breaks a copy of the
 * database and drives TTImportActivity to see the failure toast. One starts MainActivity as after
 * an upgrade and checks that the session survives.
 */
package com.youdao.note.v4.ttnotepad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.DataUpgradeActivity;
import com.youdao.note.activity2.MainActivity;
import com.youdao.note.activity2.StartJobsSupport;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.data.Tag;
import com.youdao.note.data.resource.BaseResourceMeta;
import com.youdao.note.datasource.DataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

/**
 * Job: import the notes of the notepad app (TTImportActivity's task: beginImport, doImport,
 * endImport), here on the "continue the last import" path, which works on the copy of the notepad
 * database that an earlier run left.
 */
@RunWith(RobolectricTestRunner.class)
public class TTNotepadImportTest {

    /**
     * Five marker bytes saved as rec.amr; the imported resource must hold exactly these bytes.
     */
    private static final byte[] AUDIO = {1, 2, 3, 4, 5};

    @Before
    public void setUp() throws Exception {
        // notes/1 is note 7's store_path, the folder where its body's audio src "rec.amr" is
        // found.
        File noteDir = new File(TTNotepadImporter.getUserDirPath(null), "notes/1");
        noteDir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(noteDir, "rec.amr"));
        out.write(AUDIO);
        out.close();
        File notepadDb = new File(TTNotepadImporter.getUserDBPath(null));
        // Deleted first so openOrCreateDatabase starts empty; otherwise the CREATE TABLE
        // statements would fail on a file left by an earlier test.
        notepadDb.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(notepadDb, null);
        db.execSQL("CREATE TABLE book (_id INTEGER PRIMARY KEY, folder_id INTEGER, type INTEGER, subject TEXT,"
                + " modify_time INTEGER, description TEXT, store_path TEXT, remind_time_long INTEGER,"
                + " remind_pattern TEXT, completeFlag INTEGER, importantFlag TEXT, startTime TEXT, endTime TEXT)");
        db.execSQL("CREATE TABLE sync_info (_id INTEGER PRIMARY KEY, ref_id INTEGER, type INTEGER, dirty INTEGER, active INTEGER)");
        db.execSQL("CREATE TABLE folder (_id INTEGER PRIMARY KEY, name TEXT)");
        db.execSQL("CREATE TABLE common_note (_id INTEGER PRIMARY KEY, bookid INTEGER, content TEXT)");
        db.execSQL("CREATE TABLE gps_address (_id INTEGER PRIMARY KEY, bookid INTEGER, address TEXT)");
        db.execSQL("CREATE TABLE label_book (_id INTEGER PRIMARY KEY, book_id INTEGER, label_id INTEGER)");
        db.execSQL("CREATE TABLE label (_id INTEGER PRIMARY KEY, label_name TEXT, label_type INTEGER)");
        db.execSQL("CREATE TABLE page (_id INTEGER PRIMARY KEY, notebook_id INTEGER, number INTEGER, xml_path TEXT)");
        // The item table stays empty here but must exist; continuedImportThatFailsSaysSo drops it
        // to make the import fail.
        db.execSQL("CREATE TABLE item (_id INTEGER PRIMARY KEY, notebook_id INTEGER, content TEXT, build_time INTEGER, iscomplete INTEGER)");
        db.execSQL("INSERT INTO folder VALUES (3, 'Travel')");
        // Book 7 is the note expected to import: folder 3 "Travel", audio under notes/1/, and
        // label 5 through label_book.
        db.execSQL("INSERT INTO book (_id, folder_id, type, subject, modify_time, store_path, completeFlag, importantFlag)"
                + " VALUES (7, 3, 0, 'Trip', 1000, 'notes/1/', 4, '3')");
        db.execSQL("INSERT INTO book (_id, folder_id, type, subject, modify_time, store_path)"
                + " VALUES (8, 3, 0, 'Not synced', 1000, 'notes/2/')");
        // Book 7 has active 1 and book 8 active 0; the test expects only book 7 among the imported
        // notes, next to the import log.
        db.execSQL("INSERT INTO sync_info VALUES (1, 7, 1, 1, 1)");
        db.execSQL("INSERT INTO sync_info VALUES (2, 8, 1, 1, 0)");
        // The "[seq_01]" marker is expected to become "*" ("pack * bags"), and the audio's name
        // "memo" with the .amr of its src gives the resource name memo.amr.
        db.execSQL("INSERT INTO common_note VALUES (1, 7, 'pack [seq_01] bags<audio src=\"rec.amr\" name=\"memo\"/>')");
        db.execSQL("INSERT INTO common_note VALUES (2, 8, 'x')");
        db.execSQL("INSERT INTO label VALUES (5, 'holiday', 1)");
        // Links book 7 to label 5 ("holiday"), which is expected back as the tag "#holiday#".
        db.execSQL("INSERT INTO label_book VALUES (1, 7, 5)");
        db.close();
        // The import works on its copy of the notepad database (the "continue" path).
        File copy = new File(TTNotepadImporter.getUserDBCopyPath(null, "user", false));
        copy.getParentFile().mkdirs();
        Files.copy(notepadDb.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Started here so that tearDown's endImport always has an import to end, whatever the test
        // does.
        TTNotepadImporter.beginImport(null, "user", false, null);
    }

    @After
    public void tearDown() {
        // endImport runs first, then the static maps are cleared, so no label or notebook mapping
        // reaches the next test.
        TTNotepadImporter.endImport();
        TTLabelMap.clean();
        TTNotebookMap.clean();
    }

    @Test
    public void importsNoteWithFolderLabelAndAttachment() throws Exception {
        TTNotepadImporter.doImport(true);

        DataSource dataSource = YNoteApplication.getInstance().getDataSource();
        NoteMeta trip = null;
        int notes = 0;
        // Imported notes are looked for among the dirty and moved notes, and the one from book 7
        // is matched by its title prefix "Trip".
        for (NoteMeta meta : dataSource.getDirtyAndMovedNoteMetas()) {
            notes++;
            if (meta.getTitle().startsWith("Trip")) {
                trip = meta;
            }
        }
        assertNotNull(trip);
        assertEquals("the synced note and the import log", 2, notes);
        assertEquals("Travel", dataSource.getNoteBookById(trip.getNoteBook()).getTitle());
        String body = dataSource.getNote(trip).getBody();
        assertTrue(body, body.contains("pack * bags"));

        List<BaseResourceMeta> resources = dataSource.getResourceMetasByNoteId(trip.getNoteId());
        assertEquals(1, resources.size());
        assertEquals("memo.amr", resources.get(0).getFileName());
        // The resource file saved by the DataSource must equal the source audio byte for byte.
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(dataSource.getResourcePath(resources.get(0))).toPath()));

        List<Tag> tags = dataSource.getTagAccessor().getTagsByNoteId(trip.getNoteId());
        assertEquals(1, tags.size());
        assertEquals("#holiday#", tags.get(0).getName());
        // the working copy is removed once the import ran
        assertFalse(TTNotepadImporter.checkUserDBCopyExist(null, "user", false));
    }

    /** The left copy lacks the to-do table; the user continues the import from the screen and is told it failed. */
    @Test
    public void continuedImportThatFailsSaysSo() throws Exception {
        YNoteApplication app = YNoteApplication.getInstance();
        // This copy, under the app's own user name rather than setUp's "user", is the left copy
        // that the screen continues from.
        File copy = new File(TTNotepadImporter.getUserDBCopyPath(null, app.getUserName(), false));
        copy.getParentFile().mkdirs();
        Files.copy(new File(TTNotepadImporter.getUserDBPath(null)).toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(copy.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Without the item table, continuing the import from this copy fails.
        db.execSQL("DROP TABLE item");
        db.close();

        TTImportActivity screen = StartJobsSupport.start(TTImportActivity.class, new Intent(app, TTImportActivity.class)).get();
        StartJobsSupport.tap(screen.findViewById(R.id.unlogin_account_import));
        StartJobsSupport.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok)); // 继续导入
        StartJobsSupport.settle(3000);
        // the screen ended its own import; this one is for tearDown to end
        TTNotepadImporter.beginImport(null, "user", false, null);

        assertEquals(app.getString(R.string.tt_copy_db_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startAfterUpgradeFromVersionOneTenKeepsTheLogin() {
        YNoteApplication app = StartJobsSupport.login();
        // the version that ran before this start, as the app read it from its preferences
        ReflectionHelpers.setField(app, "mLastUsedAppVersion", "1.10.0");
        MainActivity main = StartJobsSupport.start(MainActivity.class, new Intent(app, MainActivity.class)).get();
        Intent next = shadowOf(main).getNextStartedActivity();
        // An earlier last-used version can make MainActivity start DataUpgradeActivity; if it
        // does, that screen is run too, so the login is checked after the upgrade.
        if (next != null && DataUpgradeActivity.class.getName().equals(next.getComponent().getClassName())) {
            StartJobsSupport.start(DataUpgradeActivity.class, next);
            StartJobsSupport.settle(1000);
        }
        // The session set by login must survive the upgrade start, and MainActivity must not
        // finish itself.
        assertEquals("YNOTE_SESS=session-1", app.getYNoteSession());
        assertFalse(main.isFinishing());
    }
}
