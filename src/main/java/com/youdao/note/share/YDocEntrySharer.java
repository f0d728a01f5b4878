/*
 * Shows the share dialog for a space entry (file or folder, as YDocEntryMeta) or a note (NoteMeta)
 * and carries out the action picked in it. shareYdocEntry and shareNoteMeta first call
 * prepareAndClean to cancel earlier work, then check the network; the user's own space entries
 * first pass through CheckEncryptTask, which may route through reading-password verification and
 * back in via onModuleResult. showSharingDialog may show a senior-membership prompt for notes with
 * a background, and showSharingDialogAfterHandleBackground sets which options the common dialog
 * shows before opening it with an EntryShareListener or a NoteShareListener. The listeners make
 * long images, open files with WPS (downloading them through DownloadShareFileListener when the
 * cache is stale), send to a corp group, or run a publish request whose URL is handed to
 * doSharing. mPublishTask, mSharePermissionState, mCheckEncryptTask and the download manager and
 * listener are shared across these paths, and onDestory cancels them.
 */
package com.youdao.note.share;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import com.youdao.corp.R;
import com.youdao.note.activity2.ActivityConsts;
import com.youdao.note.activity2.LongImagePreviewActivity;
import com.youdao.note.activity2.YDocShareToGroupActivity;
import com.youdao.note.activity2.YNoteActivity;
import com.youdao.note.data.NoteBackground;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.data.PublishShareResult;
import com.youdao.note.data.YDocEntryMeta;
import com.youdao.note.data.YDocEntrySchema;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.exceptions.ServerException;
import com.youdao.note.fragment.YNoteFragment;
import com.youdao.note.log.LogType;
import com.youdao.note.logic.GenLongImageHelper;
import com.youdao.note.task.local.DownloadFileTaskManager;
import com.youdao.note.task.network.CheckHasPasswordChildTask;
import com.youdao.note.task.network.PublishShareTask;
import com.youdao.note.task.network.base.BaseHttpRequest;
import com.youdao.note.ui.dialog.DownloadProgressDialog;
import com.youdao.note.ui.dialog.YDocDialogBuilder;
import com.youdao.note.utils.AccountUtils;
import com.youdao.note.utils.ThreadUtils;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.WpsShareHelper;
import com.youdao.note.utils.YDocDialogUtils;
import com.youdao.note.utils.image.ImageUtils;
import com.youdao.note.utils.io.FileUtils;
import com.youdao.note.utils.note.YdocUtils;

import java.io.File;

/**
 * <p>
 * 显示分享对话框，并且处理分享到群组，邮件大师，和第三方应用的逻辑。
 * </p>
 * <p>
 * 分享到第三方应用的url是分享后生成的url。
 * </p>
 */
public class YDocEntrySharer extends YDocCommonSharer {

    /** 生成缩略图的Maker */
    private ISharerThumbnailMaker mThumbnailMaker;
    /** 异步任务：分享 */
    private BaseHttpRequest<?> mPublishTask;
    /** 异步任务：下载wps文件 */
    private DownloadFileTaskManager mDownloadFileTaskManager;
    /**
     * Listener for the download in progress, kept so that onDestory can cancel the download of its
     * note and unregister it from the shared manager.
     */
    private DownloadShareFileListener mDownloadShareFileListener;
    /** 监听分享方式菜单的点击事件 */
    private OnShareTypeClickListener mOnShareTypeClickListener = null;
    /** 检查加密异步任务 */
    private CheckEncryptTask mCheckEncryptTask;
    /**
     * Current collab, comment and search-engine permission state, in that constructor order. It is
     * seeded when the dialog is built, replaced by server results in updateSharePermission, and
     * sent with each publish request started from onThirdPartyShare.
     */
    private SharePermissionState mSharePermissionState;

    /**
     * 构造函数
     * 
     * @param activity 用于显示对话框的activity
     * @param maker 外部提供的生成分享缩略图的工具
     */
    public YDocEntrySharer(YNoteActivity activity, ISharerThumbnailMaker maker) {
        // mThumbnailMaker may be null; the share methods then fall back to a bundled drawable for
        // the thumbnail.
        super(activity);
        this.mThumbnailMaker = maker;
    }
    
    /**
     * Same as the activity constructor, but the base class is built from a fragment.
     */
    public YDocEntrySharer(YNoteFragment fragment, ISharerThumbnailMaker maker) {
        super(fragment);
        this.mThumbnailMaker = maker;
    }

    /**
     * 设置分享时获取到的权限值
     */
    private void updateSharePermission(PublishShareResult result) {
        // A server result without a permission state leaves both the local state and the dialog's
        // settings unchanged.
        if (result.getPermissionState() != null) {
            mSharePermissionState = result.getPermissionState();
            updateSharePermissionSetting(mSharePermissionState);
        }
    }

    /********************************************************************************
     * Public APIs
     ********************************************************************************/
    public void downloadYdoc(NoteMeta noteMeta) {
        // Building the listener shows its progress dialog at once, so the dialog is already on
        // screen before the download starts. It is registered before download so that progress and
        // completion callbacks for this note reach it.
        mDownloadShareFileListener = new DownloadShareFileListener(noteMeta);
        mDownloadFileTaskManager = DownloadFileTaskManager.getInstance();
        mDownloadFileTaskManager.registerListener(mDownloadShareFileListener);
        try {
            mDownloadFileTaskManager.download(noteMeta);
        } catch (ServerException e) {
            // A ServerException while starting the download closes the progress dialog opened by
            // the listener's constructor and reports the failure.
            mDownloadShareFileListener.mDownloadingPd.dismiss();
            UIUtilities.showToast(getYNoteActivity(), R.string.download_failed);
        }
    }

