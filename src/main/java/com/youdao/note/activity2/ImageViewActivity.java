/*
 * Shows one local image full screen, taking its path and display name from the "imgPath" and
 * "imgName" intent extras, and finishes at once if external storage is not mounted. The action bar
 * floats over the image, and tapping the image hides or shows it. The overflow item toggles a
 * popup anchored under the action bar. The popup either hands the file to another app with
 * ACTION_VIEW or copies it to the public folder on a background task, showing a progress dialog
 * until the task reports back.
 */
package com.youdao.note.activity2;

import android.app.ActionBar;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import com.youdao.corp.R;
import com.youdao.note.activity2.delegate.EditNoteActionBarDelegate;
import com.youdao.note.task.LocalTask;
import com.youdao.note.ui.PopUpWindow;
import com.youdao.note.utils.L;
import com.youdao.note.utils.StringUtils;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.image.ImageUtils;
import com.youdao.note.utils.io.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class ImageViewActivity extends LockableActivity {
    
    /**
     * Spinner laid over the image while no file exists at mImagePath; stays null when onCreate
     * finishes early for lack of storage.
     */
    private View mLoading;
    
    private ImageView mScaleView;
    /**
     * Built lazily on the first tap of the more item and kept, so later taps toggle this same
     * popup between shown and dismissed.
     */
    private TopMenuPopUpWindow mTopMenu;
    private String mImagePath;
    /**
     * Used as the suffix of the saved copy's name and as the source of the extension for the MIME
     * lookup when opening externally.
     */
    private String mImageName;

    /**
     * Storage can be unmounted while the screen is open, so this is checked again on each menu tap
     * and before each save, not only in onCreate.
     */
    private boolean hasSdCard() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before super.onCreate and setContentView. Overlay mode
        // draws the image under the action bar, so hiding the bar does not resize the image.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_image);

        mScaleView = (ImageView) findViewById(R.id.scale_gallery);

        if (!hasSdCard()) {
            UIUtilities.showToast(this, R.string.please_check_sdcard);
            finish();
        } else {
            mImageName = getIntent().getStringExtra("imgName");
            mImagePath = getIntent().getStringExtra("imgPath");
            getActionBar().setDisplayHomeAsUpEnabled(true);
            // Half-see-through bar background, so the image stays visible under the overlaid bar.
            getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.subtransparent_action_bar));
            getActionBar().setTitle(null);
            mLoading = findViewById(R.id.loading);
            mScaleView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleFullScreen();
                }
            });
            // Runs only on the storage-present branch, after mLoading and the extras are set,
            // because it reads both.
            updateCenterView();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ab_save_image_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts true, so with no storage any item, including Up, is consumed after the toast and
        // nothing else happens.
        boolean isHandled = true;
        if (!hasSdCard()) {
            UIUtilities.showToast(this, R.string.please_check_sdcard);
        } else if (R.id.menu_more == item.getItemId()) {
            if (mTopMenu == null) {
                View menuLayout = LayoutInflater.from(this).inflate(R.layout.ori_image_menu, null);
                // Receives the action bar so the vertical offset can be worked out from the bar's
                // height when the popup is shown.
                mTopMenu = new TopMenuPopUpWindow(menuLayout, mScaleView, getActionBar());
            }
            if (mTopMenu.isShowing()) {
                mTopMenu.dismiss();
            } else {
                mTopMenu.show();
            }
        } else {
            // Other items, such as Up from setDisplayHomeAsUpEnabled, fall through to the
            // superclass.
            isHandled = super.onOptionsItemSelected(item);
        }
        return isHandled;
    }
    
    private void saveCurrentImage() {
        if (!hasSdCard()) {
            UIUtilities.showToast(this, R.string.please_check_sdcard);
            return;
        }
        // Checked before the progress dialog appears, so a missing source never leaves a dialog
        // open.
        boolean isExist = FileUtils.exist(mImagePath);
        if (!isExist) {
            UIUtilities.showToast(this, R.string.ydocfile_already_not_exist);
            return;
        }
        // Dismissed again in both onFailed and onSucceed, so the dialog closes whatever the task's
        // outcome.
        showDialog(EditNoteActionBarDelegate.SavingNoteDialog.class);
        LocalTask<Void, Boolean> task = new LocalTask<Void, Boolean>() {
            @Override
            protected Boolean onExecute() throws Exception {
                // The destination name is the current time string, then "_", then the original
                // name. For "a.jpg" that gives "<time>_a.jpg" in the public folder.
                String path = mYNote.getPublicDir() + File.separator + StringUtils.currentTimeStr() + "_" + mImageName;
                FileUtils.copyFile(mImagePath, path);
                // Registers the copy with the media store so gallery apps can list it.
                ImageUtils.addImageToMedia(ImageViewActivity.this, path);
                return true;
            }
            @Override
            protected void onFailed(Exception e) {
                // The toast and the log happen only when an exception object is passed. The
                // dismiss below runs either way.
                if (e != null) {
                    UIUtilities.showToast(ImageViewActivity.this, R.string.ydocfile_save_failed);                
                    L.e(this, "Save image failed", e);
                }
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

    /**
     * Hides or shows the action bar depending on its current state. On API 14 and up it also dims
     * the system bars while the bar is hidden and restores them before the bar is shown again.
     */
    private void toggleFullScreen() {
        if (getActionBar().isShowing()) {
            getActionBar().hide();
            // The system UI visibility flags used here exist only from API 14, so older devices
            // just hide the action bar.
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
    }

    private void updateCenterView() {
        if (mScaleView != null) {
            updateImage();
        }
        // The image is decoded before this check. A missing file therefore shows the default
        // bitmap under the spinner.
        boolean isOriFileExist = FileUtils.exist(mImagePath);
        if (mLoading != null) {
            if (!isOriFileExist) {
                mLoading.setVisibility(View.VISIBLE);
                mLoading.bringToFront();
            } else {
                mLoading.setVisibility(View.GONE);
            }
            // Offline, the spinner is hidden whatever the file state, so it never spins with no
            // way to finish.
            if (!mYNote.isNetworkAvailable()) {
                mLoading.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Decodes the file at the size computed from the path. For ".png" or ".PNG" names (not mixed
     * case such as ".Png"), it draws the bitmap onto an opaque white ARGB_8888 copy, so
     * transparent areas show white. The default bitmap is used when decoding fails or the file is
     * not found.
     */
    private void updateImage() {
        Bitmap bm = null;
        try {
            final ImageUtils.Size size = ImageUtils.Size.computeSize(mImagePath);
            bm = ImageUtils.getBitmapFromUri(mImagePath, size.width, size.height, true);
            if (bm != null && mImagePath != null) {
                if (mImagePath.endsWith(".PNG") || mImagePath.endsWith(".png")) {
                    Bitmap newbm = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
                    newbm.eraseColor(Color.WHITE);
                    Canvas canvas = new Canvas(newbm);  
                    Paint paint = new Paint();  
                    paint.setAntiAlias(true);
                    canvas.drawBitmap(bm, 0, 0, paint);
                    bm = newbm;
                }
            }
        } catch (FileNotFoundException e) {
            L.e(this, "load image failed", e);
        }
        // Covers both a FileNotFoundException and a decode that returns null.
        if (bm == null) {
            bm = ImageUtils.getDefaultBitmap();
        }
        mScaleView.setImageBitmap(bm);
    }
    
    /**
     * Popup pinned top-right, holding the open-externally and save actions. It works on the outer
     * activity's path and name fields.
     */
    private class TopMenuPopUpWindow extends PopUpWindow<PopUpWindowOffsetContext> {

        /**
         * Extra pixels added below the action bar's height when placing the popup.
         */
        private static final int GAP = 42;
        
        public TopMenuPopUpWindow(View contentView, View parent, ActionBar actionBar) {
            super(contentView, parent, new PopUpWindowOffsetContext(actionBar), Gravity.TOP | Gravity.RIGHT);
        }

        @Override
        protected void initListener(View contentView) {
            contentView.findViewById(R.id.menu_open).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    File file = new File(mImagePath);
                    // If the file has gone, the click only dismisses the popup.
                    if (file != null && file.exists()) {
                        Uri uri = Uri.fromFile(file);
                        try {
                            URLDecoder.decode(uri.toString(), "utf8");
                        } catch (UnsupportedEncodingException e1) {
                            e1.printStackTrace();
                            return;
                        }
                        Intent iOpenLocalFile = new Intent();
                        iOpenLocalFile.setAction(android.content.Intent.ACTION_VIEW);

                        // The type comes from the display name, not from the path. An extension
                        // MimeTypeMap does not know yields a null type in the intent.
                        String type = FileUtils.getFileExtension(mImageName);
                        String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(type);
                        iOpenLocalFile.setDataAndType(uri, mimetype); 
                        try {
                            // With no app able to view the type, the user gets a toast instead of
                            // a crash.
                            startActivity(iOpenLocalFile);
                        } catch (ActivityNotFoundException anfe) {
                            anfe.printStackTrace();
                            UIUtilities.showToast(ImageViewActivity.this, R.string.no_application);
                        }
                    }
                }
            });

            contentView.findViewById(R.id.menu_save).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The popup closes first, so it does not stay over the saving dialog.
                    dismiss();
                    saveCurrentImage();
                }
            });
        }

        @Override
        protected int yOffset(PopUpWindowOffsetContext offsetContext) {
            // Read at display time, so a bar height of 96 px places the popup 138 px from the top.
            return offsetContext.mActionBar.getHeight() + GAP;
        }
        
    }
    
    /**
     * Carries the action bar to the popup's offset calculation. The height is read there, not when
     * the popup is built.
     */
    private class PopUpWindowOffsetContext {
        public final ActionBar mActionBar;
        
        public PopUpWindowOffsetContext(ActionBar actionBar) {
            mActionBar = actionBar;
        }
    }
    
}
