/*
 * Checks ImageUtils.Size.computeHighResImageSize against real PNG files written to a temporary
 * folder. An image whose longer side is over 1600 is scaled so that side becomes 1600, keeping the
 * aspect ratio; smaller images keep their size.
 */
package com.youdao.note.utils.image;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** The size rule that the scan preview uses for the high-resolution image it uploads. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageSizeRulesTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Writes a blank RGB_565 PNG of the given size; native graphics mode makes compress write a
     * real PNG whose header holds these dimensions.
     */
    private String png(int width, int height) throws Exception {
        File file = mFolder.newFile(width + "x" + height + ".png");
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file.getPath();
    }

    @Test
    public void highResSizeCapsTheLongerSideAt1600() throws Exception {
        ImageUtils.Size wide = ImageUtils.Size.computeHighResImageSize(png(3000, 2000));
        assertEquals(1600, wide.width);
        // 3000×2000 scaled by 1600/3000 gives a height of 1066.67, which is truncated to 1066, not
        // rounded up.
        assertEquals(1066, wide.height);
        ImageUtils.Size square = ImageUtils.Size.computeHighResImageSize(png(2000, 2000));
        assertEquals(1600, square.width);
        assertEquals(1600, square.height);
        ImageUtils.Size small = ImageUtils.Size.computeHighResImageSize(png(800, 1200));
        // 800×1200 has its longer side, 1200, under 1600, so neither side changes.
        assertEquals(800, small.width);
        assertEquals(1200, small.height);
    }
}
