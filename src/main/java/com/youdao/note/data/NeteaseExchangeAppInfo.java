/*
 * Describes one external app offered by the server: its id, name, package, image, version,
 * download link and the texts shown for download and update. fromJsonObject reads it from JSON,
 * and the setters let callers change single fields. Every value, version numbers included, is kept
 * as a string.
 */
package com.youdao.note.data;

import org.json.JSONException;
import org.json.JSONObject;

public class NeteaseExchangeAppInfo extends BaseData {
    private static final long serialVersionUID = 8095429040744817184L;
    /**
     * JSON key names read by fromJsonObject; they must match the server's field names exactly.
     */
    private static final String NAME_APP_ID = "appId";
    private static final String NAME_NAME = "name";
    private static final String NAME_MIN_VERSION = "minVersion";
    private static final String NAME_PACKAGE_NAME = "packageName";
    private static final String NAME_IMAGE = "image";
    private static final String NAME_VERSION = "version";
    private static final String NAME_DOWNLOAD_URL = "downloadUrl";
    private static final String NAME_DOWNLOAD_MSG = "downloadMsg";
    private static final String NAME_UPDATE_MSG = "updateMsg";

    private String mAppId;
    private String mName;
    /**
     * Versions stay strings; nothing in this class compares them to an installed version.
     */
    private String mMinVersion;
    private String mPackageName;
    private String mImage;
    private String mVersion;
    private String mDownloadUrl; 
    private String mDownloadMsg;
    private String mUpdateMsg;

    public String getAppId() {
        return mAppId;
    }

    public void setAppId(String appId) {
        mAppId = appId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getMinVersion() {
        return mMinVersion;
    }

    public void setMinVersion(String minVersion) {
        mMinVersion = minVersion;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public void setPackageName(String packageName) {
        mPackageName = packageName;
    }

    public String getImage() {
        return mImage;
    }

    public void setImage(String image) {
        mImage = image;
    }

    public String getVersion() {
        return mVersion;
    }

    public void setVersion(String version) {
        mVersion = version;
    }

    public String getDownloadUrl() {
        return mDownloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        mDownloadUrl = downloadUrl;
    }

    public String getDownloadMsg() {
        return mDownloadMsg;
    }

    public void setDownloadMsg(String downloadMsg) {
        mDownloadMsg = downloadMsg;
    }

    public String getUpdateMsg() {
        return mUpdateMsg;
    }

    public void setUpdateMsg(String updateMsg) {
        mUpdateMsg = updateMsg;
    }

    /**
     * appId, name, packageName, image, version and downloadUrl are required, and a missing one
     * throws JSONException with no partial object returned; minVersion, downloadMsg and updateMsg
     * are optional and become "" when absent, e.g. an object with no updateMsg key yields
     * getUpdateMsg() equal to "".
     */
    public static NeteaseExchangeAppInfo fromJsonObject(JSONObject object) throws JSONException {
        NeteaseExchangeAppInfo data = new NeteaseExchangeAppInfo();
        data.mAppId = object.getString(NAME_APP_ID);
        data.mName = object.getString(NAME_NAME);
        data.mMinVersion = object.optString(NAME_MIN_VERSION);
        data.mPackageName = object.getString(NAME_PACKAGE_NAME);
        data.mImage = object.getString(NAME_IMAGE);
        data.mVersion = object.getString(NAME_VERSION);
        data.mDownloadUrl = object.getString(NAME_DOWNLOAD_URL);
        data.mDownloadMsg = object.optString(NAME_DOWNLOAD_MSG);
        data.mUpdateMsg = object.optString(NAME_UPDATE_MSG);
        return data;
    }
}
