package com.youdao.note.data;

/**
 * Wraps an Exception as ErrorData. All handling lives in ErrorData.
 */
public class LocalErrorData extends ErrorData {

    /**
     * Indicate this class is compatible with old version
     */
    private static final long serialVersionUID = 3938362434855104917L;

    public LocalErrorData(Exception e) {
        super(e);
    }
}
