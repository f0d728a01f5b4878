package com.youdao.note.push;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.TransparetMainEntryActivity;
import com.youdao.note.data.MyShareCmtUpdatePushMsg;
import com.youdao.note.data.MyShareNotification;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.data.group.Group;
import com.youdao.note.data.group.GroupChatMsg;
import com.youdao.note.data.group.GroupEventMsg;
import com.youdao.note.data.group.GroupFileMeta;
import com.youdao.note.data.group.GroupMember;
import com.youdao.note.data.group.GroupNotification;
import com.youdao.note.data.group.GroupPersonalNotification;
import com.youdao.note.data.group.GroupPushCancelEntity;
import com.youdao.note.data.group.GroupTaskNotification;
import com.youdao.note.data.group.P2PChatMsg;
import com.youdao.note.data.group.P2PSessionEntryItem;
import com.youdao.note.data.group.eventmsg.GroupEventMsgOfGroup;
import com.youdao.note.data.group.eventmsg.GroupEventMsgOfMember;
import com.youdao.note.data.group.eventmsg.GroupEventMsgOfMemberSetting;
import com.youdao.note.service.YNoteIntentService;
import com.youdao.note.task.TaskManager;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.utils.L;
import com.youdao.note.utils.LaunchUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushMsgParserService extends YNoteIntentService {

    private static final String NAME_CATEGORY = "category";
    private static final String NAME_VALUE = "value";
    private static final String NAME_FULL = "full";
    private static final String NAME_TYPE = "type";
    public static final String NAME_MESSAGE = "message";
    public static final String NAME_NOTIFY_MSG = "notify_msg";

    private TaskManager mTaskManager = YNoteApplication.getInstance().getTaskManager();
    private YNoteApplication mYNote = YNoteApplication.getInstance();

    public static final String ACTION_MSG_NOTIFY = "com.youdao.note.service.msg.notify";
    public static final String ACTION_P2P_MSG_NOTIFY = "com.youdao.note.service.msg.p2p.notify";
    public static final String ACTION_NOTIFICATION_CLICK = "com.youdao.note.service.msg.notification_click";
    public static final String ACTION_GROUP_NOTIFICATION_NOTIFY = "com.youdao.note.service.group_notification.notify";
    public static final String ACTION_GROUP_PERSONAL_NOTIFICATION_NOTIFY = "com.youdao.note.service.group_notification.personal.notify";
    public static final String ACTION_GROUP_TASK_NOTIFICATION_NOTIFY = "com.youdao.note.service.group_notification.task.notify";

    private static final int TYPE_CHAT_MSG = 0;
    private static final int TYPE_NOTIFICATION_BOTH_PERSONAL_AND_NOT_PERSONAL = 1;
    private static final int TYPE_PROCESS_MSG = 2;
    private static final int TYPE_P2P_MSG = 3;
    private static final int TYPE_MY_SHARE_MSG = 4;
    private static final int TYPE_MY_SHARE_CMT_UPDATE_MSG = 5;

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        if (!TextUtils.isEmpty(action)) {
            if (ACTION_MSG_NOTIFY.equals(action)) {
                handleMsgForNotify(intent);
            } else if (ACTION_P2P_MSG_NOTIFY.equals(action)) {
                handleP2PMsgForNotify(intent);
            } else if (ACTION_NOTIFICATION_CLICK.equals(action)) {
                handleNotificadtionClickEvent(intent);
            } else if (ACTION_GROUP_NOTIFICATION_NOTIFY.equals(action)) {
                handleGroupNotificationForNotify(intent);
            } else if (ACTION_GROUP_PERSONAL_NOTIFICATION_NOTIFY.equals(action)) {
                handleGroupPersonalNotificationForNotify(intent);
            } else if (ACTION_GROUP_TASK_NOTIFICATION_NOTIFY.equals(action)) {
                handleGroupTaskNotificationForNotify(intent);
            }
        } else {
            handleMsgFromPush(intent);
        }
    }

    public static void notifyGroupChatMsg(Context context, GroupChatMsg msg) {
        Intent intent = new Intent(context, PushMsgParserService.class);
        intent.setAction(PushMsgParserService.ACTION_MSG_NOTIFY);
        intent.putExtra(PushMsgParserService.NAME_NOTIFY_MSG, msg);
        context.startService(intent);
    }

    public static void notifyP2PChatMsg(Context context, P2PChatMsg msg) {
        Intent intent = new Intent(context, PushMsgParserService.class);
        intent.setAction(PushMsgParserService.ACTION_P2P_MSG_NOTIFY);
        intent.putExtra(PushMsgParserService.NAME_NOTIFY_MSG, msg);
        context.startService(intent);
    }

    public static void notifyNewGroupNotification(Context context, GroupNotification notification) {
        Intent intent = new Intent(context, PushMsgParserService.class);
        intent.setAction(PushMsgParserService.ACTION_GROUP_NOTIFICATION_NOTIFY);
        intent.putExtra(PushMsgParserService.NAME_NOTIFY_MSG, notification);
        context.startService(intent);
    }

    public static void notifyNewGroupPersonalNotification(Context context, GroupPersonalNotification notification) {
        Intent intent = new Intent(context, PushMsgParserService.class);
        intent.setAction(PushMsgParserService.ACTION_GROUP_PERSONAL_NOTIFICATION_NOTIFY);
        intent.putExtra(PushMsgParserService.NAME_NOTIFY_MSG, notification);
        context.startService(intent);
    }

    public static void notifyNewGroupTaskNotification(Context context, GroupTaskNotification notification) {
        Intent intent = new Intent(context, PushMsgParserService.class);
        intent.setAction(PushMsgParserService.ACTION_GROUP_TASK_NOTIFICATION_NOTIFY);
        intent.putExtra(PushMsgParserService.NAME_NOTIFY_MSG, notification);
        context.startService(intent);
    }

    private void handleMsgForNotify(Intent intent) {
        GroupChatMsg msg = (GroupChatMsg) intent.getSerializableExtra(NAME_NOTIFY_MSG);
        if (msg != null && !mYNote.getUserId_2().equals(msg.getUser().getUserID())) {
            notifyNewGroupChatMsg(msg);
        }
    }

    private void handleP2PMsgForNotify(Intent intent) {
        P2PChatMsg msg = (P2PChatMsg) intent.getSerializableExtra(NAME_NOTIFY_MSG);
        if (msg != null && !mYNote.getUserId_2().equals(msg.getUser().getUserID())) {
            notifyNewP2PChatMsg(msg);
        }
    }

    private void handleGroupNotificationForNotify(Intent intent) {
        GroupNotification notification = (GroupNotification) intent.getSerializableExtra(NAME_NOTIFY_MSG);
        if (notification != null) {
            handleGroupNotification(notification);
        }
    }

    private void handleGroupPersonalNotificationForNotify(Intent intent) {
        GroupPersonalNotification notification = (GroupPersonalNotification) intent
                .getSerializableExtra(NAME_NOTIFY_MSG);
        if (notification != null) {
            handleGroupPersonalNotification(notification);
        }
    }

    private void handleGroupTaskNotificationForNotify(Intent intent) {
        GroupTaskNotification notification = (GroupTaskNotification) intent.getSerializableExtra(NAME_NOTIFY_MSG);
        if (notification != null) {
            handleGroupTaskNotification(notification);
        }
    }

    private void handleMsgFromPush(Intent intent) {
        String message = intent.getStringExtra(NAME_MESSAGE);
        if (!TextUtils.isEmpty(message)) {
            L.d(this, "Push msg arrived: " + message);
            try {
                JSONObject json = new JSONObject(message);
                int type = json.getInt(NAME_CATEGORY);
                boolean full = toBool(json, NAME_FULL);
                switch (type) {
                case TYPE_CHAT_MSG:
                    handleGroupChatMsg(json, full);
                    break;
                case TYPE_NOTIFICATION_BOTH_PERSONAL_AND_NOT_PERSONAL:
                    if (GroupNotification.isGroupNotification(json)) {
                        GroupNotification notification = GroupNotification.fromJsonObject(json);
                        handleGroupNotification(notification);
                    } else if (GroupPersonalNotification.isGroupPersonalNotification(json)) {
                        GroupPersonalNotification notification = GroupPersonalNotification.fromJsonObject(json);
                        handleGroupPersonalNotification(notification);
                    } else if (GroupTaskNotification.isGroupTaskNotification(json)) {
                        GroupTaskNotification notification = GroupTaskNotification.fromJsonObject(json);
                        handleGroupTaskNotification(notification);
                    }
                    break;
                case TYPE_PROCESS_MSG:
                    JSONObject jsonObject = json.getJSONObject(NAME_VALUE);
                    if (GroupEventMsg.isPushCancelEvent(jsonObject)) {
                        handleGroupPushCancelEvent(jsonObject);
                    } else {
                        int eventType = json.optInt(NAME_TYPE);
                        handleGroupProcessMsg(jsonObject, eventType);
                    }
                    break;
                case TYPE_P2P_MSG:
                    handleP2PChatMsg(json, full);
                    break;
                case TYPE_MY_SHARE_CMT_UPDATE_MSG:
                    handleMyShareCmtUpdatePushMsg(json);
                    break;
                default:
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private boolean toBool(JSONObject jsonObject, String key) throws JSONException {
        boolean result = false;
        Object res = jsonObject.opt(key);
        if (res != null) {
            if (res instanceof Boolean) {
                result = (Boolean) res;
            } else if (((Number) res).intValue() != 0) {
                result = true;
            }
        }
        return result;
    }

    private void handleGroupChatMsg(JSONObject json, boolean isFull) throws JSONException {
        GroupChatMsg msg = GroupChatMsg.fromJsonObject(json);
        handleGroupChatMsg(msg, isFull);
    }

    private void handleGroupChatMsg(GroupChatMsg msg, boolean isFull) {
        long groupId = msg.getGroupID();
        if (mDataSource.hasGroupChatMsg(groupId, msg.getMsgID())) {
            L.d(this, "Already save the msg " + msg.getMsgID());
            mTaskManager.changeGroupUpdateTime(msg);
        } else {
            if (mYNote.isNetworkAvailable()) {
                int type = msg.getType();
                if (type == GroupChatMsg.TYPE_FILE || type == GroupChatMsg.TYPE_GROUPNOTE) {
                    mYNote.getTaskManager().syncPullGroupFile(groupId);
                } else if (type == GroupChatMsg.TYPE_COMMENT) {
                    long fileId = GroupChatMsg.CommentMsg.getFileID(msg.getMsg());
                    mYNote.getTaskManager().pullGroupFileComment(groupId, fileId, false);
                    mYNote.getTaskManager().syncPullGroupFile(groupId);
                    int commmentCount = mDataSource.getGroupFileCommentCountByFileId(fileId);
                    mYNote.getTaskManager().updateGroupFileCommentsNum(fileId, commmentCount);
                } else if (type == GroupChatMsg.TYPE_VOICE) {
                    mYNote.getTaskManager().syncDownloadVoiceMsg(msg);
                } else if (type == GroupChatMsg.TYPE_TASK) {
                    if (GroupChatMsg.GtaskMsg.getType(msg.getMsg()) == GroupChatMsg.TYPE_OF_TASK) {
                        mYNote.getTaskManager().pullGtaskSync(msg.getGroupID(), GroupChatMsg.GtaskMsg.getId(msg.getMsg()));
                    } else if (GroupChatMsg.GtaskMsg.getType(msg.getMsg()) == GroupChatMsg.TYPE_OF_TASK_LIST) {
                        mYNote.getTaskManager().pullGtasklistSync(msg.getGroupID(), GroupChatMsg.GtaskMsg.getId(msg.getMsg()));
                    }
                }
            }

            if (!isFull) {
                msg.setFull(false);
                mYNote.getTaskManager().pullGroupChatMsg(groupId, msg.getMsgID(), 1, true);
            }
            mYNote.getTaskManager().persistGroupChatMsg(msg, isFull);
            if (!mYNote.getUserId_2().equals(msg.getUser().getUserID())) {
                boolean ignored = false;
                if (LaunchUtils.isYnoteGroupActivityOnTop(this)) {
                    Group topGroup = mYNote.getTopActivityGroup();
                    if (topGroup != null && topGroup.getGroupID() == groupId) {
                        ignored = true;
                    }
                }
                if (!ignored) {
                    notifyNewGroupChatMsg(msg);
                }
            } else {
                mYNote.getTaskManager().updateGroupMyMsg(msg, true);
            }
        }
    }

    private void handleP2PChatMsg(JSONObject json, boolean isFull) throws JSONException {
        P2PChatMsg msg = P2PChatMsg.fromJsonObject(json);
        handleP2PChatMsg(msg, isFull);
    }

    private void handleP2PChatMsg(P2PChatMsg msg, boolean isFull) {
        if (mDataSource.hasP2PChatMsg(msg)) {
            L.d(this, "Already save the msg " + msg.getMsgID());
        } else {
            if (mYNote.isNetworkAvailable()) {
                if (msg.getType() == P2PChatMsg.TYPE_VOICE) {
                }
            }
            if (!isFull) {
                msg.setFull(false);
                mYNote.getTaskManager()
                        .pullP2PChatMsg(
                                msg.isMyMsg() ? msg.getTargetUser().getUserID() : msg.getUser().getUserID(),
                                msg.getMsgID(), 1, true);
            }
            mYNote.getTaskManager().persistP2PChatMsg(msg, isFull);
            if (!msg.isMyMsg()) {
                boolean ignored = false;
                if (LaunchUtils.isYnoteP2PActivityOnTop(this)) {
                    P2PSessionEntryItem topSession = mYNote.getTopP2PSession();
                    if (topSession != null && topSession.sessionID.equals(msg.getSessionKey())) {
                        ignored = true;
                    }
                }
                if (!ignored) {
                    notifyNewP2PChatMsg(msg);
                }
            } else {
                mYNote.getTaskManager().updateP2PSessionEntry(msg);
            }
        }
    }

    private void handleMyShareCmtUpdatePushMsg(JSONObject json) throws JSONException {
        MyShareCmtUpdatePushMsg msg = MyShareCmtUpdatePushMsg.fromJsonObject(json);

        final NoteMeta noteMeta = mDataSource.getNoteMetaById(msg.getFileId());
        if (noteMeta != null) {
            mTaskManager.pullFileComment(noteMeta, true);
        }
    }

    private void notifyNewGroupChatMsg(GroupChatMsg msg) {
        boolean isSetUnread = true;
        GroupMember memberShip = mDataSource.getGroupMemberMetaById(mYNote.getUserId_2(), msg.getGroupID());
        if (memberShip != null) {
            switch (memberShip.getMessageSetting()) {
            case GroupMember.SETTING_NOTIFY_AND_UNREAD:
                isSetUnread = true;
                break;
            case GroupMember.SETTING_UNREAD:
            case GroupMember.SETTING_NOTIFY_ABOUT_ME:
                isSetUnread = true;
                break;
            case GroupMember.SETTING_SAVE_ONLY:
                isSetUnread = false;
                break;
            default:
                break;
            }
        }
        if (isSetUnread) {
            mYNote.getTaskManager().updateGroupUnReadMsg(msg, true);
        }
    }

    private void notifyNewP2PChatMsg(P2PChatMsg msg) {
        mYNote.getTaskManager().updateP2PSessionEntry(msg);
    }

    private void handleGroupNotification(GroupNotification notification) {
        if (!mDataSource.hasGroupNotification(notification.getNotificationID())) {
            if (mDataSource.isUnReadNotification(notification.getMsgTime())) {
                mYNote.increaseUnreadGroupNotification();
            }
            mYNote.getTaskManager().persistGroupNotification(notification, true);
        }
    }

    private void handleGroupPersonalNotification(GroupPersonalNotification notification) {
        if (!mDataSource.hasGroupPersonalNotification(notification.getNotificationID())) {
            if (mDataSource.isUnReadPersonalNotification(notification.getMsgTime())) {
                mYNote.increaseUnreadGroupPersonalNotification();
            }
            mYNote.getTaskManager().persistGroupPersonalNotification(notification, true);
        }
    }

    private void handleGroupTaskNotification(GroupTaskNotification notification) {
        if (!mDataSource.hasGroupTaskNotification(notification.getNotificationId())) {
            if (mDataSource.isUnReadTaskNotification(notification.getMsgTime())) {
                mYNote.increaseUnreadGroupTaskNotification();
            }
            mYNote.getTaskManager().persistGroupTaskNotification(notification, true);
        }
    }

    private void handleGroupProcessMsg(JSONObject json, int eventType) throws JSONException {
        L.d(this, "handleGroupProcessMsg = " + json.toString());
        switch (eventType) {
        case 1:
            GroupEventMsg msg = GroupEventMsg.fromJsonObject(json);
            GroupEventMsgOfMember.handleEventMsg(msg, mDataSource, mTaskManager);
            break;
        case 9:
            msg = GroupEventMsg.fromJsonObject(json);
            GroupMember member = GroupEventMsgOfMemberSetting.handleEventMsg(msg, mDataSource);
            mTaskManager.updateResultFromThread(Consts.DATA_TYPE.MSG_MY_STATE_CHANGE, member, true);
            break;
        case 4:
            GroupFileMeta updatedMeta = GroupFileMeta.fromJsonObject(json);
            mTaskManager.persistAndNotifyGroupFileUpdated(updatedMeta);
            break;
        case 7:
            msg = GroupEventMsg.fromJsonObject(json);
            GroupEventMsgOfGroup.handleEventMsg(msg, mDataSource, mTaskManager);
            break;
        default:
            break;
        }
    }

    private void handleGroupPushCancelEvent(JSONObject json) throws JSONException {
        L.d(this, "handleGroupPushCancelEvent = " + json.toString());
        JSONArray jsonArray = json.optJSONArray(NAME_VALUE);
        if (jsonArray != null) {
            int count = jsonArray.length();
            boolean needUpdate = false;
            for (int i = 0; i < count; i++) {
                JSONObject jsonObj = jsonArray.getJSONObject(i);
                if (jsonObj.optInt(NAME_TYPE) == 2) {
                    JSONArray msgJsonArray = jsonObj.optJSONArray("lrts");
                    if (msgJsonArray != null) {
                        int msgCount = msgJsonArray.length();
                        for (int j = 0; j < msgCount; j++) {
                            GroupPushCancelEntity entity = GroupPushCancelEntity.fromJson(msgJsonArray.getJSONObject(j));
                            needUpdate |= mDataSource.insertOrUpdateGroupPushCancelEntity(entity);
                        }
                    }
                } else {
                    GroupPushCancelEntity entity = GroupPushCancelEntity.fromJson(jsonObj);
                    needUpdate |= mDataSource.insertOrUpdateGroupPushCancelEntity(entity);
                }
            }
            if (needUpdate) {
                mYNote.getPushCancelManager().updateUnReadMsgAndNotificationMark();
            }
        }
    }

    private void handleNotificadtionClickEvent(Intent fromIntent) {
        String message = fromIntent.getStringExtra(NAME_MESSAGE);
        if (!TextUtils.isEmpty(message)) {
            try {
                JSONObject json = new JSONObject(message);
                int type = json.getInt(NAME_CATEGORY);

                Intent intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                switch (type) {
                case PushMsgParserService.TYPE_CHAT_MSG:
                    intent.setClass(this, TransparetMainEntryActivity.class);
                    intent.setAction("all_groups");
                    break;
                case PushMsgParserService.TYPE_NOTIFICATION_BOTH_PERSONAL_AND_NOT_PERSONAL:
                    if (GroupNotification.isGroupNotification(json)) {
                        intent.setAction("action_view_notification");
                        intent.setClass(this, TransparetMainEntryActivity.class);
                    } else if (GroupPersonalNotification.isGroupPersonalNotification(json)) {
                        intent.setAction("action_view_personal_notification");
                        intent.setClass(this, TransparetMainEntryActivity.class);
                    } else if (GroupTaskNotification.isGroupTaskNotification(json)) {
                        intent.setAction("action_view_task_notification");
                        intent.setClass(this, TransparetMainEntryActivity.class);
                    } else {
                        intent.setClass(this, TransparetMainEntryActivity.class);
                        intent.setAction("all_groups");
                    }
                    break;
                case PushMsgParserService.TYPE_P2P_MSG:
                    intent.setClass(this, TransparetMainEntryActivity.class);
                    intent.setAction("action_view_p2psessions");
                    break;
                case PushMsgParserService.TYPE_MY_SHARE_MSG:
                    MyShareNotification msNotification = MyShareNotification.fromJsonObject(json);
                    if (msNotification.getType() == MyShareNotification.TYPE_UPDATE_NOTE) {
                        intent.setAction("view_file");
                    } else {
                        intent.setAction("view_file_comment");
                    }
                    intent.putExtra("entry_id", msNotification.getFileId());
                    intent.putExtra("ownerId", msNotification.getOwnerId());
                    intent.setClass(this, TransparetMainEntryActivity.class);
                    break;
                default:
                    intent.setClass(this, TransparetMainEntryActivity.class);
                    break;
                }
                startActivity(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
