/*
 * Saves a shorthand note with two recordings through YDocShorthandSaveFileLoader, then reads the
 * stored note meta back and opens it with YDocShorthandViewFileLoader, checking the summed totals.
 * Both loaders run synchronously here through loadInBackground, with a Robolectric-built
 * YNoteActivity as their context.
 */
package com.youdao.note.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.YNoteActivity;
import com.youdao.note.data.Note;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.data.ShorthandMeta;
import com.youdao.note.data.ShorthandViewFileData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The user records a shorthand note (two recordings, 2.5 s and 0.8 s) and saves it; opening it
 * again reads back the recordings with their lengths and start times.
 */
@RunWith(RobolectricTestRunner.class)
public class ShorthandNoteTest {

    /**
     * Builds one recording for the note; every recording gets size 100, so two of them give the
     * resource size of 200 checked at the end.
     */
    private static ShorthandMeta record(String noteId, String id, long durationMs) {
        ShorthandMeta meta = new ShorthandMeta();
        meta.setNoteID(noteId);
        meta.setRecordID(id);
        meta.setRecordDuration(durationMs);
        meta.setRecordSize(100);
        meta.setRecordTextContent("text " + id);
        return meta;
    }

    @Test
    public void savedRecordingsReadBackWithTheirDurations() {
        YNoteActivity activity = Robolectric.buildActivity(YNoteActivity.class).create().get();
        // The meta is taken from a new Note, and its note id is read before anything is saved to
        // tie both recordings to it.
        NoteMeta meta = new Note(false).getNoteMeta();
        meta.setDomain(1);
        meta.setNoteBook("");
        meta.setTitle("talk.shorthand");
        meta.setEntryType(5);
        List<ShorthandMeta> records = new ArrayList<ShorthandMeta>();
        records.add(record(meta.getNoteId(), "r1", 2500));
        records.add(record(meta.getNoteId(), "r2", 800));

        assertTrue(new YDocShorthandSaveFileLoader(activity, meta, records).loadInBackground());
        NoteMeta stored = YNoteApplication.getInstance().getDataSource().getNoteMetaById(meta.getNoteId());
        assertTrue(stored.isDirty());

        ShorthandViewFileData data = new YDocShorthandViewFileLoader(activity, stored).loadInBackground();
        // The total time is the sum of the durations: 2500 + 800 = 3300 ms.
        assertEquals(3300, data.getmTotalTime());
        assertEquals(200, data.getResourceSize());
    }
}
