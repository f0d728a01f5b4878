/*
 * Shared sketch constants, most of them read from the application's dimension resources when the
 * interface is first initialized, so the application instance must exist by then. HandWrite holds
 * handwriting metrics rounded to whole pixels, mode codes and two shared bitmaps. Doodle holds the
 * doodle default color. Both nested interfaces extend the outer one, so implementers use every
 * value unqualified.
 */
package com.youdao.note.ui.skitch;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;

public interface SkitchConsts {

    /**
     * getDimension returns unrounded pixel floats, unlike the getDimensionPixelSize values in
     * HandWrite.
     */
    float DEFAULT_PAINT_WIDTH = YNoteApplication.getInstance().getResources().getDimension(R.dimen.skitch_default_paint_width);

    float DEFAULT_PAD_PAINT_WIDTH = YNoteApplication.getInstance().getResources().getDimension(R.dimen.paint_size_2);
    
    float MIN_PAINT_WIDTH = YNoteApplication.getInstance().getResources().getDimension(R.dimen.skitch_min_paint_width);

    float MAX_PAINT_WIDTH = YNoteApplication.getInstance().getResources().getDimension(R.dimen.skitch_max_paint_width);

    float SLIDER_H = YNoteApplication.getInstance().getResources().getDimension(R.dimen.skitch_slider_height);

    float SLIDER_L_PAD = YNoteApplication.getInstance().getResources().getDimension(R.dimen.skitch_slider_left_pad);

    float SLIDER_R_PAD = YNoteApplication.getInstance().getResources().getDimension(R.dimen.skitch_slider_right_pad);

    float SLIDER_BG_H = YNoteApplication.getInstance().getResources().getDimension(R.dimen.skitch_slider_background_height);
    
    interface HandWrite extends SkitchConsts {
        /**
         * The word height comes from the application rather than from resources, and it is fixed
         * once this interface is initialized.
         */
        public static final int WORD_HEIGHT = YNoteApplication.getInstance().getHandwriteWordHeight();

        public static final int CHARACTER_WORD_HEIGHT = 80;

        public static final int BLANK_WIDTH = YNoteApplication.getInstance().getResources()
                .getDimensionPixelSize(R.dimen.handwrite_blank_width);

        public static final int PADDING_TOP = YNoteApplication.getInstance().getResources()
                .getDimensionPixelSize(R.dimen.handwrite_padding_top);

        public static final int PADDING_BOTTOM = YNoteApplication.getInstance().getResources()
                .getDimensionPixelSize(R.dimen.handwrite_padding_bottom);

        /**
         * SPACING is kept out of LINE_HEIGHT, which sums only PADDING_TOP, WORD_HEIGHT and
         * PADDING_BOTTOM; for example 6 + 60 + 6 gives a line height of 72 pixels before any
         * spacing.
         */
        public static final int SPACING = YNoteApplication.getInstance().getResources()
                .getDimensionPixelSize(R.dimen.handwrite_spacing);

        // 不包括spacing
        public static final int LINE_HEIGHT = PADDING_TOP + WORD_HEIGHT + PADDING_BOTTOM;

        /**
         * Read as a rounded pixel int but stored as a float.
         */
        public static final float HEADER_W = YNoteApplication.getInstance().getResources()
                .getDimensionPixelSize(R.dimen.handwrite_header_width);

        public static final int LINE_COLOR = Color.parseColor("#CCCBCC");

        public static final int LINE_STROKE = YNoteApplication.getInstance().getResources()
                .getDimensionPixelSize(R.dimen.handwrite_line_stroke);

        /**
         * A single shared BLANK_WIDTH by WORD_HEIGHT bitmap; a freshly created ARGB_8888 bitmap
         * starts fully transparent.
         */
        public static final Bitmap BLANK_CHARACTER = Bitmap.createBitmap(BLANK_WIDTH, WORD_HEIGHT, Bitmap.Config.ARGB_8888);

        /**
         * A separate one-pixel shared bitmap instance.
         */
        public static final Bitmap RETURN_CHARACTER = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

        public static final int DEFAULT_DENSITY = 400;

        /**
         * EditorWriteViewLayout compares the application's handwrite mode with MODE_GL and picks
         * the normal view for any other value.
         */
        public static final int MODE_NORMAL = 0;

        public static final int MODE_GL = 1;
        
		public static final long MODE_TIME_THRESHOLD = 60;
		
		
		public static final int GLNOTEX = 0;
		
		public static final int GLFAST = 1;
		
		public static final int GLSLOW = 2;
    }

    interface Doodle extends SkitchConsts {
        /**
         * DoodleMeta starts each new doodle with this color.
         */
        int DEFAULT_PAINT_COLOR = 0;
    }
}
