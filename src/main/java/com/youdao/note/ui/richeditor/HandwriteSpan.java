/*
 * Marker span whose tag Html.toHtml writes once, in place of the covered text, when saving.
 */
package com.youdao.note.ui.richeditor;

/**
 * 标记手写内容，保存时输出对应的标签
 *
 */
class HandwriteSpan {

    public String mTag = "";
    public boolean mConsumed = false;

    public HandwriteSpan(String tag) {
        mTag = tag;
    }
}
