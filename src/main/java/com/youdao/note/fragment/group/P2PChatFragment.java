/*
 * Adapts a generic chat screen to a one-to-one conversation with the single user held in mParam,
 * with the base class deciding when each override runs. Most overrides read the inherited key
 * field, which genKey builds from the current user's ID and the peer's ID, so key must be set
 * before those methods are used. Outgoing messages are built locally by composeMessageToSend and
 * handed to the task manager. Stored history is read through the data source by session key, while
 * network pulls and syncMsg address the peer by user ID. Voice and image message bodies are built,
 * parsed and updated only through the static helpers in P2PChatMsg.
 */
package com.youdao.note.fragment.group;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.group.GroupUserMeta;
import com.youdao.note.data.group.P2PChatMsg;
import com.youdao.note.data.group.P2PGroup;
import com.youdao.note.data.group.P2PSessionEntryItem;
import com.youdao.note.service.IChatService;
import com.youdao.note.service.P2PMessageService;
import com.youdao.note.task.network.ListRecentP2PChatMessageTask;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.ui.group.UserPhotoImageView;
import com.youdao.note.utils.LaunchUtils;

import java.io.File;
import java.util.List;

import org.apache.http.entity.mime.MultipartUploadListener;

public class P2PChatFragment extends BaseChatFragment<GroupUserMeta, String, P2PChatMsg> {

    /**
     * Chooses the row layouts for incoming and outgoing text messages, and reads voice and image
     * metadata out of a message body through the P2PChatMsg helpers.
     */
    private class P2PChatMsgAdapter extends ChatMsgViewAdapter {

        @Override
        protected View inflateTextFrom() {
            View view = mInflater.inflate(R.layout.p2p_chatting_item_msg_text_from, null);
            TextViewHolder holder = new TextViewHolder();
            holder.tvSendTime = (TextView) view.findViewById(R.id.tv_sendtime);
            holder.tvExactTime = (TextView) view.findViewById(R.id.tv_exacttime);
            holder.tvUserName = (TextView) view.findViewById(R.id.tv_username);
            holder.tvContent = (TextView) view.findViewById(R.id.tv_chatcontent);
            holder.tvContent.setLongClickable(true);
            // Linkify.ALL makes web URLs, email addresses, phone numbers and map addresses in the
            // message tappable.
            holder.tvContent.setAutoLinkMask(Linkify.ALL);
            holder.tvContent.setMaxWidth(maxWidth);
            holder.imageHead = (UserPhotoImageView) view.findViewById(R.id.iv_userhead);
            view.setTag(holder);
            return view;
        }

        @Override
        protected View inflateTextTo() {
            View view = mInflater.inflate(R.layout.p2p_chatting_item_msg_text_to, null);
            TextViewHolder holder = new TextViewHolder();
            holder.tvSendTime = (TextView) view.findViewById(R.id.tv_sendtime);
            holder.tvExactTime = (TextView) view.findViewById(R.id.tv_exacttime);
            holder.tvUserName = (TextView) view.findViewById(R.id.tv_username);
            holder.tvContent = (TextView) view.findViewById(R.id.tv_chatcontent);
            holder.tvContent.setLongClickable(true);
            holder.tvContent.setAutoLinkMask(Linkify.ALL);
            holder.tvContent.setMaxWidth(maxWidth);
            holder.imageHead = (UserPhotoImageView) view.findViewById(R.id.iv_userhead);
            // Only the outgoing layout binds dirtyView; inflateTextFrom never sets this field on
            // its holder.
            holder.dirtyView = (ImageView) view.findViewById(R.id.dirty_msg);
            view.setTag(holder);
            return view;
        }

        public P2PChatMsgAdapter(Context context) {
            super(context);
        }

        @Override
        protected String getVoiceMsgPath(P2PChatMsg msg) {
            return P2PChatMsg.VoiceMsg.getPath(msg);
        }

        @Override
        protected long getVoiceMsgDuration(P2PChatMsg msg) {
            return P2PChatMsg.VoiceMsg.getDuration(msg.getMsg());
        }

        @Override
        protected String getImageMsgPath(P2PChatMsg msg) {
            return P2PChatMsg.ImageMsg.getPath(msg);
        }