    @Override
    public void doSharing(SharerObject sharerObject, int shareType) {
        // The base class does the sharing itself. This override only adds usage logging after it.
        super.doSharing(sharerObject, shareType);

        // Both tags are set together in each case. Share types not listed in the switch leave them
        // null, so nothing is logged. For example, sharing a folder to WX records
        // "ShareFolderTimes" and "ShareFolder".
        String timesTag = null;
        String logTag = null;

        switch (shareType) {
            case SHARE_TYPE.SHARE_TYPE_YX:
            case SHARE_TYPE.SHARE_TYPE_YX_TL:
            case SHARE_TYPE.SHARE_TYPE_WX:
            case SHARE_TYPE.SHARE_TYPE_WX_TL:
                if (sharerObject.isDirectory) {
                    timesTag = "ShareFolderTimes";
                } else {
                    timesTag = "ShareFileTimes";
                }
                if (sharerObject.isDirectory) {
                    logTag = "ShareFolder";
                } else {
                    logTag = "ShareFile";
                }
                break;

            case SHARE_TYPE.SHARE_TYPE_LINK:
                timesTag = "CopyURLTimes";
                logTag = "CopyURL";
                break;

            case SHARE_TYPE.SHARE_TYPE_QRCODE:
                timesTag = "TwoDimensionCodeShareTimes";
                logTag = "TwoDimensionCodeShare";
                break;

            case SHARE_TYPE.SHARE_TYPE_MAIL_MASTER:
                // For mail master, isNotNote picks the invite tags over the note tags.
                if (sharerObject.isNotNote) {
                    timesTag = "ShareinvitemailmasterTimes";
                } else {
                    timesTag = "SharenotemailmasterTimes";
                }
                if (sharerObject.isNotNote) {
                    logTag = "Shareinvitemailmaster";
                } else {
                    logTag = "Sharenotemailmaster";
                }
                break;

        }

        if (timesTag != null && logTag != null) {
            mLogRecorder.addTime(timesTag);
            mLogReporter.addLog(LogType.ACTION, logTag);
        }
    }

    /**
     * 操作入口不是条目的直接父目录时返回 true
     */
    private boolean isSkipOperation(String opEntryId, YDocEntryMeta entryMeta) {
        // Returns true when the entry was reached from somewhere other than its direct parent, for
        // example opEntryId "A" with parentId "B". CheckEncryptTask then checks the ancestors
        // between the two for encryption. opEntryId must not be null, because equals is called on
        // it.
        return !opEntryId.equals(entryMeta.getParentId());
    }

    /**
     * 分享空间页面的入口（文件或文件夹）
     */
    public void shareYdocEntry(String opEntryId, final YDocEntryMeta entryMeta) {
        // Cancels any publish request, download or encryption check left from an earlier share, so
        // this sharer can be reused for a new entry.
        prepareAndClean();
        if (mYNote.checkNetworkAvailable()) {
            // Only the user's own entries get the background encryption check before the dialog.
            // Entries owned by others open the dialog directly.
            if (entryMeta.isMyData()) {
                mCheckEncryptTask = new CheckEncryptTask(opEntryId, entryMeta);
                mCheckEncryptTask.execute();
            } else {
                showSharingDialog(entryMeta);
            }
        }
    }

    /**
     * 笔记入口的分享
     */
    public void shareNoteMeta(final NoteMeta noteMeta) {
        // Notes skip the encryption check and go straight to the senior prompt or dialog logic.
        prepareAndClean();
        if (mYNote.checkNetworkAvailable()) {
            if (noteMeta.isMyData()) {
                showSharingDialog(noteMeta);
            } else {
                showSharingDialog(noteMeta);
            }
        }
    }

