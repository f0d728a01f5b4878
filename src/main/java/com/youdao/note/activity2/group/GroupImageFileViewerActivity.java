/*
 * Shows the images of one group folder in a swipeable, zoomable gallery, starting at the image
 * passed in the launching intent or in saved state. On creation, the folder's image metas are read
 * from the local data source into a list. A drawable-rect provider hands the gallery bitmaps for
 * the current, previous and next positions, which are decoded from the thumbnail cache. Missing
 * thumbnails are requested from a shared loader whose success callback rebinds the provider.
 * Footer and overflow actions cover saving, commenting, history, deletion and sharing, gated by
 * the user's group role and the parent folder's write permission. Results from the task manager
 * arrive through onUpdate, which refreshes permissions or closes the screen once the shown file is
 * deleted.
 */
package com.youdao.note.activity2.group;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.ActivityConsts;
import com.youdao.note.activity2.LockableActivity;
import com.youdao.note.activity2.delegate.EditNoteActionBarDelegate;
import com.youdao.note.data.BaseData;
import com.youdao.note.data.MetaDataWithException;
import com.youdao.note.data.group.Group;
import com.youdao.note.data.group.GroupFileMeta;
import com.youdao.note.data.group.GroupImageFileMetaUtil;
import com.youdao.note.data.group.GroupMember;
import com.youdao.note.data.group.GroupRoleAccess;
import com.youdao.note.data.watchlist.WatchListActionData;
import com.youdao.note.exceptions.ServerException;
import com.youdao.note.log.LogType;
import com.youdao.note.permission.GroupMembershipChecker;
import com.youdao.note.share.GroupDocSharer;
import com.youdao.note.task.IPullListener;
import com.youdao.note.task.LocalTask;
import com.youdao.note.task.group.LoadGroupImageFileThumbnailManager;
import com.youdao.note.ui.DrawableCenterTextView;
import com.youdao.note.ui.ScaleImageGallery;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.ui.dialog.SingleChoicePopupWindow;
import com.youdao.note.ui.dialog.YNoteDialogBuilder;
import com.youdao.note.ui.dialog.YNoteProgressDialog;
import com.youdao.note.ui.scale.CanvasView;
import com.youdao.note.utils.L;
import com.youdao.note.utils.StringUtils;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.YDocDialogUtils;
import com.youdao.note.utils.image.ImageUtils;
import com.youdao.note.utils.io.FileUtils;
import com.youdao.note.utils.io.IOUtils;
import com.youdao.note.utils.network.NetworkUtils;
import com.youdao.note.utils.watchlist.WatchListUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.LinkedList;

/**
 * Acts as click handler for the footer buttons, as listener for thumbnail downloads from the
 * loader, and as the thumbnail source for the group sharer.
 */