        @Override
        protected long getImageMsgSize(P2PChatMsg msg) {
            return P2PChatMsg.ImageMsg.getSize(msg.getMsg());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set after super.onCreate, these inherited fields hold the P2P data types for received
        // and sent messages.
        DATA_UPDATE_MSG = Consts.DATA_TYPE.P2P_CHAT_MSG;
        DATA_UPDATE_MSG_SEND = Consts.DATA_TYPE.P2P_CHAT_MSG_SEND;
    }

    @Override
    protected IChatService<P2PChatMsg, String> getChatService() {
        return P2PMessageService.getInstance();
    }

    @Override
    protected ChatMsgViewAdapter getAdapter() {
        return new P2PChatMsgAdapter(getActivity());
    }

    @Override
    protected void updateViewIfNeed() {

    }

    @Override
    protected String getImageMsgSavedPath(P2PChatMsg msg) {
        return P2PChatMsg.ImageMsg.getPath(msg);
    }

    @Override
    protected P2PChatMsg composeImageMsgBody(P2PChatMsg msg, String savedBitmapName, long length) {
        // Rebuilds the body with the file ID parsed from the existing body, replacing only the
        // file name and length with the saved bitmap's values.
        msg.setMsg(P2PChatMsg.ImageMsg.generateMsg(P2PChatMsg.ImageMsg.getFileId(msg.getMsg()),
                savedBitmapName, length));
        return msg;
    }

    @Override
    protected String genVoiceMsg(String fileId, String fileName) {
        // Duration and size start at 0; updateVoiceMsg is the override that writes real values
        // into such a body.
        return P2PChatMsg.VoiceMsg.generateMsg(fileId, fileName, 0L, 0L);
    }

    @Override
    protected String genVoiceMsgPath(String fileName) {
        // getVoiceMsgFile passes the same "-1" and -1L arguments, so for one file name the path
        // and the File are resolved from identical inputs.
        return P2PChatMsg.VoiceMsg.getPath("-1", -1L, fileName);
    }

    @Override
    protected void onInputTextChanged(Editable s, CharSequence c, int start, int before, int count) {

    }

    @Override
    protected void afterInputTextChanged(Editable s) {

    }

    @Override
    protected void initSelfView() {
        mBtnChattingMode.setVisibility(View.GONE);
    }

    @Override
    protected void preLoadData() {
        // When no session entry is cached, a new one is built from key and the peer, so a non-null
        // item is always passed to setTopP2PSession.
        P2PSessionEntryItem item = mDataSource.getP2PSessionEntryItem(key);
        if(item == null) {
            item = new P2PSessionEntryItem();
            item.sessionID = key;
            item.showedUser = mParam;
        }

        YNoteApplication.getInstance().setTopP2PSession(item);

        if (mYNote.isNetworkAvailable()) {
        }
    }

    @Override
    protected void checkWhetherNotification(P2PChatMsg msgData) {
        P2PSessionEntryItem topItem = mYNote.getTopP2PSession();
        // The check needs all three: a top session exists, its ID matches this message's session,
        // and the P2P activity is in front.
        if (topItem != null && topItem.sessionID.equals(msgData.getSessionKey()) &&
                LaunchUtils.isYnoteP2PActivityOnTop(mYNote)) {
            switch (mYNote.getP2PChatRemindMode()) {
                default:
                    break;
            }
        }
    }

    @Override
    protected boolean blockClickEvent() {
        return false;
    }

    @Override
    protected P2PChatMsg composeMessageToSend(String output) {
        P2PChatMsg chatMsg = new P2PChatMsg();
        chatMsg.setMsgTime(System.currentTimeMillis());

        final String currentUserId = mYNote.getUserId_2();
        // If the data source does not know the current user, a bare GroupUserMeta carrying only
        // the user ID is attached instead.
        GroupUserMeta userMeta = mDataSource.getGroupUserMetaById(currentUserId);
        if(userMeta == null){
            userMeta = new GroupUserMeta();
            userMeta.setUserID(currentUserId);
        }

        chatMsg.setUser(userMeta);
        chatMsg.setTargetUser(mParam);

        chatMsg.setMyMsg(true);
        chatMsg.setMsg(output);
        chatMsg.setSessionKey(key);

        // The negated current time gives a negative ID, e.g. 1234567 ms becomes -1234567; the
        // local ID is its decimal string "-1234567", so both IDs stay paired.
        chatMsg.setMsgID(-System.currentTimeMillis());
        chatMsg.setLocalMsgID(String.valueOf(chatMsg.getMsgID()));
        return chatMsg;
    }

