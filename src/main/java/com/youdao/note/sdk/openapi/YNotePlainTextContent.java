/*
 * A serializable note part that carries plain text exactly as given; getType reports 1, the plain
 * text type.
 */
package com.youdao.note.sdk.openapi;

public class YNotePlainTextContent extends YNoteContentObject {
    private static final long serialVersionUID = 1L;

    private String mPlainText;

    public YNotePlainTextContent(String plainText) {
        mPlainText = plainText;
    }

    public String getPlainText() {
        return mPlainText;
    }

    @Override
    public int getType() {
        return 1;
    }
}
