/*
 * Lays out a list of handwritten character bitmaps as wrapped rows in one image, and ties
 * handwrite resources to the handwrite local cache. drawHandwrites walks the same list twice. The
 * first pass measures the widest row and the total height, and the second draws each glyph into a
 * bitmap of that size. Both passes must keep identical wrapping rules, or glyphs land outside the
 * measured bitmap.
 */
package com.youdao.note.data.resource;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.youdao.note.YNoteApplication;
import com.youdao.note.datasource.localcache.AbstractLocalCache;
import com.youdao.note.ui.skitch.SkitchConsts;

import java.util.List;

public class HandwriteResource extends AbstractImageResource<HandwriteResourceMeta> {

    // 手写文字图片大小
    private static final int charater_height = 80;
    public static final int backgroud = 0x00000000;
    
    /**
     * Each row holds exactly one scaled glyph, so row height equals glyph height.
     */
    private static final int row_height = charater_height;

    // 文字间距
    private static final int spacing = 0; 
    
    /**
     * Read once at class load, so the application instance must exist before this class is first
     * touched.
     */
    private static final float densityDpi = YNoteApplication.getInstance().getDisplayMetrics().densityDpi;

    private static final int line_stroke = SkitchConsts.HandWrite.LINE_STROKE;
    private static final int padding_bottom = SkitchConsts.HandWrite.PADDING_BOTTOM; // 上下两行间距
    private static final int padding_top = SkitchConsts.HandWrite.PADDING_TOP;


    /**
     * Maximum row width before wrapping, using float division: a 1080-pixel screen at 480 dpi
     * gives 1078 * 400 / 480 = 898 after truncation.
     */
    public static final int bound_width = (int) ((YNoteApplication.getInstance()
            .getScreenWidth() - 2) * 400 / densityDpi);

    public HandwriteResource() {
    }

    public HandwriteResource(HandwriteResourceMeta handwriteResourceMeta) {
        super(handwriteResourceMeta);
    }

    @Override
    protected AbstractLocalCache getLocalCache() {
        return YNoteApplication.getInstance().getDataSource().getHandwriteCache();
    }

    /**
     * 根据手写字列表绘制出Bitmap
     */
    public static Bitmap drawHandwrites(List<HandwriteCharacter> list) {
        // 计算Bitmap大小
        int bound_height = padding_top + charater_height;
        // maxWidth tracks the widest finished row, and width is the running width of the current
        // row.
        int maxWidth = 0, width = 0;
        for (HandwriteCharacter character : list) {
            // 换行
            if (character.getCharacterType() == HandwriteCharacter.TYPE_RETURN) {
                // An explicit return closes the row and adds one full row pitch of padding_top +
                // padding_bottom + row_height, matching the draw pass.
                bound_height += padding_top;
                bound_height += padding_bottom + row_height;
                if (maxWidth < width)
                    maxWidth = width;
                width = 0;
                continue;
            }

            Bitmap c = character.getBitmap();
            // A glyph that would overflow bound_width starts a new row. This also fires on an
            // empty row, so a glyph wider than bound_width gets an empty row above it.
            if (width + spacing + getCharWidth(c) > bound_width) {
                // 换行
                bound_height += padding_top;
                bound_height += padding_bottom + row_height;

                if (maxWidth < width)
                    maxWidth = width;
                width = 0;
            }
            width += spacing + getCharWidth(c);
        }

        // The last row is never closed by a wrap, so its width is folded in here.
        if (maxWidth < width) {
            maxWidth = width;
        }
        bound_height += padding_bottom;
        // An empty list, or one holding only returns, leaves maxWidth at 0, which createBitmap
        // rejects, so callers need at least one glyph.
        Bitmap bm = Bitmap.createBitmap(maxWidth, bound_height, Bitmap.Config.ARGB_8888);
        bm.eraseColor(backgroud);
        Canvas canvas = new Canvas(bm);
        Paint p = new Paint();
        p.setStrokeWidth(line_stroke);
        p.setAntiAlias(true);
        p.setColor(Color.BLACK);

        // top is the bottom edge of the current row, and each glyph fills the charater_height band
        // just above it.
        int top = padding_top + charater_height; // 当前行字的底的位置
        int left = 0;
        for (HandwriteCharacter character : list) {
            // 换行
            if (character.getCharacterType() == HandwriteCharacter.TYPE_RETURN) {
                top += padding_bottom;
                top += padding_top + row_height;
                left = 0;
                continue;
            }

            Bitmap c = character.getBitmap();
            if (left + spacing + getCharWidth(c) > bound_width) {
                left = 0;
                // 换行
                top += padding_bottom;
                top += padding_top + row_height;
            }
            // For the first glyph of the first row this is (0, padding_top) to (getCharWidth(c),
            // padding_top + 80), and the source bitmap is scaled into it.
            Rect rec = new Rect(left, top - charater_height, left + getCharWidth(c), top);
            canvas.drawBitmap(c, null, rec, p);
            left += spacing + getCharWidth(c);
        }
        return bm;
    }

    private static int getCharWidth(Bitmap c) {
        // Keeps the aspect ratio at a fixed height of 80: a 40x20 bitmap gives 40 * 80 / 20 = 160.
        // The bitmap must have a non-zero height.
        return c.getWidth() * charater_height / c.getHeight();
    }
}
