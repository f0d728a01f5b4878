/*
 * A serializable note part that carries HTML text exactly as given; getType reports 2, the html
 * text type.
 */
package com.youdao.note.sdk.openapi;

public class YNoteHtmlTextContent extends YNoteContentObject {
    private static final long serialVersionUID = 1L;

    private String mHtmlText;

    public YNoteHtmlTextContent(String htmlText) {
        mHtmlText = htmlText;
    }

    public String getHtmlText() {
        return mHtmlText;
    }

    @Override
    public int getType() {
        return 2;
    }
}
