/*
 * Singleton task tagged ERASE_TASK; the private constructor means getInstance returns one shared
 * object.
 */
package com.youdao.note.ui.skitch.handwrite.task;

public class HandWriteGLEraseTask extends HandWriteGLBaseTask {

    private static final HandWriteGLEraseTask SELF = new HandWriteGLEraseTask();

    private HandWriteGLEraseTask() {
        type = HandWriteGLTaskType.ERASE_TASK;
    }

    public static HandWriteGLEraseTask getInstance() {
        return SELF;
    }
}
