/*
 * Shares an image from a note through the image share dialog inherited from YDocImageSharer, and
 * changes only the Weibo path. shareImageForNote records the note id, clears the cached meta and
 * opens the dialog. When Weibo is picked, onWBShare loads the note meta and publishes the note to
 * get a link. It then hands a bundle with the link, thumbnail, summary and note id to a
 * WeiboShareTransferer. The transferer is kept in a field so activity results and destroy calls
 * can be forwarded to it.
 */
package com.youdao.note.share;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.youdao.corp.R;
import com.youdao.note.activity2.YNoteActivity;
import com.youdao.note.data.AuthMeta;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.data.PublishShareResult;
import com.youdao.note.fragment.YNoteFragment;
import com.youdao.note.task.network.PublishShareTask;
import com.youdao.note.utils.StringUtils;
import com.youdao.note.utils.YDocDialogUtils;
import com.youdao.note.utils.image.ImageUtils;
import com.youdao.note.utils.note.YdocUtils;

/**
 * 分享笔记中的图片，微博分享时先发布笔记获取链接~
 */
public class YDocImageForNoteSharer extends YDocImageSharer implements ShareSchema {

    private static final int SUMMARY_MAX_LEN = 60;
    private static final int TITLE_MAX_LEN = 20;
    /**
     * Id of the note whose image is being shared; set by shareImageForNote and used by onWBShare
     * to look up mNoteMeta.
     */
    private String mNoteId;
    private NoteMeta mNoteMeta;
    /**
     * Created anew for each Weibo share and kept so onModuleResult and onDestory reach the most
     * recent one.
     */
    private WeiboShareTransferer mWBTransferer;

    public YDocImageForNoteSharer(YNoteActivity ynoteActivity) {
        super(ynoteActivity);
    }

    public YDocImageForNoteSharer(YNoteFragment ynoteFragment) {
        super(ynoteFragment);
    }

    @Override
    protected void onWBShare() {
        // With no cached meta and either no note id or an id that resolves to no meta, the Weibo
        // share ends silently before any loading dialog appears.
        if (mNoteMeta == null) {
            if (mNoteId != null) {
                // The meta is looked up only while mNoteMeta is null; shareImageForNote clears it
                // for each share.
                mNoteMeta = mYNote.getDataSource().getNoteMetaById(mNoteId);
            } else {
                return;
            }

            if (mNoteMeta == null) {
                return;
            }
        }
        // The loading dialog stays up while the publish request runs and is dismissed first thing
        // in its callback.
        YDocDialogUtils.showLoadingDialog(getYNoteActivity());
        // convertShareTypeToPublishType maps the Weibo share type to VALUE_TO_TSINA.
        getNoteUrl(SHARE_TYPE.SHARE_TYPE_SINA_WB, new PublishShareTask.PublishShareRequestCallback() {
            @Override
            public void onPublishShareFinished(PublishShareResult result) {
                YDocDialogUtils.dismissLoadingDialog(getYNoteActivity());
                //title summary
                final String noteTitle = YdocUtils.getShowingNoteTitleInViewOrEditPage(mNoteMeta.getTitle());
                final String description = mNoteMeta.getSummary();
                Bundle bundle = new Bundle();
                bundle.putString("bundle_url", result.getUrl());
                bundle.putInt("bundle_from", WB_BUNDLE_CONSTS.FROM_COMMON);
                bundle.putByteArray("bundle_thumbnail", ImageUtils.getSnapshotBytes(mThumbnail));
                bundle.putString("bundle_text", description);
                // A Bundle keeps one value per key, so this replaces the FROM_COMMON value put
                // above and the transferer receives FROM_NOTE.
                bundle.putInt("bundle_from", WB_BUNDLE_CONSTS.FROM_NOTE);
                bundle.putString("bundle_note_id", mNoteMeta.getNoteId());
                bundle.putBoolean("bundle_is_group", false);
                mWBTransferer = new WeiboShareTransferer(YDocImageForNoteSharer.this);
                mWBTransferer.transfer(bundle, new WeiboShareTransferer.ShortUrlTextGenerator() {
                    @Override
                    public String generate(String shortUrl) {
                        // Builds the post as 【title】summary, a space, the short link, a space and
                        // the share_from_ynote string. The title is limited to TITLE_MAX_LEN (20)
                        // and the summary to SUMMARY_MAX_LEN (60) through
                        // StringUtils.ellipsizeTextMax.
                        String title = StringUtils.ellipsizeTextMax(noteTitle, TITLE_MAX_LEN);
                        String text = StringUtils.ellipsizeTextMax(description, SUMMARY_MAX_LEN);
                        return "【" + title + "】" + text + " " + shortUrl + " "
                                + mContext.getResources().getString(R.string.share_from_ynote);
                    }
                }, AuthMeta.TYPE_SINA);
            }
        });
    }

    private void getNoteUrl(int shareType, PublishShareTask.PublishShareRequestCallback callback) {
        // Asks the task manager to publish mNoteMeta, passing both the share type and its mapped
        // publish target; the callback receives the result whose URL goes into the bundle.
        mYNote.getTaskManager().publishShare(mNoteMeta, shareType, callback,
                convertShareTypeToPublishType(shareType), null);
    }

    public void shareImageForNote(String noteId, String imageUrl, Bitmap thumbnail) {
        mNoteId = noteId;
        // Clearing the meta makes onWBShare load it for the new note id instead of reusing the
        // previous note's meta.
        mNoteMeta = null;
        super.shareImageUrl(imageUrl, thumbnail);
    }

    @Override
    protected void initDialogFragment() {
        super.initDialogFragment();
    }

    @Override
    protected void onModuleResult(int requestCode, int resultCode, Intent data) {
        // The transferer sees the result first; the base handler below runs in every case.
        if (mWBTransferer != null) {
            if (!mWBTransferer.onActivityResult(requestCode, resultCode, data)) {
            }
        }
        super.onModuleResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestory() {
        if (mWBTransferer != null) {
            mWBTransferer.onDestory();
        }
        super.onDestory();
    }
}
