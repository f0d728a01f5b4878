/*
 * Runs the group chat screen. It plugs group-specific storage, sync, sending and alert rules into
 * the generic BaseChatFragment, keyed by the group id taken from mParam, and draws every group
 * message kind through the inner GroupChatMsgAdapter. Typing "@" marks that character with a
 * PreAtSpan and opens the member picker. The chosen user comes back through onActivityResult and
 * is inserted as an AtSpan, which sendMsg later collects into the mention target list. Data-change
 * callbacks arrive through onUpdate and refresh mParam, avatars and the invite hint. The adapter
 * maps each message to a from/to view type, inflates a matching holder, fills it, and on taps
 * checks local metadata, falling back to server checks before opening viewer activities.
 */
package com.youdao.note.fragment.group;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.group.AddMemberActivity;
import com.youdao.note.activity2.group.GroupBatchRemovedFileBrowserActivity;
import com.youdao.note.activity2.group.GroupFileBrowserActivity;
import com.youdao.note.activity2.group.GroupFileViewerActivity;
import com.youdao.note.activity2.group.GroupImageFileViewerActivity;
import com.youdao.note.activity2.group.GroupNoteCommentActivity;
import com.youdao.note.activity2.group.GroupNoteDiffActivity;
import com.youdao.note.activity2.group.GroupNoteViewerActivity;
import com.youdao.note.activity2.group.GroupTableFileViewerActivity;
import com.youdao.note.activity2.group.SelectGroupMemberActivity;
import com.youdao.note.data.BaseData;
import com.youdao.note.data.group.Group;
import com.youdao.note.data.group.GroupChatMsg;
import com.youdao.note.data.group.GroupFileMeta;
import com.youdao.note.data.group.GroupMember;
import com.youdao.note.data.group.GroupMemberViewData;
import com.youdao.note.data.group.GroupNoteMeta;
import com.youdao.note.data.group.GroupUserData;
import com.youdao.note.data.group.GroupUserMeta;
import com.youdao.note.data.group.taskmgmt.GtaskMeta;
import com.youdao.note.data.group.taskmgmt.GtasklistMeta;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.permission.FileAccessPermission;
import com.youdao.note.permission.GroupMembershipChecker;
import com.youdao.note.service.GroupMessageService;
import com.youdao.note.service.IChatService;
import com.youdao.note.task.group.CheckGroupFileTask;
import com.youdao.note.task.group.PullGroupFilesTask;
import com.youdao.note.task.group.PushCancelManager;
import com.youdao.note.task.network.GetVoiceGroupMessageTask;
import com.youdao.note.task.network.ListRecentGroupChatMessageTask;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.ui.dialog.YNoteSingleChoiceDialogBuilder;
import com.youdao.note.ui.group.GroupChatBatchFileView;
import com.youdao.note.ui.group.UserPhotoImageView;
import com.youdao.note.utils.IdUtils;
import com.youdao.note.utils.L;
import com.youdao.note.utils.LaunchUtils;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.YDocDialogUtils;
import com.youdao.note.utils.group.taskmgmt.GroupTaskUtils;
import com.youdao.note.utils.io.FileUtils;

import java.io.File;
import java.util.List;

import org.apache.http.entity.mime.MultipartUploadListener;

/**
 * Binds the generic chat base to Group parameters, Long keys and GroupChatMsg messages. genKey
 * sets key to mParam's group id, and most overrides here pass that key straight to the data source
 * or the task manager.
 */
public class GroupChatFragment extends BaseChatFragment<Group, Long, GroupChatMsg> {
    /**
     * Character that starts mention entry. It also begins every inserted mention text, and
     * onInputTextChanged compares single inserted characters against it.
     */
    private static final String AT_KEY = "@";
    /**
     * Target id for the whole group. When any AtSpan carries it, sendMsg sends this value alone
     * instead of an id list, and onAtSpanRequested skips the alias lookup for it.
     */
    private static final String AT_ALL = "all";
    /**
     * Becomes true once the member picker reports that it synced members. Until then, every picker
     * launch asks it to refresh from the server.
     */
    private boolean mHasCheckedGroupMembers = false;
    /**
     * Lock object handed to the task manager's refresh of the user's own state in the group. This
     * class only creates it and passes it along.
     */
    private Object mGroupMemberWriteLock = new Object();

    /**
     * Taken from the application in onCreate. notifyMsgRead uses it to report the newest message
     * time as read, so onCreate must run first.
     */
    private PushCancelManager mPushCancelManager;
    /**
     * Expiry banner inflated from its ViewStub. It stays null until the group or organisation is
     * first seen as expired, which is how initOrgExpiredBannerIfNeed tells the first setup from a
     * later refresh.
     */
    private View mOrgExpBanner;

    /**
     * Calls the base first. Then it points the inherited update-type fields at the group chat
     * message types and caches the push cancel manager for notifyMsgRead.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DATA_UPDATE_MSG = Consts.DATA_TYPE.GROUP_CHAT_MSG;
        DATA_UPDATE_MSG_SEND = Consts.DATA_TYPE.GROUP_CHAT_MSG_SEND;
        mPushCancelManager = mYNote.getPushCancelManager();
    }

    /**
     * Supplies the shared GroupMessageService singleton as the base class's message service.
     */
    @Override
    protected IChatService<GroupChatMsg, Long> getChatService() {
        return GroupMessageService.getInstance();
    }

    /**
     * Creates a fresh GroupChatMsgAdapter on the hosting activity for the base class to use as the
     * list adapter.
     */
    @Override
    protected ChatMsgViewAdapter getAdapter() {
        return new GroupChatMsgAdapter(getActivity());
    }

    /**
     * Hook the base calls to refresh screen state. For groups it only toggles the no-member invite
     * hint.
     */
    @Override
    protected void updateViewIfNeed() {
        updateInviteView();
    }

    /**
     * The stored path of an image message is derived from the message itself by
     * GroupChatMsg.ImageMsg.
     */
    @Override
    protected String getImageMsgSavedPath(GroupChatMsg msg) {
        return GroupChatMsg.ImageMsg.getPath(msg);
    }

    /**
     * Rebuilds the image message JSON. It keeps the file id already in msg, replaces the file name
     * and byte length with the saved bitmap's values, and returns the same mutated object rather
     * than a copy.
     */
    @Override
    protected GroupChatMsg composeImageMsgBody(GroupChatMsg msg, String savedBitmapName, long length) {
        msg.setMsg(GroupChatMsg.ImageMsg.generateMsg(GroupChatMsg.ImageMsg.getFileId(msg.getMsg()),
                savedBitmapName, length));
        return msg;
    }

    /**
     * Builds voice message JSON for the uploaded file id and name, passing 0 for both numeric
     * arguments. updateVoiceMsg later chains updateDuration and updateSize onto a message string.
     */
    @Override
    protected String genVoiceMsg(String fileId, String fileName) {
        return GroupChatMsg.VoiceMsg.generateMsg(fileId, fileName, 0, 0);
    }

    /**
     * Resolves the voice file path with -1 for both leading arguments. getVoiceMsgFile uses the
     * same -1 arguments, so recording and later lookup agree on the location for a given file
     * name.
     */
    @Override
    protected String genVoiceMsgPath(String fileName) {
        return GroupChatMsg.VoiceMsg.getPath(-1, -1, fileName);
    }

