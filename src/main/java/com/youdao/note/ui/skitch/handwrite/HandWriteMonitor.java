/*
 * Decides when a handwritten character is complete and hands it on. touch() gets each touch
 * action: the first one after a finished character starts a new one through the writer's
 * onStartWrite, ACTION_UP schedules a delayed finish, and ACTION_DOWN cancels it, so strokes in
 * quick succession stay one character. When the finish runs, innerFinishWrite asks the writer for
 * the character, whose callback adds it to the canvas, then calls onFinishWrite.
 * finishGetCharacter clears the started flag so the next touch opens a new character, and
 * setActive(false) makes touch() do nothing.
 */
package com.youdao.note.ui.skitch.handwrite;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;

import com.youdao.note.data.resource.HandwriteCharacter;
import com.youdao.note.utils.L;

public class HandWriteMonitor {

    private static final long DEFAULT_DELAY_TIME = 300L; // 默认延迟毫秒
    private static final int MESSAGE_FINISH_WRITE = 1;
    private static final int MESSAGE_FINISH_GETCHARACTER = 2;

    private IHandWrite mCanvas = null;
    private IWrite mWriter = null;

    private long mDelayTime = DEFAULT_DELAY_TIME;

    private boolean mWriteStarted = false;

    private boolean mActive = true; // 是否响应各种操作

    public HandWriteMonitor(IHandWrite handWriteCanvas, IWrite writer) {
        mCanvas = handWriteCanvas;
        mWriter = writer;
    }

    /**
     * Adds the finished character to the current canvas, but skips it when its bitmap is null or
     * already recycled.
     */
    private IWrite.IGetBitmap mBitmapGetter = new IWrite.IGetBitmap() {
        @Override
        public void onBitmapObtained(HandwriteCharacter hc) {
            Bitmap reference = hc.getBitmap();
            if(reference != null && !reference.isRecycled()) {
                mCanvas.addCharacter(hc);    
            }
        }
    };

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            L.d(HandWriteMonitor.this, "handler.handleMessage() called, msg=" + msg);
            switch(msg.what) {
                case MESSAGE_FINISH_WRITE :
                    innerFinishWrite();
                    break;
                case MESSAGE_FINISH_GETCHARACTER:
                    innerFinishGetCharacter();
                    break;
                default:
                    break;
            }
            L.d(HandWriteMonitor.this, "handler.handleMessage() out");    
        }
    };

    /**
     * Finishes at once only while a delayed finish is still queued, meaning the pen was lifted and
     * the delay has not yet run out; otherwise it does nothing.
     */
    public void checkAndFinishWrite() {
        if(handler.hasMessages(MESSAGE_FINISH_WRITE)) {
            finishWrite(); //如果当前有这个消息
        }
    }

    /** 手工调用强制结束写字 */
    public void finishWrite() {
        L.d(this, "finishWrite() called");
        // Drops the queued finish first, so the character is not requested a second time when the
        // timer would have fired.
        handler.removeMessages(MESSAGE_FINISH_WRITE);

        // 直接触发getCharacter操作
        innerFinishWrite();
        L.d(this, "finishWrite() out");
    }

    /** 当bitmap建立完成时调用 */
    public void finishGetCharacter() {
        L.d(this, "finishGetCharacter() called");
        // Clears the flag right away and also queues a message that clears it again on the
        // handler's thread; the next touch removes that message when it starts a new character.
        handler.sendEmptyMessage(MESSAGE_FINISH_GETCHARACTER);
        mWriteStarted = false;
    }

    private void innerFinishGetCharacter() {
        mWriteStarted = false; //确认真的完成了mBitmapGetter,才能开始新的一轮记录
    }
    
    private void innerFinishWrite() {
        L.d(this, "innerFinishWrite called");
        mWriter.getCharacter(mBitmapGetter);
        mWriter.onFinishWrite();
        L.d(this, "innerFinishWrite out");
    }

    public void setHandWriteCanvas(IHandWrite handWriteCanvas) {
        mCanvas = handWriteCanvas;
    }

    public void setDelayTime(long time) {
        mDelayTime = time;
    }

    public boolean writeStarted() {
        return mWriteStarted;
    }

    /** 触摸事件检测 */
    public void touch(int action, IWrite.RangeTracker tracker) {
        L.d(this, "touch() called, mWriteStarted=" + mWriteStarted + " mActive=" + mActive);
        if(!mActive) {
            L.d(this, "ignore touch() call, while mActive=" + mActive);
            return;
        }
        
        L.e(this, "range " + tracker.mRange + "--------" + tracker.mWriteRange);
        if(!mWriteStarted) {//第一次被touch
            handler.removeMessages(MESSAGE_FINISH_GETCHARACTER);
            mWriteStarted = true;
            mWriter.onStartWrite();
        }

        if (action == MotionEvent.ACTION_UP) {
            // 抬起后延迟结束本次书写，书写范围较小时等待时间加长
            handler.removeMessages(MESSAGE_FINISH_WRITE);
            handler.sendMessageDelayed(
                    handler.obtainMessage(MESSAGE_FINISH_WRITE), getDelayTime(tracker));
        } else if(action == MotionEvent.ACTION_DOWN) {
            handler.removeMessages(MESSAGE_FINISH_WRITE);
        }
        L.d(this, "touch() out");
    }
    
    /**
     * Waits longer when the written area is small. If the stroke's rightmost or lowest point stays
     * within the first half of the tracker's mRange, the delay doubles, capped at 1000 ms. With
     * the default 300 ms, mRange.right 800 and mWriteRange.right 300, 400 > 300, so the result is
     * min(600, 1000) = 600.
     */
    private long getDelayTime(IWrite.RangeTracker tracker) {
        if( tracker.mRange.right / 2f > tracker.mWriteRange.right ||
                tracker.mRange.bottom / 2f > tracker.mWriteRange.bottom) {
            return Math.min(2 * mDelayTime, 1000);
        }
        return mDelayTime;
    }

    public void setActive(boolean active) {
        mActive = active;
    }

    public boolean isActive() {
        return mActive;
    }
}