public class GroupImageFileViewerActivity extends LockableActivity implements
        View.OnClickListener, IPullListener<GroupFileMeta>, GroupDocSharer.IGroupSharerThumbnailMaker {

    /**
     * Gallery that asks the provider from setDrawableRectProvider for bitmaps and reports swipes
     * back through setPosition.
     */
    private ScaleImageGallery mImagePreView;
    /**
     * Meta of the image currently shown; it is replaced on every swipe, so every action acts on
     * the visible image, not necessarily the launched one.
     */
    private GroupFileMeta mFileMeta;
    /**
     * Index into mImageList of the visible image, kept in step with mFileMeta by setPosition.
     */
    private int mCurrentPos;
    private ViewGroup mFooter;
    private View mLoadingView;
    /**
     * Images of the folder in reverse cursor order, built once by initImageList.
     */
    private LinkedList<ImageWrapper> mImageList;
    private LoadGroupImageFileThumbnailManager mDownloadThumbnailManager;
    private TextView mCmtCntView;
    private DrawableCenterTextView mAuthHintView;
    private YNoteProgressDialog mIsLoadingPd = null;
    /**
     * Set only by onMenuOpenClick; it makes viewOrDownloadFile hand the cached file to another app
     * instead of redrawing the gallery.
     */
    private boolean mSendToOther = false;
    /**
     * Starts as true and is recomputed by checkDirAuthCode; the delete menu entry does nothing
     * while it is false.
     */
    private boolean mHasEditPrivilege = true;

    private GroupDocSharer mEntrySharer;
    private SingleChoicePopupWindow mPopMenu; // 底部菜单
    /**
     * Stays null when the user has no stored membership or role, in which case share and delete
     * rely on folder write permission alone.
     */
    private GroupRoleAccess mGroupRoleAccess;
    /**
     * Null until onCreateOptionsMenu runs, so checkDirAuthCode calls made before that point cannot
     * set its visibility.
     */
    private MenuItem mShareItem;
    /**
     * Restored from saved state or the intent; when true, initImageList swaps in the passed meta
     * for the matching image.
     */
    private boolean mAllowHistory; // 是否支持查看历史

    private static final int MSG_TO_DEL_ALREADY_UPDATE = 1000;
    @SuppressLint("HandlerLeak")
    private Handler mUiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TO_DEL_ALREADY_UPDATE:
                    UIUtilities.showToast(GroupImageFileViewerActivity.this, R.string.err_del_already_update);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set, so this precedes
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_group_image_file_viewer);
        // If no meta arrives, initData calls finish() and the steps below are skipped.
        initData(savedInstanceState);
        if (mFileMeta == null) {
            return;
        }
        // The popup must exist before initView, because updatePageWhenMetaChange fills its items.
        initPopUpMenuView();
        initView();
        updatePageWhenMetaChange();
        mEntrySharer = new GroupDocSharer(this, this);
        checkDirAuthCode();
        initGroupRoleAccessData();
        // The refreshed membership comes back through onUpdate as GROUP_MY_STATE_REFRESH, which
        // reloads role access and re-evaluates permissions.
        mTaskManager.refreshMyStateInGroup(mFileMeta.getGroupID(), null, true);
        sendWLActionData("FILE_READ");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Lets the sharer finish a share flow that returns to this activity through a new intent.
        mEntrySharer.handleShareCallback(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mDownloadThumbnailManager != null) {
            // The loader is a process-wide singleton, so the listener is removed here to stop
            // callbacks reaching a destroyed activity.
            mDownloadThumbnailManager.unRegisterListener(this);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-shows an open popup so it is placed against the rotated layout.
        configeChangePopUpMenu();
    }

    @Override
    public void onClick(View v) {
        // While the overflow popup is open, any footer tap only closes it and performs no action.
        if (mPopMenu != null && mPopMenu.isShowing()) {
            mPopMenu.dismiss();
            return;
        }
        switch (v.getId()) {
            case R.id.menu_image_ori:
                onMenuOriginalImageClick();
                break;
            case R.id.menu_save:
                // Saving needs an explicit download right from the group role; a null role access
                // is treated as no right.
                if ((mGroupRoleAccess != null) && mGroupRoleAccess.roleCanDownloadGF()) {
                    onSaveImageClick();
                } else {
                    UIUtilities.showToast(mYNote, R.string.group_role_no_access_to_op);
                }
                break;
            case R.id.menu_comment:
                onMenuCommentClick();
                break;
            case R.id.menu_more:
                onMenuMoreClick(v);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.share_webview_menu, menu);
        mShareItem = menu.findItem(R.id.menu_share);
        // Runs again here because the share item only exists after the menu is inflated.
        checkDirAuthCode();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        if (item.getItemId() == R.id.menu_share)
            onMenuShareClick();
        else
            ret = super.onOptionsItemSelected(item);
        return ret;
    }

    private void onSaveImageClick() {
        // 通知sd卡不可用问题
        if (!mYNote.hasSdCard()) {
            UIUtilities.showToast(mYNote, R.string.please_check_sdcard);
            return;
        }

        // Only the cached thumbnail is saved; if it has not been downloaded yet, the click does
        // nothing.
        final String path = YNoteApplication.getInstance().getDataSource().getGroupFileCache().getAbsolutePath(GroupImageFileMetaUtil.genThumbnailRelativePath(mFileMeta));
        if (FileUtils.exist(path)) {
            showDialog(EditNoteActionBarDelegate.SavingNoteDialog.class);
            LocalTask<Void, Boolean> task = new LocalTask<Void, Boolean>() {
                @Override
                protected Boolean onExecute() throws Exception {
                    // The copy goes to the public directory with a prefix, so a file named a.jpg
                    // is saved as thumb-a.jpg.
                    String dst = mYNote.getPublicDir() + File.separator
                            + "thumb-" + mFileMeta.getFileName();
                    FileUtils.copyFile(path, dst);
                    // Registering the copy with the media store makes it visible to gallery apps.
                    ImageUtils.addImageToMedia(GroupImageFileViewerActivity.this, dst);
                    return true;
                }

                @Override
                protected void onFailed(Exception e) {
                    if (e != null) {
                        UIUtilities.showToast(mYNote, R.string.failed_save_resource);
                        L.e(this, "Save image failed", e);
                    } else if (mYNote.isNetworkAvailable()){
                        UIUtilities.showToast(mYNote, R.string.will_save_when_downloaded);
                        setDrawableRectProvider();
                    } else {
                        UIUtilities.showToast(mYNote, R.string.network_error);
                    }
                    GroupImageFileViewerActivity.this.dismissDialog(
                            EditNoteActionBarDelegate.SavingNoteDialog.class);
                }

                @Override
                protected void onSucceed(Boolean result) {
                    GroupImageFileViewerActivity.this.dismissDialog(
                            EditNoteActionBarDelegate.SavingNoteDialog.class);
                    UIUtilities.showToast(mYNote, R.string.save_image_sucess);
                }
            };
            task.execute();
        }
    }

    /**
     * Routes through viewOrDownloadFile with mSendToOther set, so the cached image is opened by an
     * external viewer.
     */
    private void onMenuOpenClick() {
        mSendToOther = true;
        viewOrDownloadFile();
    }

    private void onMenuOriginalImageClick() {
        Intent originalImageIntent = new Intent(this, GroupImageActivity.class);
        // The original-size viewer receives the visible image's meta, not the one the activity was
        // launched with.
        originalImageIntent.putExtra("resourceMeta", mFileMeta);
        startActivity(originalImageIntent);
    }

    private void onMenuHistoryClick() {
        mLogRecorder.addTime("ViewhistoryTimes");
        mLogReporter.addLog(LogType.ACTION, "Viewhistory");
        YDocDialogUtils.pullAndShowGroupFileHistory(this, mFileMeta);
    }

    private void onMenuDeleteClick() {
        Group group = mDataSource.getGroupById(mFileMeta.getGroupID());
        // An expired group or organisation stops deletion before the confirmation dialog is built.
        if (Group.checkGroupExpired(group, this)
                || Group.checkOrgExpired(group, this)) {
            return;
        }
        YNoteDialogBuilder builder = new YNoteDialogBuilder(this);
        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Deletion only starts with a usable network; the outcome arrives later in
                // onUpdate as GROUP_FILE_DELETED, which dismisses this progress dialog.
                if (NetworkUtils.checkNetworkInService()) {
                    mIsLoadingPd.setMessage(StringUtils.getString(R.string.is_deleting));
                    mIsLoadingPd.show();
                    mTaskManager.deleteGroupFile(mFileMeta);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.setTitle(R.string.group_file_delete);
        builder.setMessage(R.string.group_file_delete_tips);
        builder.show();
    }

    private void onMenuCommentClick() {
        Intent intent = new Intent(this, GroupNoteCommentActivity.class);
        intent.putExtra("BUNDLE_GROUP_FILE_META", mFileMeta);
        // Request code FILE_COMMENT is checked in onActivityResult to refresh the comment count.
        startActivityForResult(intent, ActivityConsts.REQUEST_CODE.FILE_COMMENT);
    }

    private void onMenuMoreClick(View v) {
        mPopMenu.show(v);
    }

    private void onMenuShareClick() {
        mEntrySharer.shareGroupDoc(mFileMeta);
    }

    /**
     * Order matters: the meta must be loaded before it is checked, and the image list needs its
     * group and parent ids.
     */
    private void initData(Bundle savedInstanceState) {
        initFileMeta(savedInstanceState);
        checkFileMeta();
        initImageList();
    }

    private void initFileMeta(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Saved state takes precedence over the intent, so a recreated activity keeps the meta
            // and history flag it was given.
            mFileMeta = (GroupFileMeta) savedInstanceState.getSerializable("BUNDLE_GROUP_FILE_META");
            mAllowHistory = savedInstanceState.getBoolean("BUNDLE_GROUP_ALLOW_HISTORY", false);
        } else {
            Intent intent = getIntent();
            mFileMeta = (GroupFileMeta) intent.getSerializableExtra("BUNDLE_GROUP_FILE_META");
            mAllowHistory = intent.getBooleanExtra("BUNDLE_GROUP_ALLOW_HISTORY", false);
        }
    }

    private void checkFileMeta() {
        if (mFileMeta == null) {
            // finish() does not stop onCreate, so the caller checks mFileMeta again and returns
            // early.
            finish();
        }
    }

    private void initImageList() {
        mImageList = new LinkedList<ImageWrapper>();
        if (mFileMeta != null) {
            // Fetches every file of the same group and parent folder; only image entries are kept
            // below.
            Cursor cursor = mDataSource.getAllGroupFileMetaCursorByGroupIdAndDirIdOrderByTime(mFileMeta.getGroupID(), mFileMeta.getParentID());
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            GroupFileMeta meta = GroupFileMeta.fromCursor(cursor);
                            if (meta.isImage()) {
                                // Adding at the head reverses the cursor order in the list.
                                mImageList.addFirst(new ImageWrapper(meta));
                                if (meta.getFileID() == mFileMeta.getFileID()) {
                                    // Records how many images have been added up to and including
                                    // the match, which becomes an index once the list is complete.
                                    mCurrentPos = mImageList.size();
                                    // 图片历史不在这传递，因为多图时，只能查看此图历史，所以需要在此controller中安全替换图片
                                    if (mAllowHistory) {
                                        // Index 0 holds the wrapper just added, so this replaces
                                        // the matched image with the meta passed in, which may
                                        // carry a history version.
                                        mImageList.set(0, new ImageWrapper(mFileMeta));
                                    }
                                }
                            }
                        } while (cursor.moveToNext());
                        // 因为队列时从末尾取，需要逆序定位
                        mCurrentPos = mImageList.size() - mCurrentPos;
                    }
                } finally {
                    cursor.close();
                }
            }
        }
    }

    private void initView() {
        mDownloadThumbnailManager = LoadGroupImageFileThumbnailManager.getInstance();
        // Registering makes onSucceed run when any thumbnail this loader fetches becomes
        // available.
        mDownloadThumbnailManager.registerListener(this);

        mFooter = (ViewGroup) findViewById(R.id.viewer_footer_bar);
        // Every footer child shares this activity as click handler; onClick dispatches on the view
        // id.
        for (int i = 0; i < mFooter.getChildCount(); i++) {
            mFooter.getChildAt(i).setOnClickListener(this);
        }
        mLoadingView = findViewById(R.id.loading);
        mImagePreView = (ScaleImageGallery) findViewById(R.id.scale_gallery);
        // A tap on the gallery toggles between full screen and showing the action bar and footer.
        mImagePreView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toggleFullScreen();
            }
        });

        mIsLoadingPd = new YNoteProgressDialog(this);
        mIsLoadingPd.setMessage(getResources().getString(R.string.is_loading));
        // The dialog is reused for deletion progress and must be dismissed in code, because it
        // cannot be cancelled by the user.
        mIsLoadingPd.setCancelable(false);

        mCmtCntView = (TextView) findViewById(R.id.tv_comment_count);
        mCmtCntView.setText(String.valueOf(mFileMeta.getCommentNum()));
        mAuthHintView = (DrawableCenterTextView) findViewById(R.id.auth_hint);
        setCustomActionBar();
        // Binding the provider makes the gallery request the bitmaps of the current image and its
        // neighbours.
        setDrawableRectProvider();
    }

    // 初始化角色相关权限
    private void initGroupRoleAccessData() {
        // Looks up the current user's membership in the file's group; the role found there selects
        // the group-file access rules.
        GroupMember gm = mDataSource.getGroupMemberMetaById(mYNote.getUserId_2(), mFileMeta.getGroupID());
        if (gm != null) {
            String roleId = gm.getRole();
            if (!TextUtils.isEmpty(roleId)) {
                mGroupRoleAccess = mDataSource.getGroupRoleAccessByRoleAndAccessTarget(roleId, "GROUP_FILE");
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setCustomActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.group_image_file_actionbar_bg)));
        actionBar.setIcon(R.drawable.group_image_file_actionbar_icon);
        int titleColor = getResources().getColor(R.color.group_image_file_actionbar_title_color);
        String title = mFileMeta.getFileName();
        // The whole title is highlighted, which renders it entirely in the title colour.
        actionBar.setTitle(StringUtils.highlightString(title, title, titleColor));
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void initPopUpMenuView() {
        final View anchorView = findViewById(R.id.viewer_footer_bar);
        mPopMenu = new SingleChoicePopupWindow(this);
        mPopMenu.setAnchorView(anchorView);
        // The dismiss listener only schedules an empty task after 200 ms and changes no state.
        mPopMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                anchorView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                    }
                }, 200);
            }
        });
    }

    /**
     * Reports a read or delete event for the current file, with its group, the current time and
     * the acting user, to the watch list service.
     */
    private void sendWLActionData(String type) {
        WatchListActionData actionData = new WatchListActionData();
        actionData.setActionType(type);
        actionData.addFileId(mFileMeta.getFileID());
        actionData.setGroupId(mFileMeta.getGroupID());
        actionData.setOpTime(System.currentTimeMillis());
        actionData.setSubjUserId(mYNote.getUserId_2());
        WatchListUtils.sendWatchListActionDataToServer(actionData);
    }

    private void updatePopUpMenuData() {
        int menuID = R.array.group_thumbnail_image_viewer_overflow;
        // 查看历史
        final int diffID = getString(R.string.groupfile_moremenu_diff).hashCode();
        // 删除
        final int deleteID = getString(R.string.groupfile_moremenu_delete).hashCode();
        AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (id == diffID) {
                    mPopMenu.dismiss();
                    onMenuHistoryClick();
                } else if (id == deleteID) {
                    mPopMenu.dismiss();
                    // The popup closes either way, but deletion is offered only when
                    // checkDirAuthCode granted edit privilege.
                    if (mHasEditPrivilege) {
                        onMenuDeleteClick();
                    }
                }
            }
        };
        // Called on every meta change, so the listener is recreated each time the visible image
        // changes.
        mPopMenu.setItems(menuID);
        mPopMenu.setOnItemClickListener(listener);
    }

    // 横竖分屏后，popwindow位置需要刷新
    private void configeChangePopUpMenu() {
        // The 100 ms delay lets the new configuration be laid out before the popup is shown again
        // at its anchor.
        findViewById(R.id.menu_more).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mPopMenu.isShowing()) {
                    mPopMenu.show();
                }
            }
        }, 100);
    }

    /**
     * Installing a new provider makes the gallery read bitmaps again, which is how a freshly
     * downloaded thumbnail gets displayed.
     */
    private void setDrawableRectProvider() {
        mImagePreView.setDrawableRectProvider(new CanvasView.DrawableRectProvider() {

            @Override
            public CanvasView.DrawableRectProvider.DrawableRect getDrawableRect() {
                return innerGetDrawableRect(mCurrentPos);
            }

            @Override
            public CanvasView.DrawableRectProvider.DrawableRect getPrevDrawableRect() {
                // Returns null at the first position, because innerGetDrawableRect rejects index
                // -1.
                return innerGetDrawableRect(mCurrentPos - 1);
            }

            @Override
            public CanvasView.DrawableRectProvider.DrawableRect getNextDrawableRect() {
                return innerGetDrawableRect(mCurrentPos + 1);
            }

            @Override
            public void setPosition(int pos) {
                // Positions outside the list are ignored, leaving mCurrentPos and mFileMeta
                // unchanged.
                if (pos >= 0 && pos < mImageList.size()) {
                    mCurrentPos = pos;
                    ImageWrapper wrapper = mImageList.get(pos);
                    mFileMeta = wrapper.meta;
                    // The loaded flag was set when innerGetDrawableRect last decoded this entry;
                    // if it is false, the loader is asked for the thumbnail and the spinner is
                    // shown.
                    if (wrapper.loaded) {
                        mLoadingView.setVisibility(View.INVISIBLE);
                    } else {
                        mLoadingView.setVisibility(View.VISIBLE);
                        mDownloadThumbnailManager.load(mFileMeta,
                                YNoteApplication.DEFAULT_SCREEN_WIDTH,
                                YNoteApplication.DEFAULT_SCREEN_HEIGHT);
                    }
                    updatePageWhenMetaChange();
                }
            }

            @Override
            public int getPosition() {
                return mCurrentPos;
            }
        });
    }

    /**
     * Refreshes the title, comment count and popup items from mFileMeta after the shown image
     * changes.
     */
    private void updatePageWhenMetaChange() {
        setYNoteTitle(mFileMeta.getFileName());
        mCmtCntView.setText(String.valueOf(mFileMeta.getCommentNum()));
        updatePopUpMenuData();
    }

    /**
     * Returns null for positions outside the list; otherwise it decodes the cached thumbnail and,
     * only for the current position, updates the spinner and triggers a download when the
     * thumbnail is missing.
     */
    private CanvasView.DrawableRectProvider.DrawableRect innerGetDrawableRect(int pos) {
        TransitDrawableRect drawableRect = null;
        if (pos >= 0 && pos < mImageList.size()) {
            ImageWrapper wrapper = mImageList.get(pos);
            Bitmap bm = null;
            String path = YNoteApplication.getInstance().getDataSource().getGroupFileCache().getAbsolutePath(GroupImageFileMetaUtil.genThumbnailRelativePath(wrapper.meta));
            if (!TextUtils.isEmpty(path)) {
                try {
                    // Decodes at the file's own measured size, so the bitmap is not scaled down
                    // here.
                    ImageUtils.Size size = ImageUtils.Size.computeSize(path);
                    bm = ImageUtils.getBitmapFromUri(path, size.width, size.height, true);
                    // PNG thumbnails are drawn onto an opaque white bitmap, so transparent areas
                    // show as white instead of the dark gallery background; the suffix check
                    // matches only all-lower or all-upper case.
                    if (bm != null && (path.endsWith(".PNG") || path.endsWith(".png"))) {
                        Bitmap newBitmap = Bitmap.createBitmap(bm.getWidth(),bm.getHeight(), Bitmap.Config.ARGB_8888);
                        newBitmap.eraseColor(Color.WHITE);
                        Canvas canvas = new Canvas(newBitmap);
                        Paint mPaint = new Paint();
                        mPaint.setAntiAlias(true);
                        canvas.drawBitmap(bm,0,0,mPaint);
                        bm = newBitmap;
                    }
                } catch (FileNotFoundException e) {
                    L.e(this, "load image failed", e);
                }
            }
            if (bm == null) {
                // A missing or unreadable thumbnail is replaced by the default bitmap, and the
                // entry is marked as not loaded so that setPosition requests it later.
                bm = ImageUtils.getDefaultBitmap();
                wrapper.loaded = false;
            } else {
                wrapper.loaded = true;
            }
            // Neighbouring positions are decoded for swipe previews but never start a download;
            // only the visible image does.
            if (pos == mCurrentPos) {
                if (wrapper.loaded) {
                    mLoadingView.setVisibility(View.INVISIBLE);
                } else {
                    mLoadingView.setVisibility(View.VISIBLE);
                    mDownloadThumbnailManager.load(wrapper.meta,
                            YNoteApplication.DEFAULT_SCREEN_WIDTH,
                            YNoteApplication.DEFAULT_SCREEN_HEIGHT);
                }
            }
            drawableRect = new TransitDrawableRect(bm);
        }
        return drawableRect;
    }

    /**
     * Acts only on images that are not marked dirty and whose thumbnail exists in the cache;
     * otherwise it does nothing.
     */
    private void viewOrDownloadFile() {
        if (!mFileMeta.isDirty()) {
            if (mFileMeta.isImage()) {

                String path = YNoteApplication.getInstance().getDataSource()
                        .getGroupFileCache()
                        .getAbsolutePath(GroupImageFileMetaUtil.genThumbnailRelativePath(mFileMeta));
                if (FileUtils.exist(path)) {
                    try {
                        if (!mSendToOther) {
                            setDrawableRectProvider();
                        } else {
                            Intent intent = new Intent();
                            Uri uri = Uri.fromFile(new File(path));
                            intent.setAction(android.content.Intent.ACTION_VIEW);
                            // Decoding turns escapes back into characters, so a space encoded as
                            // %20 in the Uri does not affect the extension taken below.
                            String url = URLDecoder.decode(uri.toString(), "utf8");
                            String nType = FileUtils.getFileExtension(url);
                            // The MIME type comes from the file extension; an unknown extension
                            // yields a null type for the intent.
                            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(nType);
                            intent.setDataAndType(uri, mime);
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                                UIUtilities.showToast(this, R.string.no_application);
                            }
                        }
                    } catch (Exception e) {
                        // Any other failure while building or sending the intent is logged and the
                        // screen stays as it is.
                        L.e(this, e.toString());
                    }
                }
            }
        }
    }

    @Override
    public void onUpdate(int action, BaseData result, boolean succeed) {
        switch (action) {
            case Consts.DATA_TYPE.GROUP_MY_STATE_REFRESH:
                // Only a successful refresh for this file's group re-reads role access and
                // recomputes permissions and the share item.
                if (succeed && result != null) {
                    GroupMember gm = (GroupMember) result;
                    if (gm.getGroupID() == mFileMeta.getGroupID()) {
                        initGroupRoleAccessData();
                        checkDirAuthCode();
                    }
                }

            break;
            case Consts.DATA_TYPE.GROUP_FILE_DELETED:
                GroupFileMeta meta = null;
                // The result is either the deleted meta or a pair of meta and server exception,
                // depending on how the deletion ended.
                if (result instanceof GroupFileMeta) {
                    meta = (GroupFileMeta) result;
                } else if (result instanceof MetaDataWithException) {
                    MetaDataWithException pair = (MetaDataWithException) result;
                    if (pair.meta != null && pair.meta instanceof GroupFileMeta) meta = (GroupFileMeta) pair.meta;
                    // When the server reports that the entry changed before deletion, the user is
                    // told through the UI handler.
                    if (pair.se != null && pair.se.getErrorCode() == ServerException.ERROR_CODE.TO_DEL_ENTRTY_ALREADY_UPDATE) {
                        mUiHandler.sendEmptyMessage(MSG_TO_DEL_ALREADY_UPDATE);
                    }
                }
                // Results for other files are ignored; for this file the progress dialog closes,
                // and only a successful deletion reports the event and closes the screen.
                if (meta != null && mFileMeta != null && meta.getFileID() == mFileMeta.getFileID()) {
                    if (mIsLoadingPd != null) {
                        mIsLoadingPd.dismiss();
                    }
                    if (succeed) {
                        sendWLActionData("FILE_DELETE");
                        finish();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onSucceed(GroupFileMeta result) {
        // 当前文件
        if (mFileMeta != null && result.getFileID() == mFileMeta.getFileID()) {
            if (FileUtils.isImage(mFileMeta.getFileName())) {
                mLoadingView.setVisibility(View.INVISIBLE);
                setDrawableRectProvider();
            }
        }
    }

    /**
     * Download failures and progress are not shown; the spinner simply stays visible.
     */
    @Override
    public void onFailed(GroupFileMeta result, Exception e) {
    }

    @Override
    public void onProgress(GroupFileMeta result, int progress) {
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void toggleFullScreen() {
        Animation animation;
        // The action bar's visibility is the full-screen state: hiding fades the footer out and
        // dims the system bars, showing does the reverse.
        if (getActionBar().isShowing()) {
            animation = new AlphaAnimation(1, 0);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Do nothing
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The footer becomes GONE only after the fade ends, so the animation stays
                    // visible for its whole 500 ms.
                    mFooter.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // Do nothing
                }
            });
            getActionBar().hide();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                mImagePreView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                mImagePreView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
            getActionBar().show();
            animation = new AlphaAnimation(0, 1);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Do nothing
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mFooter.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // Do nothing
                }
            });
        }
        animation.setDuration(500);
        // Clearing first stops a fade that is still running when the user taps again quickly.
        mFooter.clearAnimation();
        mFooter.startAnimation(animation);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The sharer gets the first chance at the result; only results it does not consume are
        // checked for the comment request.
        if (!mEntrySharer.onActivityResult(requestCode, resultCode, data)) {
            if (requestCode == ActivityConsts.REQUEST_CODE.FILE_COMMENT) {
                // The count is read again from the local data source after returning from the
                // comment screen, so comments added there are reflected.
                int cnt = mDataSource.getGroupFileCommentCountByFileId(mFileMeta.getFileID());
                mFileMeta.setCommentNum(cnt);
                mCmtCntView.setText(String.valueOf(mFileMeta.getCommentNum()));
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Wraps a bitmap for the gallery, reporting the bitmap's own size; a null bitmap reports a
     * size of zero by zero and draws nothing.
     */
    private class TransitDrawableRect implements CanvasView.DrawableRectProvider.DrawableRect {

        private Bitmap bitmap;
        private int width;
        private int height;

        public TransitDrawableRect(Bitmap bm) {
            this.bitmap = bm;
            if (bitmap == null) {
                width = 0;
                height = 0;
            } else {
                width = bitmap.getWidth();
                height = bitmap.getHeight();
            }
        }

        @Override
        public int getWidth() {
            return this.width;
        }

        @Override
        public int getHeight() {
            return this.height;
        }

        @Override
        public void draw(Canvas canvas, Rect rect, Paint paint) {
            if (bitmap != null) {
                // A null source rectangle draws the whole bitmap scaled into the target rectangle.
                canvas.drawBitmap(bitmap, null, rect, paint);
            }
        }
    }

    /**
     * Pairs an image meta with whether its thumbnail decoded last time, which decides whether a
     * download is requested.
     */
    private static class ImageWrapper {
        boolean loaded = false;
        GroupFileMeta meta;

        ImageWrapper(GroupFileMeta meta) {
            this.meta = meta;
        }
    }

    @Override
    public Bitmap getThumbnail() {
        Bitmap bm = null;
        String path = YNoteApplication.getInstance().getDataSource()
                .getGroupFileCache()
                .getAbsolutePath(GroupImageFileMetaUtil.genThumbnailRelativePath(mFileMeta));
        if (!TextUtils.isEmpty(path)) {
            try {
                bm = ImageUtils.getBitmapFromUri(path, 200, 200, true);
            } catch (FileNotFoundException e) {
                L.e(this, "load image failed", e);
            }
        }

        if (bm == null) {
            InputStream in = getResources().openRawResource(R.drawable.file_image);
            try {
                bm = BitmapFactory.decodeStream(in);
            } finally {
                // The resource stream is closed even when decoding throws.
                IOUtils.closeQuietly(in);
            }
        }

        return bm;
    }

    // 当前图片属于指定文件夹
    private void checkDirAuthCode() {
        // Write permission comes from the parent folder; when that folder's meta is not stored
        // locally, writing is assumed allowed.
        GroupFileMeta gfm2 = mDataSource.getGroupFileMetaById(mFileMeta.getParentID());
        boolean bWrite = true;
        if (gfm2 != null) {
            bWrite = GroupMembershipChecker.getInstance().getFileAccessPermission(gfm2, mYNote.getUserId_2(), mFileMeta.getGroupID(), mDataSource).canWrite;
        }
        mAuthHintView.setVisibility(bWrite ? View.GONE : View.VISIBLE);
        // With a role, deletion needs both the role's operate right and folder write access;
        // without a role, write access alone decides.
        mHasEditPrivilege = mGroupRoleAccess != null ? (mGroupRoleAccess.roleCanOperateGF() && bWrite) : bWrite;
        boolean isCanShare = mGroupRoleAccess != null ? (mGroupRoleAccess.roleCanShareGF() && bWrite) : bWrite;
        Group group = mDataSource.getGroupById(mFileMeta.getGroupID());
        if (group != null) {
            // An expired group or organisation removes sharing even when role and folder allow it.
            isCanShare &= !group.isGroupExpired();
            isCanShare &= !group.isOrgExpired();
        }
        if (mShareItem != null) {
            mShareItem.setVisible(isCanShare);
        }
    }

}
