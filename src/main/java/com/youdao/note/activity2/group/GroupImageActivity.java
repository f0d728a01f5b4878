/*
 * Shows one group file image full-screen: the downloaded original if there is a local record for
 * it, otherwise a cached thumbnail while the original is requested from the shared download
 * manager. Download callbacks refresh the image and loading spinner. Saving copies the original
 * into the public directory; if it is missing, a progress dialog is shown and the download
 * started, and dismissing that dialog re-enters the save once the file exists. A popup menu offers
 * opening the original in an external viewer or saving it, and onDestroy cancels the download and
 * unregisters the listener.
 */
package com.youdao.note.activity2.group;

import android.app.ActionBar;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.LockableActivity;
import com.youdao.note.activity2.delegate.EditNoteActionBarDelegate;
import com.youdao.note.data.group.GroupFile;
import com.youdao.note.data.group.GroupFileMeta;
import com.youdao.note.data.group.GroupImageFileMetaUtil;
import com.youdao.note.exceptions.ServerException;
import com.youdao.note.task.LocalTask;
import com.youdao.note.task.group.DownloadGroupFileTaskManager;
import com.youdao.note.task.network.DownloadGroupFileTask;
import com.youdao.note.ui.PopUpWindow;
import com.youdao.note.ui.dialog.DownloadProgressDialog;
import com.youdao.note.utils.L;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.image.ImageUtils;
import com.youdao.note.utils.io.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class GroupImageActivity extends LockableActivity implements
        DownloadGroupFileTask.PullGroupFileListener {

    /**
     * Path of the bitmap on screen: the original's absolute path, or the thumbnail cache path when
     * no record exists yet.
     */
    private String mCurrentBitmapUrlInView;

    private View mLoading;

    private ImageView mScaleView;

    /**
     * Read from the "resourceMeta" intent extra; every lookup, download and cancel in this
     * activity is keyed on it.
     */
    private GroupFileMeta mMeta;

    private DownloadGroupFileTaskManager mDownloadManager;
    /**
     * One dialog reused for every download; initDownloadDialog resets its size, progress and
     * listeners before each show.
     */
    private DownloadProgressDialog mDownloadingPd = null;

    /**
     * Built lazily on the first "more" tap and kept, so a second tap finds it showing and
     * dismisses it.
     */
    private TopMenuPopUpWindow mTopMenu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set; the overlay lets the image
        // extend under the translucent action bar.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_image);
        mScaleView = (ImageView) findViewById(R.id.scale_gallery);
        // Without an SD card the activity finishes here, leaving the download manager and dialog
        // null, which onDestroy checks for.
        if (!mYNote.hasSdCard()) {
            UIUtilities.showToast(mYNote, R.string.please_check_sdcard);
            finish();
        } else {
            Intent intent = getIntent();
            mMeta = (GroupFileMeta) intent.getSerializableExtra("resourceMeta");
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.subtransparent_action_bar));
            getActionBar().setTitle(null); // 无标题
            
            mLoading = findViewById(R.id.loading);

            mDownloadManager = DownloadGroupFileTaskManager.getInstance();
            // Registration lets the pull callbacks below reach this activity; onDestroy removes
            // it.
            mDownloadManager.registerListener(this);

            // 设置UI和事件
            mScaleView.setOnClickListener(new View.OnClickListener() {
            	@Override
            	public void onClick(View v) {
            		toggleFullScreen();
            	}
            });
            mDownloadingPd = new DownloadProgressDialog(this);
            mDownloadingPd.setIndeterminate(false);
            mDownloadingPd.setMax(100);
            // First render; when no local record exists this also starts the download.
            updateCenterView();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.ab_save_image_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = true;
        // With no SD card every item, home included, is consumed with only a toast.
        if (!mYNote.hasSdCard()) {
            UIUtilities.showToast(mYNote, R.string.please_check_sdcard);
        } else {
            if (R.id.menu_more == item.getItemId()) {
                if (mTopMenu == null) {
                    LayoutInflater inflater = LayoutInflater.from(this);
                    View layout = inflater.inflate(R.layout.group_ori_image_menu, null);
                    mTopMenu = new TopMenuPopUpWindow(layout, mScaleView, getActionBar());
                }
                if (mTopMenu.isShowing()) {
                    mTopMenu.dismiss();
                } else {
                    mTopMenu.show();
                }
            } else {
                // Items other than "more", such as home-as-up, go to the base class.
                result = super.onOptionsItemSelected(item);
            }
        }

        return result;
    }

    /**
     * A ServerException from the manager is shown as "file does not exist"; no other error is
     * handled here.
     */
    private void downloadCurrentImage() {
        try {
            mDownloadManager.download(mMeta);
        } catch (ServerException e) {
            UIUtilities.showToast(this, R.string.groupfile_notexist);
        }
    }

    /**
     * Runs in two passes when the original is missing: this call only shows the dialog and starts
     * the download, and the dialog's dismiss listener calls back in once the file exists, taking
     * the copy branch.
     */
    private void saveCurrentImage() {
        if (!mYNote.hasSdCard()) {
            UIUtilities.showToast(mYNote, R.string.please_check_sdcard);
            return;
        }
        GroupFile file = mDataSource.getGroupFile(mMeta);
        // Requires both a record and an existing file, stricter than updateCenterView, which only
        // checks the record.
        boolean isOriFileExist = (file != null && file.exist());
        if (!isOriFileExist) {
            // 原图如果没下选下载
            if (!mYNote.isNetworkAvailable()) {
                UIUtilities.showToast(mYNote, R.string.network_error);
            } else {
                // The dialog is shown before the download starts so onPullGroupFileSucceed finds
                // it showing and can dismiss it.
                showDownloadDialogThenSave();
                try {
                    mDownloadManager.download(mMeta);
                } catch (ServerException e) {
                    UIUtilities.showToast(this, R.string.groupfile_notexist);
                }
            }
        } else {
            showDialog(EditNoteActionBarDelegate.SavingNoteDialog.class);
            LocalTask<Void, Boolean> task = new LocalTask<Void, Boolean>() {

                @Override
                protected Boolean onExecute() throws Exception {
                    // Stays null when the record has vanished since the check above.
                    Boolean result = null;
                    GroupFile file = mDataSource.getGroupFile(mMeta);
                    if (file != null) {
                        String src = file.getAbslutePath();
                        String dir = mYNote.getPublicDir() + File.separator;
                        String dst = dir + mMeta.getFileName();
                        // Canonical paths resolve any ".." in the file name; a name such as
                        // "../x.png" lands outside the public directory, fails the prefix test and
                        // throws instead of copying.
                        String dirPath = new File(dir).getCanonicalPath();
                        if (!new File(dst).getCanonicalPath().startsWith(
                                dirPath + File.separator)) {
                            throw new FileNotFoundException(dst);
                        }
                        FileUtils.copyFile(src, dst);
                        ImageUtils
                                .addImageToMedia(GroupImageActivity.this, dst);
                        result = true;
                    }
                    return result;
                }

                @Override
                protected void onFailed(Exception e) {
                    // A non-null exception is a real copy failure; the null case is treated as the
                    // original not being available yet.
                    if (e != null) {
                        UIUtilities.showToast(mYNote,
                                R.string.failed_save_resource);
                        L.e(this, "Save image failed", e);
                    } else {
                        if (mYNote.isNetworkAvailable()) {
                            UIUtilities.showToast(mYNote,
                                    R.string.will_save_when_downloaded);
                            updateCenterView();
                        } else {
                            UIUtilities.showToast(mYNote, R.string.network_error);
                        }
                    }
                    // The saving dialog is dismissed on both paths, after the failure toast here
                    // and before the success toast.
                    dismissDialog(EditNoteActionBarDelegate.SavingNoteDialog.class);
                }

                @Override
                protected void onSucceed(Boolean result) {
                    dismissDialog(EditNoteActionBarDelegate.SavingNoteDialog.class);
                    UIUtilities.showToast(mYNote, R.string.save_image_sucess);
                }

            };
            task.execute();
        }
    }

    private void initDownloadDialog() {
        // Needed on every show because the dialog instance is shared across downloads.
        mDownloadingPd.setTotalFormatSize(mMeta.getFormatSize());
        mDownloadingPd.resetProgress();
        // Backing out of the dialog and pressing its button both cancel the same download.
        mDownloadingPd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mDownloadManager.cancel(mMeta);
            }
        });
        SpannableString tmp = new SpannableString(
                getString(R.string.cancel_download));
        // Colors the whole button label, from 0 to its length.
        tmp.setSpan(
                new ForegroundColorSpan(getResources().getColor(
                        R.color.sync_progress)), 0, tmp.length(),
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        mDownloadingPd.setButton(DialogInterface.BUTTON_POSITIVE, tmp,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mDownloadManager.cancel(mMeta);
                    }
                });
    }

    private void showDownloadDialogThenSave() {
        initDownloadDialog();
        // Fires on any dismissal, including a cancel; the existence check means a cancelled or
        // failed download saves nothing.
        mDownloadingPd.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                GroupFile file = mDataSource.getGroupFile(mMeta);
                boolean isOriFileExist = (file != null && file.exist());
                if (isOriFileExist) {
                    saveCurrentImage();
                }
            }
        });
        mDownloadingPd.show();
    }

    /**
     * Toggles between immersive viewing and normal chrome on each tap of the image.
     */
    private void toggleFullScreen() {
       if (getActionBar().isShowing()) {
           getActionBar().hide();
           // System UI flags exist only from API 14, so older devices just hide the action bar.
           if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
               mScaleView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
           }
       } else {
           if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
               mScaleView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
           }
           getActionBar().show();
       }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 无SD卡时onCreate提前结束，下载管理器未初始化
        if (mDownloadManager != null) {
            // Stops a download for this file that is still running, so it does not continue after
            // the screen closes.
            mDownloadManager.cancel(mMeta);
            mDownloadManager.unRegisterListener(this);
        }
    }

    /**
     * Redraws the image, then shows the loading spinner only while no local record exists and the
     * network is available.
     */
    private void updateCenterView() {
        if (mScaleView != null) {
            updateImage();
        }
        GroupFile file = mDataSource.getGroupFile(mMeta);
        // 加个Loading标志
        // 原图不存在就显示进度环
        boolean isOriFileExist = (file != null);
        if (mLoading != null) {
            if (!isOriFileExist) {
                mLoading.setVisibility(View.VISIBLE);
                mLoading.bringToFront();
            } else {
                mLoading.setVisibility(View.GONE);
            }
            // Offline the spinner is hidden even without the original, since no download can
            // progress.
            if (!mYNote.isNetworkAvailable()) {
                mLoading.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Picks the original or the thumbnail path; each call without a record issues another download
     * request.
     */
    private void updateImage() {
        Bitmap bm = null;

        GroupFile file = mDataSource.getGroupFile(mMeta);
        if (file != null) {
            mCurrentBitmapUrlInView = file.getAbslutePath();
        } else {
            mCurrentBitmapUrlInView = YNoteApplication.getInstance()
                    .getDataSource()
                    .getGroupFileCache()
                    .getAbsolutePath(
                            GroupImageFileMetaUtil
                                    .genThumbnailRelativePath(mMeta));

            downloadCurrentImage();
        }
        try {
            // The decode size is computed from the file itself before loading.
            ImageUtils.Size size = ImageUtils.Size.computeSize(mCurrentBitmapUrlInView);
            bm = ImageUtils.getBitmapFromUri(mCurrentBitmapUrlInView,
                    size.width, size.height, true);
            // The suffix test matches only ".png" or ".PNG", so ".Png" is drawn as is; matching
            // images are composited onto white so transparent areas show white.
            if (bm != null && mCurrentBitmapUrlInView != null
                    && (mCurrentBitmapUrlInView.endsWith(".PNG") || mCurrentBitmapUrlInView.endsWith(".png"))) {
                Bitmap newb = Bitmap.createBitmap(bm.getWidth(),
                        bm.getHeight(), Bitmap.Config.ARGB_8888); // 创建一个新的和SRC长度宽度一样的位图
                newb.eraseColor(0xFFFFFFFF); // 白色
                Canvas cv = new Canvas(newb);
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                cv.drawBitmap(bm, 0, 0, paint);// 在 0，0坐标开始画入原始图片
                bm = newb;
            }
        } catch (FileNotFoundException e) {
            L.e(this, "load image failed", e);
        }
        // A missing file or failed decode leaves bm null, so the default bitmap is shown instead.
        if (bm == null) {
            bm = ImageUtils.getDefaultBitmap();
        }
        mScaleView.setImageBitmap(bm);
    }

    /**
     * Progress is ignored, so the download dialog's bar is not advanced by this activity.
     */
    @Override
    public void onPullGroupFileProgressUpdate(long fileId, int version,
            int progress) {
    }

    @Override
    public void onPullGroupFileFailed(long fileId, final int version) {
    }

    /**
     * fileId and version are not compared with mMeta, so any completed download redraws the view;
     * the dialog closes only once this meta's original exists.
     */
    @Override
    public void onPullGroupFileSucceed(long fileId, int version) {
        updateCenterView();
        GroupFile file = mDataSource.getGroupFile(mMeta);
        if (mDownloadingPd != null && mDownloadingPd.isShowing()
                && file != null && file.exist()) {
            // Dismissing triggers the listener set in showDownloadDialogThenSave, which resumes
            // the save.
            mDownloadingPd.dismiss();
        }
    }

    @Override
    public void onPullGroupFileCancel(long fileId, int version) {

    }

    /**
     * Popup anchored to the image's top-right corner, placed below the action bar.
     */
    private class TopMenuPopUpWindow extends PopUpWindow<PopUpWindowOffsetContext> {
        /**
         * Extra vertical offset added to the action bar height.
         */
        private static final int GAP = 42;
        
        public TopMenuPopUpWindow(View contentView, View parent, ActionBar ab) {
        	super(contentView, parent, new PopUpWindowOffsetContext(ab), Gravity.TOP | Gravity.RIGHT);
        }

		@Override
		protected void initListener(View contentView) {
			contentView.findViewById(R.id.menu_open).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismiss();
                            // Without a downloaded original the tap only closes the menu.
                            GroupFile file = mDataSource.getGroupFile(mMeta);
                            if (file != null && file.exist()) {
                                Uri uri = Uri.fromFile(new File(file
                                        .getAbslutePath()));
                                String url;
                                try {
                                    // The file URI is percent-encoded, so it is decoded before the
                                    // extension is taken; "%20" becomes a space, while the encoded
                                    // uri is still what the intent carries.
                                    url = URLDecoder.decode(uri.toString(),
                                            "utf8");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                    return;
                                }
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                String extension = FileUtils
                                        .getFileExtension(url);
                                // The MIME type is null for an extension the map does not know,
                                // leaving the viewer choice to the system.
                                String mimeType = MimeTypeMap.getSingleton()
                                        .getMimeTypeFromExtension(extension);
                                intent.setDataAndType(uri, mimeType);
                                try {
                                    // With no app able to view the type, the exception is caught
                                    // and a toast shown.
                                    GroupImageActivity.this.startActivity(intent);
                                } catch (ActivityNotFoundException anfe) {
                                    anfe.printStackTrace();
                                    UIUtilities.showToast(
                                            GroupImageActivity.this,
                                            R.string.no_application);
                                }
                            }
                        }
                    });

			contentView.findViewById(R.id.menu_save).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismiss();
                            saveCurrentImage();
                        }

                    });
		}

		@Override
		protected int yOffset(PopUpWindowOffsetContext pc) {
			// Read at show time so the current bar height is used; a 96-pixel bar gives 96 + 42 =
			// 138.
			return pc.mActionBar.getHeight() + GAP;
		}
    }

    
    /**
     * Wraps the action bar so yOffset can read its height when the popup is positioned.
     */
    private class PopUpWindowOffsetContext {
    	public final ActionBar mActionBar;
    	
    	public PopUpWindowOffsetContext(ActionBar ab) {
    		mActionBar = ab;
    	}
    }
}
