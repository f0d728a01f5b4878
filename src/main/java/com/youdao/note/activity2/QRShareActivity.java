/*
 * Shows a shared item's name, a "shared from" line with the current user's name, and a QR code
 * that encodes the link passed in the intent. The QR bitmap is built off the UI thread by an
 * AsyncTask started at the end of onCreate. Its size comes from the screen width, and it is kept
 * in a field so onDestroy can recycle it. The options menu can save a snapshot of the whole
 * content view, QR code included, to the public directory and register it with the media store.
 */
package com.youdao.note.activity2;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.youdao.corp.R;
import com.youdao.note.data.group.GroupUserMeta;
import com.youdao.note.fragment.logic.OpenAuthLogicDeputy;
import com.youdao.note.utils.StringUtils;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.image.ImageUtils;

import java.io.File;
import java.io.IOException;

public class QRShareActivity extends YNoteActivity implements ActivityConsts.INTENT_EXTRA{
    public static final String KEY_IS_FROM_YODC = "key_is_from_ydoc";

    private ImageView qrcodeImage;
    private ProgressBar qrcodePgbar;
    private View qrcodeText;
    private TextView nameView;
    private TextView shareFromView;

    private Bitmap qrBitmap;
    private QrcodeGenerateTask qrTask;
    private String mFileName;
    /**
     * Set to three quarters of the screen width in onPreExecute on the UI thread, before
     * doInBackground reads it; QR_HEIGHT equals it, so the code is square.
     */
    private int QR_WIDTH;
    private int QR_HEIGHT;
    private String mLink;
    private boolean mIsFromYDoc;
    private OpenAuthLogicDeputy mOAuthDeputy;
    /**
     * Appended to the item name to build the saved file name, so sharing the same name again
     * writes to the same path.
     */
    private static final String FILE_NAME_POSTFIX = "_QRShareFile.jpg";

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_share);
        setYNoteTitle(getString(R.string.qrcode_share_activity_title));
        qrcodeImage = (ImageView) findViewById(R.id.qrcode_image);
        qrcodePgbar = (ProgressBar) findViewById(R.id.qrcode_pgbar);
        nameView = (TextView) findViewById(R.id.file_name);
        shareFromView = (TextView) findViewById(R.id.share_from);
        qrcodeText = findViewById(R.id.qrcode_text);

        Intent intent = getIntent();
        if(intent != null){
            mFileName = intent.getStringExtra("extra_name");
            mLink = intent.getStringExtra("extra_link");
            mIsFromYDoc = intent.getBooleanExtra(KEY_IS_FROM_YODC,false);
            nameView.setText(mFileName);

            // The label's width is only known after layout, so the fitting of the "shared from"
            // text waits for the first global layout pass.
            shareFromView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Prefers the group-user record's name and falls back to the account user name
                    // when no record exists for this user id.
                    GroupUserMeta userMeta = mDataSource.getGroupUserMetaById(mYNote.getUserId_2());
                    String userName = userMeta != null ? userMeta.getName() : mYNote.getUserName();
                    String text = String.format(getString(R.string.qr_share_from), userName);

                    float textWidth = StringUtils.getStringWidth(text, shareFromView);
                    float viewWidth = shareFromView.getWidth();
                    // When the text is too wide, the user name is cut from the end and "..." is
                    // appended. For example, with a 20-character text 200px wide in a 150px view,
                    // w is 10, so ceil(50/10)+3 = 8 characters are removed, capped at the name's
                    // length.
                    if(textWidth > viewWidth){
                        float w = textWidth/text.length();
                        String ellipsis = "...";
                        int ellipsisSize = Math.min((int) Math.ceil((textWidth-viewWidth)/w)+ellipsis.length(), userName.length());
                        String tmp = userName.substring(userName.length() - ellipsisSize,userName.length());
                        // The estimate is then corrected with measured widths: subtract the
                        // removed tail's real width and add the ellipsis width.
                        textWidth -= StringUtils.getStringWidth(tmp,shareFromView);
                        textWidth += StringUtils.getStringWidth(ellipsis, shareFromView); //多减了几个字符
                        userName = userName.substring(0, userName.length() - ellipsisSize);
                        // If the average-width estimate was too small, single characters are
                        // dropped from the end until the text fits or the name is empty.
                        while(textWidth > viewWidth && userName.length() > 0){
                            textWidth -= StringUtils.getStringWidth(userName.substring(userName.length()-1,userName.length()),shareFromView);
                            userName = userName.substring(0,userName.length()-1);
                        }
                        text = String.format(getString(R.string.qr_share_from),userName+ellipsis);
                    }
                    shareFromView.setText(text);

                    // The listener is removed so the fitting runs once. On API 16 and later the
                    // method is removeOnGlobalLayoutListener; older versions only have the
                    // deprecated removeGlobalOnLayoutListener.
                    if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.JELLY_BEAN){
                        shareFromView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }else{
                        shareFromView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            });

        }
        qrTask = new QrcodeGenerateTask();
        qrTask.execute();
    }

    @Override
    public void onDestroy() {
        // Only a task still in RUNNING state is cancelled; a finished task has already handed its
        // bitmap to qrBitmap.
        if(qrTask != null && qrTask.getStatus() == AsyncTask.Status.RUNNING){
            qrTask.cancel(true);
        }
        // The image view is detached from the bitmap before it is recycled, so the view is never
        // left drawing a recycled bitmap.
        qrcodeImage.setImageBitmap(null);
        if(qrBitmap != null){
            qrBitmap.recycle();
            qrBitmap = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.qr_share_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.menu_save_qrcode:
                saveQRImage();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    private void saveQRImage() {
        // Captures the drawing cache of the content root, so the saved image is the whole visible
        // screen content: name, "shared from" line and QR code.
        View decorView = getWindow().getDecorView();
        View root = decorView.findViewById(android.R.id.content);
        root.setDrawingCacheEnabled(true);
        root.buildDrawingCache();
        Bitmap screenShotBitmap = root.getDrawingCache();
        // If no cache bitmap could be built, nothing is saved and no toast is shown.
        if (screenShotBitmap != null && !screenShotBitmap.isRecycled()) {
            try {
                String path = mYNote.getPublicDir() + File.separator + mFileName + FILE_NAME_POSTFIX;
                ImageUtils.saveBitmap(path,screenShotBitmap);
                // The saved file is registered with the media store so it appears in gallery apps;
                // an IOException from saving or registering shows the failure toast instead.
                ImageUtils.addImageToMedia(this,path);
                UIUtilities.showToast(this,R.string.save_image_sucess);
            } catch (IOException e) {
                UIUtilities.showToast(this,R.string.save_image_fail);
            }
        }
    }

    class QrcodeGenerateTask extends AsyncTask<Void, Void, Bitmap>{

        @Override
        protected void onPreExecute() {
            qrcodePgbar.setVisibility(View.VISIBLE);
            qrcodeText.setVisibility(View.GONE);
            qrcodeImage.setVisibility(View.GONE);

            DisplayMetrics dm = getResources().getDisplayMetrics();
            QR_WIDTH = dm.widthPixels * 3 / 4;
            QR_HEIGHT = QR_WIDTH;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // A WriterException from encoding leaves this null, which onPostExecute reports with a
            // toast.
            Bitmap qrcodeImage = null;
            try {
                qrcodeImage = ImageUtils.createQrcodeImage(mLink, QR_WIDTH, QR_HEIGHT);
            } catch (WriterException e) {
                e.printStackTrace();
            }
            return qrcodeImage;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            qrcodePgbar.setVisibility(View.GONE);
            if(bitmap == null){
                UIUtilities.showToast(QRShareActivity.this, R.string.hint_qrcode_create_failed);
            }else{
                // The bitmap is kept in the field only on success, so onDestroy recycles it.
                qrBitmap = bitmap;
                qrcodeText.setVisibility(View.VISIBLE);
                qrcodeImage.setVisibility(View.VISIBLE);
                qrcodeImage.setImageBitmap(bitmap);
            }
        }
    }
}
