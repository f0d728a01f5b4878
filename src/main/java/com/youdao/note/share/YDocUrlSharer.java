/*
 * Shares a web link with a title and description through the common share dialog of
 * YDocCommonSharer. shareUrl opens the dialog with a listener that holds the link data. When a
 * platform is picked, the listener builds a SharerObject and asks the caller's
 * IYDocLinkSharerListener for a thumbnail sized for that platform. It then reports the choice
 * through onShareDone and passes the object to doSharing.
 */
package com.youdao.note.share;

import android.graphics.Bitmap;

import com.youdao.corp.R;
import com.youdao.note.activity2.YNoteActivity;
import com.youdao.note.fragment.YNoteFragment;

/**
 * 分享链接～
 */
public class YDocUrlSharer extends YDocCommonSharer {

    /**
     * Thumbnail size requested for every platform except WeChat chat and timeline, which use the
     * 100 by 100 size below.
     */
    private static final int THUMBNAIL_WIDTH = 200;
    private static final int THUMBNAIL_HEIGHT = 200;
    private static final int WX_THUMBNAIL_WIDTH = 100;
    private static final int WX_THUMBNAIL_HEIGHT = 100;

    private IYDocLinkSharerListener mIYDocLinkSharerListener;

    public YDocUrlSharer(YNoteActivity ynoteActivity, IYDocLinkSharerListener ydocLinkSharerListener) {
        super(ynoteActivity);
        mIYDocLinkSharerListener = ydocLinkSharerListener;
    }

    public YDocUrlSharer(YNoteFragment ynoteFragment, IYDocLinkSharerListener ydocLinkSharerListener) {
        super(ynoteFragment);
        mIYDocLinkSharerListener = ydocLinkSharerListener;
    }

    public void shareUrl(String url, String title, String desc) {
        // A null url or title ends the call without showing a dialog; a null desc is passed on as
        // is.
        if (url == null || title == null) {
            return;
        }
        setTitle(title, null);
        showCommonShareDialog(getYNoteActivity(), new YDocUrlShareListener(url, title, desc));
    }

    public interface IYDocLinkSharerListener {
        Bitmap getThumbnail(int width, int height);

        void onShareDone(int shareType);
    }

    private class YDocUrlShareListener implements ThirdPartyShareDialogFragment.ThirdPartyShareListener {
        private String mUrl;
        private String mTitle;
        private String mDescription;

        public YDocUrlShareListener(String url, String title, String desc) {
            mUrl = url;
            mTitle = title;
            mDescription = desc;
        }

        @Override
        public void onThirdPartyShare(ThirdPartyShareDialogFragment fragment, int shareType) {
            fragment.dismiss();
            SharerObject object = new SharerObject();
            object.url = mUrl;
            object.title = mTitle;
            object.description = mDescription;
            object.isNotNote = true;
            // content is the default_group_invite string filled with the current user's name and
            // the link.
            object.content = String.format(mYNote.getString(R.string.default_group_invite),
                    mYNote.getUserName(), object.url);
            // With no listener, no thumbnail is set and onShareDone is not called, but doSharing
            // still runs.
            if (mIYDocLinkSharerListener != null) {
                // 微信分享使用较小的缩略图
                if (shareType == SHARE_TYPE.SHARE_TYPE_WX || shareType == SHARE_TYPE.SHARE_TYPE_WX_TL) {
                    object.thumbBitmap = mIYDocLinkSharerListener.getThumbnail(
                            WX_THUMBNAIL_WIDTH, WX_THUMBNAIL_HEIGHT);
                } else {
                    object.thumbBitmap = mIYDocLinkSharerListener.getThumbnail(
                            THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT);
                }

                // onShareDone fires before doSharing starts, so it reports the chosen type, not a
                // completed share.
                mIYDocLinkSharerListener.onShareDone(shareType);
            }
            doSharing(object, shareType);
        }

        @Override
        public void onSharePermissionChange(SharePermissionState state) {

        }
    }

}
