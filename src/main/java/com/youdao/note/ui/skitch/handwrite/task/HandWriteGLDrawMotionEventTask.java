/*
 * Task carrying one MotionEvent to draw, tagged DRAW_MOTION_EVENT_TASK.
 */
package com.youdao.note.ui.skitch.handwrite.task;

import android.view.MotionEvent;

public class HandWriteGLDrawMotionEventTask extends HandWriteGLBaseTask {

    /**
     * Shared instance holding a null event, so anything calling getEvent on it must handle null.
     */
    private static final HandWriteGLDrawMotionEventTask EMPTY =
            new HandWriteGLDrawMotionEventTask(null);

    private MotionEvent event;

    public HandWriteGLDrawMotionEventTask(MotionEvent event) {
        type = HandWriteGLTaskType.DRAW_MOTION_EVENT_TASK;
        this.event = event;
    }

    public MotionEvent getEvent() {
        return event;
    }

    public static HandWriteGLDrawMotionEventTask getEmptyInstance() {
        return EMPTY;
    }

}
