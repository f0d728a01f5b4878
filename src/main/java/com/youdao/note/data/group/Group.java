/*
 * Models a group: identity, owner, join rule, timestamps, quota limits, space usage and expiry. It
 * is built either from a server JSON object or from a local database row. Quota and space values
 * are kept twice, in typed fields and in the extProp map, which getPropsAsStr serializes to JSON.
 * fromCursor reads such a JSON string from the props column back into the map and then into the
 * typed fields, and the space setters update both copies so the round trip stays consistent. The
 * class also supplies icon data by deriving photo file names, and its static expiry checks show a
 * toast or dialog on the given activity.
 */
package com.youdao.note.data.group;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import com.youdao.corp.R;
import com.youdao.note.activity2.LearnSenior;
import com.youdao.note.data.BaseData;
import com.youdao.note.datasource.database.DataSchema;
import com.youdao.note.log.LogReporter;
import com.youdao.note.log.LogType;
import com.youdao.note.ui.dialog.YDocDialogBuilder;
import com.youdao.note.utils.CursorHelper;
import com.youdao.note.utils.L;
import com.youdao.note.utils.StringUtils;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.UnitUtils;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Group extends BaseData implements IGroupIcon {

    private static final long serialVersionUID = -1399872752898377480L;

    private static final String NAME_GROUP_ID = "groupId";
    private static final String NAME_GROUP_OWNER_ID = "ownerId";
    private static final String NAME_GROUP_OWNER_NAME = "name";
    private static final String NAME_GROUP_NAME = "groupName";
    private static final String NAME_DESC = "description";
    private static final String NAME_ACL = "acl";
    private static final String NAME_CREATE_TIME = "createTime";
    private static final String NAME_UPDATE_TIME = "modifyTime";
    private static final String NAME_MEMBER_COUNT = "memberCount";
    private static final String NAME_PROPERTIES = "properties";
    private static final String NAME_QUOTAS = "quotas";
    private static final String NAME_DISPLAY_LIMIT = "displayLimit";
    private static final String NAME_PHOTO = "photo";
    private static final String NAME_ORG_ID = "orgId";
    private static final String NAME_FILE_SPACE = "fileSpace";
    private static final String NAME_NOTE_SPACE = "noteSpace";
    private static final String NAME_GROUP_EXPIRED = "expired";
    private static final String NAME_GROUP_EXPIRE_TIME = "expireTime";

    private static final String NAME_SINGLE_FILE_MAX_SIZE = "singleFileMaxSize";
    private static final String NAME_SINGLE_RESOURCE_MAX_SIZE = "singleResouceMaxSize";
    private static final String NAME_GROUP_MAX_QUOTA_SPACE = "groupMaxQuotaSpace";
    private static final String NAME_GROUP_MAX_MEMBER_NUMBER = "groupMemberMaxNum";
    private static final String NAME_GROUP_MAX_TASK_LIMIT = "taskLimit";
    private static final String NORMAL_HISTORY_LIMIT = "noteVersionMaxNum";
    /**
     * Initial value of maxNormalHistoryLimit, kept only while no quota value for the history limit
     * has been read.
     */
    public static final int NORMAL_HISTORY_NOT_LIMIT = -1;

    /**
     * Named values for verification, which fromJsonObject reads from the acl key.
     */
    public static final int ACL_ANYONE = 1;
    public static final int ACL_NEED_VERIFY = 2;
    public static final int ACL_NO_ONE_CAN_JOIN = 3;

    /**
     * getDefaultAssetsFilePath indexes this array by groupID modulo its length, so adding or
     * reordering entries changes the default image of existing groups.
     */
    private static final String[] GROUP_DEFAULT_IMAGE_NAMES = {"group_image_01.png", "group_image_02.png",
            "group_image_03.png", "group_image_04.png", "group_image_05.png", "group_image_06.png",
            "group_image_07.png", "group_image_08.png", "group_image_09.png", "group_image_10.png",
            "group_image_11.png", "group_image_12.png", "group_image_13.png", "group_image_14.png",
            "group_image_15.png", "group_image_16.png", "group_image_17.png", "group_image_18.png"};

    private long groupID;
    private String groupNumber;
    private String groupName;
    private String ownerID;
    private String ownerName;
    private String groupDesc;
    private int verification;
    private long createTime;
    private long updateTime;
    private boolean deleted;
    private long memberCount;
    private long unReadMsg;
    private String photo;
    private long latestSyncDraftTime;

    private int messageSetting; // it's not in database.
    /**
     * Read from is_dirty in fromCursor; fromJsonObject never sets it, so groups parsed from the
     * server start with false.
     */
    private boolean isDirty;
    private long curDirID;

    private long singleFileLimit;
    private long singleResourceLimit;
    private long maxQuotaLimit;
    private long maxMemberLimit;
    private int maxTaskLimit;
    private long fileSpace;
    private long noteSpace;
    /**
     * Serialized by getPropsAsStr. After parsing it holds the flattened quota and space numbers
     * under their own keys, which is the form fromCursor expects to read back.
     */
    private Map<String, Object> extProp;
    private int maxNormalHistoryLimit = NORMAL_HISTORY_NOT_LIMIT;
    /**
     * -1 marks a group with no organization, and isOrgGroup tests exactly this value.
     * fromJsonObject keeps -1 when the property is absent, while fromCursor takes whatever the
     * orgId column holds.
     */
    private long orgId = -1L;
    /**
     * From JSON this comes from the displayLimit property, and it is compared against INNER_GROUP
     * and FREE_ORG_INNER.
     */
    private String groupType;
    private boolean isOrgExpired = false;
    public static final String INNER_GROUP = "inner_group";
    public static final String NORMAL = "normal";
    public static final String TEAM_GROUP = "team";
    public static final String EXPERIENCE_GROUP = "experience";
    public static final String FREE_ORG_INNER = "free_org_inner";

    private boolean isGroupExpired = false;
    private long expireTime;

    private GroupChatMsg lastMsg;
    /**
     * Shared by every instance and passed to UnitUtils.getSize for all the size strings below.
     */
    private static DecimalFormat mDecFormat = new DecimalFormat("##0.00");

    /**
     * isDefaultPhoto looks for this substring anywhere in the photo URL.
     */
    private static final String DEFAULT_PHOTO_FLAG = "defaultPhoto=true";

    /**
     * Used when a quota or props map has no task limit entry.
     */
    public static final int DEFAULT_TASK_COUNT_LIMIT = 500;

    public Group() {
        // Created here so the space setters can write into it before any parsing; fromJsonObject
        // and fromCursor may replace it outright.
        extProp = new HashMap<String, Object>(1);
    }

    public long getGroupID() {
        return groupID;
    }

    public void setGroupID(final long groupID) {
        this.groupID = groupID;
    }

    public long getCurDirID() {
        return curDirID;
    }

    public void setCurDirID(final long curDirID) {
        this.curDirID = curDirID;
    }

    public String getGroupNumber() {
        return groupNumber;
    }

    public void setGroupNumber(final String groupNumber) {
        this.groupNumber = groupNumber;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(final String groupName) {
        this.groupName = groupName;
    }

    public String getOwnerID() {
        return ownerID;
    }

    public void setOwnerID(final String ownerID) {
        this.ownerID = ownerID;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(final String ownerName) {
        this.ownerName = ownerName;
    }

    public String getGroupDesc() {
        return groupDesc;
    }

    public void setGroupDesc(final String groupDesc) {
        this.groupDesc = groupDesc;
    }

    public int getVerification() {
        return verification;
    }

    public void setVerification(final int verification) {
        this.verification = verification;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(final String photo) {
        this.photo = photo;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(final long createTime) {
        this.createTime = createTime;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(final long updateTime) {
        this.updateTime = updateTime;
    }

    public long getMemberCount() {
        return memberCount;
    }

    public void setMemberCount(final long memberCount) {
        this.memberCount = memberCount;
    }

    public long getSingleFileLimit() {
        return singleFileLimit;
    }

    public String getSingleFileLimitAsString() {
        return UnitUtils.getSize(singleFileLimit, mDecFormat);
    }

    public long getSingleResourceLimit() {
        return singleResourceLimit;
    }

    public String getSingleResourceLimitAsString() {
        return UnitUtils.getSize(singleResourceLimit, mDecFormat);
    }

    public long getMaxQuotaLimit() {
        return maxQuotaLimit;
    }

    public String getMaxQuotaLimitAsString() {
        return UnitUtils.getSize(maxQuotaLimit, mDecFormat);
    }

    public long getMaxMemberLimit() {
        return maxMemberLimit;
    }

    public long getFileSpace() {
        return fileSpace;
    }

    public int getMaxTaskLimit() {
        return maxTaskLimit;
    }

    public void setFileSpace(long fileSpace) {
        // Updating the map as well as the field keeps getPropsAsStr in step, and fromCursor
        // restores fileSpace from this same key.
        this.extProp.put(NAME_FILE_SPACE, fileSpace);
        this.fileSpace = fileSpace;
    }

    public long getNoteSpace() {
        return noteSpace;
    }

    public void setNoteSpace(long noteSpace) {
        this.extProp.put(NAME_NOTE_SPACE, noteSpace);
        this.noteSpace = noteSpace;
    }

    public long getRemainSpace() {
        // Example: quota 1000, file 300 and note 200 give 500. The result is not clamped, so usage
        // above the quota gives a negative number, and a group whose quotas were never parsed has
        // a maxQuotaLimit of 0.
        return maxQuotaLimit - fileSpace - noteSpace;
    }

    public String getRemainSpaceAsString() {
        return UnitUtils.getSize(getRemainSpace(), mDecFormat);
    }

    public int getNormalHistoryLimit() {
        return maxNormalHistoryLimit;
    }

    public boolean isDirty() {
        return isDirty;
    }

    public void setDirty(final boolean dirty) {
        isDirty = dirty;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(final boolean deleted) {
        this.deleted = deleted;
    }

    public long getUnReadMsg() {
        return unReadMsg;
    }

    public void setUnReadMsg(final long unReadMsg) {
        this.unReadMsg = unReadMsg;
    }

    public long getLatestSyncDraftTime() {
        return latestSyncDraftTime;
    }

    public void setLatestSyncDraftTime(final long latestSyncDraftTime) {
        this.latestSyncDraftTime = latestSyncDraftTime;
    }

    public GroupChatMsg getLastMsg() {
        return lastMsg;
    }

    public void setLastMsg(final GroupChatMsg lastMsg) {
        this.lastMsg = lastMsg;
    }

    public int getMessageSetting() {
        return messageSetting;
    }

    public void setMessageSetting(final int messageSetting) {
        this.messageSetting = messageSetting;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public boolean isOrgExpired() {
        return isOrgExpired;
    }

    public void setOrgExpired(boolean isExpired) {
        this.isOrgExpired = isExpired;
    }

    public String getGroupType() {
        return groupType;
    }

    public void setGroupType(String groupType) {
        this.groupType = groupType;
    }

    public boolean isVIPGroup() {
        // True only when groupType is exactly inner_group; null or empty gives false.
        return !TextUtils.isEmpty(this.groupType) && INNER_GROUP.equals(this.groupType);
    }

    public boolean isOrgGroup() {
        return orgId != -1L;
    }

    public String getPropsAsStr() {
        // Yields an empty JSON object when there is no map to serialize.
        if (extProp == null) {
            return "{}";
        }
        JSONObject jsonObject = new JSONObject(extProp);
        return jsonObject.toString();
    }

    @Override
    public String genPhotoRelativePath() {
        String result;
        try {
            // Takes the text between image/ and ?userId and turns slashes into underscores. For
            // example, with groupID 42, photo x/image/png/123?userId=5 gives png/123, then
            // png_123, and finally 42_png_123.jpg. A null photo, or a missing ?userId that makes
            // indexOf return -1, throws inside the try and falls back to groupID.jpg.
            String type_timeStamp = photo.substring(photo.indexOf("image/") + 6, photo.indexOf("?userId")).replaceAll("/", "_");
            result = groupID + "_" + type_timeStamp + ".jpg";
        } catch (Exception e) {
            result = groupID + ".jpg";
        }
        return result;
    }

    public String getDefaultAssetsFilePath() {
        // Example: groupID 40 gives 40 % 18 = 4, so the path ends in group_image_05.png.
        String fileName = GROUP_DEFAULT_IMAGE_NAMES[(int)(groupID % GROUP_DEFAULT_IMAGE_NAMES.length)];
        return "group_head_image/" + fileName;
    }

    public static Group fromJsonObject(final JSONObject jo) throws JSONException {
        Group group = new Group();
        // Keys read with get methods are required and throw JSONException when missing, while the
        // opt reads default to 0 or an empty string. groupNumber is simply the id as text.
        group.groupID = jo.getLong(NAME_GROUP_ID);
        group.groupNumber = String.valueOf(group.groupID);
        group.ownerID = jo.getString(NAME_GROUP_OWNER_ID);
        group.groupName = jo.getString(NAME_GROUP_NAME);
        group.groupDesc = jo.getString(NAME_DESC);
        group.verification = jo.getInt(NAME_ACL);
        group.createTime = jo.getLong(NAME_CREATE_TIME);
        group.updateTime = jo.optLong(NAME_UPDATE_TIME);
        group.memberCount = jo.getLong(NAME_MEMBER_COUNT);
        group.ownerName = jo.optString(NAME_GROUP_OWNER_NAME);

        if (jo.has(NAME_PROPERTIES)) {
            JSONObject propObj = jo.getJSONObject(NAME_PROPERTIES);
            // The parsed properties replace the constructor's map entirely, and groupType is taken
            // from the displayLimit property.
            group.extProp = StringUtils.json2Map(propObj);
            group.groupType = propObj.optString(NAME_DISPLAY_LIMIT);
            group.photo = propObj.optString(NAME_PHOTO);
            // Drops one leading slash so the stored photo path is relative.
            if (!TextUtils.isEmpty(group.photo) && group.photo.startsWith("/")) {
                group.photo = group.photo.substring(1);
            }
            // A missing orgId keeps -1, so isOrgGroup stays false.
            group.orgId = propObj.optLong(NAME_ORG_ID, -1L);

            if (propObj.has(NAME_QUOTAS)) {
                // The cast requires the quotas entry in the map to be a String holding JSON, which
                // is parsed a second time here. Any other value type throws ClassCastException out
                // of this method.
                JSONObject quotas = new JSONObject((String) group.extProp.get(NAME_QUOTAS));
                group.singleFileLimit = quotas.optLong(NAME_SINGLE_FILE_MAX_SIZE);
                // Each limit is flattened into the map under its own key so fromCursor can restore
                // the typed field from props.
                group.extProp.put(NAME_SINGLE_FILE_MAX_SIZE, group.singleFileLimit);

                group.singleResourceLimit = quotas.optLong(NAME_SINGLE_RESOURCE_MAX_SIZE);
                group.extProp.put(NAME_SINGLE_RESOURCE_MAX_SIZE, group.singleResourceLimit);

                group.maxQuotaLimit = quotas.optLong(NAME_GROUP_MAX_QUOTA_SPACE);
                group.extProp.put(NAME_GROUP_MAX_QUOTA_SPACE, group.maxQuotaLimit);

                group.maxMemberLimit = quotas.optLong(NAME_GROUP_MAX_MEMBER_NUMBER);
                group.extProp.put(NAME_GROUP_MAX_MEMBER_NUMBER, group.maxMemberLimit);

                // Falls back to 500 when the quotas object has no taskLimit.
                group.maxTaskLimit = quotas.optInt(NAME_GROUP_MAX_TASK_LIMIT, DEFAULT_TASK_COUNT_LIMIT);
                group.extProp.put(NAME_GROUP_MAX_TASK_LIMIT, group.maxTaskLimit);

                // optInt returns 0 for a missing key, so quotas without a history limit give 0
                // here rather than NORMAL_HISTORY_NOT_LIMIT.
                group.maxNormalHistoryLimit = quotas.optInt(NORMAL_HISTORY_LIMIT);
                group.extProp.put(NORMAL_HISTORY_LIMIT, group.maxNormalHistoryLimit);

                // Removes the nested quotas string so only the flattened keys remain in the
                // serialized props.
                group.extProp.remove(NAME_QUOTAS);
            }
        }
        // Guards the space puts below against a null map returned by json2Map.
        if (group.extProp == null) {
            group.extProp = new HashMap<>();
        }

        // The space values come from top-level keys, not from properties, and default to 0 when
        // absent.
        group.fileSpace = jo.optLong(NAME_FILE_SPACE);
        group.extProp.put(NAME_FILE_SPACE, group.fileSpace);
        group.noteSpace = jo.optLong(NAME_NOTE_SPACE);
        group.extProp.put(NAME_NOTE_SPACE, group.noteSpace);

        // Both default to false and 0 when the keys are absent.
        group.isGroupExpired = jo.optBoolean(NAME_GROUP_EXPIRED);
        group.expireTime = jo.optLong(NAME_GROUP_EXPIRE_TIME);
        return group;
    }

    public static Group fromCursor(final Cursor cursor) {
        CursorHelper helper = new CursorHelper(cursor);
        Group group = new Group();
        // groupNumber is read from its own column here instead of being derived from the id as in
        // fromJsonObject.
        group.groupID = helper.getLong("_id");
        group.groupName = helper.getString("title");
        group.groupNumber = helper.getString("group_number");
        group.ownerID = helper.getString("ownerID");
        group.groupDesc = helper.getString("group_desc");
        group.verification = helper.getInt("verification");
        group.createTime = helper.getLong("create_time");
        group.updateTime = helper.getLong("update_time");
        group.memberCount = helper.getLong("memberCount");
        group.isDirty = helper.getBoolean("is_dirty");
        group.deleted = helper.getBoolean("is_deleted");
        group.unReadMsg = helper.getLong("unreadMsg");
        group.photo = helper.getString("photo");
        group.latestSyncDraftTime = helper.getLong("latestSyncDraftTime");
        group.orgId = helper.getLong("orgId");
        group.isOrgExpired = helper.getBoolean("isOrgExpired");
        group.groupType = helper.getString("group_type");
        group.isGroupExpired = helper.getBoolean("isGroupExpired");
        group.expireTime = helper.getLong("groupExpireTime");

        // Each value goes through String.valueOf before parsing, so both a number and a numeric
        // string work: 1048576 and the string 1048576 both give 1048576. A non-integer text throws
        // and lands in the catch.
        String extPropStr = helper.getString("props");
        try {
            // With empty or null props this whole block is skipped, leaving every limit at 0,
            // including maxTaskLimit, which only gets its default of 500 when props exist but lack
            // the key.
            if (!TextUtils.isEmpty(extPropStr)) {
                group.extProp = StringUtils.json2Map(new JSONObject(extPropStr));
                if (group.extProp.containsKey(NAME_FILE_SPACE)) {
                    group.fileSpace = Long.valueOf(String.valueOf(group.extProp.get(NAME_FILE_SPACE)));
                }

                if (group.extProp.containsKey(NAME_NOTE_SPACE)) {
                    group.noteSpace = Long.valueOf(String.valueOf(group.extProp.get(NAME_NOTE_SPACE)));
                }

                if (group.extProp.containsKey(NAME_SINGLE_FILE_MAX_SIZE)) {
                    group.singleFileLimit = Long.valueOf(String.valueOf(group.extProp.get(NAME_SINGLE_FILE_MAX_SIZE)));
                }

                if (group.extProp.containsKey(NAME_SINGLE_RESOURCE_MAX_SIZE)) {
                    group.singleResourceLimit = Long.valueOf(String.valueOf(group.extProp.get(NAME_SINGLE_RESOURCE_MAX_SIZE)));
                }

                if (group.extProp.containsKey(NAME_GROUP_MAX_QUOTA_SPACE)) {
                    group.maxQuotaLimit = Long.valueOf(String.valueOf(group.extProp.get(NAME_GROUP_MAX_QUOTA_SPACE)));
                }

                if (group.extProp.containsKey(NAME_GROUP_MAX_MEMBER_NUMBER)) {
                    group.maxMemberLimit = Long.valueOf(String.valueOf(group.extProp.get(NAME_GROUP_MAX_MEMBER_NUMBER)));
                }
                if (group.extProp.containsKey(NAME_GROUP_MAX_TASK_LIMIT)) {
                    group.maxTaskLimit = Integer.valueOf(String.valueOf(group.extProp.get(NAME_GROUP_MAX_TASK_LIMIT)));
                } else {
                    group.maxTaskLimit = DEFAULT_TASK_COUNT_LIMIT;
                }
                if (group.extProp.containsKey(NORMAL_HISTORY_LIMIT)) {
                    group.maxNormalHistoryLimit = Integer.valueOf(String.valueOf(group.extProp.get(NORMAL_HISTORY_LIMIT)));
                }
            }
        } catch (Exception e) {
            // Only the map is reset. Typed fields assigned before the failing key keep their
            // parsed values, and the rest stay at their defaults.
            group.extProp = new HashMap<>(3);
            L.w(group, "Convert data from database error, just create a empty props.");
        }
        return group;
    }

    /**
     * free_org_inner groups are judged by their own expiry, which shows a dialog. All other groups
     * use the organization flag and show a toast when it is set. The returned value is the flag
     * that was checked.
     */
    public static boolean checkOrgExpired (Group group, Activity context) {
        boolean isExpired;
        if (FREE_ORG_INNER.equals(group.groupType)) {
            isExpired = checkGroupExpired(group, context);
        } else {
            if (group.isOrgExpired) {
                UIUtilities.showToast(context, R.string.org_group_expire_toast);
            }
            isExpired = group.isOrgExpired;
        }
        return isExpired;
    }

    public static boolean checkGroupExpired (final Group group, final Activity context) {
        // The dialog's upgrade button logs an action and opens LearnSenior, while cancel just
        // closes it. The method returns right away without waiting for the user's choice.
        if (group.isGroupExpired) {
            YDocDialogBuilder builder = new YDocDialogBuilder(context);
            builder.setTitle(R.string.group_dialog_hint)
                    .setMessage(R.string.group_expired_notice)
                    .setPositiveButton(R.string.upgrade_group_at_once, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            LogReporter.getInstance().addLog(LogType.ACTION, "Viewbuyteamindue");
                            Intent intent = new Intent(context, LearnSenior.class);
                            context.startActivity(intent);

                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show(context.getFragmentManager());
        }
        return group.isGroupExpired;
    }

    /**
     * For the icon interface, the group id serves as the file id and the photo serves as the URL,
     * cached under the group-info type.
     */
    @Override
    public long getFileID() {
        return groupID;
    }

    @Override
    public String getPhotoUrl() {
        return photo;
    }

    @Override
    public int getCacheType() {
        return DataSchema.CACHE_TABLE.TYPE_GROUP_INFO;
    }

    public boolean isDefaultPhoto() {
        // A null or empty photo also counts as the default photo.
        return TextUtils.isEmpty(photo) ? true : photo.contains(DEFAULT_PHOTO_FLAG);
    }

    public boolean isGroupExpired() {
        return isGroupExpired;
    }

    public void setGroupExpired(boolean isGroupExpired) {
        this.isGroupExpired = isGroupExpired;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }
}
