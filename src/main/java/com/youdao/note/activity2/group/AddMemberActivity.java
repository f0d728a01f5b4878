/*
 * Shows an invite screen for one group. On creation it starts a background task that gets the
 * group's invite link, fetching it synchronously if not yet known, and draws it as a square QR
 * bitmap. Two buttons open member search or the share flow. The link is kept in mGroupLink and
 * shared by the QR task and the share button, so whichever gets it first spares the other a
 * network request. The activity owns the QR bitmap and recycles it in onDestroy after clearing the
 * image view.
 */
package com.youdao.note.activity2.group;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.youdao.corp.R;
import com.youdao.note.activity2.ActivityConsts;
import com.youdao.note.activity2.YNoteActivity;
import com.youdao.note.data.group.Group;
import com.youdao.note.fragment.logic.OpenAuthLogicDeputy;
import com.youdao.note.share.YDocUrlSharer;
import com.youdao.note.task.network.CreateGroupInviteLinkTask;
import com.youdao.note.ui.dialog.YNoteProgressDialog;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.YDocDialogUtils;
import com.youdao.note.utils.image.ImageUtils;

public class AddMemberActivity extends YNoteActivity implements ActivityConsts.INTENT_EXTRA, View.OnClickListener,
        YDocUrlSharer.IYDocLinkSharerListener {

    /**
     * Configured in onCreate with the mail and QR options off and the mail-master option on. It is
     * also handed every onActivityResult so share targets that return a result can complete.
     */
    private YDocUrlSharer mYDocUrlSharer;
    /**
     * Invite URL for mGroup. It stays empty until a CreateGroupInviteLinkTask succeeds, then both
     * the QR task and showShareDialog reuse it.
     */
    private String mGroupLink;
    private OpenAuthLogicDeputy mOAuthDeputy;

    /**
     * Read from the "group" extra. Its getters are called without null checks in the QR task,
     * onClick and showShareDialog, so the caller must supply it.
     */
    private Group mGroup;
    private ImageView qrcodeImage;
    private ProgressBar qrcodePgbar;
    private TextView qrcodeText;
    private Bitmap qrBitmap;
    /**
     * Side lengths of the QR bitmap in pixels. onPreExecute sets both to half the screen width, so
     * the code is square.
     */
    private int QR_WIDTH;
    private int QR_HEIGHT;
    private QrcodeGenerateTask qrTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_member);
        setYNoteTitle(getResources().getString(R.string.add_member));
        findViewById(R.id.search_member).setOnClickListener(this);
        findViewById(R.id.share_group).setOnClickListener(this);
        qrcodeImage = (ImageView) findViewById(R.id.qrcode_image);
        qrcodePgbar = (ProgressBar) findViewById(R.id.qrcode_pgbar);
        qrcodeText = (TextView) findViewById(R.id.qrcode_text);
        if (getIntent() != null) {
            mGroup = (Group) getIntent().getSerializableExtra("group");
        }
        // Started before mYDocUrlSharer is built; the task touches only the QR views, mGroup and
        // mGroupLink.
        qrTask = new QrcodeGenerateTask();
        qrTask.execute();
        mYDocUrlSharer = new YDocUrlSharer(this, this);
        mYDocUrlSharer.setIsMailEnable(false);
        mYDocUrlSharer.setIsQrEnable(false);
        mYDocUrlSharer.setIsMailMasterEnable(true);
    }

    @Override
    public void onDestroy() {/**退出页面的时候停止异步任务**/
        // Only a running task is cancelled; a cancelled AsyncTask does not run onPostExecute, so
        // no views are updated after destruction.
        if (qrTask != null && (qrTask.getStatus() == AsyncTask.Status.RUNNING)) {
            qrTask.cancel(true);
        }
        // The view is cleared before recycle() so it never tries to draw a recycled bitmap.
        qrcodeImage.setImageBitmap(null);
        if (qrBitmap != null) {
            qrBitmap.recycle();
            qrBitmap = null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.search_member:
            Intent intent = new Intent(this, SearchMemberActivity.class);
            intent.putExtra("group", mGroup);
            startActivity(intent);
            break;
        case R.id.share_group:
            if (!mYNote.isNetworkAvailable()) {
                UIUtilities.showToast(this, R.string.network_error);
                return;
            }
            // If the QR task already stored the link, the share dialog opens at once. Otherwise an
            // asynchronous request runs behind a waiting dialog.
            if (TextUtils.isEmpty(mGroupLink)) {
                final YNoteProgressDialog dialog = YDocDialogUtils
                        .createWaitingDialog(this, getResources().getString(R.string.group_link_creating));
                dialog.show();
                CreateGroupInviteLinkTask invitLink = new CreateGroupInviteLinkTask(mGroup.getGroupID()) {

                    @Override
                    protected void onPostExecute(String v) {
                        super.onPostExecute(v);
                        // The waiting dialog is dismissed in the task's completion callback.
                        dialog.dismiss();
                    }

                    @Override
                    protected void onSucceed(String result) {
                        // Caching the link lets later taps open the dialog without another
                        // request.
                        mGroupLink = result;
                        showShareDialog();
                    }

                    @Override
                    protected void onFailed(Exception e) {
                        UIUtilities.showToast(AddMemberActivity.this, R.string.generating_link_failed);
                    }
                };
                invitLink.execute();
            } else {
                showShareDialog();
            }
            break;
        default:
            break;
        }
    }

    private void showShareDialog() {
        String name = mGroup.getGroupName();
        String tmpStr = getResources().getString(R.string.group_share_group_link_title);
        // Both the title and description templates take the group name as their only format
        // argument.
        String title = String.format(tmpStr, name);
        tmpStr = getResources().getString(R.string.group_share_group_link_description);
        String description = String.format(tmpStr, name);
        mYDocUrlSharer.setShareFrom(1);
        mYDocUrlSharer.shareUrl(mGroupLink, title, description);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!mYDocUrlSharer.onActivityResult(requestCode, resultCode, data)) {
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Bitmap getThumbnail(int widht, int height) {
        // Every share uses the app launch icon as its thumbnail, whatever size is requested.
        return ImageUtils.getBitmapFromRes(R.drawable.launch_icon);
    }

    @Override
    public void onShareDone(int from) {

    }

    /**
     * onPreExecute shows the spinner and fixes the size on the UI thread. doInBackground gets the
     * link if missing and encodes it. onPostExecute shows the bitmap or a failure toast.
     */
    class QrcodeGenerateTask extends AsyncTask<Void, Void, Bitmap> {

        @Override
        protected void onPreExecute() {
            qrcodePgbar.setVisibility(View.VISIBLE);
            qrcodeText.setVisibility(View.GONE);
            qrcodeImage.setVisibility(View.GONE);
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            // For a display 1080 px wide this gives a 540 x 540 QR image.
            QR_WIDTH = displayMetrics.widthPixels / 2;
            QR_HEIGHT = displayMetrics.widthPixels / 2;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // 将分享链接地址作为参数传入
            if (TextUtils.isEmpty(mGroupLink)) {
                CreateGroupInviteLinkTask invitLink = new CreateGroupInviteLinkTask(mGroup.getGroupID()) {

                    @Override
                    protected void onPostExecute(String v) {
                        super.onPostExecute(v);
                    }

                    @Override
                    protected void onSucceed(String result) {
                        mGroupLink = result;
                    }

                    @Override
                    protected void onFailed(Exception e) {
                        UIUtilities.showToast(AddMemberActivity.this, R.string.group_hint_copy_link_failed);
                    }
                };
                // syncExecute runs the request on this background thread, so a successful
                // onSucceed stores mGroupLink before the encoding below reads it.
                invitLink.syncExecute();
            }

            // A WriterException leaves bm null, which onPostExecute reports as a failure.
            Bitmap bm = null;
            try {
                bm = ImageUtils.createQrcodeImage(mGroupLink, QR_WIDTH, QR_HEIGHT);
            } catch (WriterException e) {
                e.printStackTrace();
            }
            return bm;
        }

        @Override
        protected void onPostExecute(Bitmap bm) {
            qrcodePgbar.setVisibility(View.GONE);
            // On failure the spinner is hidden while the image and its caption stay hidden.
            if (bm == null) {
                UIUtilities.showToast(AddMemberActivity.this, R.string.group_hint_qrcode_create_failed);
            } else {
                // Kept in a field so onDestroy can recycle it.
                qrBitmap = bm;
                qrcodeText.setVisibility(View.VISIBLE);
                qrcodeImage.setVisibility(View.VISIBLE);
                qrcodeImage.setImageBitmap(bm);
            }
        }
    }
}