    /********************************************************************************
     * Private Helpers
     ********************************************************************************/
    private void showSharingDialog(YDocEntryMeta entryMeta) {
        // 高级会员提示
        if (!mYNote.hasNotifyBeSeniorForShareBgNote() && !mYNote.isSeniorAccount()
                && entryMeta.getDomain() == YDocEntrySchema.EntryDomain.DOMAIN_NOTE) {
            // The prompt is shown only when the user has not been notified yet, is not a senior
            // account, the entry is a note, and its background id resolves to a local
            // NoteBackground. In every other case the share dialog opens directly.
            String bgNoteId = entryMeta.getNoteBackGroundId();
            if (bgNoteId != null) {
                NoteBackground background = mYNote.getDataSource().getNoteBackgroundById(bgNoteId);
                if (background != null) {
                    YDocDialogBuilder builder = new YDocDialogBuilder(getContext());
                    builder.setMessage(R.string.be_senior_to_share_background);
                    builder.setPositiveButton(R.string.be_senior, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The upgrade button does not open the share dialog. It only starts
                            // the upgrade, or shows a toast when the user is not logged in.
                            if (mYNote.isLogin()) {
                                AccountUtils.beSenior(getContext());
                            } else {
                                UIUtilities.showToast(getYNoteActivity(), R.string.not_login_now);
                            }
                        }
                    });
                    builder.setNegativeButton(R.string.never_notify, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The never-notify button opens the share dialog and records the
                            // notification, so this prompt is skipped by the first condition from
                            // then on.
                            showSharingDialogAfterHandleBackground(entryMeta);
                            mYNote.setHaveNotifiedBeSeniorForShareBgNote();
                        }
                    });
                    builder.show(getYNoteActivity().getFragmentManager());
                    // Returning here keeps the share dialog from opening under the prompt. The
                    // negative button is then the only way on to sharing from this call.
                    return;
                }
            }
        }
        showSharingDialogAfterHandleBackground(entryMeta);
    }

    /**
     * NoteMeta version of the same prompt. It reads the background via getBackgroundId and
     * compares against NoteMeta.DOMAIN_NOTE.
     */
    private void showSharingDialog(NoteMeta noteMeta) {
        // 高级会员提示
        if (!mYNote.hasNotifyBeSeniorForShareBgNote() && !mYNote.isSeniorAccount()
                && noteMeta.getDomain() == NoteMeta.DOMAIN_NOTE) {
            String bgNoteId = noteMeta.getBackgroundId();
            if (bgNoteId != null) {
                NoteBackground background = mYNote.getDataSource().getNoteBackgroundById(bgNoteId);
                if (background != null) {
                    YDocDialogBuilder builder = new YDocDialogBuilder(getContext());
                    builder.setMessage(R.string.be_senior_to_share_background);
                    builder.setPositiveButton(R.string.be_senior, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mYNote.isLogin()) {
                                AccountUtils.beSenior(getContext());
                            } else {
                                UIUtilities.showToast(getYNoteActivity(), R.string.not_login_now);
                            }
                        }
                    });
                    builder.setNegativeButton(R.string.never_notify, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showSharingDialogAfterHandleBackground(noteMeta);
                            mYNote.setHaveNotifiedBeSeniorForShareBgNote();
                        }
                    });
                    builder.show(getYNoteActivity().getFragmentManager());
                    return;
                }
            }
        }
        showSharingDialogAfterHandleBackground(noteMeta);
    }

    private void showSharingDialogAfterHandleBackground(YDocEntryMeta entryMeta) {
        // A null meta shows nothing.
        if (entryMeta != null) {
            boolean myData = entryMeta.isMyData();
            boolean isDirectory = entryMeta.isDirectory();
            // 文件（非文件夹）的分享页面设置
            if (!isDirectory) {
                // 仅自己的、且条目类型不是 5 的文件可分享到企业
                setIsCorpEnable(myData && entryMeta.getEntryType() != 5);
                // 文件默认显示搜索选项
                setShowSearchView(true);
                // 仅笔记且编辑器类型为 1 时显示协作选项
                setShowCollabView(entryMeta.getDomain() == YDocEntrySchema.EntryDomain.DOMAIN_NOTE && entryMeta.getEditorType() == 1);
                // 默认支持评论
                setShowCommentView(true);
                // Only the owner's files may change the share permissions. Others' files show the
                // settings without the ability to modify them.
                setModifyPermissionEnable(myData);

                // A publicly shared entry starts from its stored flags. Otherwise the default is
                // collab off, comment on, search engine off, matching the argument order above.
                if (entryMeta.isPublicShared()) {
                    mSharePermissionState = new SharePermissionState(entryMeta.isCollabEnabled(),
                            entryMeta.isCommentEnable(), entryMeta.isSearchEngineEnable());
                } else {
                    mSharePermissionState = new SharePermissionState(false, true, false);
                }
                // The dialog's checkboxes are set from the same object that later goes out with
                // publish requests.
                setSharePermissionSetting(mSharePermissionState);

                // 设置是否可以按长图分享
                setIsLongImageEnable(entryMeta.getDomain() == YDocEntrySchema.EntryDomain.DOMAIN_NOTE);

                // 设置是否启用邮件大师
                setIsMailMasterEnable(myData && entryMeta.getEntryType() != 5);

                // 设置是否可以用WPS打开
                setWpsEnable(FileUtils.isOfficeFile(entryMeta.getName()));
            } else {
                // 文件夹不能分享到企业
                setIsCorpEnable(false);
                // 文件夹不显示搜索选项
                setShowSearchView(false);
                // 所有文件夹都不支持协作文档
                setShowCollabView(false);
                // 不支持评论
                setShowCommentView(false);
                // 不能修改分享权限
                setModifyPermissionEnable(false);
                // 设置是否启用邮件大师
                setIsMailMasterEnable(false);
                // 设置是否可以按长图分享
                setIsLongImageEnable(false);
                // 设置是否可以用WPS打开
                setWpsEnable(false);
            }
            // The title icon comes from getShareIcon. A folder gets the folder icon whatever its
            // domain.
            setTitle(entryMeta.getName(), getYNoteActivity().getResources().getDrawable(
                    getShareIcon(entryMeta.getDomain(), entryMeta.getName(), isDirectory)));

            // A new listener bound to this meta handles whatever the user taps in the dialog.
            showCommonShareDialog(mActivity, new EntryShareListener(entryMeta));
        }
    }

    /**
     * Notes are always treated as files: there is no folder branch, and getShareIcon gets isDir
     * false.
     */
    private void showSharingDialogAfterHandleBackground(NoteMeta noteMeta) {

        if (noteMeta != null) {
            boolean myData = noteMeta.isMyData();
            // 仅自己的、且条目类型不是 5 的笔记可分享到企业
            setIsCorpEnable(myData && noteMeta.getEntryType() != 5);
            // 默认显示搜索选项
            setShowSearchView(true);
            // 仅笔记且编辑器类型为 1 时显示协作选项
            setShowCollabView(noteMeta.getDomain() == NoteMeta.DOMAIN_NOTE && noteMeta.getEditorType() == 1);
            // 默认支持评论
            setShowCommentView(true);
            // Only the owner's notes may change share permissions.
            setModifyPermissionEnable(myData);

            if (noteMeta.isPublicShared()) {
                mSharePermissionState = new SharePermissionState(noteMeta.isCollabEnabled(),
                        noteMeta.isCommentEnable(), noteMeta.isSearchEngineEnable());
            } else {
                mSharePermissionState = new SharePermissionState(false, true, false);
            }
            setSharePermissionSetting(mSharePermissionState);

            // 文件图标
            setTitle(noteMeta.getTitle(), getYNoteActivity().getResources().getDrawable(
                    getShareIcon(noteMeta.getDomain(), noteMeta.getTitle(), false)));

            // 设置是否可以按长图分享
            setIsLongImageEnable(noteMeta.getDomain() == NoteMeta.DOMAIN_NOTE);

            // 设置是否启用邮件大师
            setIsMailMasterEnable(myData && noteMeta.getEntryType() != 5);

            // 设置是否可以用WPS打开
            setWpsEnable(FileUtils.isOfficeFile(noteMeta.getTitle()));

            // NoteShareListener handles the selection for this note.
            showCommonShareDialog(mActivity, new NoteShareListener(noteMeta));
        }
    }

    /**
     * 获取分享页面标题的图标
     * @param isDir 是否是文件夹
     */
    private int getShareIcon(int domain, String name, boolean isDir) {
        // A folder always gets the folder icon. Otherwise domain 0 maps to the note icon and 2 to
        // the table icon, and any other domain is looked up from the name through FileUtils. For
        // example, a non-folder in domain 2 gives ydoc_table_s.
        int shareIconId;
        if (isDir) {
            shareIconId = R.drawable.ydoc_folder_s;
        } else {
            switch (domain) {
                case 0:
                    shareIconId = R.drawable.ydoc_note_s;
                    break;
                case 2:
                    shareIconId = R.drawable.ydoc_table_s;
                    break;
                default:
                    shareIconId = FileUtils.getYdocTypeResouceId(name);
                    break;
            }
        }
        return shareIconId;
    }

    @Override
    protected void onModuleResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // VERIFY_READING_PASSWORD is the request code passed to intentVerifyReadingPassword in
            // CheckEncryptTask. The dialog is posted so it appears after this method and
            // super.onModuleResult have returned. It calls showSharingDialog directly, so the
            // encryption check is not repeated.
            case ActivityConsts.REQUEST_CODE.VERIFY_READING_PASSWORD:
                // Only RESULT_OK reopens the dialog. A cancelled verification leaves nothing
                // shown.
                if (Activity.RESULT_OK == resultCode) {
                    // 发消息恢复对话框
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            // The null check covers a verification result that arrives when no
                            // encryption check has run in this sharer.
                            if (mCheckEncryptTask != null) {
                                showSharingDialog(mCheckEncryptTask.getCheckedMeta());
                            }
                        }
                    });
                }
                break;

            default:
                break;
        }
        // The base class sees every request code, including the one handled above.
        super.onModuleResult(requestCode, resultCode, data);
    }

    private void prepareAndClean() {
        // Reuses the teardown path as a reset before each new share.
        this.onDestory();
    }

    public void setOnShareTypeClickListener(OnShareTypeClickListener onShareTypeClickListener) {
        // Called by EntryShareListener after the dirty check and before the chosen action runs.
        // NoteShareListener does not call it.
        mOnShareTypeClickListener = onShareTypeClickListener;
    }

    @Override
    public void onDestory() {
        // 取消分享请求
        if (mPublishTask != null) {
            // Cancelled and cleared, so a later reset or teardown does not cancel it again.
            mPublishTask.cancel();
            mPublishTask = null;
        }

        // 取消下载wps文件请求
        if (mDownloadFileTaskManager != null && mDownloadShareFileListener != null) {
            // Cancels the download for the listener's own note and unregisters it, so later
            // callbacks from the shared manager no longer reach this listener's dialog.
            mDownloadFileTaskManager.cancel(mDownloadShareFileListener.getNoteMeta());
            mDownloadFileTaskManager.unRegisterListener(mDownloadShareFileListener);
        }

        // 取消检查加密任务
        ThreadUtils.cleanAsyncTask(mCheckEncryptTask);

        // The base class cleanup runs last, after this class has cancelled its own tasks.
        super.onDestory();
    }

    /**
     * Callback for hosts that need to know a share option was chosen, for example to close their
     * own UI.
     */
    public interface OnShareTypeClickListener {
        /**
         * 点击了某一项
         */
        public void onShareTypeClick();
    }

    /**
     * Handles the dialog's callbacks for one space entry (file or folder). Each dialog gets its
     * own instance, so callbacks always act on the entry the dialog was built for.
     */
    private class EntryShareListener implements ThirdPartyShareDialogFragment.ThirdPartyShareListener {
        private YDocEntryMeta mEntryMeta;

        public EntryShareListener(YDocEntryMeta entryMeta) {
            this.mEntryMeta = entryMeta;
        }

        @Override
        public void onThirdPartyShare(ThirdPartyShareDialogFragment dialog, int type) {
            // The dialog is dismissed first for every type, including the dirty case below.
            dialog.dismiss();
            // A dirty entry is refused with a notice before any action runs or the type-click
            // listener fires.
            if (mEntryMeta.isDirty()) {
                UIUtilities.showToast(getContext(), R.string.ydoc_share_dirty_notice);
                return;
            }
            if (mOnShareTypeClickListener != null) {
                mOnShareTypeClickListener.onShareTypeClick();
            }
            // 生成长图
            if (type == SHARE_TYPE.SHARE_TYPE_LONG_IMAGE) {
                // The helper builds the long image. The callback opens the preview screen with the
                // image's file URI and the entry id.
                GenLongImageHelper helper = new GenLongImageHelper(mActivity, mEntryMeta,
                        new GenLongImageHelper.GenLongImageCallback() {
                    @Override
                    public void onGenLongImageFinished(File finalImageFile) {
                        Intent intent = new Intent(mContext, LongImagePreviewActivity.class);
                        intent.putExtra("image_url", Uri.fromFile(finalImageFile));
                        intent.putExtra("note_id", mEntryMeta.getEntryId());
                        startActivity(intent);
                    }
                });
                helper.genLongImage();
            } else if (type == SHARE_TYPE.SHARE_TYPE_WPS) {
                // 用WPS打开
                DataSource dataSource = mYNote.getDataSource();
                // The entry's NoteMeta is loaded by entry id, because the cache path and the
                // download both work from NoteMeta.
                NoteMeta noteMeta = dataSource.getNoteMetaById(mEntryMeta.getEntryId());
                String absolutePath = dataSource.getNoteCache(mEntryMeta.getDomain()).getAbsolutePath(
                        noteMeta.genRelativePath());

                // The cached file is used only when the stored content version equals the entry's
                // version and the file exists. For example, entry version 3 against a cached
                // version 2 triggers a download, and DownloadShareFileListener opens the file with
                // WPS when it finishes.
                if (mYNote.getDataSource().getNoteContentVersion(mEntryMeta.getEntryId()) == mEntryMeta.getVersion()
                        && FileUtils.exist(absolutePath)) {
                    WpsShareHelper shareHelper = new WpsShareHelper(getYNoteActivity());
                    shareHelper.openByWps(absolutePath, mEntryMeta.getName());
                } else {
                    downloadYdoc(noteMeta);
                }
            } else {
                // The user's own entries get a new link or a group share. Others' entries reuse
                // the public URL they already have.
                if (mEntryMeta.isMyData()) {
                    if (type == SHARE_TYPE.SHARE_TYPE_CORP) {
                        Intent shareToGroupIntent = new Intent(mActivity, YDocShareToGroupActivity.class);
                        shareToGroupIntent.putExtra("noteid", mEntryMeta.getEntryId());
                        startActivity(shareToGroupIntent);
                    } else {
                        // SHARE_TYPE_NONE starts no request.
                        if (type != SHARE_TYPE.SHARE_TYPE_NONE) {
                            // The share type goes in as the request type and comes back as
                            // result.getRequestCode, which share then passes to doSharing as the
                            // share type. The current permission state is sent along.
                            mPublishTask = mYNote.getTaskManager().publishShare(mEntryMeta, type,
                                    new PublishShareTask.PublishShareRequestCallback() {
                                        @Override
                                        public void onPublishShareFinished(PublishShareResult result) {
                                            String url = null;
                                            // The spinner is dismissed and the task cleared before
                                            // the result is checked, so both success and failure
                                            // close it.
                                            mActivity.dismissDialog(YDocDialogUtils.LoadingDialog.class);
                                            mPublishTask = null;
                                            if (result != null) {
                                                url = result.getUrl();
                                            }

                                            // A null result and a result without a URL both end in
                                            // the link-failed toast. On success, the server's
                                            // permission state is stored before sharing.
                                            if (url != null) {
                                                updateSharePermission(result);
                                                share(url, result.getRequestCode(), result.getContent());
                                            } else {
                                                UIUtilities.showToast(getContext(), R.string.generating_link_failed);
                                            }
                                        }
                                    }, YDocCommonSharer.convertShareTypeToPublishType(type), mSharePermissionState);
                            // The loading dialog is shown after the request starts. The callback
                            // above dismisses it.
                            mActivity.showDialog(YDocDialogUtils.LoadingDialog.class);
                        }
                    }
                } else {
                    // The public URL is shared with the tapped type and no content. An empty URL
                    // shares nothing, but the usage log below is still recorded.
                    String publicUrl = mEntryMeta.getPublicUrl();
                    if (!TextUtils.isEmpty(publicUrl)) {
                        share(publicUrl, type, null);
                    }
                    mLogRecorder.addTime("ShareMyShareTimes");
                    mLogReporter.addLog(LogType.ACTION, "ShareMyShare");
                }
            }
        }

        /**
         * Builds the SharerObject for the base class. A note uses its display title and summary,
         * and any other entry uses its name for both title and description. The thumbnail comes
         * from mThumbnailMaker when given, otherwise from a large icon chosen like getShareIcon:
         * folder, note, table, or by name.
         */
        private void share(String url, int requestCode, String content) {
            SharerObject sharerObject = new SharerObject();
            sharerObject.id = mEntryMeta.getEntryId();
            sharerObject.domain = mEntryMeta.getDomain();
            sharerObject.isDirectory = mEntryMeta.isDirectory();
            if (mEntryMeta.getDomain() == YDocEntrySchema.EntryDomain.DOMAIN_NOTE) {
                sharerObject.title = YdocUtils.getShowingNoteTitleInViewOrEditPage(mEntryMeta.getName());
                sharerObject.description = mEntryMeta.getSummary();
            } else {
                sharerObject.title = mEntryMeta.getName();
                sharerObject.description = mEntryMeta.getName();
            }
            if (mThumbnailMaker != null) {
                sharerObject.thumbBitmap = mThumbnailMaker.getThumbnail();
            } else {
                int shareResId;
                if (mEntryMeta.isDirectory()) {
                    shareResId = R.drawable.ydoc_folder_l;
                } else {
                    switch (mEntryMeta.getDomain()) {
                        case YDocEntrySchema.EntryDomain.DOMAIN_NOTE:
                            shareResId = R.drawable.ydoc_note_l;
                            break;
                        case YDocEntrySchema.EntryDomain.DOMAIN_TABLE:
                            shareResId = R.drawable.ydoc_table_l;
                            break;
                        default:
                            shareResId = FileUtils.getYdocBigTypeResouceId(mEntryMeta.getName());
                            break;
                    }
                }
                sharerObject.thumbBitmap = ImageUtils.getBitmapFromRes(shareResId);
            }
            sharerObject.url = url;
            sharerObject.content = content;
            // requestCode is the share type, so doSharing also writes the usage log.
            doSharing(sharerObject, requestCode);
        }

        @Override
        public void onSharePermissionChange(SharePermissionState sharePermissionState) {
            // Dirty entries cannot change permissions, for the same reason they cannot be shared.
            if (mEntryMeta.isDirty()) {
                UIUtilities.showToast(getContext(), R.string.ydoc_share_dirty_notice);
                return;
            }
            if (mYNote.checkNetworkAvailable()) {
                // Sends a publish request with type 8, used both as the share type and through
                // convertShareTypeToPublishType, carrying the newly chosen state. On failure
                // mSharePermissionState keeps its old value.
                mPublishTask = mYNote.getTaskManager().publishShare(mEntryMeta, 8,
                        new PublishShareTask.PublishShareRequestCallback() {
                            @Override
                            public void onPublishShareFinished(PublishShareResult result) {
                                mActivity.dismissDialog(YDocDialogUtils.LoadingDialog.class);
                                mPublishTask = null;
                                // Unlike the share path, success here also requires isSuccess, not
                                // just a non-null result.
                                if (result != null && result.isSuccess()) {
                                    updateSharePermission(result);
                                } else {
                                    UIUtilities.showToast(getYNoteActivity(), R.string.update_permission_failed);
                                }
                            }
                        }, YDocCommonSharer.convertShareTypeToPublishType(8), sharePermissionState);
                mActivity.showDialog(YDocDialogUtils.LoadingDialog.class);
            }
        }

    }

    /**
     * Same flow as EntryShareListener for a NoteMeta, with three differences: it does not call
     * mOnShareTypeClickListener, it builds the WPS path from the meta itself, and it always shares
     * as a non-folder.
     */
    private class NoteShareListener implements ThirdPartyShareDialogFragment.ThirdPartyShareListener {

        private NoteMeta mEntryMeta;

        public NoteShareListener(NoteMeta noteMeta) {
            this.mEntryMeta = noteMeta;
        }

        @Override
        public void onThirdPartyShare(ThirdPartyShareDialogFragment dialog, int type) {
            dialog.dismiss();
            if (mEntryMeta.isDirty()) {
                UIUtilities.showToast(getContext(), R.string.ydoc_share_dirty_notice);
                return;
            }
            // 生成长图
            if (type == SHARE_TYPE.SHARE_TYPE_LONG_IMAGE) {
                GenLongImageHelper helper = new GenLongImageHelper(mActivity, mEntryMeta,
                        new GenLongImageHelper.GenLongImageCallback() {
                    @Override
                    public void onGenLongImageFinished(File finalImageFile) {
                        Intent intent = new Intent(mContext, LongImagePreviewActivity.class);
                        intent.putExtra("image_url", Uri.fromFile(finalImageFile));
                        intent.putExtra("note_id", mEntryMeta.getNoteId());
                        startActivity(intent);
                    }
                });
                helper.genLongImage();
            } else if (type == SHARE_TYPE.SHARE_TYPE_WPS) {
                // 用WPS打开
                String absolutePath = mYNote.getDataSource().getNoteCache(mEntryMeta.getDomain())
                        .getAbsolutePath(mEntryMeta.genRelativePath());

                // The cached file is used only when the stored content version equals the note's
                // version and the file exists. Otherwise the note is downloaded and opened with
                // WPS when the download finishes.
                if (mYNote.getDataSource().getNoteContentVersion(mEntryMeta.getNoteId()) == mEntryMeta.getVersion()
                        && FileUtils.exist(absolutePath)) {
                    WpsShareHelper shareHelper = new WpsShareHelper(getYNoteActivity());
                    shareHelper.openByWps(absolutePath, mEntryMeta.getTitle());
                } else {
                    downloadYdoc(mEntryMeta);
                }
            } else {
                if (mEntryMeta.isMyData()) {
                    if (type == SHARE_TYPE.SHARE_TYPE_CORP) {
                        Intent shareToGroupIntent = new Intent(mActivity, YDocShareToGroupActivity.class);
                        shareToGroupIntent.putExtra("noteid", mEntryMeta.getNoteId());
                        startActivity(shareToGroupIntent);
                    } else {
                        if (type != SHARE_TYPE.SHARE_TYPE_NONE) {
                            // As in EntryShareListener, the type comes back as the request code
                            // and drives doSharing.
                            mPublishTask = mYNote.getTaskManager().publishShare(mEntryMeta, type,
                                    new PublishShareTask.PublishShareRequestCallback() {
                                        @Override
                                        public void onPublishShareFinished(PublishShareResult result) {
                                            String url = null;
                                            mActivity.dismissDialog(YDocDialogUtils.LoadingDialog.class);
                                            mPublishTask = null;
                                            if (result != null) {
                                                url = result.getUrl();
                                            }

                                            // A null result or a missing URL ends in the
                                            // link-failed toast.
                                            if (url != null) {
                                                updateSharePermission(result);
                                                share(url, result.getRequestCode(), result.getContent());
                                            } else {
                                                UIUtilities.showToast(getContext(), R.string.generating_link_failed);
                                            }
                                        }
                                    }, YDocCommonSharer.convertShareTypeToPublishType(type), mSharePermissionState);
                            mActivity.showDialog(YDocDialogUtils.LoadingDialog.class);
                        }
                    }
                } else {
                    // Others' notes share their existing public URL. An empty URL shares nothing,
                    // but the usage log is still written.
                    String publicUrl = mEntryMeta.getPublicUrl();
                    if (!TextUtils.isEmpty(publicUrl)) {
                        share(publicUrl, type, null);
                    }
                    mLogRecorder.addTime("ShareMyShareTimes");
                    mLogReporter.addLog(LogType.ACTION, "ShareMyShare");
                }
            }
        }

        /**
         * The thumbnail falls back to the generic ydoc_other_l icon when no maker is set.
         */
        private void share(String url, int requestCode, String content) {
            SharerObject sharerObject = new SharerObject();
            sharerObject.id = mEntryMeta.getNoteId();
            sharerObject.domain = mEntryMeta.getDomain();
            sharerObject.isDirectory = false;
            sharerObject.title = YdocUtils.getShowingNoteTitleInViewOrEditPage(mEntryMeta.getTitle());
            sharerObject.description = mEntryMeta.getSummary();

            if (mThumbnailMaker != null) {
                sharerObject.thumbBitmap = mThumbnailMaker.getThumbnail();
            } else {
                sharerObject.thumbBitmap = ImageUtils.getBitmapFromRes(R.drawable.ydoc_other_l);

            }
            sharerObject.url = url;
            sharerObject.content = content;
            doSharing(sharerObject, requestCode);
        }

        @Override
        public void onSharePermissionChange(SharePermissionState sharePermissionState) {
            if (mEntryMeta.isDirty()) {
                UIUtilities.showToast(getContext(), R.string.ydoc_share_dirty_notice);
                return;
            }
            if (mYNote.checkNetworkAvailable()) {
                // Type 8 is sent here just as in EntryShareListener. The state changes only if the
                // server reports success.
                mPublishTask = mYNote.getTaskManager().publishShare(mEntryMeta, 8,
                        new PublishShareTask.PublishShareRequestCallback() {
                            @Override
                            public void onPublishShareFinished(PublishShareResult result) {
                                mActivity.dismissDialog(YDocDialogUtils.LoadingDialog.class);
                                mPublishTask = null;
                                if (result != null && result.isSuccess()) {
                                    updateSharePermission(result);
                                } else {
                                    UIUtilities.showToast(getYNoteActivity(), R.string.update_permission_failed);
                                }
                            }
                        }, YDocCommonSharer.convertShareTypeToPublishType(8), sharePermissionState);
                mActivity.showDialog(YDocDialogUtils.LoadingDialog.class);
            }
        }

    }

    /**
     * 下载wps文件的回调
     */
    private class DownloadShareFileListener implements DownloadFileTaskManager.DownloadYDocFileListener {
        /**
         * Tied to one note. The download manager comes from getInstance and reports downloads for
         * any note, so each callback first checks the note id.
         */
        private NoteMeta mNoteMeta;
        private DownloadProgressDialog mDownloadingPd;

        public DownloadShareFileListener(NoteMeta noteMeta) {
            mNoteMeta = noteMeta;
            mDownloadingPd = new DownloadProgressDialog(getYNoteActivity());
            mDownloadingPd.setIndeterminate(false);
            // Progress from the manager is applied directly to a dialog with a maximum of 100.
            mDownloadingPd.setMax(100);
            mDownloadingPd.setTotalFormatSize(mNoteMeta.getFormatSize());
            mDownloadingPd.resetProgress();
            mDownloadingPd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the dialog cancels the download of this note only. The manager
                    // then reports the cancel through onDownloadYDocCancel.
                    mDownloadFileTaskManager.cancel(mNoteMeta);
                }
            });
            mDownloadingPd.show();
        }

        public NoteMeta getNoteMeta() {
            return mNoteMeta;
        }

        @Override
        public void onDownloadYDocFileProgressUpdate(String noteId, int version, int progress) {
            // Progress for other notes is ignored.
            if (mNoteMeta != null && mNoteMeta.getNoteId().equals(noteId)) {
                mDownloadingPd.setProgress(progress);
            }
        }

        @Override
        public void onDownloadYDocFileFailed(String noteId, int version) {
            if (mNoteMeta != null && mNoteMeta.getNoteId().equals(noteId)) {
                mDownloadingPd.dismiss();
                UIUtilities.showToast(getYNoteActivity(), R.string.download_failed);
            }
        }

        @Override
        public void onDownloadYDocFileSucceed(String noteId, int version) {
            if (mNoteMeta != null && mNoteMeta.getNoteId().equals(noteId)) {
                mDownloadingPd.dismiss();
                // The file has just been written to the cache, so its path is rebuilt the same way
                // as for a cache hit and opened with WPS.
                String absolutePath = mYNote.getDataSource().getNoteCache(mNoteMeta.getDomain())
                        .getAbsolutePath(mNoteMeta.genRelativePath());
                WpsShareHelper shareHelper = new WpsShareHelper(getYNoteActivity());
                shareHelper.openByWps(absolutePath, mNoteMeta.getTitle());

                // 更新列表数据
                YdocUtils.sendYDocEntryOperateBroadcastIntent("com.youdao.note.action.YDOC_ENTRY_UPDATED",
                        mNoteMeta.getNoteId(), false);
            }
        }

        @Override
        public void onDownloadYDocCancel(String noteId, int version) {
            if (mNoteMeta != null && mNoteMeta.getNoteId().equals(noteId)) {
                mDownloadingPd.dismiss();
            }
        }
    }

    /**
     * 在异步中检查加密
     */
    private class CheckEncryptTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * mEntryMeta is checked, and later read back through getCheckedMeta by onModuleResult
         * after verification. mOpEntryId is the entry the share was started from.
         */
        private YDocEntryMeta mEntryMeta;
        private String mOpEntryId;

        public CheckEncryptTask(String opEntryId, YDocEntryMeta entryMeta) {
            mOpEntryId = opEntryId;
            mEntryMeta = entryMeta;
        }

        public YDocEntryMeta getCheckedMeta() {
            return mEntryMeta;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading dialog is shown on the UI thread before the background work starts and
            // is dismissed in onPostExecute.
            mActivity.showDialog(YDocDialogUtils.LoadingDialog.class);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            DataSource dataSource = mYNote.getDataSource();
            // Three outcomes: true means encryption was found, false means none, and null means
            // the server check failed.
            Boolean result = false;
            // 文件自身加密
            if (mEntryMeta.isEncrypted()) {
                result = true;
            } else if (isSkipOperation(mOpEntryId, mEntryMeta)) {
                // Ancestors are checked only when the entry was not opened from its direct parent.
                // Otherwise an unencrypted entry stays false here.
                result = YdocUtils.checkHasEncryptParent(dataSource, mEntryMeta, mOpEntryId);
            }

            // 文件夹查找所有子节点
            if (mEntryMeta.isDirectory()) {
                // A folder that is already known to be encrypted skips the child checks.
                if (result) {
                    result = true;
                } else {
                    // 根据服务端接口检查，失败时为 null
                    CheckHasPasswordChildTask task = new CheckHasPasswordChildTask(mEntryMeta);
                    // For example: the server says false, so the local data decides; the server
                    // says true, so the result is true; the server fails, so null stays and leads
                    // to the network error toast.
                    result = task.syncExecute();
                    if (result != null && !result) {
                        // 根据本地数据检查
                        result = YdocUtils.checkHasEncryptedChild(dataSource, mEntryMeta.getEntryId());
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            mActivity.dismissDialog(YDocDialogUtils.LoadingDialog.class);
            // True leads to reading-password verification with request code
            // VERIFY_READING_PASSWORD. onModuleResult reopens the share dialog when that code
            // returns RESULT_OK.
            if (result != null && result) {
                YdocUtils.intentVerifyReadingPassword(YDocEntrySharer.this, getContext(), mEntryMeta,
                        ActivityConsts.REQUEST_CODE.VERIFY_READING_PASSWORD, mActivity.shouldPutOnTop());
            } else if (result == null) {
                // A failed server check shows a network error and opens no dialog.
                UIUtilities.showToast(getContext(), R.string.upload_network_error);
            } else {
                // With no encryption found, the dialog opens directly, without password
                // verification.
                showSharingDialog(mEntryMeta);
            }
        }
    }
}
