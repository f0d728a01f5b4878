/*
 * Shares a group file or folder to third-party apps by first publishing it for a link.
 * shareGroupDoc cancels any pending publish and, if the network is up, shows the common share
 * dialog titled with the file's name and icon. Picking a target starts a publish task and a
 * loading dialog; when it reports back, link, title and thumbnail go into a SharerObject for
 * doSharing and a watch-list report. mPublishTask holds the request in flight so a new share or
 * onDestory can cancel it.
 */
package com.youdao.note.share;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.YNoteActivity;
import com.youdao.note.data.PublishShareResult;
import com.youdao.note.data.group.GroupFileMeta;
import com.youdao.note.data.watchlist.WatchListActionData;
import com.youdao.note.fragment.YNoteFragment;
import com.youdao.note.log.LogType;
import com.youdao.note.task.network.GroupPublishShareTask;
import com.youdao.note.task.network.base.BaseHttpRequest;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.YDocDialogUtils;
import com.youdao.note.utils.image.ImageUtils;
import com.youdao.note.utils.io.FileUtils;
import com.youdao.note.utils.note.YdocUtils;
import com.youdao.note.utils.watchlist.WatchListUtils;

public class GroupDocSharer extends YDocCommonSharer {

    /**
     * Optional; when null a fixed resource image is used as the thumbnail.
     */
    private IGroupSharerThumbnailMaker mThumbnailMaker;
    private BaseHttpRequest<?> mPublishTask;

    public interface IGroupSharerThumbnailMaker {

        Bitmap getThumbnail();
    }

    public GroupDocSharer(YNoteFragment fragment, IGroupSharerThumbnailMaker thumbnailMaker) {
        super(fragment);
        mThumbnailMaker = thumbnailMaker;
    }

    public GroupDocSharer(YNoteActivity activity, IGroupSharerThumbnailMaker thumbnailMaker) {
        super(activity);
        mThumbnailMaker = thumbnailMaker;
    }

    /**
     * After the base sharing runs, the YX and WX types and their TL variants add a file or folder
     * counter; other types log nothing extra here.
     */
    @Override
    public void doSharing(SharerObject shareObject, int shareType) {
        super.doSharing(shareObject, shareType);
        switch (shareType) {
            case SHARE_TYPE.SHARE_TYPE_YX:
            case SHARE_TYPE.SHARE_TYPE_YX_TL:
            case SHARE_TYPE.SHARE_TYPE_WX:
            case SHARE_TYPE.SHARE_TYPE_WX_TL:
                mLogRecorder.addTime(shareObject.isDirectory ?
                        "ShareFolderTimes" : "ShareFileTimes");
                mLogReporter.addLog(LogType.ACTION,
                        shareObject.isDirectory ? "ShareFolder" : "ShareFile");
                break;
            default:
        }
    }

    public void shareGroupDoc(GroupFileMeta entryMeta) {
        prepareAndClean();
        // With no network nothing is shown, but the cancel above has still happened.
        if (YNoteApplication.getInstance().checkNetworkAvailable()) {
            showSharingDialog(entryMeta);
        }
    }

    private void showSharingDialog(GroupFileMeta entryMeta) {
        if (entryMeta != null) {
            String title = entryMeta.getFileName();
            // Folders get the folder icon; files get an icon chosen from the file name.
            Drawable drawable = entryMeta.isDir() ? getYNoteActivity().getResources()
                    .getDrawable(R.drawable.ydoc_folder_s) : getYNoteActivity().getResources()
                    .getDrawable(FileUtils.getYdocTypeResouceId(title));
            setTitle(title, drawable);
            showCommonShareDialog(getYNoteActivity(), new GroupDocShareListener(entryMeta));
        }
    }

    @Override
    protected void onModuleResult(int requestCode, int resultCode, Intent data) {
        super.onModuleResult(requestCode, resultCode, data);
    }

    /**
     * Reuses onDestory so a publish still running from a previous share is cancelled and cleared
     * before a new one begins.
     */
    private void prepareAndClean() {
        onDestory();
    }

    @Override
    public void onDestory() {
        if (mPublishTask != null) {
            mPublishTask.cancel();
            mPublishTask = null;
        }
        super.onDestory();
    }

    private class GroupDocShareListener implements ThirdPartyShareDialogFragment.ThirdPartyShareListener {

        private GroupFileMeta mEntryMeta;

        public GroupDocShareListener(GroupFileMeta entryMeta) {
            mEntryMeta = entryMeta;
        }

        @Override
        public void onSharePermissionChange(SharePermissionState sharePermissionState) {
            //nothing
        }

        @Override
        public void onThirdPartyShare(ThirdPartyShareDialogFragment dialog, int shareType) {
            dialog.dismiss();
            // SHARE_TYPE_NONE only closes the dialog. A dirty entry gets a notice instead of a
            // publish.
            if (shareType != SHARE_TYPE.SHARE_TYPE_NONE) {
                if (mEntryMeta.isDirty()) {
                    UIUtilities.showToast(getContext(), R.string.ydoc_share_dirty_notice);
                } else {
                    mPublishTask = YNoteApplication.getInstance().getTaskManager().groupPublishShare(mEntryMeta, shareType, new GroupPublishShareTask.GroupPublishShareRequestCallback() {
                        @Override
                        public void onPublishShareFinished(PublishShareResult shareResult) {
                            // The loading dialog is hidden and the task reference dropped first,
                            // so a failed publish leaves no spinner and nothing to cancel.
                            getYNoteActivity().dismissDialog(YDocDialogUtils.LoadingDialog.class);
                            mPublishTask = null;
                            // A null result or a missing URL ends with the link-failed toast.
                            String url = shareResult != null ? shareResult.getUrl() : null;
                            if (url != null) {
                                SharerObject shareObject = new SharerObject();
                                shareObject.id = String.valueOf(mEntryMeta.getFileID());
                                shareObject.domain = mEntryMeta.getDomain();
                                shareObject.isDirectory = mEntryMeta.isDir();
                                shareObject.isFromGroup = true;
                                shareObject.title = YdocUtils.getShowingNoteTitleInViewOrEditPage(mEntryMeta.getFileName());
                                if (mThumbnailMaker != null) {
                                    shareObject.thumbBitmap = mThumbnailMaker.getThumbnail();
                                } else {
                                    shareObject.thumbBitmap = ImageUtils.getBitmapFromRes(R.drawable.ydoc_other_l);
                                }
                                shareObject.url = url;
                                // The share type comes from the result's request code, not from
                                // the shareType captured when the dialog closed.
                                doSharing(shareObject, shareResult.getRequestCode());
                                sendWLActionData(mEntryMeta);
                            } else {
                                UIUtilities.showToast(getContext(), R.string.generating_link_failed);
                            }
                        }
                    });
                    // The loading dialog is shown after the task is created; the callback above
                    // dismisses it.
                    getYNoteActivity().showDialog(YDocDialogUtils.LoadingDialog.class);
                }
            }
        }
    }

    /**
     * Reports a FILE_SHARE action for this file and group, stamped with the current time and the
     * id from getUserId_2.
     */
    private void sendWLActionData(GroupFileMeta entryMeta) {
        WatchListActionData data = new WatchListActionData();
        data.setActionType("FILE_SHARE");
        data.addFileId(entryMeta.getFileID());
        data.setGroupId(entryMeta.getGroupID());
        data.setOpTime(System.currentTimeMillis());
        data.setSubjUserId(YNoteApplication.getInstance().getUserId_2());
        WatchListUtils.sendWatchListActionDataToServer(data);
    }
}
