/*
 * Offers an image URL and thumbnail to third-party apps through a ThirdPartyShareDialogFragment
 * with its QR, link and more options turned off. shareImageUrl stores the URL and thumbnail,
 * attaches the listener and shows the dialog. The listener dismisses the dialog and passes the
 * chosen share type to a per-platform method that reads those stored fields. Weibo is an empty
 * hook here for subclasses to fill. convertShareTypeToPublishType maps dialog share types to
 * publish targets for callers that publish content.
 */
package com.youdao.note.share;

import android.graphics.Bitmap;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.YNoteActivity;
import com.youdao.note.fragment.YNoteFragment;
import com.youdao.note.logic.AbsLogicModule;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.social.QQUtils;
import com.youdao.note.utils.social.WXUtils;
import com.youdao.note.utils.social.YXUtils;

/**
 * 分享图片url～
 */
public class YDocImageSharer extends AbsLogicModule implements ShareSchema {
    protected YNoteApplication mYNote = YNoteApplication.getInstance();
    protected ThirdPartyShareDialogFragment mDialogFragment;
    /**
     * mImageUrl and mThumbnail hold the current share's input; shareImageUrl writes them before
     * the dialog opens, and the platform handlers read them.
     */
    protected String mImageUrl;
    protected Bitmap mThumbnail;

    public YDocImageSharer(YNoteActivity ynoteActivity) {
        super(ynoteActivity);
        initDialogFragment();
    }

    public YDocImageSharer(YNoteFragment ynoteFragment) {
        super(ynoteFragment);
        initDialogFragment();
    }

    /**
     * Runs from both constructors, so a subclass override executes before that subclass's own
     * constructor body; the dialog is only created if this base version runs.
     */
    protected void initDialogFragment() {
        mDialogFragment = new ThirdPartyShareDialogFragment();
        mDialogFragment.setQREnable(false);
        mDialogFragment.setLinkEnable(false);
        mDialogFragment.setMoreEnable(false);
    }

    private ThirdPartyShareDialogFragment.ThirdPartyShareListener mListener = new ThirdPartyShareDialogFragment.ThirdPartyShareListener() {
        @Override
        public void onThirdPartyShare(ThirdPartyShareDialogFragment fragment, int shareType) {
            // The dialog is dismissed before dispatching. Other codes are ignored.
            fragment.dismiss();
            // Share types outside these seven cases, such as link or mail, reach default and do
            // nothing.
            switch (shareType) {
                case SHARE_TYPE.SHARE_TYPE_SINA_WB: {
                    onWBShare();
                    break;
                }
                case SHARE_TYPE.SHARE_TYPE_WX_TL: {
                    onWXShare(true);
                    break;
                }
                case SHARE_TYPE.SHARE_TYPE_WX: {
                    onWXShare(false);
                    break;
                }
                case SHARE_TYPE.SHARE_TYPE_QQ: {
                    onQqShare(false);
                    break;
                }
                case SHARE_TYPE.SHARE_TYPE_QQ_ZONE: {
                    onQqShare(true);
                    break;
                }
                case SHARE_TYPE.SHARE_TYPE_YX: {
                    onYXShare(false);
                    break;
                }
                case SHARE_TYPE.SHARE_TYPE_YX_TL: {
                    onYXShare(true);
                    break;
                }
                default:
                    break;
            }
        }

        @Override
        public void onSharePermissionChange(SharePermissionState state) {

        }
    };

    /**
     * Empty in this class, so a Weibo choice does nothing unless a subclass overrides it.
     */
    protected void onWBShare() {

    }

    protected void onYXShare(boolean toTimeLine) {
        // A false result from share shows the Yixin failure toast; a true result shows nothing.
        boolean ret = new YXUtils.YXImageShareRecepter().
            setImageUrl(this.mImageUrl).
            setThumb(this.mThumbnail).
            share(toTimeLine);
        if (!ret) {
            UIUtilities.showToast(getContext(), R.string.yx_share_failed);
        }
    }

    protected void onQqShare(boolean toZone) {
        // QQ receives only the image URL, not the thumbnail; toZone is true for the QQ_ZONE choice
        // and false for a plain QQ share.
        QQUtils.share(mContext, mImageUrl, toZone);
    }

    protected void onWXShare(boolean toTimeLine) {
        boolean ret = new WXUtils.WXImageShareRecepter().
            setImageUrl(this.mImageUrl).
            setThumb(this.mThumbnail).
            share(toTimeLine);
        if (!ret) {
            UIUtilities.showToast(getContext(), R.string.wx_share_failed);
        }
    }

    protected void showImageShareDialog(YNoteActivity noteActivity) {
        // The listener is attached right before each show, so the dialog's choices dispatch back
        // to this sharer.
        mDialogFragment.setThirdPartyShareListener(mListener);
        mDialogFragment.show(noteActivity.getFragmentManager(), ThirdPartyShareDialogFragment.class.getName());
    }

    public void shareImageUrl(String url, Bitmap thumbnail) {
        this.mThumbnail = thumbnail;
        this.mImageUrl = url;
        // The fields are assigned before the dialog is shown, so the handlers it triggers read
        // this URL and thumbnail.
        showImageShareDialog(getYNoteActivity());
    }

    public static TO_VALUE convertShareTypeToPublishType(int shareType) {
        // Types without a case keep the VALUE_TO_WEB default; for example SHARE_TYPE_QQ and
        // SHARE_TYPE_QQ_ZONE have no case and map to VALUE_TO_WEB.
        TO_VALUE type = TO_VALUE.VALUE_TO_WEB;
        switch (shareType) {
            case SHARE_TYPE.SHARE_TYPE_WX:
                type = TO_VALUE.VALUE_TO_WEIXIN;
                break;
            case SHARE_TYPE.SHARE_TYPE_WX_TL:
                type = TO_VALUE.VALUE_TO_WEIXINF;
                break;
            case SHARE_TYPE.SHARE_TYPE_SINA_WB:
                type = TO_VALUE.VALUE_TO_TSINA;
                break;
            case SHARE_TYPE.SHARE_TYPE_QQ_WB:
                type = TO_VALUE.VALUE_TO_WQQ;
                break;
            case SHARE_TYPE.SHARE_TYPE_QRCODE:
                type = TO_VALUE.VALUE_TO_QRCODE;
                break;
            case SHARE_TYPE.SHARE_TYPE_MAIL:
                type = TO_VALUE.VALUE_TO_MAIL;
                break;

            case SHARE_TYPE.SHARE_TYPE_MAIL_MASTER:
                type = TO_VALUE.VALUE_TO_MAILMASTER;
                break;
            case SHARE_TYPE.SHARE_TYPE_YX:
                type = TO_VALUE.VALUE_TO_YIXIN;
                break;
            case SHARE_TYPE.SHARE_TYPE_YX_TL:
                type = TO_VALUE.VALUE_TO_YIXINF;
                break;
            case SHARE_TYPE.SHARE_TYPE_LINK:
                type = TO_VALUE.VALUE_TO_COPY;
                break;
            default:
                break;
        }
        return type;
    }
}
