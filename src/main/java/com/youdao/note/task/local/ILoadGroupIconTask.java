/*
 * Contract for a task that is started through executeTask.
 */
package com.youdao.note.task.local;

public interface ILoadGroupIconTask {

	void executeTask();
}
