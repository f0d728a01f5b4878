/*
 * Kinds of handwriting task, read back through HandWriteGLBaseTask.getType.
 */
package com.youdao.note.ui.skitch.handwrite.task;

public enum HandWriteGLTaskType {
    DRAW_MOTION_EVENT_TASK,
    ERASE_TASK,
    GET_CHARACTER_TASK
}