    @Override
    protected void onInputTextChanged(Editable s, CharSequence c, int start, int before, int count) {
        if (count == 1 && c.subSequence(start, start + count).toString().equals(AT_KEY)) {
            s.setSpan(new PreAtSpan(), start, start + count, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            onAtKeyInput();
        }
    }

    /**
     * Runs after every edit so that mentions which were partly deleted or typed into stop being
     * treated as mentions.
     */
    @Override
    protected void afterInputTextChanged(Editable s) {
        checkAtSpanWhenEdit(s);
    }

    /**
     * Wires the invite button of the no-member hint to AddMemberActivity, passing the current
     * group under the "group" extra.
     */
    @Override
    protected void initSelfView() {
        mChatNoMemberHintView = findViewById(R.id.chat_no_member_hint);
        mChatNoMemberHintView.findViewById(R.id.btn_invite).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), AddMemberActivity.class);
                        intent.putExtra("group", mParam);
                        startActivity(intent);
                    }
                }
        );

        // For an expired group or organisation, the input box is made non-focusable and its taps
        // go to the fragment's own click handler, so the keyboard cannot open for typing.
        if (mParam.isGroupExpired() || mParam.isOrgExpired()) {
            EditText et_message = (EditText) findViewById(R.id.et_sendmessage);
            et_message.setFocusable(false);
            et_message.setOnClickListener(this);
        }
        initOrgExpiredBannerIfNeed();
    }

    /**
     * Records this group as the top activity group first; checkWhetherNotification compares
     * incoming messages against it. The own-state refresh and the pull of not-fully-loaded
     * messages start only with network, so offline the screen shows what is already stored.
     */
    @Override
    protected void preLoadData() {
        mYNote.setTopActivityGroup(mParam);
        if (mYNote.isNetworkAvailable()) {
            mTaskManager.refreshMyStateInGroup(mParam.getGroupID(), mGroupMemberWriteLock, true);
            mTaskManager.pullNotFullGroupChatMsgs(key, true);
        }
    }

    /**
     * Alerts only when all of these hold: the incoming message belongs to the group recorded as
     * top, the user's membership setting is SETTING_NOTIFY_AND_UNREAD, and a group activity is in
     * the foreground. Sound and vibration follow their own membership flags, and each sits in its
     * own try block, so a failing ringtone does not stop the vibration.
     */
    @Override
    protected void checkWhetherNotification(GroupChatMsg msgData) {
        YNoteApplication app = YNoteApplication.getInstance();
        Group topGroup = app.getTopActivityGroup();
        if (topGroup != null && topGroup.getGroupID() == msgData.getGroupID()) {
            // Membership is looked up for the current user in the message's group. A missing
            // membership row means no alert at all.
            GroupMember memberShip = mDataSource.getGroupMemberMetaById(app.getUserId_2(), msgData.getGroupID());
            if (memberShip != null && GroupMember.SETTING_NOTIFY_AND_UNREAD == memberShip.getMessageSetting()) {
                // only alert while a group activity is on top
                if (!LaunchUtils.isYnoteGroupActivityOnTop(mYNote)){
                    return;
                }
                Notification notification = new Notification();
                if (memberShip.isSoundModeSet()) {
                    try {
                        Uri notificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notificationUri);
                        r.play();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (memberShip.isVibrateModeSet()) {
                    try {
                        Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                        // Android vibration pattern: wait 1 ms, vibrate 200 ms, pause 300 ms,
                        // vibrate 200 ms. The repeat index of -1 plays the pattern once.
                        long[] pattern = {1, 200, 300, 200};
                        vibrator.vibrate(pattern, -1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Returns true when a click should be swallowed. The organisation check runs first, and the
     * group check runs only when the organisation is not expired, so at most one of the two Group
     * checks is made per call.
     */
    @Override
    protected boolean blockClickEvent() {
        boolean result = Group.checkOrgExpired(mParam, getActivity());
        if (!result) {
            result = Group.checkGroupExpired(mParam, getActivity());
        }
        return result;
    }

    /**
     * Builds an outgoing message for the current group, stamped with the current time. The sender
     * comes from the local user table; when none is cached, a bare GroupUserMeta holding only the
     * user id is used, so the bubble still has an owner. The message id is the negated current
     * time (time 5000 gives id -5000), and a separate local id comes from
     * IdUtils.genChatMsgLocalId.
     */
    @Override
    protected GroupChatMsg composeMessageToSend(String msgJson) {
        GroupChatMsg chatMsg = new GroupChatMsg();
        chatMsg.setMsgTime(System.currentTimeMillis());
        String currentUserId = mYNote.getUserId_2();
        GroupUserMeta user = mDataSource.getGroupUserMetaById(currentUserId);
        if (user == null) {
            user = new GroupUserMeta();
            user.setUserID(currentUserId);
        }
        chatMsg.setUser(user);
        chatMsg.setMyMsg(true);
        chatMsg.setMsg(msgJson);
        chatMsg.setGroupID(mParam.getGroupID());
        chatMsg.setMsgID(-System.currentTimeMillis());
        chatMsg.setLocalMsgID(IdUtils.genChatMsgLocalId());
        return chatMsg;
    }

    /**
     * Mention targets are collected only for text messages; every other type is sent with a null
     * target. Each AtSpan in the edit text adds its user id plus a comma, and the trailing comma
     * is cut afterwards, so spans for u1 and u2 give "u1,u2". If any span targets everyone, the
     * loop stops and "all" alone is sent, dropping ids already gathered.
     */
    @Override
    protected void sendMsg(Editable msg, GroupChatMsg chatMsg, MultipartUploadListener listener) {
        // detect at target
        String atTargets = null;
        if (chatMsg.getType() == GroupChatMsg.TYPE_TEXT) {
            AtSpan[] atSpans = msg.getSpans(0, msg.length(), AtSpan.class);
            StringBuilder atTargetsBuilder = new StringBuilder();
            if (atSpans != null && atSpans.length > 0) {
                for (AtSpan span : atSpans) {
                    String targetId = span.getAtTarget();
                    if (AT_ALL.equals(targetId)) {
                        atTargets = AT_ALL;
                        break;
                    }
                    atTargetsBuilder.append(targetId + ",");
                }
            }
            // Runs only when no everyone-mention was found and at least one id was appended. With
            // no spans at all, atTargets stays null.
            if (atTargets == null && atTargetsBuilder.length() > 0) {
                atTargets = atTargetsBuilder.toString().substring(0, atTargetsBuilder.length() - 1);
            }
        }
        mTaskManager.sendGroupMsg(chatMsg, true, atTargets, listener);
    }

    /**
     * The image file name combines the group key, the current time in milliseconds and the
     * original name.
     */
    @Override
    protected String genImageMsgFileName(String name) {
        return GroupChatMsg.ImageMsg.genRegularFileName(key, System.currentTimeMillis(), name);
    }

    /**
     * A new image message uses the current time in milliseconds, as a string, for its file id
     * field. composeImageMsgBody later keeps that id when it rewrites name and length.
     */
    @Override
    protected String genImageMsg(String name, long length) {
        return GroupChatMsg.ImageMsg.generateMsg(String.valueOf(System.currentTimeMillis()), name, length);
    }

    /**
     * Pulls the file name out of the voice message JSON and resolves it with the same -1 arguments
     * that genVoiceMsgPath uses.
     */
    @Override
    protected File getVoiceMsgFile(String msg) {
        return GroupChatMsg.VoiceMsg.getFile(-1, -1, GroupChatMsg.VoiceMsg.getFileName(msg));
    }

    /**
     * Writes the duration into the message JSON first and the size second, returning the
     * twice-updated string.
     */
    @Override
    protected String updateVoiceMsg(String msg, long duration, long length) {
        return GroupChatMsg.VoiceMsg.updateSize(GroupChatMsg.VoiceMsg.updateDuration(msg, duration), length);
    }

    /**
     * Clears this group's unread count through the task manager, passing false for its flag.
     */
    @Override
    protected void clearUnRead() {
        mTaskManager.clearGroupUnReadMsg(key, false);
    }

    /**
     * Reports the time of the newest stored message in this group as read. When no message is
     * stored, nothing is reported.
     */
    @Override
    protected void notifyMsgRead() {
        GroupChatMsg lastMsg = mDataSource.getLastGroupChatMsg(key);
        if (lastMsg != null) {
            mPushCancelManager.notifyMsgRead(key, lastMsg.getMsgTime());
        }
    }

    /**
     * Filters shared message updates so that only messages of the group on screen are handled.
     */
    @Override
    protected boolean needHandle(GroupChatMsg msg) {
        return msg.getGroupID() == mParam.getGroupID();
    }

    /**
     * Tells the base class whether any message of this group is already in the local database.
     */
    @Override
    protected boolean hasCachedMsg() {
        return mDataSource.hasCachedGroupChatMsgInGroup(key);
    }

    /**
     * Fetches the most recent message from the server and stores it only if its id is not yet in
     * the local database. Voice messages first download their audio synchronously. On success the
     * message is stored as it is; on failure it is still stored, but with setFull(false). The
     * return value reflects only the listing task, not the voice download.
     */
    @Override
    protected boolean syncMsg() {
        ListRecentGroupChatMessageTask task = new ListRecentGroupChatMessageTask(key, 0, 1) {

            @Override
            protected void handleResultBeforePostIfNeed(final List<GroupChatMsg> msgList) {
                // Anything other than exactly one message, including null or an empty list, is
                // ignored, and nothing is stored.
                if (msgList != null && msgList.size() == 1) {
                    GroupChatMsg msg = msgList.get(0);
                    if (!mYNote.getDataSource().hasGroupChatMsg(key, msg.getMsgID())) {
                        // voice message: fetch the voice file before storing
                        if (msg.getType() == GroupChatMsg.TYPE_VOICE) {
                            final GroupChatMsg voiceMsg = msg;
                            GetVoiceGroupMessageTask getVoiceTask = new GetVoiceGroupMessageTask(msg) {
                                @Override
                                protected void onSucceed(File result) {
                                    mYNote.getDataSource().insertOrUpdateGroupChatMsg(voiceMsg);
                                }

                                @Override
                                protected void onFailed(Exception e) {
                                    voiceMsg.setFull(false);
                                    mYNote.getDataSource().insertOrUpdateGroupChatMsg(voiceMsg);
                                }
                            };
                            getVoiceTask.syncExecute();
                        } else {
                            mYNote.getDataSource().insertOrUpdateGroupChatMsg(msg);
                        }
                    }
                }
            }

        };
        // Runs the listing task in the calling thread, so isSucceed can be read immediately after
        // it returns.
        task.syncExecute();
        return task.isSucceed();
    }

    @Override
    protected GroupChatMsg parseMsgFromCursor(Cursor cursor) {
        return GroupChatMsg.fromCursor(cursor);
    }

    /**
     * Reads up to limit stored messages of the group, positioned by lastMsgId, as a cursor. The
     * base class turns each row into a message with parseMsgFromCursor.
     */
    @Override
    protected Cursor queryMsg(Long key, long lastMsgId, int limit) {
        return mDataSource.getRecentGroupChatMsgsCursorByGroupId(key, lastMsgId, limit);
    }

    /**
     * Requests this group's messages from the server, starting from lastMsgId with the given limit
     * and false for the final flag.
     */
    @Override
    protected void pullMsg(long lastMsgId, int limit) {
        mYNote.getTaskManager().pullGroupChatMsg(key, lastMsgId, limit, false);
    }

    @Override
    protected String genVoiceMsgFileName(Long key, long timestamp, String fileName) {
        return GroupChatMsg.VoiceMsg.genRegularFileName(key, timestamp, fileName);
    }

    /**
     * Starts an asynchronous pull of this group's files, with 0 as the second argument, and only
     * when the network is available.
     */
    private void prePullGroupFile() {
        if (mYNote.isNetworkAvailable()) {
            PullGroupFilesTask pullTask = new PullGroupFilesTask(key, 0);
            pullTask.execute();
        }
    }

    /**
     * Empty marker span placed on a freshly typed "@", so its position can be found again after
     * the member picker returns.
     */
    private class PreAtSpan {

    }

    private class AtSpan {
        private String mTargetUserId;
        private String mKeyWords;

        public AtSpan(String targetUserId, String keyWords) {
            mTargetUserId = targetUserId;
            mKeyWords = keyWords;
        }

        public String keyWords() {
            return mKeyWords;
        }

        public String getAtTarget() {
            return mTargetUserId;
        }
    }

    /**
     * Shows the invite hint while the group has fewer than two members; a count of 1 means the
     * user is alone. With a null mParam, the hint is left as it is.
     */
    private void updateInviteView() {
        if (mParam != null) {
            if (mParam.getMemberCount() < 2) {
                mChatNoMemberHintView.setVisibility(View.VISIBLE);
            } else {
                mChatNoMemberHintView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hint view found in initSelfView. updateInviteView dereferences it, so initSelfView must run
     * before any member update reaches that method.
     */
    private View mChatNoMemberHintView;

    /**
     * Inflates the chat layout without attaching it to the container, as a fragment's onCreateView
     * must return a detached view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.chat, container, false);
    }

    /**
     * Opens the member picker for this group. Until the picker has reported a sync, it is asked to
     * force a server refresh, so the first mention in a session sees current members.
     */
    private void onAtKeyInput() {
        Intent intent = new Intent(getActivity(), SelectGroupMemberActivity.class);
        intent.putExtra("groupId", key);
        if (!mHasCheckedGroupMembers) {
            intent.putExtra("key_force_refresh_from_server", true);
        }
        startActivityForResult(intent, REQ_CODE_AT_TARGET_SELECTED);
    }

    /**
     * Deletes every PreAtSpan together with the "@" it marks. Each span's position is read just
     * before its removal, so earlier deletions cannot leave later ranges stale.
     */
    private void onAtTargetUserSelected(final String userId) {
        Editable currentText = mEditTextContent.getEditableText();
        PreAtSpan[] existSpans = currentText.getSpans(0, currentText.length(), PreAtSpan.class);
        if (existSpans != null && existSpans.length > 0) {
            for (PreAtSpan span : existSpans) {
                int spanStart = currentText.getSpanStart(span);
                int spanEnd = currentText.getSpanEnd(span);
                currentText.removeSpan(span);
                currentText.replace(spanStart, spanEnd, "");
            }
        }

        // The picker's sentinel "userid_all" becomes a synthetic user with id "all" and the
        // localised everyone label. Other ids are looked up locally, and an unknown id inserts
        // nothing, although the "@" was already removed.
        GroupUserMeta user;
        if (!userId.equals("userid_all")) {
            user = mDataSource.getGroupUserMetaById(userId);
        } else {
            user = new GroupUserMeta();
            user.setUserID(AT_ALL);
            user.setName(getString(R.string.select_user_item_all));
        }
        if (user != null) {
            onAtSpanRequested(user);
        }
    }


    /**
     * Inserts a mention for user at the cursor, unless an AtSpan for the same user id already
     * exists. The inserted text is "@", then the alias when one is set or else the user name, then
     * a trailing space; the whole string carries one AtSpan. Afterwards the input is switched to
     * text mode.
     */
    private void onAtSpanRequested(GroupUserMeta user) {
        Editable currentText = mEditTextContent.getEditableText();
        if (currentText != null) {
            AtSpan[] existSpans = currentText.getSpans(0, currentText.length(), AtSpan.class);
            if (existSpans != null && existSpans.length > 0) {
                for (AtSpan span : existSpans) {
                    if (span.getAtTarget().equals(user.getUserID())) {
                        // already added, do nothing
                        return;
                    }
                }
            }

            // Position where the mention goes. A negative value or a position at the end of the
            // text leads to appending below.
            int currentPos = mEditTextContent.getSelectionEnd();
            DataSource dataSource = YNoteApplication.getInstance().getDataSource();
            String aliasName = "";
            if (!user.getUserID().equals(AT_ALL)) {
                aliasName = dataSource.getGroupUserAliasName(user.getUserID());
            }
            // The trailing space is part of the span text, so checkAtSpanWhenEdit treats a
            // backspace over it as damage to the whole mention.
            String atText = AT_KEY + (TextUtils.isEmpty(aliasName) ? user.getName() : aliasName) + " ";
            SpannableString atSpan = new SpannableString(atText);
            atSpan.setSpan(new AtSpan(user.getUserID(), atText), 0, atText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // With text "hi" and the cursor at 2, the position is not below the length, so the
            // mention is appended; with the cursor at 0, it is inserted before "hi".
            if (currentPos >= 0 && currentPos < currentText.length()) {
                currentText.insert(currentPos, atSpan);
            } else {
                currentText.length();
                currentText.append(atSpan);
            }
            forceToTextInputMode();
        }
    }

    private void checkAtSpanWhenEdit(Editable s) {
        AtSpan[] atSpans = s.getSpans(0, s.length(), AtSpan.class);
        for (int i = 0; i < atSpans.length; i++) {
            int start = s.getSpanStart(atSpans[i]);
            int end = s.getSpanEnd(atSpans[i]);
            if (s.length() > 0 && start > -1 && start < end && end <= s.length()) {
                String checkedStr = s.toString().substring(start, end);
                String keyWord = atSpans[i].keyWords();
                if (!keyWord.equals(checkedStr)) {
                    if (keyWord.startsWith(checkedStr)) {
                        s.replace(start, end, "");
                    }
                    s.removeSpan(atSpans[i]);
                }
            } else {
                s.removeSpan(atSpans[i]);
            }
        }
    }

    /**
     * Inflates the expiry banner once, the first time the group or its organisation is expired.
     * When both are expired, the organisation message wins, and the close button only hides the
     * banner. Later calls skip inflation and set the banner's visibility from the organisation
     * flag alone.
     */
    private void initOrgExpiredBannerIfNeed() {
        if (mOrgExpBanner == null) {
            if (mParam.isOrgExpired() || mParam.isGroupExpired()) {
                ViewStub orgExpBannerStub = (ViewStub) findViewById(R.id.org_group_expire);
                mOrgExpBanner = orgExpBannerStub.inflate();
                TextView textView = (TextView) mOrgExpBanner.findViewById(R.id.banner_notice_content);
                if (mParam.isOrgExpired()) {
                    textView.setText(R.string.org_group_expire_banner);
                } else {
                    textView.setText(R.string.group_expired_notice);
                }
                mOrgExpBanner.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mOrgExpBanner.setVisibility(View.GONE);
                    }
                });
            }
        } else {
            mOrgExpBanner.setVisibility(mParam.isOrgExpired() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Request code that links onActivityResult back to the member picker started in onAtKeyInput.
     */
    private static final int REQ_CODE_AT_TARGET_SELECTED = 71;

    /**
     * Ignores updates once the fragment is detached. Group user changes and member add or remove
     * events are handled here; every other data type falls through to the base class.
     */
    @Override
    public void onUpdate(int dataType, BaseData data, boolean succeed) {
        if (isAdded()) {
            switch (dataType) {
                case Consts.DATA_TYPE.GROUP_USER_UPDATE:
                    onGroupUserUpdate(data, succeed);
                    break;
                case Consts.DATA_TYPE.MSG_MEMBER_ADD:
                    onEventMsgOfMemberAdd(data, succeed);
                    break;
                case Consts.DATA_TYPE.MSG_MEMBER_REMOVE:
                    onEventMsgOfMemberRemove(data, succeed);
                    break;
                default:
                    super.onUpdate(dataType, data, succeed);
            }
        }
    }

    /**
     * Redraws the list for any GroupUserMeta update. When the update is about the current user,
     * the loop copies the new photo into each of the user's messages whose sender data is older
     * than the update, provided the update carries a non-empty photo. This refreshes the user's
     * own avatars without reloading messages.
     */
    private void onGroupUserUpdate(BaseData data, boolean succeed) {
        boolean valid = data != null && data instanceof GroupUserMeta;
        if (valid) {
            GroupUserMeta meta = (GroupUserMeta) data;
            String curUserId = mYNote.getUserId_2();
            if (meta.getUserID().equals(curUserId)) {
                for (GroupChatMsg msg : mMsgList) {
                    if (msg.getUser().getUserID().equals(curUserId) &&
                            msg.getUser().getModifyTime() < meta.getModifyTime() &&
                            !TextUtils.isEmpty(meta.getPhoto())) {
                        msg.getUser().setPhoto(meta.getPhoto());
                    }
                }
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Posted to mHandler so that mParam and the hint are changed on the handler's thread. When the
     * added member belongs to this group, mParam is replaced by the freshly stored group, so
     * updateInviteView sees the new member count. A data object of another type raises a cast
     * exception that the catch logs.
     */
    private void onEventMsgOfMemberAdd(final BaseData data, boolean succeed) {
        if (succeed) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        GroupMemberViewData g = (GroupMemberViewData) data;
                        if (g.member.getGroupID() == mParam.getGroupID()) {
                            Group groupInfo = mDataSource.getGroupById(mParam.getGroupID());
                            if (groupInfo != null) {
                                mParam = groupInfo;
                                updateInviteView();
                            }
                        }
                    } catch (Exception e) {
                        L.e(this, e);
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Same flow as a member add, but the group is matched through the groupId field of
     * GroupUserData. A failed lookup leaves mParam unchanged.
     */
    private void onEventMsgOfMemberRemove(final BaseData data, boolean succeed) {
        if (succeed) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        GroupUserData g = (GroupUserData) data;
                        if (g.groupId == mParam.getGroupID()) {
                            Group groupInfo = mDataSource.getGroupById(g.groupId);
                            if (groupInfo != null) {
                                mParam = groupInfo;
                                updateInviteView();
                            }
                        }
                    } catch (Exception e) {
                        L.e(this, e);
                    }
                }
            });
        }
    }

    /**
     * The chat key is the group id. Storage, task and file-name calls in this class pass this key
     * on.
     */
    @Override
    protected void genKey() {
        key = mParam.getGroupID();
    }

    /**
     * Handles only the member picker's result. The picker's sync flag is recorded even when the
     * picker was cancelled. A selected user id is applied only with RESULT_OK and a non-empty id.
     * Every other request code goes to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_CODE_AT_TARGET_SELECTED) {
            if (data != null) {
                if (data.hasExtra("key_data_synced")) {
                    mHasCheckedGroupMembers = data.getBooleanExtra("key_data_synced", false);
                }
                if (resultCode == Activity.RESULT_OK) {
                    String targetUserId = data.getStringExtra("key_selected_userid");
                    if (!TextUtils.isEmpty(targetUserId)) {
                        onAtTargetUserSelected(targetUserId);
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Adapter for the group message list. getItemViewType maps each message to a view type,
     * inflateView builds a view whose tag is the matching holder, and fillView binds the data; all
     * three must agree on the type constants. Click handlers check local metadata, fall back to
     * the server checks further down, and then start the viewer activities.
     */
    public class GroupChatMsgAdapter extends ChatMsgViewAdapter {
        /**
         * Tags given to asyncCheckGroupFileFromServer, telling its completion which click handler
         * to run again after the server confirms the file.
         */
        private static final int CHECK_GROUP_FILE_REQ_FROM_FILE_CLICK = 1;
        private static final int CHECK_GROUP_FILE_REQ_FROM_COMMENT_CLICK = 2;
        private static final int CHECK_GROUP_FILE_REQ_FROM_DIFF_CLICK = 3;

        public GroupChatMsgAdapter(Context context) {
            super(context);
        }

        @Override
        protected String getVoiceMsgPath(GroupChatMsg msg) {
            return GroupChatMsg.VoiceMsg.getPath(msg);
        }

        @Override
        protected long getVoiceMsgDuration(GroupChatMsg msg) {
            return GroupChatMsg.VoiceMsg.getDuration(msg.getMsg());
        }

        @Override
        protected String getImageMsgPath(GroupChatMsg msg) {
            return GroupChatMsg.ImageMsg.getPath(msg);
        }

        @Override
        protected long getImageMsgSize(GroupChatMsg msg) {
            return GroupChatMsg.ImageMsg.getSize(msg.getMsg());
        }

        /**
         * Adapter-specific view types. In each from/to pair the "to" value is the "from" value
         * plus one, which getItemViewType relies on when it adds 1 for the user's own messages.
         */
        private static final int TYPE_MEMBER = 12;

        private static final int TYPE_GROUP = 13;

        private static final int TYPE_FILE_FROM = 6;
        private static final int TYPE_FILE_TO = 7;
        private static final int TYPE_GROUPNOTE_FROM = 8;
        private static final int TYPE_GROUPNOTE_TO = 9;
        private static final int TYPE_COMMENT_FROM = 10;
        private static final int TYPE_COMMENT_TO = 11;

        private static final int TYPE_BATCH_FILE_FROM = 14;
        private static final int TYPE_BATCH_FILE_TO = 15;

        private static final int TYPE_HACK_FROM = 16;
        private static final int TYPE_HACK_TO = 17;

        private static final int TYPE_TASK_FROM = 18;
        private static final int TYPE_TASK_TO = 19;

        private static final int TYPE_TASK_COMMENT_FROM = 20;
        private static final int TYPE_TASK_COMMENT_TO = 21;

        private static final int TYPE_BATCH_REMOVE_FILE_FROM = 22;
        private static final int TYPE_BATCH_REMOVE_FILE_TO = 23;

        private static final int TYPE_BATCH_IMPORT_FILE_FROM = 24;
        private static final int TYPE_BATCH_IMPORT_FILE_TO = 25;

        private static final int TYPE_BATCH_COPY_FILE_FROM = 26;
        private static final int TYPE_BATCH_COPY_FILE_TO = 27;

        /**
         * System and member notices get one type whatever the sender. Every other kind starts from
         * its "from" type and adds one for the user's own message, so a batch upload
         * (TYPE_BATCH_FILE_FROM = 14) sent by the user becomes 15. Table files share the ordinary
         * file types. An unlisted kind keeps -1, or becomes 0 when it is the user's own.
         */
        @Override
        public int getItemViewType(int position) {
            GroupChatMsg msg = mMsgList.get(position);
            int type = -1;
            if (GroupChatMsg.TYPE_MEMBER == msg.getType()) {
                type = TYPE_MEMBER;
            } else if (GroupChatMsg.TYPE_GROUP == msg.getType()) {
                type = TYPE_GROUP;

            } else {
                // "from" view types; the matching "to" type is one higher
                switch (msg.getType()) {
                    case GroupChatMsg.TYPE_TEXT: // text
                        type = TYPE.TEXT_FROM;
                        break;
                    case GroupChatMsg.TYPE_IMAGE:
                        type = TYPE.IMAGE_FROM;
                        break;
                    case GroupChatMsg.TYPE_FILE:
                        type = TYPE_FILE_FROM;
                        break;
                    case GroupChatMsg.TYPE_GROUP_TABLE: // table file
                        type = TYPE_FILE_FROM;
                        break;
                    case GroupChatMsg.TYPE_VOICE: // voice
                        type = TYPE.VOICE_FROM;
                        break;
                    case GroupChatMsg.TYPE_GROUPNOTE:
                        type = TYPE_GROUPNOTE_FROM;
                        break;
                    case GroupChatMsg.TYPE_COMMENT:
                        type = TYPE_COMMENT_FROM;
                        break;
                    case GroupChatMsg.TYPE_HACK:
                        type = TYPE_HACK_FROM;
                        break;
                    case GroupChatMsg.TYPE_TASK:
                        type = TYPE_TASK_FROM;
                        break;
                    case GroupChatMsg.TYPE_TASK_COMMENT:
                        type = TYPE_TASK_COMMENT_FROM;
                        break;
                    case GroupChatMsg.TYPE_BATCH_REMOVE:
                        type = TYPE_BATCH_REMOVE_FILE_FROM;
                        break;
                    case GroupChatMsg.TYPE_BATCH_IMPORT:
                        type = TYPE_BATCH_IMPORT_FILE_FROM;
                        break;
                    case GroupChatMsg.TYPE_BATCH_COPY:
                        type = TYPE_BATCH_COPY_FILE_FROM;
                        break;
                    case GroupChatMsg.TYPE_BATCH_UPLOAD:
                        type = TYPE_BATCH_FILE_FROM;
                        break;
                    default:
                        break;
                }
                if (msg.isMyMsg()) {
                    type += 1;
                }
            }
            return type;
        }

        /**
         * Reports the base TYPE.COUNT as the number of view types. Android list recycling requires
         * every value returned by getItemViewType to be below this count.
         */
        @Override
        public int getViewTypeCount() {
            return TYPE.COUNT;
        }

        /**
         * Builds a new view for a type. All four batch kinds share one "from" layout and one "to"
         * layout, since they differ only in how fillView binds them. Types not listed here go to
         * the base adapter.
         */
        @Override
        protected View inflateView(int type) {
            View view;
            switch (type) {
                case TYPE_GROUP:
                    view = inflateGroup();
                    break;
                case TYPE_MEMBER:
                    view = inflateMember();
                    break;
                case TYPE_FILE_FROM:
                    view = inflateFileFrom();
                    break;
                case TYPE_FILE_TO:
                    view = inflateFileTo();
                    break;
                case TYPE_GROUPNOTE_FROM:
                    view = inflateGroupNoteFrom();
                    break;
                case TYPE_GROUPNOTE_TO:
                    view = inflateGroupNoteTo();
                    break;
                case TYPE_COMMENT_FROM:
                    view = inflateCommentFrom();
                    break;
                case TYPE_COMMENT_TO:
                    view = inflateCommentTo();
                    break;
                case TYPE_BATCH_FILE_FROM:
                case TYPE_BATCH_REMOVE_FILE_FROM:
                case TYPE_BATCH_IMPORT_FILE_FROM:
                case TYPE_BATCH_COPY_FILE_FROM:
                    view = inflateBatchFileFrom();
                    break;
                case TYPE_BATCH_FILE_TO:
                case TYPE_BATCH_REMOVE_FILE_TO:
                case TYPE_BATCH_IMPORT_FILE_TO:
                case TYPE_BATCH_COPY_FILE_TO:
                    view = inflateBatchFileTo();
                    break;
                case TYPE_HACK_FROM:
                    view = inflateHackFrom();
                    break;
                case TYPE_HACK_TO:
                    view = inflateHackTo();
                    break;
                case TYPE_TASK_FROM:
                    view = inflateTaskFrom();
                    break;
                case TYPE_TASK_TO:
                    view = inflateTaskTo();
                    break;

                case TYPE_TASK_COMMENT_FROM:
                    view = inflateTaskCommentFrom();
                    break;
                case TYPE_TASK_COMMENT_TO:
                    view = inflateTaskCommentTo();
                    break;

                default:
                    view = super.inflateView(type);
            }
            return view;
        }

        /**
         * Notice row with only time and text. The holder is stored as the view tag, which
         * fillGroup reads back instead of searching the views again.
         */
        private View inflateGroup() {
            View view = mInflater.inflate(R.layout.chatting_item_group, null);
            GroupViewHolder groupViewHolder = new GroupViewHolder();
            groupViewHolder.tvSendTime = (TextView) view
                    .findViewById(R.id.tv_sendtime);
            groupViewHolder.tvContent = (TextView) view
                    .findViewById(R.id.tv_chatcontent);
            view.setTag(groupViewHolder);
            return view;
        }

        /**
         * Member notice row, built the same way as the group notice and read back by fillMember.
         */
        private View inflateMember() {
            View view = mInflater.inflate(R.layout.chatting_item_member, null);
            MemberViewHolder holder = new MemberViewHolder();
            holder.tvSendTime = (TextView) view.findViewById(R.id.tv_sendtime);
            holder.tvContent = (TextView) view.findViewById(R.id.tv_chatcontent);
            view.setTag(holder);
            return view;
        }

        /**
         * Layout for files received from others. The content width is capped at maxWidth so that
         * long file names wrap inside the bubble.
         */
        private View inflateFileFrom() {
            View view = mInflater.inflate(R.layout.chatting_item_msg_file_from, null);
            FileViewHolder holder = new FileViewHolder();
            holder.tvSendTime = (TextView) view.findViewById(R.id.tv_sendtime);
            holder.tvExactTime = (TextView) view.findViewById(R.id.tv_exacttime);
            holder.tvUserName = (TextView) view.findViewById(R.id.tv_username);
            holder.tvContent = (TextView) view.findViewById(R.id.tv_chatcontent);
            holder.tvContent.setMaxWidth(maxWidth);
            holder.imageHead = (UserPhotoImageView) view.findViewById(R.id.iv_userhead);

            holder.tvFileOp = (TextView) view.findViewById(R.id.tv_file_op);
            holder.btnFileMenu = (ImageView) view.findViewById(R.id.btn_file_menu);
            holder.contentArea = (ViewGroup) view.findViewById(R.id.content_area);
            view.setTag(holder);
            return view;
        }

        /**
         * The user's own files use their own layout but the same FileViewHolder, so fillFileFrom
         * can bind both.
         */
        private View inflateFileTo() {
            View view = mInflater.inflate(R.layout.chatting_item_msg_file_to, null);
            FileViewHolder holder = new FileViewHolder();
            holder.tvSendTime = (TextView) view.findViewById(R.id.tv_sendtime);
            holder.tvExactTime = (TextView) view.findViewById(R.id.tv_exacttime);
            holder.tvUserName = (TextView) view.findViewById(R.id.tv_username);
            holder.tvContent = (TextView) view.findViewById(R.id.tv_chatcontent);
            holder.tvContent.setMaxWidth(maxWidth);
            holder.imageHead = (UserPhotoImageView) view.findViewById(R.id.iv_userhead);

            holder.tvFileOp = (TextView) view.findViewById(R.id.tv_file_op);
            holder.btnFileMenu = (ImageView) view.findViewById(R.id.btn_file_menu);
            holder.contentArea = (ViewGroup) view.findViewById(R.id.content_area);
            view.setTag(holder);
            return view;
        }

        /**
         * Note rows mirror file rows, but the operation text sits in tvNoteOp.
         */
        private View inflateGroupNoteFrom() {
            View view = mInflater.inflate(R.layout.chatting_item_msg_groupnote_from, null);
            NoteViewHolder holder = new NoteViewHolder();
            holder.tvSendTime = (TextView) view.findViewById(R.id.tv_sendtime);
            holder.tvExactTime = (TextView) view.findViewById(R.id.tv_exacttime);
            holder.tvUserName = (TextView) view.findViewById(R.id.tv_username);
            holder.tvContent = (TextView) view.findViewById(R.id.tv_chatcontent);
            holder.tvContent.setMaxWidth(maxWidth);
            holder.imageHead = (UserPhotoImageView) view.findViewById(R.id.iv_userhead);

            holder.tvNoteOp = (TextView) view.findViewById(R.id.tv_note_op);
            holder.btnFileMenu = (ImageView) view.findViewById(R.id.btn_file_menu);
            holder.contentArea = (ViewGroup) view.findViewById(R.id.content_area);
            view.setTag(holder);
            return view;
        }

        private View inflateGroupNoteTo() {
            View view = mInflater.inflate(R.layout.chatting_item_msg_groupnote_to, null);
            NoteViewHolder holder = new NoteViewHolder();
            holder.tvSendTime = (TextView) view.findViewById(R.id.tv_sendtime);
            holder.tvExactTime = (TextView) view.findViewById(R.id.tv_exacttime);
            holder.tvUserName = (TextView) view.findViewById(R.id.tv_username);
            holder.tvContent = (TextView) view.findViewById(R.id.tv_chatcontent);
            holder.tvContent.setMaxWidth(maxWidth);
            holder.imageHead = (UserPhotoImageView) view.findViewById(R.id.iv_userhead);

            holder.tvNoteOp = (TextView) view.findViewById(R.id.tv_note_op);
            holder.btnFileMenu = (ImageView) view.findViewById(R.id.btn_file_menu);
            holder.contentArea = (ViewGroup) view.findViewById(R.id.content_area);
            view.setTag(holder);
            return view;
        }

        /**
         * Comment rows have a title, the comment text, an optional reply summary and a separator.
         * fillCommentFrom toggles the last two.
         */
        private View inflateCommentFrom() {
            View view = mInflater.inflate(R.layout.chatting_item_msg_comment_from, null);
            CommentViewHolder holder = new CommentViewHolder();
            holder.tvSendTime = (TextView) view.findViewById(R.id.tv_sendtime);
            holder.tvExactTime = (TextView) view.findViewById(R.id.tv_exacttime);
            holder.tvUserName = (TextView) view.findViewById(R.id.tv_username);
            holder.imageHead = (UserPhotoImageView) view.findViewById(R.id.iv_userhead);

            holder.tvTitle = (TextView) view.findViewById(R.id.tv_comment_op);
            holder.tvContent = (TextView) view.findViewById(R.id.tv_chatcontent);
            holder.tvReplyContent = (TextView) view.findViewById(R.id.tv_chatcontent_summary);
            holder.vSeparator = view.findViewById(R.id.v_chatcontent_separator);
            view.setTag(holder);
            return view;
        }

        private View inflateCommentTo() {
            View view = mInflater.inflate(R.layout.chatting_item_msg_comment_to, null);
            CommentViewHolder holder = new CommentViewHolder();
            holder.tvSendTime = (TextView) view.findViewById(R.id.tv_sendtime);
            holder.tvExactTime = (TextView) view.findViewById(R.id.tv_exacttime);
            holder.tvUserName = (TextView) view.findViewById(R.id.tv_username);
            holder.imageHead = (UserPhotoImageView) view.findViewById(R.id.iv_userhead);

            holder.tvTitle = (TextView) view.findViewById(R.id.tv_comment_op);
            holder.tvContent = (TextView) view.findViewById(R.id.tv_chatcontent);
            holder.tvReplyContent = (TextView) view.findViewById(R.id.tv_chatcontent_summary);
            holder.vSeparator = view.findViewById(R.id.v_chatcontent_separator);
            view.setTag(holder);
            return view;
        }

        /**
         * Batch rows hand their file list to a GroupChatBatchFileView instead of a single text
         * view.
         */
        private View inflateBatchFileFrom() {
            View view = mInflater.inflate(R.layout.chatting_item_msg_batchfile_from, null);
            BatchFileViewHolder holder = new BatchFileViewHolder();
            holder.tvSendTime = (TextView) view.findViewById(R.id.tv_sendtime);
            holder.tvExactTime = (TextView) view.findViewById(R.id.tv_exacttime);
            holder.tvUserName = (TextView) view.findViewById(R.id.tv_username);
            holder.fileContent = (GroupChatBatchFileView) view.findViewById(R.id.file_content);
            holder.imageHead = (UserPhotoImageView) view.findViewById(R.id.iv_userhead);

            holder.tvFileOp = (TextView) view.findViewById(R.id.tv_file_op);
            view.setTag(holder);
            return view;
        }

        private View inflateBatchFileTo() {
            View view = mInflater.inflate(R.layout.chatting_item_msg_batchfile_to, null);
            BatchFileViewHolder holder = new BatchFileViewHolder();
            holder.tvSendTime = (TextView) view.findViewById(R.id.tv_sendtime);
            holder.tvExactTime = (TextView) view.findViewById(R.id.tv_exacttime);
            holder.tvUserName = (TextView) view.findViewById(R.id.tv_username);
            holder.fileContent = (GroupChatBatchFileView) view.findViewById(R.id.file_content);
            holder.imageHead = (UserPhotoImageView) view.findViewById(R.id.iv_userhead);

            holder.tvFileOp = (TextView) view.findViewById(R.id.tv_file_op);
            view.setTag(holder);
            return view;
        }

        /**
         * Hack rows use a capped-width content text and an operation line, like file rows.
         */
        private View inflateHackFrom() {
            View view = mInflater.inflate(R.layout.chatting_item_msg_hack_from, null);
            HackViewHolder holder = new HackViewHolder();
            holder.tvSendTime = (TextView) view.findViewById(R.id.tv_sendtime);
            holder.tvExactTime = (TextView) view.findViewById(R.id.tv_exacttime);
            holder.tvUserName = (TextView) view.findViewById(R.id.tv_username);
            holder.tvContent = (TextView) view.findViewById(R.id.tv_chatcontent);
            holder.tvContent.setMaxWidth(maxWidth);
            holder.imageHead = (UserPhotoImageView) view.findViewById(R.id.iv_userhead);

            holder.tvFileOp = (TextView) view.findViewById(R.id.tv_file_op);
            holder.contentArea = (ViewGroup) view.findViewById(R.id.content_area);
            view.setTag(holder);
            return view;
        }

        private View inflateHackTo() {
            View view = mInflater.inflate(R.layout.chatting_item_msg_hack_to, null);
            HackViewHolder holder = new HackViewHolder();
            holder.tvSendTime = (TextView) view.findViewById(R.id.tv_sendtime);
            holder.tvExactTime = (TextView) view.findViewById(R.id.tv_exacttime);
            holder.tvUserName = (TextView) view.findViewById(R.id.tv_username);
            holder.tvContent = (TextView) view.findViewById(R.id.tv_chatcontent);
            holder.tvContent.setMaxWidth(maxWidth);
            holder.imageHead = (UserPhotoImageView) view.findViewById(R.id.iv_userhead);

            holder.tvFileOp = (TextView) view.findViewById(R.id.tv_file_op);
            holder.contentArea = (ViewGroup) view.findViewById(R.id.content_area);
            view.setTag(holder);
            return view;
        }

        /**
         * Task rows have the same shape as hack rows. fillTask adds the icon and click handling.
         */
        private View inflateTaskFrom() {
            View view = mInflater.inflate(R.layout.chatting_item_msg_task_from, null);
            TaskViewHolder holder = new TaskViewHolder();
            holder.tvSendTime = (TextView) view.findViewById(R.id.tv_sendtime);
            holder.tvExactTime = (TextView) view.findViewById(R.id.tv_exacttime);
            holder.tvUserName = (TextView) view.findViewById(R.id.tv_username);
            holder.tvContent = (TextView) view.findViewById(R.id.tv_chatcontent);
            holder.tvContent.setMaxWidth(maxWidth);
            holder.imageHead = (UserPhotoImageView) view.findViewById(R.id.iv_userhead);

            holder.tvFileOp = (TextView) view.findViewById(R.id.tv_file_op);
            holder.contentArea = (ViewGroup) view.findViewById(R.id.content_area);
            view.setTag(holder);
            return view;
        }

        private View inflateTaskTo() {
            View view = mInflater.inflate(R.layout.chatting_item_msg_task_to, null);
            TaskViewHolder holder = new TaskViewHolder();
            holder.tvSendTime = (TextView) view.findViewById(R.id.tv_sendtime);
            holder.tvExactTime = (TextView) view.findViewById(R.id.tv_exacttime);
            holder.tvUserName = (TextView) view.findViewById(R.id.tv_username);
            holder.tvContent = (TextView) view.findViewById(R.id.tv_chatcontent);
            holder.tvContent.setMaxWidth(maxWidth);
            holder.imageHead = (UserPhotoImageView) view.findViewById(R.id.iv_userhead);

            holder.tvFileOp = (TextView) view.findViewById(R.id.tv_file_op);
            holder.contentArea = (ViewGroup) view.findViewById(R.id.content_area);
            view.setTag(holder);
            return view;
        }

        /**
         * Task comment rows reuse the comment layout shape with their own holder type.
         */
        private View inflateTaskCommentFrom() {
            View view = mInflater.inflate(R.layout.chatting_item_msg_task_comment_from, null);
            TaskCommentViewHolder holder = new TaskCommentViewHolder();
            holder.tvSendTime = (TextView) view.findViewById(R.id.tv_sendtime);
            holder.tvExactTime = (TextView) view.findViewById(R.id.tv_exacttime);
            holder.tvUserName = (TextView) view.findViewById(R.id.tv_username);
            holder.imageHead = (UserPhotoImageView) view.findViewById(R.id.iv_userhead);

            holder.tvTitle = (TextView) view.findViewById(R.id.tv_comment_op);
            holder.tvContent = (TextView) view.findViewById(R.id.tv_chatcontent);
            holder.tvReplyContent = (TextView) view.findViewById(R.id.tv_chatcontent_summary);
            holder.vSeparator = view.findViewById(R.id.v_chatcontent_separator);
            view.setTag(holder);
            return view;
        }

        private View inflateTaskCommentTo() {
            View view = mInflater.inflate(R.layout.chatting_item_msg_task_comment_to, null);
            TaskCommentViewHolder holder = new TaskCommentViewHolder();
            holder.tvSendTime = (TextView) view.findViewById(R.id.tv_sendtime);
            holder.tvExactTime = (TextView) view.findViewById(R.id.tv_exacttime);
            holder.tvUserName = (TextView) view.findViewById(R.id.tv_username);
            holder.imageHead = (UserPhotoImageView) view.findViewById(R.id.iv_userhead);

            holder.tvTitle = (TextView) view.findViewById(R.id.tv_comment_op);
            holder.tvContent = (TextView) view.findViewById(R.id.tv_chatcontent);
            holder.tvReplyContent = (TextView) view.findViewById(R.id.tv_chatcontent_summary);
            holder.vSeparator = view.findViewById(R.id.v_chatcontent_separator);
            view.setTag(holder);
            return view;
        }

        /**
         * Group and member notices have no avatar or name, so they alone skip fillBase. Every
         * other type first gets the shared fields and the avatar long-press, then its
         * type-specific content. Types not listed here, such as the base TYPE text, image and
         * voice values, go to the base adapter.
         */
        @Override
        void fillView(int type, View view, GroupChatMsg msg) {
            if (type == TYPE_GROUP) {
                fillGroup(view, msg);
            } else if (type == TYPE_MEMBER) {
                fillMember(view, msg);
            } else {
                fillBase(view, msg);
                switch (type) {
                    case TYPE_FILE_FROM:
                        fillFileFrom(view, msg);
                        break;
                    case TYPE_FILE_TO:
                        fillFileTo(view, msg);
                        break;
                    case TYPE_GROUPNOTE_FROM:
                        fillGroupNoteFrom(view, msg);
                        break;
                    case TYPE_GROUPNOTE_TO:
                        fillGroupNoteTo(view, msg);
                        break;
                    case TYPE_COMMENT_FROM:
                        fillCommentFrom(view, msg);
                        break;
                    case TYPE_COMMENT_TO:
                        fillCommentTo(view, msg);
                        break;
                    case TYPE_BATCH_FILE_FROM:
                        fillBatchFileFrom(view, msg);
                        break;
                    case TYPE_BATCH_FILE_TO:
                        fillBatchFileTo(view, msg);
                        break;
                    case TYPE_HACK_FROM:
                        fillHackFrom(view, msg);
                        break;
                    case TYPE_HACK_TO:
                        fillHackTo(view, msg);
                        break;

                    case TYPE_TASK_FROM:
                        fillTaskFrom(view, msg);
                        break;
                    case TYPE_TASK_TO:
                        fillTaskTo(view, msg);
                        break;

                    case TYPE_TASK_COMMENT_FROM:
                        fillTaskCommentTo(view, msg);
                        break;
                    case TYPE_TASK_COMMENT_TO:
                        fillTaskCommentFrom(view, msg);
                        break;

                    case TYPE_BATCH_REMOVE_FILE_FROM:
                        fillBatchRemoveFileFrom(view, msg);
                        break;
                    case TYPE_BATCH_REMOVE_FILE_TO:
                        fillBatchRemoveFileTo(view, msg);
                        break;

                    case TYPE_BATCH_IMPORT_FILE_FROM:
                        fillBatchImportFileFrom(view, msg);
                        break;
                    case TYPE_BATCH_IMPORT_FILE_TO:
                        fillBatchImportFileTo(view, msg);
                        break;

                    case TYPE_BATCH_COPY_FILE_FROM:
                        fillBatchCopyFileFrom(view, msg);
                        break;
                    case TYPE_BATCH_COPY_FILE_TO:
                        fillBatchCopyFileTo(view, msg);
                        break;

                    default:
                        super.fillView(type, view, msg);
                }
            }
        }

        /**
         * Notice text is parsed from the message JSON. The time row is shown only for messages
         * flagged to show time; otherwise it is hidden, so a recycled row does not keep an old
         * time.
         */
        void fillGroup(View view, GroupChatMsg msg) {
            GroupViewHolder holder = (GroupViewHolder) view.getTag();
            holder.tvContent.setText(GroupChatMsg.GroupMsg.getMessage(msg.getMsg()));
            if (msg.isShowTime()) {
                holder.tvSendTime.setVisibility(View.VISIBLE);
                holder.tvSendTime.setText(getMsgTimeStr(msg));
            } else {
                holder.tvSendTime.setVisibility(View.GONE);
            }
        }

        /**
         * Member notice text combines the sender's name with the message JSON. Time handling is
         * the same as in fillGroup.
         */
        void fillMember(View view, GroupChatMsg msg) {
            MemberViewHolder holder = (MemberViewHolder) view.getTag();
            holder.tvContent.setText(GroupChatMsg.MemberMsg.getMessage(msg.getUser().getName(), msg.getMsg()));
            if (msg.isShowTime()) {
                holder.tvSendTime.setVisibility(View.VISIBLE);
                holder.tvSendTime.setText(getMsgTimeStr(msg));
            } else {
                holder.tvSendTime.setVisibility(View.GONE);
            }
        }

        /**
         * Binds ordinary and table file messages. Table files get the table icon. Other files
         * start with the folder icon, which only directories keep; otherwise the icon is chosen
         * from the file name and replaced by the image icon for image names. A tap shows a toast
         * for removed files, opens the folder for directories, and otherwise opens the table or
         * file viewer.
         */
        void fillFileFrom(View view, final GroupChatMsg msg) {
            FileViewHolder holder = (FileViewHolder) view.getTag();
            final String msgJson = msg.getMsg();
            int resId = R.drawable.file_chat_folder;
            String fileName;
            // message type 12 is a group table file
            final boolean isGroupTable = msg.getType() == GroupChatMsg.TYPE_GROUP_TABLE;
            if (isGroupTable) {
                fileName = GroupChatMsg.TableFileMsg.getTitle(msgJson);
                resId = R.drawable.file_chat_table;
                holder.tvFileOp.setText(
                        GroupChatMsg.TableFileMsg.getOperationMsg(msgJson)
                );
            } else {
                fileName = GroupChatMsg.FileMsg.getFileName(msgJson);
                if (!GroupChatMsg.FileMsg.isDirectory(msgJson)) {
                    resId = FileUtils.getIconResouceIdForGroupChat(fileName);
                    if (FileUtils.isImage(fileName)) {
                        resId = R.drawable.file_chat_image;
                    }
                }
                holder.tvFileOp.setText(
                        GroupChatMsg.FileMsg.getOperationMsg(msgJson)
                );
            }
            holder.tvContent.setText(fileName);
            holder.tvContent.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
            holder.tvContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (GroupChatMsg.FileMsg.isRemoved(msgJson)) {
                        UIUtilities.showToast(mContext, R.string.groupfile_notexist);
                    } else if (GroupChatMsg.FileMsg.isDirectory(msgJson)) {
                        handleOpenDirClick(GroupChatMsg.FileMsg.getFileId(msgJson));
                    } else if (isGroupTable) {
                        handleGroupTableFileClick(msgJson);
                    } else {
                        handleGroupFileClick(msgJson);
                    }
                }
            });

            // The menu is hidden, and its listener cleared, for removed files. Rows are recycled
            // and would otherwise keep a previous message's listener.
            int menuVisiblity = GroupChatMsg.FileMsg.isRemoved(msgJson) ? View.GONE : View.VISIBLE;
            holder.btnFileMenu.setVisibility(menuVisiblity);
            if (menuVisiblity == View.GONE) {
                holder.btnFileMenu.setOnClickListener(null);
            } else {
                holder.btnFileMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleOpenFileMenuDialog(msgJson);
                    }
                });
            }
        }

        /**
         * The user's own file messages bind exactly like received ones; only the inflated layout
         * differs.
         */
        void fillFileTo(View view, final GroupChatMsg msg) {
            fillFileFrom(view, msg);
        }

        /**
         * Batch upload rows take their operation text from BatchUploadFileMsg. A tap on one file
         * opens it with no version constraint, while show-all opens the folder containing the
         * batch's last id.
         */
        void fillBatchFileFrom(View view, final GroupChatMsg msg) {
            BatchFileViewHolder holder = (BatchFileViewHolder) view.getTag();
            final String msgJson = msg.getMsg();
            holder.tvFileOp.setText(GroupChatMsg.BatchUploadFileMsg.getOperationMsg(msgJson));
            final GroupChatMsg.BatchFileMsg fileMsg = GroupChatMsg.BatchFileMsg.getBatchFileMsg(msgJson, false);
            holder.fileContent.setMessage(fileMsg,
                    new GroupChatBatchFileView.GroupChatBatchFileListener() {
                        @Override
                        public void showFile(long fileId) {
                            openGroupFileOrNote(fileId, -1, false, false);
                        }

                        @Override
                        public void showAll() {
                            handleOpenDirClick(fileMsg.getLastId());
                        }
                    }, 15);
        }

        void fillBatchFileTo(View view, final GroupChatMsg msg) {
            fillBatchFileFrom(view, msg);
        }

        /**
         * Batch removal rows open single files through the usual path. Show-all passes the whole
         * message to GroupBatchRemovedFileBrowserActivity instead of opening a folder.
         */
        void fillBatchRemoveFileFrom(View view, final GroupChatMsg msg) {
            BatchFileViewHolder holder = (BatchFileViewHolder) view.getTag();
            final String msgJson = msg.getMsg();
            holder.tvFileOp.setText(GroupChatMsg.BatchRemoveFileMsg.getOperationMsg(msgJson));
            final GroupChatMsg.BatchFileMsg fileMsg = GroupChatMsg.BatchFileMsg.getBatchFileMsg(msgJson, false);
            holder.fileContent.setMessage(fileMsg,
                    new GroupChatBatchFileView.GroupChatBatchFileListener() {
                        @Override
                        public void showFile(long fileId) {
                            openGroupFileOrNote(fileId, -1, false, false);
                        }

                        @Override
                        public void showAll() {
                            Intent intent = new Intent(getActivity(), GroupBatchRemovedFileBrowserActivity.class);
                            intent.putExtra("key_msg", msg);
                            startActivity(intent);
                        }
                    }, 20);
        }

        void fillBatchRemoveFileTo(View view, final GroupChatMsg msg) {
            fillBatchRemoveFileFrom(view, msg);
        }


        /**
         * Batch import rows use the same callbacks as batch uploads, with the operation text taken
         * from BatchImportFileMsg.
         */
        void fillBatchImportFileFrom(View view, final GroupChatMsg msg) {
            BatchFileViewHolder holder = (BatchFileViewHolder) view.getTag();
            final String msgJson = msg.getMsg();
            holder.tvFileOp.setText(GroupChatMsg.BatchImportFileMsg.getOperationMsg(msgJson));
            final GroupChatMsg.BatchFileMsg fileMsg = GroupChatMsg.BatchFileMsg.getBatchFileMsg(msgJson, false);
            holder.fileContent.setMessage(fileMsg,
                    new GroupChatBatchFileView.GroupChatBatchFileListener() {
                        @Override
                        public void showFile(long fileId) {
                            openGroupFileOrNote(fileId, -1, false, false);
                        }

                        @Override
                        public void showAll() {
                            handleOpenDirClick(fileMsg.getLastId());
                        }
                    }, 21);
        }

        void fillBatchImportFileTo(View view, final GroupChatMsg msg) {
            fillBatchImportFileFrom(view, msg);
        }

        /**
         * Copy messages reuse the import binding, so they show the import operation text and open
         * the same way.
         */
        void fillBatchCopyFileFrom(View view, final GroupChatMsg msg) {
            fillBatchImportFileFrom(view, msg);
        }

        void fillBatchCopyFileTo(View view, final GroupChatMsg msg) {
            fillBatchCopyFileFrom(view, msg);
        }

        /**
         * Hack messages show plain text with no icon. The strike-through flag is added with OR or
         * removed with AND-NOT, so the paint's other flags survive and a recycled view does not
         * keep the strike from a removed message. Anti-aliasing is switched on in both cases.
         */
        void fillHackFrom(View view, final GroupChatMsg msg) {
            HackViewHolder holder = (HackViewHolder) view.getTag();
            final String msgJson = msg.getMsg();
            holder.tvFileOp.setText(GroupChatMsg.HackMsg.getOperationMsg(msgJson));
            GroupChatMsg.HackMsgHolder msgHolder = GroupChatMsg.HackMsg.getMessage(msgJson);
            holder.tvContent.setText(msgHolder.message);
            holder.tvContent.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

            TextPaint paint = holder.tvContent.getPaint();
            if (msgHolder.isRemoved) {
                holder.tvContent.getPaint().setFlags(paint.getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                holder.tvContent.getPaint().setAntiAlias(true);
            } else {
                holder.tvContent.getPaint().setFlags(paint.getFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                holder.tvContent.getPaint().setAntiAlias(true);
            }
        }

        void fillHackTo(View view, final GroupChatMsg msg) {
            fillHackFrom(view, msg);
        }

        private void fillTaskFrom(View view, final GroupChatMsg msg) {
            fillTask(view, msg, true);
        }

        private void fillTaskTo(View view, final GroupChatMsg msg) {
            fillTask(view, msg, false);
        }

        /**
         * Task and task-list rows get an icon for the item kind, or none when the kind matches
         * neither. setFlags replaces all paint flags: strike-through plus anti-aliasing for
         * deletions, anti-aliasing alone otherwise. Deleted items only show a toast when tapped;
         * the others open the task or task list within the message's group.
         */
        private void fillTask(View view, final GroupChatMsg msg, boolean isFrom) {
            TaskViewHolder holder = (TaskViewHolder) view.getTag();
            final String msgJson = msg.getMsg();
            holder.tvFileOp.setText(GroupChatMsg.GtaskMsg.getOperationMsg(msgJson));
            holder.tvContent.setText(GroupChatMsg.GtaskMsg.getTitle(msgJson));
            int iconId = 0;
            // 0: task, 1: task list
            if (GroupChatMsg.GtaskMsg.getType(msgJson) == GroupChatMsg.TYPE_OF_TASK) {
                iconId = R.drawable.gtask_chat_icon;
            } else if (GroupChatMsg.GtaskMsg.getType(msgJson) == GroupChatMsg.TYPE_OF_TASK_LIST) {
                iconId = R.drawable.gtasklist_chat_icon;
            }
            holder.tvContent.setCompoundDrawablesRelativeWithIntrinsicBounds(iconId, 0, 0, 0);

            if (GroupChatMsg.GtaskMsg.isDeleteOperation(msgJson)) {
                holder.tvContent.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                holder.tvContent.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        UIUtilities.showToast(getYNoteActivity(), R.string.groupfile_notexist);
                    }
                });
            } else {
                holder.tvContent.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
                holder.tvContent.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (GroupChatMsg.GtaskMsg.getType(msgJson) == GroupChatMsg.TYPE_OF_TASK) {
                            openGtask(msg.getGroupID(), GroupChatMsg.GtaskMsg.getId(msgJson));
                        } else if (GroupChatMsg.GtaskMsg.getType(msgJson) == GroupChatMsg.TYPE_OF_TASK_LIST) {
                            openGtasklist(msg.getGroupID(), GroupChatMsg.GtaskMsg.getId(msgJson));
                        }
                    }
                });
            }
        }

        void fillTaskCommentFrom(View view, final GroupChatMsg msg) {
            fillTaskComment(view, msg);
        }

        void fillTaskCommentTo(View view, final GroupChatMsg msg) {
            fillTaskComment(view, msg);
        }

        /**
         * Shared binding for task comments. The reply summary and separator appear only for reply
         * comments, and taps on the content or the reply open the task with this comment's id.
         * When the operation title contains "《", a blue, non-underlined clickable span starts at
         * the first "《" and covers the task name plus two characters for both brackets; for "on
         * 《Plan》" the name "Plan" gives a 6-character span over "《Plan》".
         */
        void fillTaskComment(View view, final GroupChatMsg msg) {
            DataSource dataSource = YNoteApplication.getInstance().getDataSource();
            String aliasName = dataSource.getGroupUserAliasName(msg.getUser().getUserID());
            String userName = TextUtils.isEmpty(aliasName) ? msg.getUser().getName() : aliasName;
            TaskCommentViewHolder holder = (TaskCommentViewHolder) view.getTag();
            holder.tvContent.setText(GroupChatMsg.CommentMsg.getContent(msg.getMsg()));
            if (!GroupChatMsg.GtaskCommentMsg.isReplyComment(msg.getMsg())) {
                holder.tvReplyContent.setVisibility(View.GONE);
                holder.vSeparator.setVisibility(View.GONE);
            } else {
                holder.tvReplyContent.setVisibility(View.VISIBLE);
                holder.vSeparator.setVisibility(View.VISIBLE);
                holder.tvReplyContent.setText(
                        GroupChatMsg.GtaskCommentMsg.getReplyContent(msg.getMsg())
                );
            }

            holder.tvReplyContent.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openGtask(msg.getGroupID(), GroupChatMsg.GtaskCommentMsg.getGtaskID(msg.getMsg()),
                            GroupChatMsg.GtaskCommentMsg.getGtaskCommentID(msg.getMsg()));
                }
            });

            holder.tvContent.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openGtask(msg.getGroupID(), GroupChatMsg.GtaskCommentMsg.getGtaskID(msg.getMsg()),
                            GroupChatMsg.GtaskCommentMsg.getGtaskCommentID(msg.getMsg()));
                }
            });

            String title = GroupChatMsg.GtaskCommentMsg.getOpertaionMsg(msg.getMsg());
            SpannableString spTitle = new SpannableString(title);
            if (title.contains("《")) {
                int bktLeftidx = title.indexOf("《");
                final int color = getResources().getColor(R.color.ydoc_account_info_blue);
                int fileLength = GroupChatMsg.GtaskCommentMsg.getGtaskName(msg.getMsg()).length();
                spTitle.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        openGtask(msg.getGroupID(), GroupChatMsg.GtaskCommentMsg.getGtaskID(msg.getMsg()));
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        ds.setColor(color);
                        ds.setUnderlineText(false);
                    }

                }, bktLeftidx, bktLeftidx + fileLength + 2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            holder.tvTitle.setText(spTitle);
            // LinkMovementMethod is what routes taps on the title to its ClickableSpan; without it
            // the span would not react.
            holder.tvTitle.setMovementMethod(LinkMovementMethod.getInstance());
        }


        /**
         * File comment binding with the same layout logic as fillTaskComment. Taps on the content
         * or the reply open the comment through handleGroupFileCommentClick, and the bracketed
         * file name in the title opens the file with no version constraint. The span starts at the
         * first "《" and runs for the file name's length plus 2, so it covers both brackets.
         */
        void fillCommentFrom(View view, final GroupChatMsg msg) {
            DataSource dataSource = YNoteApplication.getInstance().getDataSource();
            String aliasName = dataSource.getGroupUserAliasName(msg.getUser().getUserID());
            String userName = TextUtils.isEmpty(aliasName) ? msg.getUser().getName() : aliasName;
            CommentViewHolder holder = (CommentViewHolder) view.getTag();
            holder.tvContent.setText(GroupChatMsg.CommentMsg.getContent(msg.getMsg()));
            if (!GroupChatMsg.CommentMsg.isReplyComment(msg.getMsg())) {
                holder.tvReplyContent.setVisibility(View.GONE);
                holder.vSeparator.setVisibility(View.GONE);
            } else {
                holder.tvReplyContent.setVisibility(View.VISIBLE);
                holder.vSeparator.setVisibility(View.VISIBLE);
                holder.tvReplyContent.setText(
                        GroupChatMsg.CommentMsg.getReplyContent(msg.getMsg())
                );
            }

            holder.tvReplyContent.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    handleGroupFileCommentClick(msg.getMsg());
                }
            });

            holder.tvContent.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    handleGroupFileCommentClick(msg.getMsg());
                }
            });

            String title = GroupChatMsg.CommentMsg.getHasFileNameTitle(msg.getMsg());
            SpannableString spTitle = new SpannableString(title);
            int bktLeftidx = title.indexOf("《");
            final int color = getResources().getColor(R.color.ydoc_account_info_blue);
            int fileLength = GroupChatMsg.CommentMsg.getFileName(msg.getMsg()).length();
            spTitle.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    openGroupFileOrNote(GroupChatMsg.CommentMsg.getFileID(msg.getMsg()), -1, false, false);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setColor(color);
                    ds.setUnderlineText(false);
                }

            }, bktLeftidx, bktLeftidx + fileLength + 2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            holder.tvTitle.setText(spTitle);
            holder.tvTitle.setMovementMethod(LinkMovementMethod.getInstance());
        }

        void fillCommentTo(View view, final GroupChatMsg msg) {
            fillCommentFrom(view, msg);
        }

        /**
         * Shows the note title with each escaped slash turned back into "/": the regex matches a
         * backslash followed by a slash, so "a\/b" becomes "a/b". Tapping a removed note shows a
         * toast; otherwise the note opens, requiring a local copy at least as new as the message's
         * version. The menu is hidden, and its listener cleared, when the message marks the file
         * as removed.
         */
        void fillGroupNoteFrom(View view, final GroupChatMsg msg) {
            NoteViewHolder holder = (NoteViewHolder) view.getTag();
            final String msgJson = msg.getMsg();

            String title = GroupChatMsg.GroupNoteMsg.getNoteTitle(msgJson);
            if (!TextUtils.isEmpty(title)) {
                title = title.replaceAll("\\\\/", "/");
            }
            holder.tvContent.setText(title);
            holder.tvContent.setCompoundDrawablesWithIntrinsicBounds(R.drawable.file_chat_notes, 0, 0, 0);
            holder.tvNoteOp.setText(
                    GroupChatMsg.GroupNoteMsg.getOperationMsg(msgJson)
            );
            int menuVisiblity = GroupChatMsg.FileMsg.isRemoved(msgJson) ? View.GONE : View.VISIBLE;
            holder.tvContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (GroupChatMsg.GroupNoteMsg.isRemoved(msgJson)) {
                        UIUtilities.showToast(mContext, R.string.groupfile_notexist);
                    } else {
                        handleGroupNoteClick(msgJson);
                    }
                }
            });

            holder.btnFileMenu.setVisibility(menuVisiblity);
            if (menuVisiblity == View.GONE) {
                holder.btnFileMenu.setOnClickListener(null);
            } else {
                holder.btnFileMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleOpenGroupNoteMenuDialog(msgJson);
                    }
                });
            }
        }

        void fillGroupNoteTo(View view, final GroupChatMsg msg) {
            fillGroupNoteFrom(view, msg);
        }

        /**
         * Html image getter that reads the source attribute as a drawable resource id and returns
         * that drawable scaled to a square of chatmsg_batchfile_icon_size. A non-numeric source
         * makes Integer.valueOf throw NumberFormatException.
         */
        private Html.ImageGetter batchFileInfoMsgIconGetter = new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(String source) {
                int resId = Integer.valueOf(source);
                Drawable drawable = getResources().getDrawable(resId);
                int size = (int) getResources().getDimension(R.dimen.chatmsg_batchfile_icon_size);
                drawable.setBounds(0, 0, size, size);
                return drawable;
            }
        };

        private void handleUserHeadLongClick(GroupChatMsg msg) {
            if (!msg.isMyMsg()) {
                onAtSpanRequested(msg.getUser());
            }
        }

        /**
         * Note ids arrive as strings in the JSON and are parsed to long. The version is passed,
         * but with needSpecifiedVersion false it only requires the local copy to be at least that
         * new.
         */
        private void handleGroupNoteClick(String msgJson) {
            String fileId = GroupChatMsg.GroupNoteMsg.getNoteId(msgJson);
            int version = GroupChatMsg.GroupNoteMsg.getVersion(msgJson);
            openGroupFileOrNote(Long.valueOf(fileId), version, false, false);
        }

        /**
         * Ordinary files open the exact version named in the message.
         */
        private void handleGroupFileClick(String msgJson) {
            long fileId = GroupChatMsg.FileMsg.getFileId(msgJson);
            int version = GroupChatMsg.FileMsg.getVersion(msgJson);
            openGroupFileOrNote(fileId, version, true, false);
        }

        /**
         * Table files open the latest local version, which must be at least the version named in
         * the message.
         */
        private void handleGroupTableFileClick(String msgJson) {
            long fileId = GroupChatMsg.FileMsg.getFileId(msgJson);
            int version = GroupChatMsg.FileMsg.getVersion(msgJson);
            openGroupFileOrNote(fileId, version, false, false);
        }

        /**
         * Opens the folder that contains fileId, not the item itself, with no version constraint.
         */
        private void handleOpenDirClick(long fileId) {
            openGroupFileOrNote(fileId, -1, false, true);
        }

        /**
         * Read permission is checked for the item and then, when its parent id is not 0, for that
         * parent, whose result replaces the item's. A refused read shows a toast and returns
         * false.
         */
        private boolean isMetaVisible(GroupFileMeta meta) {
            FileAccessPermission accessPermission = new FileAccessPermission(true, true);
            accessPermission = GroupMembershipChecker.getInstance().getFileAccessPermission(meta, mYNote.getUserId_2(),
                    meta.getGroupID(), mDataSource);
            if (accessPermission.canRead) {
                long dirIdBelongsTo = meta.getParentID();
                if (dirIdBelongsTo != 0) {
                    GroupFileMeta currentDir = mDataSource.getGroupFileMetaById(dirIdBelongsTo);
                    accessPermission = GroupMembershipChecker.getInstance().getFileAccessPermission(currentDir,
                            mYNote.getUserId_2(), meta.getGroupID(), mDataSource);
                }
            }
            if (!accessPermission.canRead) {
                UIUtilities.showToast(mContext, R.string.invisibile_for_groupuser);
            }
            return accessPermission.canRead;
        }

        /**
         * The local lookup decides first: with needSpecifiedVersion the exact version is fetched,
         * otherwise the latest one. The item counts as present when metadata exists, the requested
         * version is not newer than the local one, and it is not removed.
         */
        private void openGroupFileOrNote(long fileId, int version, boolean needSpecifiedVersion,
                                         boolean openDirOfFile) {
            boolean exist;
            GroupNoteMeta meta;
            if (needSpecifiedVersion) {
                meta = mDataSource.getGroupNoteMetaById(fileId, version);
            } else {
                meta = mDataSource.getGroupNoteMetaById(fileId);
            }
            // Version -1 accepts any local copy. Asking for version 5 with only version 3 stored
            // fails this test and falls to the server path.
            if (meta != null && version <= meta.getVersion()) {
                exist = !mDataSource.isRemovedGroupFile(meta);
            } else {
                exist = false;
                // Online, a server check starts and this method returns at once; the check runs
                // the method again with the same arguments on success. Offline, a network-error
                // toast appears and execution continues with exist false.
                if (mYNote.isNetworkAvailable()) {
                    asyncCheckGroupFileFromServer(fileId, version, needSpecifiedVersion, openDirOfFile,
                            CHECK_GROUP_FILE_REQ_FROM_FILE_CLICK, null);
                    return;
                } else {
                    UIUtilities.showToast(getActivity(), R.string.network_error);
                }
            }
            // Opening logs an analytics event and then requires visibility. Folder requests go to
            // the item's parent folder, and folders open in the file browser. Otherwise the domain
            // picks the note, table or file viewer; images get the image viewer, and plain files
            // pass the versioned file metadata.
            if (exist) {
                mLogRecorder.umengEventLog(getApplicationContext(), "OpenFileFromChat");
                if (isMetaVisible(meta)) {
                    if (openDirOfFile) {
                        gotoGroupFileDir(meta);
                    } else {
                        if (meta.isDir()) {
                            gotoGroupDir(meta);
                        } else {
                            int domain = meta.getDomain();
                            if (domain == GroupFileMeta.DOMAIN_NOTE) { // group note
                                Intent intent = new Intent(getActivity(), GroupNoteViewerActivity.class);
                                intent.putExtra("BUNDLE_GROUP_NOTE_META", meta);
                                startActivity(intent);
                            } else if (domain == GroupFileMeta.DOMAIN_TABLE) { // group table
                                Intent intent = new Intent(getActivity(), GroupTableFileViewerActivity.class);
                                GroupFileMeta fileMeta = mDataSource.getGroupFileMetaById(meta.getFileID());
                                intent.putExtra("BUNDLE_GROUP_FILE_META", fileMeta);
                                startActivity(intent);
                            } else if (domain == GroupFileMeta.DOMAIN_FILE) { // group file
                                Class viewerClass = meta.isImage() ? GroupImageFileViewerActivity.class : GroupFileViewerActivity.class;
                                Intent intent = new Intent(getActivity(), viewerClass);
                                GroupFileMeta fileMeta = mDataSource.getGroupFileMetaById(meta.getFileID(), meta.getVersion());
                                intent.putExtra("BUNDLE_GROUP_FILE_META", fileMeta);
                                startActivity(intent);
                            }
                        }
                    }
                }
            } else {
                UIUtilities.showToast(getActivity(), R.string.groupfile_notexist);
            }
        }

        /**
         * Opens a task without targeting a comment, using 0 as the comment id.
         */
        private void openGtask(long groupId, long gtaskId) {
            openGtask(groupId, gtaskId, 0);
        }

        /**
         * A task known locally as deleted is refused at once. Anything else, including a task that
         * is not cached, is confirmed with the server before opening, as long as the network check
         * passes.
         */
        private void openGtask(long groupId, long gtaskId, long gtaskCommentId) {
            GtaskMeta gtaskMeta = mDataSource.getGtaskMetaById(groupId, gtaskId);
            if (gtaskMeta != null && gtaskMeta.isDeleted()) {
                UIUtilities.showToast(getYNoteActivity(), R.string.open_gtask_failed);
            } else {
                if (mYNote.checkNetworkAvailable()) {
                    asyncCheckGtaskFromServer(groupId, gtaskId, gtaskCommentId);
                }
            }
        }

        /**
         * Same flow as openGtask, for task lists, without a comment id.
         */
        private void openGtasklist(long groupId, long gtasklistId) {
            GtasklistMeta gtasklistMeta = mDataSource.getGtasklistMeta(groupId, gtasklistId);
            if (gtasklistMeta != null && gtasklistMeta.isDeleted()) {
                UIUtilities.showToast(getYNoteActivity(), R.string.open_gtask_failed);
            } else {
                if (mYNote.checkNetworkAvailable()) {
                    asyncCheckGtasklistFromServer(groupId, gtasklistId);
                }
            }
        }

        /**
         * Opens the file browser at the given folder, in non-full-path mode, for the current
         * group.
         */
        private void gotoGroupDir(GroupFileMeta meta) {
            Intent intent = new Intent(getActivity(), GroupFileBrowserActivity.class);
            intent.setAction("INTENT_ACTION_GO_TO_DIR");
            intent.putExtra("EXTRA_GO_TO_DIR_META", meta);
            intent.putExtra("group", mParam);
            intent.putExtra("GO_TO_DIR_FULL_PATH", false);
            startActivity(intent);
        }

        /**
         * Opens the browser at the folder holding meta and passes meta's file id as well. A parent
         * id above 0 must resolve locally to a folder that is not removed, otherwise a toast ends
         * the call. For a root-level item, the folder metadata passed stays null.
         */
        private void gotoGroupFileDir(GroupFileMeta meta) {
            boolean exist;
            GroupFileMeta dirMeta = null;
            long parentId = meta.getParentID();
            if (parentId > 0) {
                dirMeta = mDataSource.getGroupFileMetaById(parentId);
                if (dirMeta != null) {
                    exist = !mDataSource.isRemovedGroupFile(dirMeta);
                } else {
                    exist = false;
                }

                if (!exist) {
                    UIUtilities.showToast(getActivity(), R.string.groupfile_notexist);
                    return;
                }
            }
            Intent intent = new Intent(getActivity(), GroupFileBrowserActivity.class);
            intent.setAction("INTENT_ACTION_GO_TO_DIR");
            intent.putExtra("EXTRA_GO_TO_DIR_META", dirMeta);
            intent.putExtra("EXTRA_GO_TO_DIR_FILE_ID", meta.getFileID());
            intent.putExtra("group", mParam);
            intent.putExtra("GO_TO_DIR_FULL_PATH", false);
            startActivity(intent);
        }

        /**
         * Opens the comment screen for a file comment, targeting the comment id. A file missing
         * locally triggers a server check that re-enters this method with the same JSON once
         * found. Offline, the network-error toast is followed by the not-exist toast. Files that
         * are present still need read permission.
         */
        private void handleGroupFileCommentClick(String msgJson) {
            long fileId = GroupChatMsg.CommentMsg.getFileID(msgJson);
            long commentId = GroupChatMsg.CommentMsg.getCommentID(msgJson);
            GroupFileMeta meta = mDataSource.getGroupFileMetaById(fileId);
            boolean exist;
            if (meta != null) {
                exist = !mDataSource.isRemovedGroupFile(meta);
            } else {
                exist = false;
                if (mYNote.isNetworkAvailable()) {
                    asyncCheckGroupFileFromServer(fileId, -1, false, false,
                            CHECK_GROUP_FILE_REQ_FROM_COMMENT_CLICK, msgJson);
                    return;
                } else {
                    UIUtilities.showToast(getActivity(), R.string.network_error);
                }
            }

            if (exist) {
                if (isMetaVisible(meta)) {
                    Intent it = new Intent(getActivity(), GroupNoteCommentActivity.class);
                    it.putExtra("BUNDLE_GROUP_FILE_META", meta);
                    it.putExtra("specifyId", commentId);
                    startActivity(it);
                }
            } else {
                UIUtilities.showToast(getActivity(), R.string.groupfile_notexist);
            }
        }

        /**
         * Opens the diff for one note version. Offline, both that version and the one before it
         * must have cached content (for a version below 2, the same version twice), so version 4
         * needs 3 and 4.
         */
        private void handleDiffClick(String noteId, int version) {
            GroupNoteMeta noteMeta = mDataSource.getGroupNoteMetaById(noteId, version);
            boolean exist;
            if (noteMeta != null) {
                exist = !mDataSource.isRemovedGroupFile(noteMeta);
            } else {
                exist = false;
                if (mYNote.isNetworkAvailable()) {
                    asyncCheckGroupFileFromServer(Long.valueOf(noteId), version, true, false,
                            CHECK_GROUP_FILE_REQ_FROM_DIFF_CLICK, null);
                    return;
                } else {
                    UIUtilities.showToast(getActivity(), R.string.network_error);
                }
            }
            if (exist) {
                if (isMetaVisible(noteMeta)) {
                    if (!mYNote.isNetworkAvailable()) {
                        GroupNoteMeta preNoteMeta = new GroupNoteMeta(noteMeta);
                        if (noteMeta.getVersion() < 2) {
                            preNoteMeta = noteMeta;
                        } else {
                            preNoteMeta.setVersion(noteMeta.getVersion() - 1);
                        }
                        if (mDataSource.getGroupNote(preNoteMeta) == null
                                || mDataSource.getGroupNote(noteMeta) == null) {
                            UIUtilities.showToast(getActivity(), R.string.network_error);
                            return;
                        }
                    }

                    // VIP groups and a null group assign -1 as the limit. Other groups use their
                    // normal history limit.
                    int allowedOptCount;
                    if (mParam == null || mParam.isVIPGroup()) {
                        allowedOptCount = -1;
                    } else {
                        allowedOptCount = mParam.getNormalHistoryLimit();
                    }

                    GroupNoteMeta latestNoteMeta = mDataSource.getGroupNoteMetaById(noteMeta.getFileID());
                    // With a limit of 5 and a latest version of 10, version 4 gives a gap of 6,
                    // which is at least 5, so the limit dialog appears; version 6 gives a gap of 4
                    // and the diff opens.
                    if (latestNoteMeta.getVersion() - noteMeta.getVersion() >= allowedOptCount) {
                        YDocDialogUtils.showVersionLimitDialog(getActivity(), mParam, allowedOptCount);
                    } else {
                        Intent it = new Intent(getActivity(), GroupNoteDiffActivity.class);
                        it.putExtra("BUNDLE_GROUP_NOTE_META", noteMeta);
                        startActivity(it);
                    }
                }
            } else {
                UIUtilities.showToast(getActivity(), R.string.groupfile_notexist);
            }
        }

        /**
         * One-item menu offering to open the file's folder. The tapped item is matched by its
         * text.
         */
        private void handleOpenFileMenuDialog(final String msgJson) {
            String openText = mContext.getResources().getString(R.string.btn_opendir_text);
            final String[] items = {openText};

            YNoteSingleChoiceDialogBuilder builder = new YNoteSingleChoiceDialogBuilder(mContext);
            builder.setSelectModeEnable(true);
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    if (items[which].equals(openText)) {
                        handleOpenDirClick(GroupChatMsg.FileMsg.getFileId(msgJson));
                    }
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            builder.show();
        }

        /**
         * Confirms a file with the server behind a progress dialog, asking for a specific version
         * only when needSpecifiedVersion is set and -1 otherwise. On success, the handler named by
         * reqFrom runs again with the original arguments. On failure, the toast says the file is
         * gone when the task reports it missing, and otherwise reports a network error.
         */
        private void asyncCheckGroupFileFromServer(final long fileId, final int version,
                                                   final boolean needSpecifiedVersion, final boolean openDirOfFile,
                                                   final int reqFrom, final String msgJson) {
            int specifiedVersion = needSpecifiedVersion ? version : -1;
            CheckGroupFileTask checkTask = new CheckGroupFileTask(mParam.getGroupID(), fileId, specifiedVersion) {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    mIsLoadingPd.show();
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    mIsLoadingPd.dismiss();
                    if (result) {
                        switch (reqFrom) {
                            case CHECK_GROUP_FILE_REQ_FROM_FILE_CLICK:
                                openGroupFileOrNote(fileId, version, needSpecifiedVersion, openDirOfFile);
                                break;
                            case CHECK_GROUP_FILE_REQ_FROM_COMMENT_CLICK:
                                handleGroupFileCommentClick(msgJson);
                                break;
                            case CHECK_GROUP_FILE_REQ_FROM_DIFF_CLICK:
                                handleDiffClick(String.valueOf(fileId), version);
                                break;
                            default:
                        }
                    } else {
                        int messageResId = isFileNotExist() ? R.string.groupfile_notexist : R.string.access_network_error;
                        UIUtilities.showToast(getActivity(), messageResId);
                    }
                }
            };
            checkTask.execute();
        }

        /**
         * Pulls the task synchronously in doInBackground, off the main thread; a null or deleted
         * result counts as missing. On success the detail screen opens at the given comment id,
         * started from this fragment.
         */
        private void asyncCheckGtaskFromServer(final long groupId, final long gtaskId, final long gtaskCommentId) {
            AsyncTask<Void, Void, Boolean> checkTask = new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected void onPreExecute() {
                }

                @Override
                protected Boolean doInBackground(Void... params) {
                    GtaskMeta result = mTaskManager.pullGtaskSync(groupId, gtaskId);
                    if (result == null || result.isDeleted()) {
                        return false;
                    }
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    if (result) {
                        GroupTaskUtils.intentOpenGtaskDetail(GroupChatFragment.this, getYNoteActivity(),
                                groupId, gtaskId, gtaskCommentId, null);
                    } else {
                        UIUtilities.showToast(getYNoteActivity(), R.string.groupfile_notexist);
                    }
                }
            };
            checkTask.execute();
        }

        /**
         * Same flow as the task check, for a task list, using the task manager's boolean result
         * directly.
         */
        private void asyncCheckGtasklistFromServer(final long groupId, final long gtasklistId) {
            AsyncTask<Void, Void, Boolean> checkTask = new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected void onPreExecute() {
                }

                @Override
                protected Boolean doInBackground(Void... params) {
                    return mTaskManager.pullGtasklistSync(groupId, gtasklistId);
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    if (result) {
                        GroupTaskUtils.intentOpenSingleGtasklist(GroupChatFragment.this,
                                getYNoteActivity(), groupId, gtasklistId, null);
                    } else {
                        UIUtilities.showToast(getYNoteActivity(), R.string.groupfile_notexist);
                    }
                }
            };
            checkTask.execute();
        }

        /**
         * Notes below version 2 have no earlier version to compare with, so only the open item
         * appears; otherwise diff is listed first. Items are matched by their text, so the two
         * labels must differ.
         */
        private void handleOpenGroupNoteMenuDialog(final String msgJson) {
            Resources res = mContext.getResources();
            final String diffText = res.getString(R.string.btn_diff_text);
            final String openText = res.getString(R.string.btn_opendir_text);
            final String[] items;
            if (GroupChatMsg.GroupNoteMsg.getVersion(msgJson) < 2) {
                // no earlier version to compare with
                items = new String[]{openText};
            } else {
                items = new String[]{diffText, openText};
            }

            YNoteSingleChoiceDialogBuilder builder = new YNoteSingleChoiceDialogBuilder(mContext);
            builder.setSelectModeEnable(true);
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    if (items[which].equals(diffText)) {
                        handleDiffClick(GroupChatMsg.GroupNoteMsg.getNoteId(msgJson),
                                GroupChatMsg.GroupNoteMsg.getVersion(msgJson));
                    } else if (items[which].equals(openText)) {
                        handleOpenDirClick(Long.valueOf(GroupChatMsg.GroupNoteMsg.getNoteId(msgJson)));
                    }
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            builder.show();
        }


        /**
         * Holder for group notices. These rows have no avatar or name, so it does not extend
         * BaseViewHolder.
         */
        class GroupViewHolder {
            public TextView tvSendTime;
            public TextView tvContent;
        }

        class MemberViewHolder {
            public TextView tvSendTime;
            public TextView tvContent;
        }

        /**
         * Holder shared by received and own file rows, and by table files.
         */
        class FileViewHolder extends BaseViewHolder {
            public ImageView btnFileMenu;
            public TextView tvContent;
            public TextView tvFileOp;
            public ViewGroup contentArea;
        }

        /**
         * Holder for note rows. The operation text is kept separate from the title so that each
         * can be set on its own.
         */
        class NoteViewHolder extends BaseViewHolder {
            public ImageView btnFileMenu;
            public TextView tvNoteOp;
            public TextView tvContent;
            public ViewGroup contentArea;
        }

        /**
         * Comment row holder. vSeparator is shown together with tvReplyContent.
         */
        class CommentViewHolder extends BaseViewHolder {
            public TextView tvTitle;
            public TextView tvContent;
            public TextView tvReplyContent;
            public View vSeparator;
        }

        class TaskCommentViewHolder extends BaseViewHolder {
            public TextView tvTitle;
            public TextView tvContent;
            public TextView tvReplyContent;
            public View vSeparator;
        }

        /**
         * Holder shared by upload, remove, import and copy batch rows.
         */
        class BatchFileViewHolder extends BaseViewHolder {
            public GroupChatBatchFileView fileContent;
            public TextView tvFileOp;
        }

        class HackViewHolder extends BaseViewHolder {
            public ViewGroup contentArea;
            public TextView tvFileOp;
            public TextView tvContent;
        }


        class TaskViewHolder extends BaseViewHolder {
            public ViewGroup contentArea;
            public TextView tvFileOp;
            public TextView tvContent;
        }

        /**
         * Adds to the base binding a long-press on other members' avatars, which inserts a mention
         * of that member. The user's own messages get no long-press listener here.
         */
        @Override
        void fillBase(View view, final GroupChatMsg msg) {
            super.fillBase(view, msg);
            ChatMsgViewAdapter.BaseViewHolder holder = (ChatMsgViewAdapter.BaseViewHolder) view.getTag();
            if (!msg.isMyMsg()) {
                holder.imageHead.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        handleUserHeadLongClick(msg);
                        return true;
                    }
                });
            }
        }
    }
}
