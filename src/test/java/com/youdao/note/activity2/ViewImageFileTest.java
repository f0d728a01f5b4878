/*
 * Checks that an image stored as a document note opens in YDocImageFileViewerActivity and that its
 * "view original" menu starts ImageViewActivity with the picture's path. Robolectric runs with
 * native graphics, so the test bitmap is actually drawn and compressed into a JPEG. The test
 * stores the note's metadata through DataSource and writes the picture at the cache path that
 * metadata resolves to. It then starts the viewer with the note id, dismisses the warning dialog
 * if one is showing, and inspects the intent the menu tap records.
 */
package com.youdao.note.activity2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.Note;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.datasource.DataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Job: view an image file from the documents list. YDocImageFileViewerActivity shows the picture;
 * "view original" opens it full size in ImageViewActivity.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewImageFileTest {

    @Test
    public void pictureOpensAndShowsFullSize() throws Exception {
        YNoteApplication app = YNoteApplication.getInstance();
        DataSource dataSource = app.getDataSource();
        Note note = new Note(false);
        NoteMeta meta = note.getNoteMeta();
        // The same domain value is passed to getNoteCache below, so the picture is written under
        // the cache the stored metadata names.
        meta.setDomain(1);
        meta.setTitle("beach.jpg");
        meta.setVersion(1);
        meta.setNoteBook(app.getMobileDefaultFolderId());
        dataSource.insertOrUpdateNote(note, meta.getNoteBook());
        // The path comes from the stored metadata and is not chosen freely; the last assertion
        // compares the viewer's "imgPath" extra against it.
        File picture = new File(dataSource.getNoteCache(meta.getDomain()).getAbsolutePath(meta.genRelativePath()));
        // FileOutputStream fails when the parent directories are missing, so they are created
        // first.
        picture.getParentFile().mkdirs();
        // A 300x200 solid-colour bitmap at quality 90 gives a real JPEG file; its pixels are never
        // asserted on.
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        FileOutputStream out = new FileOutputStream(picture);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), YDocImageFileViewerActivity.class);
        intent.putExtra("noteid", meta.getNoteId());
        YDocImageFileViewerActivity activity = Robolectric.buildActivity(YDocImageFileViewerActivity.class, intent)
                .setup().get();
        settle();
        Dialog warning = ShadowDialog.getLatestDialog();
        // The dialog is recognised by its no_more_remind view; when no such dialog is showing, the
        // tap is skipped and the test goes on.
        if (warning != null && warning.isShowing() && warning.findViewById(R.id.no_more_remind) != null) {
            StartJobsSupport.tap(warning.findViewById(R.id.btn_ok));
            settle();
        }

        assertFalse(activity.isFinishing());
        StartJobsSupport.tap(activity.findViewById(R.id.menu_view_ori));
        // Robolectric records the intent passed to startActivity instead of launching it, so the
        // target class and extras can be read here.
        Intent original = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageViewActivity.class.getName(), original.getComponent().getClassName());
        assertEquals(picture.getPath(), original.getStringExtra("imgPath"));
    }

    /**
     * The real 20 ms sleep lets background threads progress; idleFor then runs main-looper work
     * due within the next 100 ms of virtual time.
     */
    private static void settle() throws InterruptedException {
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
