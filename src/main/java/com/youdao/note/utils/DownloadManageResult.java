/*
 * Plain holder for the state of one download: whether it finished, whether it succeeded, and its
 * title and file path.
 */
package com.youdao.note.utils;

public class DownloadManageResult {
    public boolean completed = false;
    public boolean isSucceed = false;
    public String title = null;
    public String filePath = null;
}
