/*
 * Starts the QR share screen with a note name and a link, waits for the code image, then decodes
 * the shown bitmap with ZXing to check it carries exactly that link. Native graphics mode gives
 * the bitmap real pixels, which the decoder needs.
 */
package com.youdao.note.activity2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.youdao.corp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Job: share a note's link as a QR code (QRShareActivity, as YDocCommonSharer starts it). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QRShareTest {

    @Test
    public void showsQrCodeOfTheLink() throws Exception {
        String link = "http://note.example/s/abc123";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QRShareActivity.class);
        intent.putExtra("extra_name", "My note");
        intent.putExtra("extra_link", link);
        intent.putExtra("key_is_from_ydoc", true);
        QRShareActivity activity = Robolectric.buildActivity(QRShareActivity.class, intent).setup().get();
        // The code image is set after setup, so its drawable can be null at first. The loop polls
        // up to 250 times with a 20 ms sleep and a looper idle each, about 5 s in all.
        for (int i = 0; i < 250 && ((ImageView) activity.findViewById(R.id.qrcode_image)).getDrawable() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals("My note", ((TextView) activity.findViewById(R.id.file_name)).getText().toString());
        // The cast relies on the screen setting a BitmapDrawable on the image.
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) activity.findViewById(R.id.qrcode_image)).getDrawable();
        assertNotNull(drawable);
        Bitmap bitmap = drawable.getBitmap();
        // getPixels fills width × height ARGB ints row by row, with the width as the stride.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // HybridBinarizer turns the luminance into black and white. QRCodeReader throws if it
        // finds no code, which fails the test.
        String decoded = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        assertEquals(link, decoded);
    }
}
