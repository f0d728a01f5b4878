/*
 * Builds an organization from server JSON or from a row of the organization table, and offers it
 * to the group icon code through IGroupIcon. Both readers fill the same fields, except that
 * deleted comes only from the table and the leading slash of the photo is stripped only for JSON.
 * Server properties become extProp, which getPropsAsStr turns back into JSON text, the form
 * fromCursor parses from org_props.
 */
package com.youdao.note.data.organization;

import android.database.Cursor;
import android.text.TextUtils;

import com.youdao.note.data.BaseData;
import com.youdao.note.data.group.IGroupIcon;
import com.youdao.note.datasource.database.DataSchema;
import com.youdao.note.utils.CursorHelper;
import com.youdao.note.utils.L;
import com.youdao.note.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * An organization that groups belong to. Every column of the organization table has a field;
 * server properties are kept in extProp and stored in org_props.
 */
public class Organization extends BaseData implements IGroupIcon {

    private static final long serialVersionUID = 6034541731349637812L;

    private static final String NAME_ORG_ID = "orgId";
    private static final String NAME_ORG_NAME = "orgName";
    private static final String NAME_DESC = "description";
    private static final String NAME_CREATE_TIME = "createTime";
    private static final String NAME_EXPIRE_TIME = "expireTime";
    private static final String NAME_MEMBER_COUNT = "memberCount";
    private static final String NAME_GROUP_COUNT = "groupCount";
    private static final String NAME_SPACE_USED = "spaceUsed";
    private static final String NAME_PHOTO = "photo";
    private static final String NAME_OWNER_ID = "ownerId";
    private static final String NAME_EXPIRED = "expired";
    private static final String NAME_PROPERTIES = "properties";
    private static final String NAME_EE_ORG = "eeOrg";
    private static final String NAME_FREE_ORG = "freeOrg";
    private static final String NAME_PAID_TYPE = "paidType";

    private long id;
    private String orgName;
    private String description;
    private long createTime;
    private long expireTime;
    private int memberCount;
    private int groupCount;
    private long spaceUsed;
    private String orgPhoto;
    private String ownerId;
    private boolean expired;
    private boolean deleted;
    private boolean eeOrg;
    /**
     * Free with paid type -1 unless a reader sets them; for JSON these defaults also apply when
     * freeOrg or paidType is missing, through the fallbacks of optBoolean and optInt.
     */
    private boolean isFreeOrg = true;
    private int orgPaidType = -1;
    /**
     * Starts empty, so getPropsAsStr gives "{}" when no properties were read.
     */
    private Map<String, Object> extProp = new HashMap<String, Object>();

    public static Organization fromJsonObject(JSONObject jo) throws JSONException {
        Organization org = new Organization();
        // orgId is the only key read with getLong, so it alone is required; without it the parse
        // throws JSONException, while the opt calls fall back to "", 0 or false.
        org.id = jo.getLong(NAME_ORG_ID);
        org.orgName = jo.optString(NAME_ORG_NAME);
        org.description = jo.optString(NAME_DESC);
        org.createTime = jo.optLong(NAME_CREATE_TIME);
        org.expireTime = jo.optLong(NAME_EXPIRE_TIME);
        org.memberCount = jo.optInt(NAME_MEMBER_COUNT);
        org.groupCount = jo.optInt(NAME_GROUP_COUNT);
        org.spaceUsed = jo.optLong(NAME_SPACE_USED);
        org.orgPhoto = jo.optString(NAME_PHOTO);
        // Stored without a leading slash, like group photos.
        if (!TextUtils.isEmpty(org.orgPhoto) && org.orgPhoto.startsWith("/")) {
            // e.g. "/org/1.png" becomes "org/1.png"; only one leading slash is removed.
            org.orgPhoto = org.orgPhoto.substring(1);
        }
        org.ownerId = jo.optString(NAME_OWNER_ID);
        org.expired = jo.optBoolean(NAME_EXPIRED);
        org.eeOrg = jo.optBoolean(NAME_EE_ORG);
        org.isFreeOrg = jo.optBoolean(NAME_FREE_ORG, true);
        org.orgPaidType = jo.optInt(NAME_PAID_TYPE, -1);
        // Without a properties key extProp keeps its empty map; a properties value that is not an
        // object makes getJSONObject throw.
        if (jo.has(NAME_PROPERTIES)) {
            org.extProp = StringUtils.json2Map(jo.getJSONObject(NAME_PROPERTIES));
        }
        return org;
    }

    /**
     * Reads the row at the cursor's position.
     */
    public static Organization fromCursor(Cursor cursor) {
        CursorHelper helper = new CursorHelper(cursor);
        Organization org = new Organization();
        org.id = helper.getLong("_id");
        org.orgName = helper.getString("org_name");
        org.description = helper.getString("org_description");
        org.createTime = helper.getLong("org_create_time");
        org.expireTime = helper.getLong("org_expire_time");
        org.memberCount = helper.getInt("org_member_count");
        org.groupCount = helper.getInt("org_group_count");
        org.spaceUsed = helper.getLong("org_space_used");
        org.orgPhoto = helper.getString("org_photo");
        org.ownerId = helper.getString("org_owner_id");
        org.expired = helper.getBoolean("expired");
        org.deleted = helper.getBoolean("is_deleted");
        org.eeOrg = helper.getBoolean("is_ee_org");
        // Taken as stored, so the true default of isFreeOrg holds only for objects not read from
        // the table.
        org.isFreeOrg = helper.getBoolean("is_free_org");
        org.orgPaidType = helper.getInt("paid_type");
        String props = helper.getString("org_props");
        try {
            // A null or empty props string leaves extProp as the empty map without parsing.
            if (!TextUtils.isEmpty(props)) {
                org.extProp = StringUtils.json2Map(new JSONObject(props));
            }
        } catch (JSONException e) {
            L.w(org, "Convert data from database error, just create a empty props.");
        }
        return org;
    }

    public String getPropsAsStr() {
        // Serializes extProp as JSON text, the form fromCursor reads back from org_props.
        return new JSONObject(extProp).toString();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getDescription() {
        return description;
    }

    public long getCreateTime() {
        return createTime;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public int getMemberCount() {
        return memberCount;
    }

    public int getGroupCount() {
        return groupCount;
    }

    public long getSpaceUsed() {
        return spaceUsed;
    }

    public String getOrgPhoto() {
        return orgPhoto;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public boolean isExpired() {
        return expired;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isEeOrg() {
        return eeOrg;
    }

    public boolean isIsFreeOrg() {
        return isFreeOrg;
    }

    public int getOrgPaidType() {
        return orgPaidType;
    }

    @Override
    public String getPhotoUrl() {
        return orgPhoto;
    }

    @Override
    public long getFileID() {
        // The organization id also serves as the icon's file id, and genPhotoRelativePath names
        // the cached photo after it.
        return id;
    }

    @Override
    public int getCacheType() {
        return DataSchema.CACHE_TABLE.TYPE_ORG_INFO;
    }

    /**
     * One cached photo per organization, e.g. id 42 gives "42.jpg".
     */
    @Override
    public String genPhotoRelativePath() {
        return id + ".jpg";
    }
}
