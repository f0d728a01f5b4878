/*
 * Holds a span's raw start tag and end tag as an immutable pair: both are set once in the
 * constructor and only read back, with no setters.
 */
package com.youdao.note.ui.richeditor;

/**
 * 标记一段文字所在的html标签（带属性的原始开始标签和对应的结束标签），保存时原样输出
 */
class TagSpan {

    private String mStartTag;

    private String mEndTag;

    public TagSpan(String startTag, String endTag) {
        mStartTag = startTag;
        mEndTag = endTag;
    }

    public String getStartTag() {
        return mStartTag;
    }

    public String getEndTag() {
        return mEndTag;
    }
}
