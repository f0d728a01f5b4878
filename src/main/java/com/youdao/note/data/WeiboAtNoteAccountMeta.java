/*
 * Builds account binding records from server JSON. fromJsonArray walks an array and passes each
 * element to fromJsonObject, which copies the keyed fields into a new instance through setters
 * defined here and setters inherited from BaseWeiboAccountMeta. Every key is optional, so a
 * missing key gives an empty string, 0 or false rather than an error. Only the two time values are
 * converted, from seconds to milliseconds.
 */
package com.youdao.note.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeiboAtNoteAccountMeta extends BaseWeiboAccountMeta {
    /**
     * Wire key names. The user id, nickname and creation-time keys differ from those in
     * WeiboFavoritesAccountMeta, so each parser keeps its own set.
     */
    private static final String NAME_YNOTE_USER_ID = "ynoteUserId";
    private static final String NAME_YNOTE_ACCESS_TOKEN = "ynoteAccessToken";
    private static final String NAME_TOKEN_EXPIRED = "tokenExpired";
    private static final String NAME_CREATE_AT = "createAt";
    private static final String NAME_EXPIRE_IN = "expireIn";
    private static final String NAME_FOLLWED = "followed";
    private static final String NAME_REMOVE_AUTH = "removeAuth";
    private static final String NAME_WEIBO_USER_ID = "weiboUserId";
    private static final String NAME_WEIBO_NICKNAME = "weiboNickName";
    private static final String NAME_WEIBO_ACCESS_TOKEN = "weiboAccessToken";
    private static final String NAME_LAST_TARGET_NOTE_BOOK = "lastTargetNoteBook";
    private static final String NAME_PROPERTIES = "properties";

    private static final long serialVersionUID = -7678146742790210308L;

    private boolean mIsFollowed;
    private String mYNoteAccessToken;
    private String mLastTargetNoteBook;

    public boolean isFollowed() {
        return mIsFollowed;
    }

    public void setIsFollowed(boolean isFollowed) {
        this.mIsFollowed = isFollowed;
    }

    public String getYNoteAccessToken() {
        return mYNoteAccessToken;
    }

    public void setYNoteAccessToken(String accessToken) {
        this.mYNoteAccessToken = accessToken;
    }

    public String getLastTargetNoteBook() {
        return mLastTargetNoteBook;
    }

    public void setLastTargetNoteBook(String noteBookPath) {
        this.mLastTargetNoteBook = noteBookPath;
    }

    /**
     * Declares JSONException, but every read uses an opt method, so an absent or mismatched value
     * falls back to its default. Example: "expireIn": 7200 is stored as 7200000, and an absent
     * "createAt" is stored as 0 because 0 * 1000 is 0.
     */
    public static WeiboAtNoteAccountMeta fromJsonObject(final JSONObject jsonObject) throws JSONException {
        WeiboAtNoteAccountMeta account = new WeiboAtNoteAccountMeta();

        account.setWeiboUserId(jsonObject.optString(NAME_WEIBO_USER_ID));
        account.setWeiboNickName(jsonObject.optString(NAME_WEIBO_NICKNAME));
        account.setWeiboAccessToken(jsonObject.optString(NAME_WEIBO_ACCESS_TOKEN));
        account.setExpireIn(jsonObject.optLong(NAME_EXPIRE_IN) * 1000); //(*1000单位为ms)
        account.setCreateAt(jsonObject.optLong(NAME_CREATE_AT) * 1000);
        account.setYNoteUserId(jsonObject.optString(NAME_YNOTE_USER_ID));
        account.setYNoteAccessToken(jsonObject.optString(NAME_YNOTE_ACCESS_TOKEN));
        account.setTokenExpired(jsonObject.optBoolean(NAME_TOKEN_EXPIRED));
        account.setIsFollowed(jsonObject.optBoolean(NAME_FOLLWED));
        account.setIsRemoveAuth(jsonObject.optBoolean(NAME_REMOVE_AUTH));
        account.setLastTargetNoteBook(jsonObject.optString(NAME_LAST_TARGET_NOTE_BOOK));
        account.setProperties(jsonObject.optString(NAME_PROPERTIES));

        return account;
    }

    /**
     * A null array yields an empty list rather than an exception. Each element must be a JSON
     * object: on any other value getJSONObject throws, which ends the call and discards the
     * accounts already parsed. The result keeps the array's order.
     */
    public static List<WeiboAtNoteAccountMeta> fromJsonArray(final JSONArray jsonArray) throws JSONException {
        List<WeiboAtNoteAccountMeta> accounts = new ArrayList<WeiboAtNoteAccountMeta>();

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
