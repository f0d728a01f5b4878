package com.youdao.note.activity2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.Note;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.datasource.DataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** Job: open a picture file (png) from the documents: the viewer shows it, no spinner left. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewImageFileTest {

    @Test
    public void downloadedPictureIsShown() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        YNoteApplication app = StartJobsSupport.login();
        DataSource dataSource = app.getDataSource();
        Note note = new Note(false);
        NoteMeta meta = note.getNoteMeta();
        meta.setDomain(1);
        meta.setTitle("beach.png");
        meta.setNoteBook(app.getMobileDefaultFolderId());
        dataSource.insertOrUpdateNote(note, meta.getNoteBook());
        File picture = new File(dataSource.getNoteCache(1).getAbsolutePath(meta.genRelativePath()));
        picture.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        FileOutputStream out = new FileOutputStream(picture);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        Intent intent = new Intent(app, YDocImageFileViewerActivity.class).putExtra("noteid", meta.getNoteId());
        YDocImageFileViewerActivity viewer = StartJobsSupport.start(YDocImageFileViewerActivity.class, intent).get();

        assertFalse(viewer.isFinishing());
        assertEquals("beach.png", viewer.getYNoteTitle());
        assertEquals(View.INVISIBLE, viewer.findViewById(R.id.loading).getVisibility());
    }
}
