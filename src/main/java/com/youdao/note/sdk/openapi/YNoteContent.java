/*
 * Serializable holder for a note's title, a content id and an ordered list of content objects.
 * Callers append parts with addObject and read them back in the order they were added.
 */
package com.youdao.note.sdk.openapi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A note's title and its content objects, in order.
 */
public class YNoteContent implements Serializable {
    private static final long serialVersionUID = 1L;

    private String mTitle;
    private String mContentId;
    private List<YNoteContentObject> mObjects = new ArrayList<YNoteContentObject>();

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setContentId(String contentId) {
        mContentId = contentId;
    }

    /**
     * Returns the field itself, not a copy, so changes made through the returned list alter this
     * note's content.
     */
    public List<YNoteContentObject> getObjects() {
        return mObjects;
    }

    public void addObject(YNoteContentObject object) {
        mObjects.add(object);
    }
}
