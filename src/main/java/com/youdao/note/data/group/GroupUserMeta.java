/*
 * Holds a group member's profile and keeps the locally stored copy current. Profiles come from
 * server JSON (fromJsonObject) or a database row (fromCursor). updateGroupUserMeta and
 * refreshGroupUserMeta merge incoming data into the DataSource, replacing the stored copy only
 * when its modifyTime is not newer, and deleting the cached avatar file when the photo changes.
 * genRelativePath derives that cache file name from userID and photo, so the old path must be
 * computed before the photo is overwritten.
 */
package com.youdao.note.data.group;

import android.database.Cursor;
import android.text.TextUtils;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.BaseData;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.datasource.localcache.UserInfoCache;
import com.youdao.note.utils.CursorHelper;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupUserMeta extends BaseData {
    private static final long serialVersionUID = 4333050355411516305L;

    /**
     * realInfoState values: EXIST when the properties flag is true and the real-info fields
     * parsed, NOT_EXIST when the flag is false or parsing failed, NOT_SETTING when there is no
     * properties object or no realInfo flag.
     */
    public final static int REAL_INFO_EXIST = 0;

    public final static int REAL_INFO_NOT_EXIST = 1;

    public final static int REAL_INFO_NOT_SETTING = 2;

    private final static String NAME_USER_ID = "userId";

    private final static String NAME_USER_NAME = "name";

    private final static String NAME_LOCATION = "location";

    private final static String NAME_SEX = "sex";

    private final static String NAME_PHONE = "phone";

    private final static String NAME_MAIL = "email";

    private final static String NAME_ALIAS_NAME = "aliasName";

    private final static String NAME_DESC = "description";

    private final static String NAME_PHOTO = "photo";

    private final static String NAME_MODIFY_TIME = "modifyTime";

    private final static String NAME_PROPERTIES = "properties";

    private final static String NAME_REALINFO = "realInfo";

    /**
     * fromJsonObject gives a missing sex the value 0, which equals SEX_MALE, not SEX_IGNORE.
     */
    public final static int SEX_IGNORE = -1;

    public final static int SEX_MALE = 0;

    public final static int SEX_FEMALE = 1;

    /**
     * A single static instance with only a name set; every reader sees the same object, so
     * mutating it affects all of them.
     */
    public final static GroupUserMeta FAKE_DATA = new GroupUserMeta();

    static {
        FAKE_DATA.setName("小小明");
    }

    private String userID;

    private String name;

    private int sex;

    private String location;

    private String signature;

    private String phone;

    private String mailbox;

    private String photo;

    private String aliasName;

    /**
     * Starts at -1, so a stored meta that never got a time is replaced by any incoming update
     * whose time is 0 or later.
     */
    private long modifyTime = -1;

    private GroupUserRealInfo realInfo;

    private int realInfoState;

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getMailbox() {
        return mailbox;
    }

    public void setMailbox(String mailbox) {
        this.mailbox = mailbox;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getAliasName() {
        return aliasName;
    }

    public void setAliasName(String aliasName) {
        this.aliasName = aliasName;
    }

    public long getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(long modifyTime) {
        this.modifyTime = modifyTime;
    }

    public GroupUserRealInfo getRealInfo() {
        return realInfo;
    }

    public void setRealInfo(GroupUserRealInfo realInfo) {
        this.realInfo = realInfo;
    }

    public int getRealInfoState() {
        return realInfoState;
    }

    public void setRealInfoState(int realInfoState) {
        this.realInfoState = realInfoState;
    }

    /**
     * Prefers the alias; an alias that is null or "" falls back to name, which may itself be null.
     */
    public String getShownName() {
        return TextUtils.isEmpty(aliasName) ? name : aliasName;
    }

    /**
     * Takes the part of photo between "image/" and "?userId", turns slashes into underscores and
     * prefixes userID: photo "x/image/12/34?userId=u" with userID "u" gives "u_12_34.jpg". Any
     * exception, such as a null photo or a missing "?userId", falls back to userID + ".jpg".
     */
    public String genRelativePath() {
        String type_timeStamp;
        String rltPath;
        try {
            type_timeStamp = this.photo.substring(photo.indexOf("image/") + 6, this.photo
                    .indexOf("?userId")).replaceAll("/", "_");
            rltPath = this.userID + "_" + type_timeStamp + ".jpg";
        } catch (Exception e) {
            rltPath = this.userID + ".jpg";
        }
        return rltPath;
    }

    /**
     * Copies only the realInfo_ keys from the properties object into a new JSONObject and parses
     * that; any JSONException is printed and turned into null, which fromJsonObject maps to
     * REAL_INFO_NOT_EXIST.
     */
    private static GroupUserRealInfo getRealInfoFromProperties(String userID, JSONObject propObj) {
        GroupUserRealInfo realInfo = null;
        try {
            JSONObject realInfoObject = new JSONObject(propObj, new String[] {
                    "realInfo_name", "realInfo_phone",
                    "realInfo_email", "realInfo_modifyTime",
                    "realInfo_deleted" });
            realInfo = GroupUserRealInfo.fromJsonObject(realInfoObject);
            realInfo.setUserID(userID);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return realInfo;
    }

    /**
     * userId and name are required and throw JSONException when missing; the other fields use
     * opt*, giving "" for strings and 0 for sex and modifyTime.
     */
    public static GroupUserMeta fromJsonObject(JSONObject object) throws JSONException {
        GroupUserMeta meta = new GroupUserMeta();
        meta.userID = object.getString(NAME_USER_ID);
        meta.name = object.getString(NAME_USER_NAME);
        meta.location = object.optString(NAME_LOCATION);
        meta.photo = object.optString(NAME_PHOTO);
        meta.signature = object.optString(NAME_DESC);
        meta.sex = object.optInt(NAME_SEX);
        meta.phone = object.optString(NAME_PHONE);
        meta.mailbox = object.optString(NAME_MAIL);
        meta.modifyTime = object.optLong(NAME_MODIFY_TIME);
        // 扩展属性的处理
        JSONObject propObj = object.optJSONObject(NAME_PROPERTIES);
        if (propObj != null && propObj.has(NAME_REALINFO)) {
            // getBoolean throws JSONException when realInfo is present but is neither a boolean
            // nor a "true"/"false" string.
            if (propObj.getBoolean(NAME_REALINFO)) {
                meta.realInfo = getRealInfoFromProperties(meta.getUserID(), propObj);
                if (meta.realInfo != null) {
                    meta.realInfoState = REAL_INFO_EXIST;
                } else {
                    // 已设置实名，但是获取实名信息不存在
                    meta.realInfoState = REAL_INFO_NOT_EXIST;
                }
            } else {
                meta.realInfoState = REAL_INFO_NOT_EXIST;
            }
        } else {
            meta.realInfoState = REAL_INFO_NOT_SETTING;
        }

        // aliasName stays null when absent, so getShownName then uses name.
        if (propObj != null && propObj.has(NAME_ALIAS_NAME)) {
            meta.aliasName = propObj.getString(NAME_ALIAS_NAME);
        }
        // photo cannot be null here because optString returns "" for a missing key; one leading
        // slash is stripped, so "/a/b" becomes "a/b", matching the normalisation in
        // updateGroupUserMeta.
        if (meta.photo.startsWith("/"))
            meta.photo = meta.photo.substring(1);
        return meta;
    }

    /**
     * Restores only the stored columns: realInfoState is read back but realInfo is not, so
     * getRealInfo returns null for metas loaded this way.
     */
    public static GroupUserMeta fromCursor(Cursor cur) {
        CursorHelper cusHelper = new CursorHelper(cur);
        GroupUserMeta meta = new GroupUserMeta();
        meta.userID = cusHelper.getString("_id");
        meta.name = cusHelper.getString("name");
        meta.sex = cusHelper.getInt("sex");
        meta.location = cusHelper.getString("location");
        meta.signature = cusHelper.getString("signature");
        meta.phone = cusHelper.getString("phone");
        meta.mailbox = cusHelper.getString("mailbox");
        meta.photo = cusHelper.getString("photo");
        meta.aliasName = cusHelper.getString("aliasName");
        meta.modifyTime = cusHelper.getLong("modify_time");
        meta.realInfoState = cusHelper.getInt("real_info_state");
        return meta;
    }

    /**
     * A null or empty ID returns null; any other ID returns the stored meta, or an unsaved
     * placeholder holding just that ID, so the result is never null for a non-empty ID.
     */
    public static GroupUserMeta getGroupUserMetaById(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return null;
        } else {// 从数据库中查找
            DataSource dataSource = YNoteApplication.getInstance().getDataSource();
            GroupUserMeta rltMeta = dataSource.getGroupUserMetaById(userId);
            if (rltMeta == null) {
                rltMeta = new GroupUserMeta();
                rltMeta.setUserID(userId);
            }
            return rltMeta;
        }
    }

    /**
     * Merges a partial update (name, photo, time) for one user into the store and returns the meta
     * now held for that user.
     */
    public static GroupUserMeta updateGroupUserMeta(String userId, String userName, String photo,
            long modifyTime) {
        // Strips a leading slash as fromJsonObject does, so the comparison with the stored photo
        // is not thrown off by it.
        if (!TextUtils.isEmpty(photo) && photo.startsWith("/")) {
            photo = photo.substring(1);
        }
        DataSource dataSource = YNoteApplication.getInstance().getDataSource();
        GroupUserMeta targetMeta = dataSource.getGroupUserMetaById(userId);
        if (targetMeta == null) {
            targetMeta = new GroupUserMeta();
            targetMeta.setUserID(userId);
            targetMeta.setName(userName);
            targetMeta.setPhoto(photo);
            targetMeta.setModifyTime(modifyTime);
            dataSource.insertOrUpdateGroupUserMeta(targetMeta);
        } else {
            // Equal times still update; a stored meta newer than modifyTime is returned untouched
            // and nothing is written.
            if (targetMeta.modifyTime <= modifyTime) {
                if (!TextUtils.isEmpty(photo)) {
                    // The cache path is computed from targetMeta before setPhoto below, so it
                    // names the old avatar file; swapping these steps would delete the new one
                    // instead. A failed delete is printed and the update still goes ahead.
                    if (!photo.equals(targetMeta.getPhoto())) {
                        // 头像变化时删除旧的缓存头像
                        UserInfoCache photoCache = dataSource.getUserInfoCache();
                        try {
                            photoCache.deleteCacheItem(targetMeta.genRelativePath());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                targetMeta.setName(userName);
                // An empty incoming photo still overwrites the stored one, though no cache entry
                // is deleted in that case.
                targetMeta.setPhoto(photo);
                targetMeta.setModifyTime(modifyTime);
                dataSource.insertOrUpdateGroupUserMeta(targetMeta);
            }
        }
        return targetMeta;
    }
    /**
     * Works like updateGroupUserMeta but stores the whole given object; it returns newUserMeta
     * even when the stored copy was newer and nothing was written.
     */
    public static GroupUserMeta refreshGroupUserMeta(GroupUserMeta newUserMeta) {
        DataSource dataSource = YNoteApplication.getInstance().getDataSource();
        GroupUserMeta oldUserMeta = dataSource.getGroupUserMetaById(newUserMeta.getUserID());
        if (oldUserMeta == null) {
            dataSource.insertOrUpdateGroupUserMeta(newUserMeta);
        } else if (oldUserMeta.getModifyTime() <= newUserMeta.modifyTime) {
            String photo = newUserMeta.getPhoto();
            if (!TextUtils.isEmpty(photo)) {
                if (!photo.equals(oldUserMeta.getPhoto())) {
                    // 头像变化时删除旧的缓存头像
                    UserInfoCache photoCache = dataSource.getUserInfoCache();
                    try {
                        photoCache.deleteCacheItem(oldUserMeta.genRelativePath());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            dataSource.insertOrUpdateGroupUserMeta(newUserMeta);
        }
        return newUserMeta;
    }
}
