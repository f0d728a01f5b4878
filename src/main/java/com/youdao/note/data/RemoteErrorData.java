/*
 * Holds an error from a remote call: either an exception or a numeric error type, plus optional
 * extra data of any kind.
 */
package com.youdao.note.data;

public class RemoteErrorData extends ErrorData {
    public static final int ERROR_NEWORK = 1;
    private static final long serialVersionUID = -6544897723268350419L;
    private int mErrorType = 0;
    private Object mExtraData;

    /**
     * Passes a null exception to the parent, so the type alone describes this error.
     */
    public RemoteErrorData(int errorType) {
        super(null);
        mErrorType = errorType;
    }

    /**
     * The error type stays 0 here until setErrorType is called.
     */
    public RemoteErrorData(Exception e) {
        super(e);
    }

    public int getErrorType() {
        return mErrorType;
    }

    public void setErrorType(int errorType) {
        mErrorType = errorType;
    }

    public Object getExtraData() {
        return mExtraData;
    }

    public void setExtraData(Object extraData) {
        mExtraData = extraData;
    }

}
