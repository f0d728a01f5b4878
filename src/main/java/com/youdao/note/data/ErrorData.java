/*
 * Wraps an exception as a BaseData value; the exception is set once in the constructor and has no
 * setter.
 */
package com.youdao.note.data;

public class ErrorData extends BaseData {

    private static final long serialVersionUID = -3281705733458022932L;
    private Exception mException;
    
    public ErrorData(Exception e) {
        mException = e;
    }
    
    public Exception getException() {
        return mException;
    }
}
