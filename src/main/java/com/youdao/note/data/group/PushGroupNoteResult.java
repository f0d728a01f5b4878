/*
 * Carries the outcome of pushing a group note. Success defaults to true, and setError turns a
 * server error code plus its JSON error info into one of three local codes.
 */
package com.youdao.note.data.group;

import com.youdao.note.exceptions.ServerException;

import org.json.JSONException;
import org.json.JSONObject;

public class PushGroupNoteResult {
    
    public static final int ERROR_CODE_HIDE = 101;
    public static final int ERROR_CODE_READ_ONLY = 100;
    /**
     * 其它错误
     */
    public static final int ERROR_CODE_OTHER = -1;
    
    public static final String ERROR_INFO_READ_ONLY = "READ";
    public static final String ERROR_INFO_HIDE = "HIDE";

    /**
     * setError does not change this flag; callers set it separately with setIsSuccess.
     */
    private boolean mIsSuccess = true;
    /**
     * Stays 0 until setError runs.
     */
    private int mErrorCode;
    
    public boolean isSuccess() {
        return mIsSuccess;
    }

    public void setIsSuccess(boolean isSuccess) {
        mIsSuccess = isSuccess;
    }
    
    public int getErrorCode() {
        return mErrorCode;
    }

    /**
     * Only INVALID_OPERATION looks at errorInfo, reading its "auth" field: {"auth":"HIDE"} gives
     * 101 and {"auth":"READ"} gives 100. Any other value, a missing field or unparsable text gives
     * -1, and every other server code also gives -1.
     */
    public void setError(int errorCode, String errorInfo) {
        switch (errorCode) {
            case ServerException.ERROR_CODE.INVALID_OPERATION:
                try {
                    JSONObject jsonObject = new JSONObject(errorInfo);
                    String auth = jsonObject.getString("auth");
                    if (ERROR_INFO_HIDE.equals(auth)) {
                        mErrorCode = ERROR_CODE_HIDE;
                    } else if (ERROR_INFO_READ_ONLY.equals(auth)) {
                        mErrorCode = ERROR_CODE_READ_ONLY;
                    } else {
                        mErrorCode = ERROR_CODE_OTHER;
                    }
                } catch (JSONException e) {
                    mErrorCode = ERROR_CODE_OTHER;
                }
                break;
            default:
                mErrorCode = ERROR_CODE_OTHER;
                break;
        }
    }
}
