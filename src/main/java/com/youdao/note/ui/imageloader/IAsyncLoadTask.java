/*
 * Contract for prioritized load tasks that a task manager runs in the background.
 */
package com.youdao.note.ui.imageloader;

public interface IAsyncLoadTask {
    public void onPreExecute();
    public void doInBackground();
    public void onPostExecute();
    public long getPriority();
    public String getTaskId();
}
