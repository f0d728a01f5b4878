/*
 * Base for queued handwriting tasks; subclasses set type in their constructors.
 */
package com.youdao.note.ui.skitch.handwrite.task;

public class HandWriteGLBaseTask {
    protected HandWriteGLTaskType type;

    public HandWriteGLTaskType getType() {
        return type;
    }
}
