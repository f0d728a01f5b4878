/*
 * Holds the state of a handwriting page: the ordered glyph list that the page view lays out, and
 * the pen width. The list mixes real glyph bitmaps with the BLANK_CHARACTER and RETURN_CHARACTER
 * constants, which are told apart by reference, and onDestroy and trash recycle only the real
 * glyphs.
 */
package com.youdao.note.ui.skitch.handwrite;

import android.graphics.Bitmap;

import com.youdao.note.YNoteApplication;
import com.youdao.note.ui.skitch.ISkitchMeta;
import com.youdao.note.ui.skitch.SkitchConsts;

import java.util.ArrayList;
import java.util.List;

public class HandwriteMeta implements ISkitchMeta, SkitchConsts.HandWrite {
    
    private List<Bitmap> wordWidthList = new ArrayList<Bitmap>(); //包括字宽度 白宽度 空行三种
    
    /**
     * Starts from the application setting, and setPaintWidth writes each new width back there as
     * well.
     */
    private float paintWidth = YNoteApplication.getInstance().getHandWritePaintWidth();

    private boolean isNew = true;

    public List<Bitmap> getWordWidthList() {
        return wordWidthList;
    }

    public void setWordWidthList(List<Bitmap> wordWidthList) {
        this.wordWidthList = wordWidthList;
    }

    public float getPaintWidth() {
        return paintWidth;
    }

    public void setPaintWidth(float paintWidth) {
        YNoteApplication.getInstance().setHandWritePaintWidth(paintWidth);
        this.paintWidth = paintWidth;
    }
    
    @Override
    public boolean isNew() {
        return isNew;
    }

    @Override
    public void setIsNew(boolean b) {
        isNew = b;
    }

    /**
     * Recycles the old glyphs, then swaps in a new empty list instead of clearing the old one.
     */
    public void trash() {
        onDestroy();
        wordWidthList = new ArrayList<Bitmap>();
    }

    @Override
    public boolean isEmpty() {
        return wordWidthList == null || wordWidthList.size() == 0;
    }
    
    @Override
    public void onDestroy() {
        for (Bitmap b : wordWidthList) {
            if(b!=BLANK_CHARACTER&&b!=RETURN_CHARACTER)
                b.recycle();
        }
    }

    @Override
    public HandwriteMeta copy() {
        HandwriteMeta meta = new HandwriteMeta();
        meta.setIsNew(isNew);
        meta.setPaintWidth(paintWidth);

        List<Bitmap> list = new ArrayList<Bitmap>();
        for(Bitmap e:wordWidthList){
            list.add(e.copy(e.getConfig(), true));
        }
        meta.setWordWidthList(list);

        return meta;
    }
}
