/*
 * Carries a server-side failure. It holds an HTTP response code, the raw error body, and up to
 * three integer codes parsed from that body as JSON. Each code has its own has-flag, and a code
 * that is absent stays at -1. The String-only constructor marks errors raised locally with code
 * -100. Static helpers test for access-denied or offline/delete ecodes and pull a ServerException
 * out of a generic Exception or a RemoteErrorData.
 */
package com.youdao.note.exceptions;

import com.youdao.note.data.BaseData;
import com.youdao.note.data.RemoteErrorData;
import com.youdao.note.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerException extends Exception {

    private static final long serialVersionUID = 3887281607964854777L;

    /**
     * Codes that were not found keep -1. Check the matching has-flag instead of comparing against
     * -1.
     */
    private String   mErrorInfo;
    private int      mErrorCode;
    private int      mTpCode;
    private int      mEcode;
    private boolean  mHasErrorCode;
    private boolean  mHasTpCode;
    private boolean  mHasEcode;
    private int      mResponseCode;

    public static final String DUPLICATE_NAME_ENTRY_ID = "duplicateFileId";
    public static final String ADVICE_NAME = "adviceName";

    /**
     * Sets the error code directly, but hasErrorCode stays false and the response code stays 200,
     * because nothing is parsed here.
     */
    public ServerException(int errorCode) {
    	mErrorInfo = null;
        mErrorCode = -1;
        mTpCode = -1;
        mEcode = -1;
        mHasErrorCode = false;
        mHasTpCode = false;
        mHasEcode = false;
        mErrorCode = errorCode;
        mResponseCode = 200;
    }

    /**
     * Stores the response code and raw body, then parses the codes from the body. For example,
     * {"error":207,"ecode":2061} gives error code 207 and ecode 2061, while tpcode stays -1 with
     * hasTpCode false.
     */
    public ServerException(int resCode, String errorInfo) {
    	mErrorInfo = null;
        mErrorCode = -1;
        mTpCode = -1;
        mEcode = -1;
        mHasErrorCode = false;
        mHasTpCode = false;
        mHasEcode = false;
        mResponseCode = 200;
        mResponseCode = resCode;
        mErrorInfo = errorInfo;
        extractCode(errorInfo);
    }

    /**
     * Used for errors raised locally. The code is set to LOCAL_DEFINE_ERROR_CODE (-100) and no
     * parsing is done, so every has-flag stays false.
     */
    public ServerException(String errorMsg) {
    	mErrorInfo = null;
        mErrorCode = -1;
        mTpCode = -1;
        mEcode = -1;
        mHasErrorCode = false;
        mHasTpCode = false;
        mHasEcode = false;
        mResponseCode = 200;
        mErrorInfo = errorMsg;
        mErrorCode = ERROR_CODE.LOCAL_DEFINE_ERROR_CODE;
    }
    
    /**
     * Parses the whole body again on each call. A body that is not a JSON object, or lacks the key
     * or holds a non-integer value, raises JSONException.
     */
    private int getCode(String errorInfo, String codeName) throws JSONException{
        JSONObject jsonObject = new JSONObject(errorInfo);
        return jsonObject.getInt(codeName);
    }

    /**
     * Each code is read in its own try block, so a missing "error" key does not stop "tpcode" or
     * "ecode" from being read. A body that is not JSON leaves all three flags false and the codes
     * unchanged.
     */
    public void extractCode(String errorInfo){
        try{
            mErrorCode = getCode(errorInfo, CODE_NAME.ERROR_CODE);
            mHasErrorCode = true;
            L.d(this, "Error Code = " + mErrorCode);
        }
        catch(JSONException e){
            mHasErrorCode = false;
            L.d(this, "Failed to get error code");
        }
        try{
            mTpCode = getCode(errorInfo, CODE_NAME.TP_CODE);
            mHasTpCode = true;
            L.d(this, "Tp Code = " + mTpCode);
        }
        catch (JSONException ex) {
            mHasTpCode = false;
            L.d(this, "Failed to get tp code");
        }
        try{
            mEcode = getCode(errorInfo, CODE_NAME.E_CODE);
            mHasEcode = true;
            L.d(this, "Ecode = " + mEcode);
        }
        catch (JSONException ex) {
            mHasEcode = false;
            L.d(this, "Failed to get ecode");
        }
    }
    
    /**
     * True for a ServerException whose error code is ACCESS_DENIED (207) or whose ecode is
     * REQUEST_DELETE (2061) or REQUEST_OFFLINE (2060). Any other exception type gives false.
     */
    public static boolean isForbidException(Exception ex){
    	boolean hasEcode = false;
        if(ex instanceof ServerException){
        	ServerException e = (ServerException)ex;
        	if(e.getErrorCode() == ERROR_CODE.ACCESS_DENIED)
        	{
        		hasEcode = true;
        	}
            else if(e.getEcode() == E_CODE.REQUEST_DELETE){
                hasEcode = true;
            }
            else if(e.getEcode() == E_CODE.REQUEST_OFFLINE){
                hasEcode = true;
            }

        }
        return hasEcode;
    }

    /**
     * JSON keys that extractCode reads from the error body.
     */
    public interface CODE_NAME{
        String ERROR_CODE = "error";
        String TP_CODE    = "tpcode";
        String E_CODE     = "ecode";
    }

    public interface  TP_CODE_URS
	{
		int CODE_USER_NOT_EXIST = 420;
		int CODE_PASSWORD_ERROR = 460;
		int CODE_TOO_MANY_ERROR = 412;
	}

    /**
     * Values compared against getErrorCode. LOCAL_DEFINE_ERROR_CODE is the one set by the
     * String-only constructor, and ACCESS_DENIED is the one isForbidException checks.
     */
    public interface ERROR_CODE {
        int CODE_SUCCEED = 200;
        int LOCAL_DEFINE_ERROR_CODE = -100;
        int UNKNOWN_EXCEPTION = 205;
        int ACCESS_DENIED = 207;
        int SERVICE_INVALID = 208;
        int RESOURCE_NOT_EXIST = 209;
        int USER_SPACE_FULL = 210;
        int VERSION_CONFLICT = 211;
        int DATA_TRANSFER_FAILED = 213;
        int INVALID_PARAMETER = 214;
        int INVALID_OPERATION = 223;
        int PARENT_NOT_EXIST = 225;
        int TRANSMISSION_NOT_EXIST = 244;
        int RESOURCE_OVER_LIMIT = 401;
        int OCR_USE_LIMIT = 1403;
        int FILE_COMMENT_CLOSED = 1011;

        int RESOURCE_EXIST = 231;
        int NOTE_ALREADY_DELETED = 304;
        
        int MEMBER_NOT_IN_ORG = 51002;
        
        
        int STRING_INVALID = 10008;
        int NAME_ALREADY_EXIST = 10003;
        
        int MAIL_BAN = 232; //邮箱被禁
        int MAIL_RECV_LIMIT = 230; //收件限制
        int MAIL_BIG = 233; //邮件太大错误

        int NOS_CALLBACK_ERR_INVALID_LEN = 287;
        int NOS_CALLBACK_ERR_TOKEN_MISSING = 288;
        
        //离线同步错误
        int OFFLINE_SYNC_NOTE_SIZE_LIMIT = 51400;
        int OFFLINE_SYNC_RES_LIMIT = 51401;
        int OFFLINE_SYNC_INTERVAL_LIMIT = 51402;
        
        //离线任务错误
        int TASK_NUM_GT_LIMIT = 51307;
        int TASK_RESOURCE_NUM_GT_LIMIT = 51305;
        int TASK_INVALID_RESOURCE = 51306;
        
        //协作错误码
        int SHARE_COLLAB_NOT_OWNER = 50001;
        int SHARE_COLLAB_ENTRY_NOT_EXIST = 50003;
        
        int FILE_ENTRY_NOT_EXIST = 20101;
        int DUPLICATE_FILE_NAME = 20108;
        int TO_DEL_ENTRTY_ALREADY_UPDATE = 20113;
        int GROUP_API_INVALID_PARAMETER = 20107;

        int GROUP_JOIN_LIMIT = 10031;
        int GROUP_NOT_EXIST = 10000;
        int GROUP_MEMBER_NUMBER_EXCEED_LIMIT = 10026;
        int GROUP_NUMBER_EXCEED_LIMIT = 10025;
        int GROUP_SPACE_EXCEED_LIMIT = 10024;

        int GROUP_MEMBER_NOT_EXIST = 10021;
        
        int USER_FOREVER_REJECT = 41000;
        int INVITE_ILLEGAL = 41002;
        int REQUEST_ACCEPTED = 41003;
        int REQUEST_REJECTED = 41004;
        int REQUEST_EXCEPTION = 41005;

        int USER_NOT_IN_GROUP = 30001;
        
        int GROUP_APPLICATION_DELETED = 41008;
        
    }

    /**
     * Values compared against getEcode. REQUEST_OFFLINE and REQUEST_DELETE make isForbidException
     * return true.
     */
    public interface E_CODE {
        int THIRD_PARTY_ERROR = 2027;
        int REQUEST_OFFLINE = 2060;
        int REQUEST_DELETE = 2061;
        
        int LOGIN_VCODE_REQUIRED = 2062; // 需要验证码
        int LOGIN_VCODE_INVALID = 2063; //验证码过期
        int LOGIN_VCODE_INCORRECT = 2064; // 验证码错误
    }

    
    public int getResponseCode() {
        return mResponseCode;
    }
    
    public int getErrorCode() {
        return mErrorCode;
    }
    
    public int getTpCode() {
        return mTpCode;
    }

    public int getEcode() {
        return mEcode;
    }

    public String getErrorInfo(){
        return mErrorInfo;
    }

    public boolean hasErrorCode(){
        return mHasErrorCode;
    }

    public boolean hasEcode(){
        return mHasEcode;
    }

    public boolean hasTpCode(){
        return mHasTpCode;
    }

    /**
     * The two %s slots take the response code and error info, and Throwable's own toString is
     * appended after them.
     */
    @Override
    public String toString(){
        String strFormat = "Response Code is %s\nErrorInfo is %s \n";
        strFormat += super.toString();
        return String.format(strFormat, mResponseCode, mErrorInfo);
    }

    /**
     * 异常是ServerException时返回它，否则返回null
     */
    public static ServerException extractFromException(Exception ex){
    	if(ex != null && (ex instanceof ServerException)){
    		return (ServerException)ex;
    	}
    	else{
    		return null;
    	}
    }
    
    /**
     * Returns null unless baseData is a RemoteErrorData whose stored exception is a
     * ServerException.
     */
    public static ServerException extractFromBaseData(BaseData baseData){
    	ServerException exception = null;
    	if(baseData != null && (baseData instanceof RemoteErrorData)){
    		RemoteErrorData data = (RemoteErrorData)baseData;
    		exception = extractFromException(data.getException());
    	}
    	return exception;
    }
}
