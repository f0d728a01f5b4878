/*
 * Groups touch events into strokes for one handwritten character and crops a rendered bitmap to
 * the horizontal span they covered, so events must be added before setCharacterFromBitmap;
 * releaseCharacter recycles the crop.
 */
package com.youdao.note.ui.skitch.handwrite.character;

import android.graphics.Bitmap;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

public class HandWriteGLCharacter {
    private static final int EMPTY_X = -1;

    private Bitmap mCharacter = null;
    private List<ArrayList<MotionEvent>> mStrokeList = new ArrayList<ArrayList<MotionEvent>>();
    private ArrayList<MotionEvent> mStroke = new ArrayList<MotionEvent>();

    private double mRightMost = EMPTY_X;
    private double mLeftMost = EMPTY_X;

    /**
     * The ACTION_UP event joins the open stroke before closing it into the list, and every event
     * widens the recorded x range.
     */
    public void addEvent(MotionEvent event) {
        mStroke.add(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            mStrokeList.add(mStroke);
            mStroke = new ArrayList<MotionEvent>();
        }

        double x = event.getX();
        if (mLeftMost == EMPTY_X || x < mLeftMost) {
            mLeftMost = x;
        }
        if (mRightMost == EMPTY_X || x > mRightMost) {
            mRightMost = x;
        }
    }

    public Bitmap getmCharacter() {
        return mCharacter;
    }

    public void setCharacterFromBitmap(Bitmap bitmap) {
        // Pads the x range by 50 px per side, clamped to the bitmap, at full height: x from 100 to
        // 300 on a 1080-wide bitmap crops columns 50 to 350.
        int leftX = (int)(mLeftMost - 50);
        if (leftX < 0 || mLeftMost == EMPTY_X) {
            leftX = 0;
        }

        int rightX = (int)(mRightMost + 50);
        if (rightX > bitmap.getWidth() || mRightMost == EMPTY_X) {
            rightX = bitmap.getWidth();
        }

        mCharacter = Bitmap.createBitmap(bitmap, leftX, 0, rightX - leftX, bitmap.getHeight());
    }

    public void releaseCharacter() {
        if(mCharacter != null) {
            mCharacter.recycle();
            mCharacter = null;
        }
    }

    public List<ArrayList<MotionEvent>> getmStrokeList() {
        return mStrokeList;
    }
}
