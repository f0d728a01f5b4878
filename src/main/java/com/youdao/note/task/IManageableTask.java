/*
 * A task that a RequestManager can be attached to and can stop, with or without force.
 */
package com.youdao.note.task;

public interface IManageableTask {

    boolean stop(boolean force);

    void setRequestManager(RequestManager manager);
}
