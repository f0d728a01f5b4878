/*
 * Parses from server JSON the records of accounts that carry import-task state. fromJsonArray
 * loops over an array and passes each element to fromJsonObject, which fills a new instance
 * through its own setters and those inherited from BaseWeiboAccountMeta. Besides the shared
 * identity, token and expiry fields, each record holds several values: the time of the last item,
 * the last submit and last success times, a task result code, the target notebook path, running
 * and automatic-submit flags, the counts to import and already imported, and a remaining time. All
 * keys are optional and fall back to an empty string, 0 or false.
 */
package com.youdao.note.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeiboFavoritesAccountMeta extends BaseWeiboAccountMeta {
    /**
     * The server key spells the id with a lower-case "id", unlike the key in
     * WeiboAtNoteAccountMeta. A mismatch here leaves the id empty instead of raising an error.
     */
    private static final String NAME_WEIBO_USER_ID = "weiboUserid";
    private static final String NAME_YNOTE_USER_ID = "ynoteUserId";
    private static final String NAME_WEIBO_NICKNAME = "weiboUserNickName";
    private static final String NAME_WEIBO_ACCESS_TOKEN = "weiboAccessToken";
    /**
     * The creation time is read from "issueAt" here, not from "createAt".
     */
    private static final String NAME_CREATE_AT = "issueAt";
    private static final String NAME_EXPIRE_IN = "expireIn";
    private static final String NAME_TOKEN_EXPIRED = "tokenExpired";
    private static final String NAME_REMOVE_AUTH = "removeAuth";
    private static final String NAME_LAST_WEIBO_TIME = "lastWeiboTs";
    private static final String NAME_LAST_SUBMIT_TIME = "lastSubmitTime";
    private static final String NAME_LAST_IMPORT_SUCC_TIME = "lastImportSuccTs";
    private static final String NAME_LAST_TASK_RESULT = "lastTaskResult";
    private static final String NAME_NOTEBOOK_PATH = "notebookPath";
    private static final String NAME_IS_RUNNIG = "isRunning";
    private static final String NAME_IS_AUTOMIC_SUBMIT = "isAutomicSubmit";
    private static final String NAME_WEIBO_TO_IMPORT_COUNT = "weiboToImportCnt";
    private static final String NAME_WEIBO_IMPORTED_COUNT = "weiboImportedCnt";
    private static final String NAME_REMAIN_TIME = "remainTime";
    private static final String NAME_PROPERTIES = "properties";

    private static final long serialVersionUID = 3065334859113543910L;

    private long mLastWeiboTs;
    private long mLastSubmitTime;
    private long mLastImportSuccTs;
    /**
     * Holds the raw code from the server; nothing in this class interprets its values.
     */
    private int mLastTaskResult;
    private String mNotebookPath;
    private boolean mIsRunnig;
    private boolean mIsAutomicSubmit;
    /**
     * Paired with mWeiboImportedCnt. Neither count is checked against the other, so both hold
     * whatever the server reports.
     */
    private int mWeiboToImportCount;
    private int mWeiboImportedCnt;
    /**
     * Stored as received; unlike the expiry and creation times, it is not multiplied by 1000.
     */
    private long mRemainTime;

    public long getLastWeiboTs() {
        return mLastWeiboTs;
    }

    public void setLastWeiboTs(long lastWeiboTs) {
        this.mLastWeiboTs = lastWeiboTs;
    }

    public long getLastSubmitTime() {
        return mLastSubmitTime;
    }

    public void setLastSubmitTime(long lastSubmitTime) {
        this.mLastSubmitTime = lastSubmitTime;
    }

    public long getLastImportSuccTs() {
        return mLastImportSuccTs;
    }

    public void setLastImportSuccTs(long lastImportSuccTs) {
        this.mLastImportSuccTs = lastImportSuccTs;
    }

    public int getLastTaskResult() {
        return mLastTaskResult;
    }

    public void setLastTaskResult(int lastTaskResult) {
        this.mLastTaskResult = lastTaskResult;
    }

    public String getNotebookPath() {
        return mNotebookPath;
    }

    public void setNotebookPath(String notebookPath) {
        this.mNotebookPath = notebookPath;
    }

    public boolean isRunnig() {
        return mIsRunnig;
    }

    public void setIsRunnig(boolean isRunnig) {
        this.mIsRunnig = isRunnig;
    }

    public boolean isAutomicSubmit() {
        return mIsAutomicSubmit;
    }

    public void setIsAutomicSubmit(boolean isAutomicSubmit) {
        this.mIsAutomicSubmit = isAutomicSubmit;
    }

    public int getWeiboToImportCount() {
        return mWeiboToImportCount;
    }

    public void setWeiboToImportCount(int weiboToImportCount) {
        this.mWeiboToImportCount = weiboToImportCount;
    }

    public int getWeiboImportedCnt() {
        return mWeiboImportedCnt;
    }

    public void setWeiboImportedCnt(int weiboImportedCnt) {
        this.mWeiboImportedCnt = weiboImportedCnt;
    }

    public long getRemainTime() {
        return mRemainTime;
    }

    public void setRemainTime(long remainTime) {
        this.mRemainTime = remainTime;
    }

    /**
     * Only expireIn and issueAt are multiplied by 1000. lastWeiboTs, lastSubmitTime,
     * lastImportSuccTs and remainTime keep whatever unit the server sends. Example: issueAt 3600
     * becomes 3600000, while lastSubmitTime 3600 stays 3600. Missing keys give 0, false or an
     * empty string, and the opt reads do not throw the declared JSONException.
     */
    public static WeiboFavoritesAccountMeta fromJsonObject(final JSONObject jsonObject) throws JSONException {
        WeiboFavoritesAccountMeta account = new WeiboFavoritesAccountMeta();

        account.setWeiboUserId(jsonObject.optString(NAME_WEIBO_USER_ID));
        account.setYNoteUserId(jsonObject.optString(NAME_YNOTE_USER_ID));
        account.setWeiboNickName(jsonObject.optString(NAME_WEIBO_NICKNAME));
        account.setWeiboAccessToken(jsonObject.optString(NAME_WEIBO_ACCESS_TOKEN));
        account.setExpireIn(jsonObject.optLong(NAME_EXPIRE_IN) * 1000); //(*1000单位为ms)
        account.setCreateAt(jsonObject.optLong(NAME_CREATE_AT) * 1000);
        account.setTokenExpired(jsonObject.optBoolean(NAME_TOKEN_EXPIRED));
        account.setIsRemoveAuth(jsonObject.optBoolean(NAME_REMOVE_AUTH));
        account.setLastWeiboTs(jsonObject.optLong(NAME_LAST_WEIBO_TIME));
        account.setLastSubmitTime(jsonObject.optLong(NAME_LAST_SUBMIT_TIME));
        account.setLastImportSuccTs(jsonObject.optLong(NAME_LAST_IMPORT_SUCC_TIME));
        account.setLastTaskResult(jsonObject.optInt(NAME_LAST_TASK_RESULT));
        account.setNotebookPath(jsonObject.optString(NAME_NOTEBOOK_PATH));
        account.setIsRunnig(jsonObject.optBoolean(NAME_IS_RUNNIG));
        account.setIsAutomicSubmit(jsonObject.optBoolean(NAME_IS_AUTOMIC_SUBMIT));
        account.setWeiboToImportCount(jsonObject.optInt(NAME_WEIBO_TO_IMPORT_COUNT));
        account.setWeiboImportedCnt(jsonObject.optInt(NAME_WEIBO_IMPORTED_COUNT));
        account.setRemainTime(jsonObject.optLong(NAME_REMAIN_TIME));
        account.setProperties(jsonObject.optString(NAME_PROPERTIES));

        return account;
    }

    /**
     * A null array gives an empty list. A non-object element makes getJSONObject throw, which
     * discards the accounts parsed so far. The result order follows the array.
     */
    public static List<WeiboFavoritesAccountMeta> fromJsonArray(final JSONArray jsonArray) throws JSONException {
        List<WeiboFavoritesAccountMeta> accounts = new ArrayList<WeiboFavoritesAccountMeta>();

        if (jsonArray != null) {
            int length = jsonArray.length();

            for (int i = 0; i < length; i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                accounts.add(fromJsonObject(jsonObject));
            }
        }

        return accounts;
    }
}
