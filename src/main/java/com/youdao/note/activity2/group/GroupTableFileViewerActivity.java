package com.youdao.note.activity2.group;

/**
 * 查看群表格文件（domain 2）。表格同样作为文件下载，再交给能打开它的应用。
 */
public class GroupTableFileViewerActivity extends GroupFileViewerActivity {
}
