package com.youdao.note.v4.ttnotepad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.youdao.note.YNoteApplication;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.utils.io.FileUtils;
import com.youdao.note.utils.note.ResourceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * Job: import the notes of the notepad app (TTImportActivity's task: beginImport, doImport,
 * endImport). The rows of the notepad database are read with the importer's own queries and
 * converted; the generator then stores the attachments. The note body itself is written through
 * the native YNoteFileHelper (not loadable here), so a test cannot see the finished note.
 */
@RunWith(RobolectricTestRunner.class)
public class TTNotepadImportTest {

    private static final byte[] AUDIO = {1, 2, 3, 4, 5};

    @Before
    public void setUp() throws Exception {
        File noteDir = new File(TTNotepadImporter.getUserDirPath(null), "notes/1");
        noteDir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(noteDir, "rec.amr"));
        out.write(AUDIO);
        out.close();
        // The import works on its copy of the notepad database (the "continue" path).
        File copy = new File(TTNotepadImporter.getUserDBCopyPath(null, "user", false));
        copy.getParentFile().mkdirs();
        copy.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(copy, null);
        db.execSQL("CREATE TABLE book (_id INTEGER PRIMARY KEY, folder_id INTEGER, type INTEGER, subject TEXT,"
                + " modify_time INTEGER, description TEXT, store_path TEXT, remind_time_long INTEGER,"
                + " remind_pattern TEXT, completeFlag INTEGER, importantFlag TEXT, startTime TEXT, endTime TEXT)");
        db.execSQL("CREATE TABLE sync_info (_id INTEGER PRIMARY KEY, ref_id INTEGER, type INTEGER, dirty INTEGER, active INTEGER)");
        db.execSQL("CREATE TABLE folder (_id INTEGER PRIMARY KEY, name TEXT)");
        db.execSQL("CREATE TABLE common_note (_id INTEGER PRIMARY KEY, bookid INTEGER, content TEXT)");
        db.execSQL("CREATE TABLE gps_address (_id INTEGER PRIMARY KEY, bookid INTEGER, address TEXT)");
        db.execSQL("CREATE TABLE label_book (_id INTEGER PRIMARY KEY, book_id INTEGER, label_id INTEGER)");
        db.execSQL("CREATE TABLE label (_id INTEGER PRIMARY KEY, label_name TEXT, label_type INTEGER)");
        db.execSQL("INSERT INTO folder VALUES (3, 'Travel')");
        db.execSQL("INSERT INTO book (_id, folder_id, type, subject, modify_time, store_path, completeFlag, importantFlag)"
                + " VALUES (7, 3, 0, 'Trip', 1000, 'notes/1/', 4, '3')");
        db.execSQL("INSERT INTO book (_id, folder_id, type, subject, modify_time, store_path)"
                + " VALUES (8, 3, 0, 'Not synced', 1000, 'notes/2/')");
        db.execSQL("INSERT INTO sync_info VALUES (1, 7, 1, 1, 1)");
        db.execSQL("INSERT INTO sync_info VALUES (2, 8, 1, 1, 0)");
        db.execSQL("INSERT INTO common_note VALUES (1, 7, 'pack [seq_01] bags<audio src=\"rec.amr\" name=\"memo\"/>')");
        db.execSQL("INSERT INTO common_note VALUES (2, 8, 'x')");
        db.execSQL("INSERT INTO label VALUES (5, 'holiday', 1)");
        db.execSQL("INSERT INTO label_book VALUES (1, 7, 5)");
        db.close();
        TTNotepadImporter.beginImport(null, "user", false, null);
    }

    @After
    public void tearDown() {
        TTNotepadImporter.endImport();
        TTLabelMap.clean();
        TTNotebookMap.clean();
    }

    private TTConvertedSource readCommonNote() {
        TTCommonBatchesImporter importer = new TTCommonBatchesImporter();
        SQLiteDatabase db = TTNotepadImporter.getReadWriteDatabase();
        Cursor ids = db.rawQuery(importer.getAllIdsQuary("_id"), null);
        assertEquals("only the synced, active note", 1, ids.getCount());
        ids.moveToFirst();
        String id = ids.getString(0);
        ids.close();
        Cursor rows = db.rawQuery(importer.getBatchesInfoQuary("_id", id), null);
        assertTrue(rows.moveToFirst());
        TTBaseBatchesImporter.TTCursorFromConverable meta = importer.getCursorFromConvertable();
        meta.setFromCursor(rows);
        rows.close();
        return meta.convert();
    }

    @Test
    public void importsNoteWithFolderLabelAndAttachment() throws Exception {
        TTConvertedSource source = readCommonNote();

        assertEquals("Trip", source.getTitle());
        assertEquals("Travel", source.getNotebookName());
        assertArrayEquals(new String[] {"#holiday#"}, source.getAllLabels());
        assertTrue(source.getContent(), source.getContent().startsWith("pack * bags%s\n"));
        assertArrayEquals(new String[] {"memo.amr"}, source.getAllResMsg());
        assertArrayEquals(new String[] {"rec.amr"}, source.getAllResPaths());

        DataSource dataSource = YNoteApplication.getInstance().getDataSource();
        try {
            new TTImportNoteGenerator().generatorFromTTNote(new TTConvertedSource[] {source});
        } catch (UnsatisfiedLinkError e) {
            // The note body store is native; the attachments are stored before it is reached.
        }

        // The attachment is copied into the resource folder (its row goes back with the note's
        // transaction).
        File root = new File(dataSource.getResourcePath(ResourceUtils.genEmptyResourceMeta(4, null))).getParentFile();
        assertEquals(1, countCopies(root));
    }

    private static int countCopies(File dir) throws Exception {
        int copies = 0;
        for (File file : dir.listFiles()) {
            if (file.isDirectory()) {
                copies += countCopies(file);
            } else if (Arrays.equals(AUDIO, java.nio.file.Files.readAllBytes(file.toPath()))) {
                copies++;
            }
        }
        return copies;
    }

}
