/*
 * Lists one kind of global search result (files, tasks, chat messages or comments) and opens the
 * matching group screen when a row is tapped. getView picks a row builder from mSearchType; each
 * builder reuses a view holder stored in the row's tag, highlights mSearchKeyword in the row text
 * and sets a click listener. File and comment taps resolve the group locally, then look the item
 * up in the local data source. If the item is missing and the network is up, a CheckGroupFileTask
 * is run, and on success its callback calls the same open method again. The one shared progress
 * dialog is shown and dismissed around that task.
 */
package com.youdao.corp.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.corp.data.GlobalSearchCommentEntry;
import com.youdao.corp.data.GlobalSearchFileEntry;
import com.youdao.corp.data.GlobalSearchMessageEntry;
import com.youdao.corp.utils.SearchUtils;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.group.GroupChatMsgSearchResultActivity;
import com.youdao.note.activity2.group.GroupFileBrowserActivity;
import com.youdao.note.activity2.group.GroupFileViewerActivity;
import com.youdao.note.activity2.group.GroupImageFileViewerActivity;
import com.youdao.note.activity2.group.GroupNoteCommentActivity;
import com.youdao.note.activity2.group.GroupNoteViewerActivity;
import com.youdao.note.activity2.group.GroupTableFileViewerActivity;
import com.youdao.note.data.group.Group;
import com.youdao.note.data.group.GroupFileCommentSearchInfo;
import com.youdao.note.data.group.GroupFileMeta;
import com.youdao.note.data.group.GroupNoteMeta;
import com.youdao.note.data.group.taskmgmt.GtaskMeta;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.task.group.CheckGroupFileTask;
import com.youdao.note.ui.config.group.GroupTaskItemViewFactory;
import com.youdao.note.ui.dialog.YNoteProgressDialog;
import com.youdao.note.ui.group.UserPhotoImageView;
import com.youdao.note.utils.StringUtils;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.group.taskmgmt.GroupTaskUtils;
import com.youdao.note.utils.image.ImageUtils;
import com.youdao.note.utils.io.FileUtils;

import java.util.List;

