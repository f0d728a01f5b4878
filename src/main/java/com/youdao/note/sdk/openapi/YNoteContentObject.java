package com.youdao.note.sdk.openapi;

import java.io.Serializable;

/**
 * One part of a note. Types: 1 plain text, 2 html text, 3 image, 4 attachment.
 */
public abstract class YNoteContentObject implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract int getType();
}
