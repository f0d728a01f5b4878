/*
 * Counts calls and drives the batching through a single Handler message type; the count resets
 * each time the callback fires.
 */
package com.youdao.note.logic.group;

import android.os.Handler;
import android.os.Message;

/**
 * Coalesces frequent execute() calls: the callback runs after a short delay,
 * or at once when enough calls have piled up.
 */
public class LoaderFilter {

    private static final long MAX_EXECUTE_TIME = 100;
    private static final int MAX_EXECUTE_NUMS = 10;

    private int mExecuteNum = 0;
    private FilterCallback mFilterCallback;

    public LoaderFilter() {

    }

    public void execute() {
        mExecuteNum++;
        // The tenth pending call drops the queued delayed messages and fires at once. Example:
        // calls at 0, 20 and 40 ms queue three messages, and the first fires at about 100 ms,
        // removes the other two and runs the callback once.
        if(mExecuteNum >= MAX_EXECUTE_NUMS) {
            mHandler.removeMessages(MESSAGE_EXECUTE);
            mHandler.sendEmptyMessage(MESSAGE_EXECUTE);
        } else {
            mHandler.sendEmptyMessageDelayed(MESSAGE_EXECUTE, MAX_EXECUTE_TIME);
        }
    }

    public void setFilterCallback(FilterCallback callback){
        mFilterCallback = callback;
    }

    private Handler mHandler = new Handler(){

        public void handleMessage(Message msg) {

            switch (msg.what){
                case MESSAGE_EXECUTE:
                    // Removing the later duplicates makes one burst yield only one callback.
                    removeMessages(MESSAGE_EXECUTE);
                    mExecuteNum = 0;

                    if(mFilterCallback != null) {
                        mFilterCallback.onExecute();
                    }
                    break;
            }
        };
    };

    private static final int MESSAGE_EXECUTE = 14595;

    public interface FilterCallback{
        void onExecute();
    }
}