public class GlobalSearchDetailsAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    /**
     * Each item is cast to the entry type that matches mSearchType, so the list must hold only
     * that type; a null list counts as zero rows.
     */
    private List<Object> mList;
    /**
     * Fixed for the adapter's life; it chooses the row layout and the entry type for every
     * position.
     */
    private int mSearchType;
    private String mSearchKeyword;

    /**
     * Request codes tell the server-check callback which open method to retry after a successful
     * check.
     */
    private static final int CHECK_GROUP_FILE_REQ_FROM_FILE_CLICK = 1;
    private static final int CHECK_GROUP_FILE_REQ_FROM_COMMENT_CLICK = 2;
    /**
     * One non-cancelable dialog is shared by all server checks; it is shown only when not already
     * showing and dismissed by whichever check finishes first.
     */
    private YNoteProgressDialog mIsLoadingPd;

    /**
     * Resolved at field initialisation, before the constructor body runs.
     */
    private YNoteApplication mYNote = YNoteApplication.getInstance();
    private DataSource mDataSource = mYNote.getDataSource();

    /**
     * The Activity is kept as mContext and used both to inflate rows and to start every screen
     * opened from a tap.
     */
    public GlobalSearchDetailsAdapter(Activity activity, List<Object> list, int searchType, String searchKeyword) {
        this.mList = list;
        this.mContext = activity;
        this.mLayoutInflater = LayoutInflater.from(this.mContext);
        this.mSearchType = searchType;
        this.mSearchKeyword = searchKeyword;
        this.mIsLoadingPd = new YNoteProgressDialog(mContext);
        this.mIsLoadingPd.setMessage(mContext.getString(R.string.is_loading));
        // Setting cancelable to false means the back key cannot close the dialog while a server
        // check runs.
        this.mIsLoadingPd.setCancelable(false);
    }

    @Override
    public int getCount() {
        // A null list is treated as empty so that no row is requested.
        return null == mList ? 0 : mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // 3: 文件, 4: 任务, 5: 消息, 6: 评论
        switch (mSearchType) {
            case 3:
                convertView = getFileView(convertView, position);
                break;
            case 4:
                convertView = getTaskView(convertView, position);
                break;
            case 5:
                convertView = getMessageView(convertView, position);
                break;
            case 6:
                convertView = getCommentView(convertView, position);
                break;
        }

        return convertView;
    }

    /**
     * Inflates the task row once, keeps its holder in the view tag and reuses it on later binds;
     * the holder binds the task fields and the highlighted title.
     */
    private View getTaskView(View convertView, int position) {
        TaskViewHolder viewHodler = null;
        if (null == convertView) {
            convertView = mLayoutInflater.inflate(R.layout.activity_global_search_detail_task_item, null);
            viewHodler = new TaskViewHolder(convertView);
            convertView.setTag(viewHodler);
        } else {
            viewHodler = (TaskViewHolder) convertView.getTag();
        }

        final GtaskMeta data = (GtaskMeta) mList.get(position);

        viewHodler.setData(data);
        // A new listener is set on every bind, so a recycled row always opens the task it
        // currently shows rather than the one it was first built for.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the task detail by group id and task id; the task row uses no local lookup
                // or server check.
                GroupTaskUtils.intentOpenGtaskDetail(mContext, mContext, data.getGroupId(), data.getId(), null);
            }
        });
        return convertView;
    }

    private View getMessageView(View convertView, int position) {
        MessageViewHolder viewHodler = null;
        if (null == convertView) {
            convertView = mLayoutInflater.inflate(R.layout.activity_global_search_detail_message_item, null);
            viewHodler = new MessageViewHolder(convertView);
            convertView.setTag(viewHodler);
        } else {
            viewHodler = (MessageViewHolder) convertView.getTag();
        }

        final GlobalSearchMessageEntry entry = (GlobalSearchMessageEntry) mList.get(position);
        // Binding order does not matter here; each field is simply overwritten on a recycled row.
        viewHodler.userPhotoImageView.load(entry.getGroupUserMeta());
        viewHodler.nickName.setText(entry.getNickName());
        viewHodler.time.setText(StringUtils.getPrettyTime(entry.getMessageTime()));
        // Only the message body is passed through keyword highlighting; nickname and time are
        // plain.
        viewHodler.message.setText(SearchUtils.handleStringByKeyword(entry.getMessage(), mSearchKeyword));

        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Message taps pass the Group object stored in the entry directly, with no local
                // lookup or server check.
                openMessage(entry.getGroup(), entry.getMessageId());
            }
        });

        return convertView;
    }

    private View getFileView(View convertView, int position) {
        FileViewHodler viewHodler = null;

        if (null == convertView) {
            convertView = mLayoutInflater.inflate(R.layout.activity_global_search_detail_file_item, null);
            viewHodler = new FileViewHodler(convertView);
            convertView.setTag(viewHodler);
        } else {
            viewHodler = (FileViewHodler) convertView.getTag();
        }

        final GlobalSearchFileEntry entry = (GlobalSearchFileEntry) mList.get(position);
        String fileName = entry.getFileName();
        // Folders always get the folder icon; any other entry gets an icon chosen from its file
        // name.
        int resId = -1;
        if (entry.isDir()) {
            resId = R.drawable.ydoc_folder_s;
        } else {
            resId = FileUtils.getIconResouceIdForGroupFile(fileName);
        }
        // The icon bitmap is decoded again on every bind, including for recycled rows.
        viewHodler.fileImageView.setImageBitmap(ImageUtils.decodeResourcesBitmap(mContext, resId));
        // In file rows the file name is highlighted, whereas comment rows highlight the comment
        // text and leave the file name plain.
        viewHodler.fileName.setText(SearchUtils.handleStringByKeyword(fileName, mSearchKeyword));
        viewHodler.fileModifyTime.setText(StringUtils.getPrettyTime(entry.getLastUpdateTime()));
        viewHodler.fileSize.setText(StringUtils.formatFileSize(entry.getFileSize()));

        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The group and file ids are strings here and are parsed to longs in openFile.
                openFile(entry.getGroupId(), entry.getFileId());
            }
        });

        return convertView;
    }

    private View getCommentView(View convertView, int position) {
        CommentViewHolder viewHodler = null;
        if (null == convertView) {
            convertView = mLayoutInflater.inflate(R.layout.activity_global_search_detail_comment_item, null);
            viewHodler = new CommentViewHolder(convertView);
            convertView.setTag(viewHodler);
        } else {
            viewHodler = (CommentViewHolder) convertView.getTag();
        }

        final GlobalSearchCommentEntry entry = (GlobalSearchCommentEntry) mList.get(position);
        String fileName = entry.getFileName();
        // Comment rows never check for a folder, so the icon always comes from the file name.
        int resId = FileUtils.getIconResouceIdForGroupFile(fileName);
        viewHodler.commentImageView.setImageBitmap(ImageUtils.decodeResourcesBitmap(mContext, resId));
        viewHodler.fileName.setText(fileName);
        viewHodler.fileTime.setText(StringUtils.getPrettyTime(entry.getFileTime()));
        viewHodler.comment.setText(SearchUtils.handleStringByKeyword(entry.getComment(), mSearchKeyword));

        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // All three ids are strings, parsed to longs in openComment.
                openComment(entry.getGroupId(), entry.getFileId(), entry.getCommentId());
            }
        });
        return convertView;
    }


    /**
     * Extends the shared task item holder so the base class binds the common task fields; being an
     * inner class, it can read the adapter's search keyword for the title.
     */
    class TaskViewHolder extends GroupTaskItemViewFactory.GtaskItemHolder {
        public TextView title;

        public TaskViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
        }

        @Override
        public void setData(GtaskMeta taskMeta) {
            super.setData(taskMeta);
            title.setText(SearchUtils.handleStringByKeyword(taskMeta.getTitle(), mSearchKeyword));
        }
    }

    /**
     * Caches the view lookups so that recycled message rows skip findViewById.
     */
    class MessageViewHolder {
        public TextView nickName;
        public UserPhotoImageView userPhotoImageView;
        public TextView time;
        public TextView message;

        public MessageViewHolder(View itemView) {
            this.nickName = (TextView) itemView.findViewById(R.id.tv_global_search_details_nickname);
            this.userPhotoImageView = (UserPhotoImageView) itemView
                .findViewById(R.id.iv_global_search_details_userhead);
            this.time = (TextView) itemView.findViewById(R.id.tv_global_search_details_time);
            this.message = (TextView) itemView.findViewById(R.id.tv_global_search_details_message);
        }
    }

    /**
     * Shares its icon, title and time view ids with CommentViewHolder; the two differ only in the
     * fourth field.
     */
    class FileViewHodler {
        public ImageView fileImageView;
        public TextView fileName;
        public TextView fileModifyTime;
        public TextView fileSize;

        public FileViewHodler(View convertView) {
            fileImageView = (ImageView) convertView.findViewById(R.id.iv_global_search_details_icon);
            fileName = (TextView) convertView.findViewById(R.id.tv_global_search_details_title);
            fileModifyTime = (TextView) convertView.findViewById(R.id.tv_global_search_details_time);
            fileSize = (TextView) convertView.findViewById(R.id.tv_global_search_details_size);
        }
    }

    class CommentViewHolder {
        public ImageView commentImageView;
        public TextView fileName;
        public TextView fileTime;
        public TextView comment;

        public CommentViewHolder(View convertView) {
            commentImageView = (ImageView) convertView.findViewById(R.id.iv_global_search_details_icon);
            fileName = (TextView) convertView.findViewById(R.id.tv_global_search_details_title);
            fileTime = (TextView) convertView.findViewById(R.id.tv_global_search_details_time);
            comment = (TextView) convertView.findViewById(R.id.tv_global_search_details_comment);
        }
    }

    /**
     * 取出对应的笔记
     *
     * @param forceCheck    是否按指定版本查找
     */
    private void openGroupFileOrNote(final Group group, final long fileId,
                    final int version, final boolean forceCheck) {
        // With forceCheck the lookup asks for the exact version; otherwise it takes whatever meta
        // is stored for the id.
        GroupNoteMeta gnm = null;
        if (forceCheck) {
            gnm = mDataSource.getGroupNoteMetaById(fileId, version);
        } else {
            gnm = mDataSource.getGroupNoteMetaById(fileId);
        }
        boolean isExist = false;
        // Local meta counts only when its version is at least the requested one. With version -1,
        // as passed from openFile and from the retry, any cached meta passes. With version 5
        // requested, cached 5 or 6 is used, while cached 4 goes to the server.
        if (gnm != null && version <= gnm.getVersion()) {
            // 本地有该新版本或该版本文件,开始进行文件显示
            isExist = !mDataSource.isRemovedGroupFile(gnm);
        } else {
            // Online, the server check takes over and this call ends; offline, the network toast
            // is shown, isExist stays false, and the not-exist toast below follows.
            if (mYNote.isNetworkAvailable()) {
                asyncCheckGroupFileFromServer(group, fileId, version, forceCheck,
                        CHECK_GROUP_FILE_REQ_FROM_FILE_CLICK, null);
                return;
            } else {
                UIUtilities.showToast(mContext, R.string.network_error);
            }
        }
        // A meta that exists locally but is marked removed is reported as not existing.
        if (isExist) {
            if (gnm.isDir()) {
                // Folders open in the file browser positioned at that directory instead of in a
                // viewer.
                Intent intent = new Intent(mContext, GroupFileBrowserActivity.class);
                intent.setAction("INTENT_ACTION_GO_TO_DIR");
                intent.putExtra("EXTRA_GO_TO_DIR_META", gnm);
                intent.putExtra("group", group);
                intent.putExtra("GO_TO_DIR_FULL_PATH", false);
                intent.putExtra("enter_from", 119);
                mContext.startActivity(intent);
            } else {
                // Each domain value routes to a different viewer. Other values open nothing and
                // show no message.
                int domain = gnm.getDomain();
                // A plain file opens in the image viewer if it is an image, otherwise in the
                // generic file viewer.
                if (domain == GroupFileMeta.DOMAIN_FILE) {
                    Class cls = gnm.isImage() ?
                                    GroupImageFileViewerActivity.class
                                    : GroupFileViewerActivity.class;
                    // 非dir文件，进入查看/编辑界面
                    Intent intent = new Intent(mContext, cls);
                    // This branch fetches the file meta at the cached note's version, while the
                    // DOMAIN_TABLE branch takes the meta by id alone.
                    GroupFileMeta groupFileMeta = mDataSource
                                    .getGroupFileMetaById(gnm.getFileID(), gnm.getVersion());
                    intent.putExtra("BUNDLE_GROUP_FILE_META",
                                    groupFileMeta);
                    intent.putExtra("enter_from", 119);
                    mContext.startActivity(intent);
                } else if (domain == GroupFileMeta.DOMAIN_TABLE) {
                    Intent intent = new Intent(mContext, GroupTableFileViewerActivity.class);
                    GroupFileMeta groupFileMeta = mDataSource
                                    .getGroupFileMetaById(gnm.getFileID());
                    intent.putExtra("BUNDLE_GROUP_FILE_META",
                                    groupFileMeta);
                    intent.putExtra("enter_from", 119);
                    mContext.startActivity(intent);
                } else if (domain == GroupFileMeta.DOMAIN_NOTE) {
                    // Of the three viewer branches, only the note branch passes the search keyword
                    // on.
                    Intent intent = new Intent(mContext, GroupNoteViewerActivity.class);
                    intent.putExtra("BUNDLE_GROUP_NOTE_META", gnm);
                    intent.putExtra("keyword",
                        mSearchKeyword);
                    mContext.startActivity(intent);
                }
            }
        } else {
            UIUtilities.showToast(mContext, R.string.groupfile_notexist);
        }
    }

    private void asyncCheckGroupFileFromServer(final Group group, final long fileId, final int version,
                    final boolean forceCheck, final int reqFrom,
                    final GroupFileCommentSearchInfo commentSearchInfo) {
        // -1 is sent unless forceCheck is set, in which case the requested version is forwarded to
        // the task.
        int forceVersion = -1;
        if (forceCheck) {
            forceVersion = version;
        }
        CheckGroupFileTask checkGroupFileTask = new CheckGroupFileTask(group.getGroupID(), fileId,
                        forceVersion) {
            @Override
            protected void onPreExecute() {
                if (mIsLoadingPd != null && !mIsLoadingPd.isShowing()) {
                    mIsLoadingPd.show();
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (mIsLoadingPd != null && mIsLoadingPd.isShowing()) {
                    mIsLoadingPd.dismiss();
                }
                // On success the original open path runs again; file clicks retry with forceCheck
                // false, so the retry looks up by id alone even if the first call forced a
                // version.
                if (result) {
                    switch (reqFrom) {
                        case CHECK_GROUP_FILE_REQ_FROM_FILE_CLICK:
                            openGroupFileOrNote(group, fileId, version, false);
                            break;
                        case CHECK_GROUP_FILE_REQ_FROM_COMMENT_CLICK:
                            openFileComment(group, commentSearchInfo);
                            break;
                        default:
                            break;
                    }
                } else {
                    // On failure, isFileNotExist separates a missing file from a network error,
                    // and each case gets its own toast.
                    UIUtilities.showToast(mContext,
                                    isFileNotExist() ? R.string.groupfile_notexist
                                        : R.string.access_network_error);
                }
            }
        };

        checkGroupFileTask.execute();
    }

    /**
     * 查看评论所对应的笔记
     */
    private void openFileComment(final Group group,
                                 final GroupFileCommentSearchInfo commentSearchInfo) {
        // The file id leads to the file meta, and the comment id is forwarded so the comment
        // screen knows which comment to show.
        long fileId = commentSearchInfo.fileID;
        long specifyId = commentSearchInfo.ID;

        // Unlike files, comments are looked up by file id alone, with no version comparison.
        final GroupFileMeta gfm = mDataSource.getGroupFileMetaById(fileId);

        boolean isExist = false;
        if (gfm != null) {
            isExist = !mDataSource.isRemovedGroupFile(gfm);
        } else {
            if (mYNote.isNetworkAvailable()) {
                // No version is requested here: -1 and forceCheck false.
                asyncCheckGroupFileFromServer(group, fileId, -1, false,
                        CHECK_GROUP_FILE_REQ_FROM_COMMENT_CLICK, commentSearchInfo);
                return;
            } else {
                // Offline, isExist stays false, so the not-exist toast below follows this one.
                UIUtilities.showToast(mContext, R.string.network_error);
            }
        }

        if (isExist) {
            Intent it = new Intent(mContext, GroupNoteCommentActivity.class);
            it.putExtra("BUNDLE_GROUP_FILE_META", gfm);
            it.putExtra("specifyId", specifyId);
            mContext.startActivity(it);
        } else {
            UIUtilities.showToast(mContext, R.string.groupfile_notexist);
        }

    }

    public void openFile(String groupId, String mFileId) {
        // Long.parseLong throws NumberFormatException on a null or non-numeric id, and nothing
        // here catches it.
        long group_id = Long.parseLong(groupId);
        long mfileId = Long.parseLong(mFileId);
        Group group = mDataSource.getGroupById(group_id);
        // When the group is not stored locally, the tap does nothing and shows no message.
        if (group != null) {
            // Version -1 makes any cached meta satisfy the version check in openGroupFileOrNote.
            openGroupFileOrNote(group, mfileId, -1, false);
        }
    }

    public void openComment(String groupId, String mFileId, String mCommentId) {
        long group_id = Long.parseLong(groupId);
        long file_id = Long.parseLong(mFileId);
        long comment_id = Long.parseLong(mCommentId);
        // Same parsing and group lookup as openFile; an unknown group is silently ignored.
        Group group = mDataSource.getGroupById(group_id);
        if (group != null) {
            GroupFileCommentSearchInfo commentSearchInfo = new GroupFileCommentSearchInfo();
            commentSearchInfo.fileID = file_id;// 首先要获取file_id
            commentSearchInfo.ID = comment_id;
            openFileComment(group, commentSearchInfo);

        }
    }

    /**
     * Opens the chat search result screen for the group and message id without checking local
     * data.
     */
    public void openMessage(Group group, long mMessageId) {
        Intent intent = new Intent(mContext, GroupChatMsgSearchResultActivity.class);
        intent.putExtra("group", group);
        intent.putExtra("chat_msg_id", mMessageId);
        intent.putExtra("enter_from", 119);
        mContext.startActivity(intent);
    }

}
