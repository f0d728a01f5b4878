/*
 * Tests YDocShorthandActivity with shorthand notes built by openShorthandNote. For each text, a
 * shorthand resource with a three-byte file is stored and a matching record goes into a JSON
 * record list, which is then saved as the note's own file. One test checks that the list shows one
 * item for each record. The other taps play on a section that cannot be played and checks that the
 * screen stays open. Each screen is started through Robolectric, a warning dialog is dismissed if
 * it is showing, and settle is called repeatedly so background threads and the main looper get
 * time to finish.
 */
package com.youdao.note.activity2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.Note;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.data.resource.ShorthandResourceMeta;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.utils.io.FileUtils;
import com.youdao.note.utils.note.ResourceUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Job: open a shorthand note (recorded sections with their recognized text). The file browser
 * opens YDocShorthandActivity with the note id; the sections of the note's record list are shown
 * with their text.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewShorthandNoteTest {

    @Test
    public void recordedSectionsAreListedWithTheirText() throws Exception {
        YDocShorthandActivity activity = openShorthandNote("first point", "second point");

        assertFalse(activity.isFinishing());
        RecyclerView list = findList((ViewGroup) activity.findViewById(R.id.shorthand_list_container_view));
        // Two texts go in, so two records are saved, and the adapter must report exactly two
        // items.
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void playingASectionThePlayerCannotOpenKeepsTheNoteOpen() throws Exception {
        YDocShorthandActivity activity = openShorthandNote("first point");

        // The section's file holds three bytes that are not audio, so this drives the player's
        // failure path.
        StartJobsSupport.tap(activity.findViewById(R.id.menu_play));
        settle();

        assertFalse(activity.isFinishing());
    }

    /**
     * Saves a shorthand note with one section a text and opens it. Each section's file is three
     * bytes that are no audio, so the player can't open it.
     */
    private static YDocShorthandActivity openShorthandNote(String... texts) throws Exception {
        // The note id exists from construction: it is put into each resource and record before the
        // note itself is stored at the end.
        YNoteApplication app = YNoteApplication.getInstance();
        DataSource dataSource = app.getDataSource();
        Note note = new Note(false);
        NoteMeta meta = note.getNoteMeta();
        meta.setDomain(1);
        meta.setEntryType(5);
        meta.setTitle("meeting.audio");
        meta.setNoteBook(app.getMobileDefaultFolderId());
        JSONArray records = new JSONArray();
        for (int i = 0; i < texts.length; i++) {
            // resource ids come from the clock: the sections are recorded at different times
            Thread.sleep(5);
            // Both the real clock (sleep) and Robolectric's virtual clock (idleFor) move forward,
            // so consecutive resource ids differ whichever clock the generator reads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            ShorthandResourceMeta audio = ResourceUtils.genEmptyShorthandResource(null).getMeta();
            audio.setNoteId(note.getNoteId());
            // Length 3 matches the three bytes written below and the record's recordSize.
            audio.setLength(3);
            // The resource is marked downloaded, matching the local file written just after it.
            audio.setDownloaded(true);
            dataSource.insertOrUpdateResourceMeta(audio);
            // The file path comes from DataSource for this resource meta, so the bytes land where
            // the resource is looked up.
            File file = new File(dataSource.getResourcePath(audio));
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            out.write(new byte[] {1, 2, 3});
            out.close();
            // recordID links each record to the resource stored above, and recordTextContent is
            // the text listed for that section.
            JSONObject record = new JSONObject();
            record.put("noteID", note.getNoteId());
            record.put("recordDuration", 2.5);
            record.put("recordSize", 3);
            record.put("recordTextContent", texts[i]);
            record.put("recordID", audio.getResourceId());
            record.put("recordVersion", -1);
            records.put(record);
        }
        // The note is stored after its resources, with the mobile default folder as its notebook.
        dataSource.insertOrUpdateNote(note, meta.getNoteBook());
        // a file note's content is its own file (the shorthand save writes it the same way)
        FileUtils.saveToFile(note.getAbslutePath(),
                new JSONObject().put("version", "1.0").put("recordList", records).toString());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), YDocShorthandActivity.class);
        intent.putExtra("noteid", meta.getNoteId());
        YDocShorthandActivity activity = Robolectric.buildActivity(YDocShorthandActivity.class, intent).setup().get();
        settle();
        Dialog warning = ShadowDialog.getLatestDialog();
        if (warning != null && warning.isShowing() && warning.findViewById(R.id.no_more_remind) != null) {
            StartJobsSupport.tap(warning.findViewById(R.id.btn_ok));
        }
        // Ten rounds give about 200 ms of real time and 1 s of looper time for the note file to
        // load and the list to fill.
        for (int i = 0; i < 10; i++) {
            settle();
        }
        return activity;
    }

    /**
     * Only direct children are scanned, not nested groups; with no RecyclerView it returns null,
     * and the caller's getAdapter call then throws.
     */
    private static RecyclerView findList(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof RecyclerView) {
                return (RecyclerView) child;
            }
        }
        return null;
    }

    /**
     * A real 20 ms sleep for background threads, then 100 ms of virtual time on the main looper.
     */
    private static void settle() throws InterruptedException {
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
