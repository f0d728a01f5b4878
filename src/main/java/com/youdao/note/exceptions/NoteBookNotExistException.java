/*
 * A checked exception built only with a message, reporting that a notebook does not exist.
 */
package com.youdao.note.exceptions;

public class NoteBookNotExistException extends Exception {

    private static final long serialVersionUID = 1046219252090859816L;
    
    public NoteBookNotExistException(String msg) {
        super(msg);
    }
}
