/*
 * Wraps the cause of a missing resource and keeps the title of the affected note.
 */
package com.youdao.note.exceptions;

/**
 * 资源丢失的Exception
 */
public class ResourceMissingException extends Exception {

    private static final long serialVersionUID = -966273931426622929L;
    private String mNoteTitle = null;
    
    public ResourceMissingException(String noteTitle, Exception cause) {
        super(cause);
        mNoteTitle = noteTitle;
    }
    
    public String getNoteTitle() {
        return mNoteTitle;
    }
}
