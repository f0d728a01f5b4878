/*
 * Parses an online reminder configuration from JSON into version, image URL, jump URL, enable flag
 * and show type.
 */
package com.youdao.note.data.group;

import org.json.JSONException;
import org.json.JSONObject;

public class OnlineRemindData
{
    private static final String NAME_VERSION = "version";

    private static final String NAME_IMG_URL = "img_url";

    private static final String NAME_JUMP_URL = "url";

    private static final String NAME_EANBLE = "enable";

    private static final String SHOW_TYPE = "show_type";

    private int mVersion;

    private String mImgUrl;

    private String mJumpUrl;

    private boolean mEnable;

    private int mShowType;

    public int getVersion()
    {
        return mVersion;
    }

    public void setVersion(int version)
    {
        this.mVersion = version;
    }

    public String getImgUrl()
    {
        return mImgUrl;
    }

    public void setImgUrl(String imgUrl)
    {
        this.mImgUrl = imgUrl;
    }

    public String getJumpUrl()
    {
        return mJumpUrl;
    }

    public void setJumpUrl(String jumpUrl)
    {
        this.mJumpUrl = jumpUrl;
    }

    public boolean getEnable()
    {
        return mEnable;
    }

    public void setEnable(boolean enable)
    {
        this.mEnable = enable;
    }

    public int getShowType(){
        return mShowType;
    }
    public void setShowType(int showType)
    {
        mShowType = showType;
    }

    /**
     * getInt, getString and getBoolean throw JSONException when version, img_url, url or enable is
     * missing or ill-typed, so no partial object is returned; show_type is optional and defaults
     * to 0 through optInt. Each value goes through its setter, so the fields end up exactly as a
     * caller would set them by hand.
     */
    public static OnlineRemindData fromJsonObject(JSONObject jsonObject) throws JSONException
    {
        OnlineRemindData data = new OnlineRemindData();
        data.setVersion(jsonObject.getInt(NAME_VERSION));
        data.setImgUrl(jsonObject.getString(NAME_IMG_URL));
        data.setJumpUrl(jsonObject.getString(NAME_JUMP_URL));
        data.setEnable(jsonObject.getBoolean(NAME_EANBLE));
        data.setShowType(jsonObject.optInt(SHOW_TYPE, 0));
        return data;
    }
}
