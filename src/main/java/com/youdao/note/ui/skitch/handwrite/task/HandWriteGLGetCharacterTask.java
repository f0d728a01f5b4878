/*
 * Singleton task tagged GET_CHARACTER_TASK; with a private constructor, getInstance returns one
 * shared object to every caller.
 */
package com.youdao.note.ui.skitch.handwrite.task;

public class HandWriteGLGetCharacterTask extends HandWriteGLBaseTask {

    private static final HandWriteGLGetCharacterTask SELF = new HandWriteGLGetCharacterTask();

    private HandWriteGLGetCharacterTask() {
        type = HandWriteGLTaskType.GET_CHARACTER_TASK;
    }

    public static HandWriteGLGetCharacterTask getInstance() {
        return SELF;
    }
}
