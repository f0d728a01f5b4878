/*
 * Plain mutable holder for one share target: text fields start as empty strings, url and id start
 * as null, thumbBitmap starts as null and both flags start as false.
 */
package com.youdao.note.share;

import android.graphics.Bitmap;

/**
 * 汇聚分享对象 分享到邮箱大师为例，当分享的对象时笔记时，它记录：
 * 分享对应的note，标记了是否来自在小组,note的内容，分享到邮箱大师的thumbBitmap，以及分享到邮箱大师的id和分享的说明
 * */
public class SharerObject {

    public String title = "";
    public String description = "";
    public int domain;
    public String url;
    public String id;
    public String content = "";
    public boolean isDirectory;
    public Bitmap thumbBitmap = null;//分享到邮箱后，展示在邮箱中的图标
    public boolean isFromGroup = false;//是否是小组同学
    public boolean isNotNote = false;
}
