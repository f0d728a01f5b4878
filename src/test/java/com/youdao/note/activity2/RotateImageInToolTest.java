/*
 * Writes a 300×200 green JPEG to the cache directory and starts ImageToolActivity with its uri, a
 * result uri and a PIC_GORM of 1. It then taps rotate clockwise and done, and checks the result:
 * the returned uri, the orientation read from the saved file, and the decoded size. The 200 ms
 * idles after setup and after rotating let the tool load the picture and apply the turn before the
 * next tap.
 */
package com.youdao.note.activity2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.youdao.corp.R;
import com.youdao.note.utils.image.ImageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Job: turn a picture before it goes into a note. ImageNoteActivity opens the image tool with the
 * picture and a result file; "rotate clockwise" then "done" hands back a result that shows turned.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RotateImageInToolTest {

    @Test
    public void rotatedPictureComesBackTurned() throws Exception {
        // External storage reports as mounted for this run.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File picture = new File(dir, "wide.jpg");
        // The picture is wide, so a quarter turn shows as swapped sides: 300×200 must come back as
        // 200 wide and 300 high.
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        FileOutputStream out = new FileOutputStream(picture);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        File result = new File(dir, "result.jpg");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageToolActivity.class);
        intent.putExtra("com.youdao.note.image.IMAGE_URI", Uri.fromFile(picture));
        intent.putExtra("com.youdao.note.image.RESULT_IMAGE_URI", Uri.fromFile(result));
        intent.putExtra("com.youdao.note.image.PIC_GORM", 1);
        // setup() runs the tool through create, start and resume, as a launch would.
        ImageToolActivity tool = Robolectric.buildActivity(ImageToolActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        StartJobsSupport.tap(tool.findViewById(R.id.rotate_clockwise));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        StartJobsSupport.tap(tool.findViewById(R.id.completed));

        assertTrue(tool.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(tool).getResultCode());
        Uri saved = shadowOf(tool).getResultIntent().getData();
        assertEquals(Uri.fromFile(result), saved);
        // ImageUtils reads the turn from the saved file as 90 degrees.
        assertEquals(90, ImageUtils.getOrientationDegree(saved.getPath()));
        // The decoded bitmap has width and height swapped, so the turn is applied to how the
        // picture shows.
        Bitmap shown = ImageUtils.getBitmapFromUri(saved, true);
        assertEquals(200, shown.getWidth());
        assertEquals(300, shown.getHeight());
        // the picture picked from the album is left as it was
        assertEquals(0, ImageUtils.getOrientationDegree(picture.getPath()));
    }
}