    @Override
    protected void sendMsg(Editable input, P2PChatMsg msg, MultipartUploadListener listener) {
        // The editable input is not used here; only the composed message, the flag true and the
        // listener reach the task manager.
        mTaskManager.sendP2PMsg(msg, true, listener);
    }

    @Override
    protected String genImageMsgFileName(String fileName) {
        // The file name includes the session key and the current time, so images in different
        // sessions or at different moments get different names.
        return P2PChatMsg.ImageMsg.genRegularFileName(key,
                System.currentTimeMillis(), fileName);
    }

    @Override
    protected String genImageMsg(String fileName, long length) {
        // The current time in milliseconds, as a string, serves as the file ID of a new image
        // body.
        return P2PChatMsg.ImageMsg.generateMsg(String.valueOf(System.currentTimeMillis()), fileName, length);
    }

    @Override
    protected File getVoiceMsgFile(String msg) {
        return P2PChatMsg.VoiceMsg.getFile("-1", -1L, P2PChatMsg.VoiceMsg.getFileName(msg));
    }

    @Override
    protected String updateVoiceMsg(String msg, long duration, long length) {
        // Duration is applied first, then the size is written into the resulting body.
        return P2PChatMsg.VoiceMsg.updateSize(
                P2PChatMsg.VoiceMsg.updateDuration(msg, duration), length);
    }

    @Override
    protected void clearUnRead() {
        mTaskManager.clearP2PSessionUnReadMsg(key);
    }

    @Override
    protected void notifyMsgRead() {

    }

    @Override
    protected boolean needHandle(P2PChatMsg msg) {
        // Filters incoming messages to this conversation; a message with a null session key would
        // throw here.
        return msg.getSessionKey().equals(key);
    }

    @Override
    protected boolean hasCachedMsg() {
        // A cached conversation is judged by whether a session entry exists, not by whether any
        // message rows exist.
        return mDataSource.getP2PSessionEntryItem(key) != null;
    }

    @Override
    protected boolean syncMsg() {
        // Asks for the peer's recent messages with arguments 0L and 1; the hook below acts only
        // when exactly one message comes back.
        ListRecentP2PChatMessageTask task = new ListRecentP2PChatMessageTask(mParam.getUserID(), 0L, 1) {
            @Override
            protected void handleResultBeforePostIfNeed(List<P2PChatMsg> result) {
                if (result != null && result.size() == 1) {
                    P2PChatMsg chatMsg = result.get(0);
                    // type 3 messages are not stored locally
                    if (!P2PChatFragment.this.mYNote.getDataSource().hasP2PChatMsg(chatMsg) && chatMsg.getType() != P2PChatMsg.TYPE_VOICE) {
                        chatMsg.persist(P2PChatFragment.this.mYNote.getDataSource());
                    }
                }
            }
        };
        // The returned value is the task's success flag, so it is true even when nothing new was
        // persisted.
        task.syncExecute();
        return task.isSucceed();
    }

    @Override
    protected P2PChatMsg parseMsgFromCursor(Cursor cursor) {
        return P2PChatMsg.fromCursor(cursor);
    }

    @Override
    protected Cursor queryMsg(String key, long msgID, int limit) {
        // Reads stored messages for this session, relative to msgID and capped at limit rows.
        return mDataSource.getRecentP2PChatMsgsCursorBySession(key, msgID, limit);
    }

    @Override
    protected void pullMsg(long lastID, int limit) {
        // Network pulls are keyed by the peer's user ID rather than the session key, with the last
        // argument false.
        mYNote.getTaskManager().pullP2PChatMsg(mParam.getUserID(), lastID, limit, false);
    }

    @Override
    protected String genVoiceMsgFileName(String key, long timestamp, String fileName) {
        return P2PChatMsg.VoiceMsg.genRegularFileName(key, timestamp, fileName);
    }

    @Override
    protected void genKey() {
        // Requires mParam to be set, since the key combines the current user's ID with the peer's
        // ID.
        key = P2PChatMsg.generateSessionKey(mYNote.getUserId_2(), mParam.getUserID());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only when no P2P session has unread messages left is P2PGroup updated with false.
        if(mDataSource.getAllUnReadP2PSessionCount() == 0){
            P2PGroup.update(mDataSource, false);
        }
    }
}
