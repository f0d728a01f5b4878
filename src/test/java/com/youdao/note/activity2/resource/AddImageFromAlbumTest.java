/*
 * Robolectric test of picking a picture from the album for a note. Robolectric records started
 * activities without running them, so the test plays each hop by hand. It writes a 300 by 200 JPEG
 * to shadow storage and starts the picture screen with ACTION_GET_CONTENT. It then reads the album
 * intent and feeds back a result with the picture's path, builds the image tool from its intent,
 * taps done, and hands the tool's result back. At the end the picture screen must finish with an
 * image resource meta of the picture's size, whose file exists while the album file stays in
 * place.
 */
package com.youdao.note.activity2.resource;

import static org.junit.Assert.assertEquals;
import com.youdao.note.activity2.StartJobsSupport;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.AlbumListActivity;
import com.youdao.note.activity2.ImageToolActivity;
import com.youdao.note.data.resource.ImageResourceMeta;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

/**
 * Job: insert a picture from the album into a note. The editor starts ImageNoteActivity with
 * ACTION_GET_CONTENT; it opens the album, hands the picked picture to the image tool, and returns
 * the saved image resource.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddImageFromAlbumTest {

    @Test
    public void pickedPictureComesBackAsImageResource() throws Exception {
        // The shadow storage state is set to mounted, so code that checks the storage state treats
        // it as available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/beach.jpg");
        picture.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        FileOutputStream out = new FileOutputStream(picture);
        // Only the pixel size matters here: the returned meta must report these 300 by 200 pixels.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();

        Intent start = new Intent(RuntimeEnvironment.getApplication(), ImageNoteActivity.class);
        start.setAction(Intent.ACTION_GET_CONTENT);
        start.putExtra("ownerId", "note-1");
        ImageNoteActivity imageNote = Robolectric.buildActivity(ImageNoteActivity.class, start).setup().get();
        // A first start may show the use-warning dialog, which must be accepted before the album
        // is opened.
        acceptUseWarning();

        // the album is opened; the user picks the picture there
        ShadowActivity.IntentForResult album = shadowOf(imageNote).getNextStartedActivityForResult();
        assertEquals(AlbumListActivity.class.getName(), album.intent.getComponent().getClassName());
        assertEquals(Intent.ACTION_GET_CONTENT, album.intent.getAction());
        // The request code is also carried as the "request_code" extra, here 6.
        assertEquals(6, album.intent.getIntExtra("request_code", 0));
        Intent picked = new Intent();
        ArrayList<String> paths = new ArrayList<String>();
        paths.add(picture.getPath());
        // The picked paths go under this key as a list. This list holds one path.
        picked.putExtra("com.youdao.note.key.ImageList", paths);
        // Delivers the result as if the album activity had finished with it.
        shadowOf(imageNote).receiveResult(album.intent, Activity.RESULT_OK, picked);

        // the image tool shows it; the user taps done
        ShadowActivity.IntentForResult tool = shadowOf(imageNote).getNextStartedActivityForResult();
        assertEquals(ImageToolActivity.class.getName(), tool.intent.getComponent().getClassName());
        ImageToolActivity imageTool = Robolectric.buildActivity(ImageToolActivity.class, tool.intent).setup().get();
        // Lets the tool load the picture before done is tapped.
        settle();
        StartJobsSupport.tap(imageTool.findViewById(R.id.completed));
        assertTrue(imageTool.isFinishing());
        // Forwards whatever result code and intent the tool set when it finished.
        shadowOf(imageNote).receiveResult(tool.intent, shadowOf(imageTool).getResultCode(),
                shadowOf(imageTool).getResultIntent());
        // Up to 50 rounds, each a 20 ms sleep plus 100 ms of looper time. The picture screen
        // finishes only after the resource has been saved.
        for (int i = 0; i < 50 && !imageNote.isFinishing(); i++) {
            settle();
        }

        assertTrue(imageNote.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(imageNote).getResultCode());
        ImageResourceMeta meta = (ImageResourceMeta) shadowOf(imageNote).getResultIntent()
                .getSerializableExtra("resourceMeta");
        assertNotNull(meta);
        // The meta carries the source bitmap's size, 300 by 200.
        assertEquals(300, meta.getWidth());
        assertEquals(200, meta.getHeight());
        // The resource's file is found through the data source's path for this meta.
        File stored = new File(YNoteApplication.getInstance().getDataSource().getResourcePath(meta));
        assertTrue(stored.exists());
        // the album's picture stays where it was
        assertTrue(picture.exists());
    }

    /** On a first start the user accepts the use-warning dialog with its OK button. */
    private static void acceptUseWarning() throws Exception {
        // Gives the dialog a chance to appear before it is looked up.
        settle();
        Dialog warning = ShadowDialog.getLatestDialog();
        // Only the use-warning dialog has a no_more_remind view. No dialog, a hidden one or any
        // other dialog is left untouched.
        if (warning != null && warning.isShowing() && warning.findViewById(R.id.no_more_remind) != null) {
            StartJobsSupport.tap(warning.findViewById(R.id.btn_ok));
            settle();
        }
    }

    private static void settle() throws InterruptedException {
        // The real sleep gives background threads time to post their results. idleFor then
        // advances the main looper's clock by 100 ms and runs every task due by then.
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
