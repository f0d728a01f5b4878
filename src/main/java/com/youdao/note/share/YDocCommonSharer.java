/*
 * Base module for sharing actions: it configures and shows ThirdPartyShareDialogFragment, and
 * doSharing sends a SharerObject to a handler chosen by its SHARE_TYPE. Most handlers act at once,
 * through the WX, YX or QQ utilities, the system chooser, the clipboard, the QR activity or the
 * mail-master app. The two Weibo types instead build a bundle and hand it to a new
 * WeiboShareTransferer. This class keeps that transferer and passes activity results, destroy and
 * share callbacks on to it. The WX, YX and Weibo handlers recycle object.thumbBitmap, so that
 * bitmap is not usable after those calls.
 */
package com.youdao.note.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.youdao.corp.R;
import com.youdao.note.LogRecorder;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.QRShareActivity;
import com.youdao.note.activity2.ShareToWeiboActivity2;
import com.youdao.note.activity2.YNoteActivity;
import com.youdao.note.data.AuthMeta;
import com.youdao.note.fragment.YNoteFragment;
import com.youdao.note.log.LogReporter;
import com.youdao.note.log.LogType;
import com.youdao.note.logic.AbsLogicModule;
import com.youdao.note.ui.dialog.YDocDialogBuilder;
import com.youdao.note.utils.L;
import com.youdao.note.utils.PkgDownloadUtils;
import com.youdao.note.utils.StringUtils;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.image.ImageUtils;
import com.youdao.note.utils.social.QQUtils;
import com.youdao.note.utils.social.WXUtils;
import com.youdao.note.utils.social.YXUtils;

import im.yixin.sdk.api.IYXAPI;

public abstract class YDocCommonSharer extends AbsLogicModule implements ShareSchema {

    protected YNoteApplication mYNote;
    protected LogRecorder mLogRecorder;
    protected LogReporter mLogReporter;
    protected YNoteActivity mActivity;

    /**
     * Titles and summaries are cut to these lengths by StringUtils.ellipsizeTextMax when the Weibo
     * text is built.
     */
    private static final int TITLE_MAX_LEN = 20;

    // 摘要的最长长度
    private static final int SUMMARY_MAX_LEN = 60;

    private ThirdPartyShareDialogFragment mDialogFragment;
    /**
     * Replaced on every Weibo share; only the latest one receives the forwarded results, callbacks
     * and destroy.
     */
    private WeiboShareTransferer mWBTransferer;
    /**
     * Written to "bundle_from" only for objects with isNotNote; note and folder shares use fixed
     * constants instead. It is changed through setShareFrom.
     */
    private int mShareForm = WB_BUNDLE_CONSTS.FROM_COMMON;
    
    /**
     * The same file name is passed on every Weibo share that carries a big image.
     */
    private static final String TEMP_WB_THUMB_FILE = "TempWbShareThumb.jpg";

    /**
     * Both constructors create the dialog fragment right away, so the setters below can be called
     * before the dialog is shown.
     */
    public YDocCommonSharer(YNoteActivity activity) {
        super(activity);
        mYNote = YNoteApplication.getInstance();
        mLogRecorder = mYNote.getLogRecorder();
        mLogReporter = LogReporter.getInstance();
        initDialogFragment();
    }

    public YDocCommonSharer(YNoteFragment fragment) {
        super(fragment);
        mYNote = YNoteApplication.getInstance();
        mLogRecorder = mYNote.getLogRecorder();
        mLogReporter = LogReporter.getInstance();
        initDialogFragment();
    }

    /**
     * The listener is set before show so the fragment has it from the first click.
     */
    public void showCommonShareDialog(YNoteActivity activity, ThirdPartyShareDialogFragment.ThirdPartyShareListener listener) {
        mDialogFragment.setThirdPartyShareListener(listener);
        mDialogFragment.show(activity.getFragmentManager(), ThirdPartyShareDialogFragment.class.getName());
    }

    /**
     * Maps a share channel to its publish value; for example SHARE_TYPE_LINK gives VALUE_TO_COPY.
     * Unmatched types, such as QQ, QQ zone or more, fall back to VALUE_TO_WEB.
     */
    public static TO_VALUE convertShareTypeToPublishType(int shareType) {
        TO_VALUE value = TO_VALUE.VALUE_TO_WEB;
        switch (shareType) {
        case SHARE_TYPE.SHARE_TYPE_YX:
            value = TO_VALUE.VALUE_TO_YIXIN;
            break;
        case SHARE_TYPE.SHARE_TYPE_YX_TL:
            value = TO_VALUE.VALUE_TO_YIXINF;
            break;
        case SHARE_TYPE.SHARE_TYPE_WX:
            value = TO_VALUE.VALUE_TO_WEIXIN;
            break;
        case SHARE_TYPE.SHARE_TYPE_WX_TL:
            value = TO_VALUE.VALUE_TO_WEIXINF;
            break;
        case SHARE_TYPE.SHARE_TYPE_SINA_WB:
            value = TO_VALUE.VALUE_TO_TSINA;
            break;
        case SHARE_TYPE.SHARE_TYPE_QQ_WB:
            value = TO_VALUE.VALUE_TO_WQQ;
            break;
        case SHARE_TYPE.SHARE_TYPE_MAIL:
            value = TO_VALUE.VALUE_TO_MAIL;
            break;
        case SHARE_TYPE.SHARE_TYPE_LINK:
            value = TO_VALUE.VALUE_TO_COPY;
            break;
        case SHARE_TYPE.SHARE_TYPE_QRCODE:
            value = TO_VALUE.VALUE_TO_QRCODE;
            break;
        case SHARE_TYPE.SHARE_TYPE_MAIL_MASTER:
            value = TO_VALUE.VALUE_TO_MAILMASTER;
            break;
        case SHARE_TYPE.SHARE_TYPE_WPS:
            value = TO_VALUE.VALUE_TO_WPS;
            break;
        default:
        }
        return value;
    }

    /**
     * mActivity is taken from the module's host. Mail stays disabled until setIsMailEnable(true)
     * is called.
     */
    private void initDialogFragment() {
        mActivity = getYNoteActivity();
        mDialogFragment = new ThirdPartyShareDialogFragment();
        mDialogFragment.setMailEnable(false);
    }

    /**
     * This and the setters that follow only forward to the dialog fragment; call them before
     * showCommonShareDialog to change what it offers.
     */
    public void setIsMailEnable(boolean isEnable) {
        mDialogFragment.setMailEnable(isEnable);
    }

    public void setIsCorpEnable(boolean isEnable) {
        mDialogFragment.setCorpEnable(isEnable);
    }

    public void setIsQrEnable(boolean isEnable) {
        mDialogFragment.setQREnable(isEnable);
    }

    public void setIsLongImageEnable(boolean isEnable) {
        mDialogFragment.setLongImageEnable(isEnable);
    }

    public void setIsMailMasterEnable(boolean isEnable) {
        mDialogFragment.setMailMasterEnable(isEnable);
    }

    public void setSharePermissionSetting(SharePermissionState state) {
        mDialogFragment.setPermissionSetting(state);
    }

    public void setShowCollabView(boolean isShow) {
        mDialogFragment.setShowCollabView(isShow);
    }

    public void setShowCommentView(boolean isShow) {
        mDialogFragment.setShowCommentView(isShow);
    }

    public void setShowSearchView(boolean isShow) {
        mDialogFragment.setShowSearchView(isShow);
    }

    public void setModifyPermissionEnable(boolean modifyPermissionEnable) {
        mDialogFragment.setModifyPermissionEnable(modifyPermissionEnable);
    }

    public void setWpsEnable(boolean isWpsEnable) {
        mDialogFragment.setWpsEnable(isWpsEnable);
    }

    public void updateSharePermissionSetting(SharePermissionState state) {
        mDialogFragment.updatePermissionSetting(state);
    }

    public void setTitle(String title, Drawable drawable) {
        mDialogFragment.setTitle(title, drawable);
    }

    public void setShareFrom(int shareForm) {
        this.mShareForm = shareForm;
    }
    
    /**
     * Timeline variants of YX and WX pass true. Types with no case here, including SHARE_TYPE_MAIL
     * and SHARE_TYPE_WPS, do nothing.
     */
    public void doSharing(final SharerObject object, int type) {
        switch (type) {
            case SHARE_TYPE.SHARE_TYPE_YX_TL:
                onYXShare(object, true);
                break;
            case SHARE_TYPE.SHARE_TYPE_YX:
                onYXShare(object, false);
                break;
            case SHARE_TYPE.SHARE_TYPE_WX:
                onWXShare(object, false);
                break;
            case SHARE_TYPE.SHARE_TYPE_WX_TL:
                onWXShare(object, true);
                break;
            case SHARE_TYPE.SHARE_TYPE_SINA_WB:
                onWBShare(object, SHARE_TYPE.SHARE_TYPE_SINA_WB);
                break;
            case SHARE_TYPE.SHARE_TYPE_QQ_WB:
                onWBShare(object, SHARE_TYPE.SHARE_TYPE_QQ_WB);
                break;
            case SHARE_TYPE.SHARE_TYPE_LINK:
                onLinkShare(object);
                break;
            case SHARE_TYPE.SHARE_TYPE_MAIL_MASTER:
                onMailMasterShare(object);
                break;
            case SHARE_TYPE.SHARE_TYPE_MORE:
                onMoreShare(object);
                break;
            case SHARE_TYPE.SHARE_TYPE_QQ:
                onQqShare(object, false);
                break;
            case SHARE_TYPE.SHARE_TYPE_QQ_ZONE:
                onQqShare(object, true);
                break;
            case SHARE_TYPE.SHARE_TYPE_QRCODE:
                onQRCodeShare(object);
                break;
            default:
                break;
        }
    }
    
    /**
     * Without a thumbnail the WX share is not tried and the failure toast is shown. The original
     * is recycled only when scaling made a new bitmap, because createScaledBitmap can return the
     * source itself when it is already 100x100, and recycling it would also destroy thumbBmp.
     */
    private void onWXShare(final SharerObject object, boolean isTL) {
        boolean success = false;
        if (object.thumbBitmap != null) {
            Bitmap thumbBmp = Bitmap.createScaledBitmap(object.thumbBitmap, 100, 100,
                    true);
            if (thumbBmp != object.thumbBitmap) {
                object.thumbBitmap.recycle();
            }
            WXUtils.WXShareReceptor receptor = new WXUtils.WXShareReceptor().setUrl(object.url)
                    .setTitle(object.title).setDescription(object.description)
                    .setThumbData(ImageUtils.getSnapshotBytes(thumbBmp))
                    .setDomain(object.domain);
            // No share statistic is recorded for WX here, unlike for YX.
            success = receptor.share(isTL);
            thumbBmp.recycle();
            System.gc();
        }
        if (!success) {
            UIUtilities.showToast(getContext(), R.string.wx_share_failed);
        }
    }

    private void onYXShare(final SharerObject object, boolean isTL) {
        // The YX share is tried even without a thumbnail, and the bitmap is recycled afterwards
        // whether or not the share worked.
        boolean success = new YXUtils.YXShareReceptor().setUrl(object.url).setTitle(object.title)
                .setDescription(object.description)
                .setThumbData(ImageUtils.getSnapshotBytes(object.thumbBitmap))
                .share(isTL);
        if (object.thumbBitmap != null) {
            object.thumbBitmap.recycle();
            System.gc();
        }
        IYXAPI api = YXUtils.getIYXAPI();
        // A failure with the app installed shows the share-failed toast; a missing app shows the
        // not-installed toast; a success with the app installed shows no toast.
        if (!success && api.isYXAppInstalled()) {
            UIUtilities.showToast(getContext(), R.string.yx_share_failed);
        } else if (!api.isYXAppInstalled()) {
            UIUtilities.showToast(getContext(), R.string.yx_not_installed);
        }
        // Statistics count only successful YX shares.
        if (success) {
            recordShareStat(object.domain);
        }
    }
    
    /**
     * Domain 0 counts a note share and 1 a file share; any other value records nothing.
     * WeiboShareTransferer uses the same mapping for Sina.
     */
    private void recordShareStat(int domain) {
        if (domain == 0) {
            mLogRecorder.addTime("SharenoteTimes");
            mLogReporter.addLog(LogType.ACTION, "Sharenote");
        } else if (domain == 1) {
            mLogRecorder.addTime("SharefileTimes");
            mLogReporter.addLog(LogType.ACTION, "Sharefile");
        }
    }
    
    /**
     * The whole QQ share is left to QQUtils, and no statistic is recorded here.
     */
    private void onQqShare(final SharerObject object, boolean isZone) {
        QQUtils.share(mContext, object, isZone);
    }
    
    /**
     * The statistic is recorded as soon as startActivity returns, meaning a target exists, not
     * that the share finished. With no target, the ActivityNotFoundException is only logged and no
     * toast is shown.
     */
    private void onMoreShare(final SharerObject object) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, object.title);
        intent.putExtra(Intent.EXTRA_TEXT, object.url);
        intent.setType("text/plain");
        try {
            startActivity(intent);
            recordShareStat(object.domain);
        } catch (ActivityNotFoundException e) {
            L.e(this, e.toString());
        }
    }

    private void onLinkShare(final SharerObject object) {
        copyLink(object);
    }
    
    /**
     * Puts only the URL on the clipboard as plain text and then confirms with a toast.
     */
    private void copyLink(SharerObject object) {
        @SuppressWarnings("deprecation")
        ClipboardManager cbm = (ClipboardManager) mActivity
                .getSystemService(Context.CLIPBOARD_SERVICE);
        cbm.setText(object.url);
        UIUtilities.showToast(mActivity, R.string.hint_copy_link_succeed);
    }

    private void onQRCodeShare(SharerObject object) {
        Intent intent = new Intent(mContext, QRShareActivity.class);
        intent.putExtra("extra_name", object.title);
        intent.putExtra("extra_link", object.url);
        // The flag is true only for a note that does not come from a group.
        intent.putExtra("key_is_from_ydoc", !object.isFromGroup && !object.isNotNote);
        startActivity(intent);
    }

    private void onMailMasterShare(SharerObject object) {
        // Three outcomes: if the mail-master package is missing, the install dialog shows; if its
        // version code is below 98, the update dialog shows; otherwise the title and HTML content
        // are sent through its custom send-note action.
        if (!PkgDownloadUtils.isPackageInstalled("com.netease.mail")) {
            showInstallMailMasterDialog();
        } else if (PkgDownloadUtils.getVersionCode("com.netease.mail") < 98) {
            showUpdateMailMasterDialog();
        } else {
            Intent intent_note = new Intent("com.netease.mail.action.SEND_NOTE");
            intent_note.putExtra(Intent.EXTRA_SUBJECT, object.title);
            intent_note.putExtra(Intent.EXTRA_HTML_TEXT, object.content);
            startActivity(intent_note);
        }
    }


    /**
     * The positive buttons of this dialog and the update dialog open the same download page
     * through sendUrl; cancel only closes the dialog.
     */
    private void showInstallMailMasterDialog() {
        new YDocDialogBuilder(mContext).setTitle(R.string.dialog_install_mail_master)
                .setMessage(R.string.dialog_install_mail_master_toast)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mYNote.sendUrl((Activity)mContext, "http://mail.163.com/dashi/dlpro.html?from=mail15");
                    }
                }).show(getYNoteActivity().getFragmentManager());
    }

    private void showUpdateMailMasterDialog() {
        new YDocDialogBuilder(mContext).setMessage(R.string.dialog_update_mail_master_toast)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.btn_mail_master_update, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mYNote.sendUrl((Activity)mContext, "http://mail.163.com/dashi/dlpro.html?from=mail15");
                    }
                }).show(getYNoteActivity().getFragmentManager());
    }
    
    /**
     * Only the two Weibo types map to an auth type; any other type leaves authType null and
     * nothing happens.
     */
    private void onWBShare(final SharerObject object, int type) {
        String authType = null;
        switch (type) {
        case SHARE_TYPE.SHARE_TYPE_SINA_WB:
            authType = AuthMeta.TYPE_SINA;
            break;
        case SHARE_TYPE.SHARE_TYPE_QQ_WB:
            authType = AuthMeta.TYPE_WQQ;
            break;
        default:
        }
        if (authType != null) {
            Bundle bundle = new Bundle();
            bundle.putString("bundle_url", object.url);
            bundle.putInt("bundle_from", WB_BUNDLE_CONSTS.FROM_COMMON);

            // 直接把原图传给微博
            if (object.isNotNote || object.isDirectory) {
                if (object.thumbBitmap != null) {
                    String bigimg_file = ShareToWeiboActivity2.storeThumbnailInTempFile(ImageUtils.getSnapshotBytes(object.thumbBitmap), TEMP_WB_THUMB_FILE);
                    bundle.putString("bundle_bigimg_file", bigimg_file);
                }
            }

            // This must come after the temp-file step, because the bitmap is recycled here.
            if (object.thumbBitmap != null) {
                bundle.putByteArray("bundle_thumbnail", ImageUtils.getSnapshotBytes(object.thumbBitmap));
                object.thumbBitmap.recycle();
            }
            // The description is only the fallback text; the generator replaces it once the short
            // link arrives.
            bundle.putString("bundle_text", object.description);
            // Sets the final "bundle_from", overwriting the default: isNotNote gives mShareForm, a
            // note gives FROM_NOTE plus its id and group flag, and a directory gives FROM_FOLDER.
            if (object.isNotNote) {
                bundle.putInt("bundle_from", mShareForm);
            } else {
                if (!object.isDirectory) {
                    bundle.putInt("bundle_from", WB_BUNDLE_CONSTS.FROM_NOTE);
                    bundle.putString("bundle_note_id", object.id);
                    bundle.putBoolean("bundle_is_group", object.isFromGroup);
                } else {
                    bundle.putInt("bundle_from", WB_BUNDLE_CONSTS.FROM_FOLDER);
                }
            }
            // The transferer takes this module as its parent. Its domain is set before transfer so
            // that a Sina success records the right statistic.
            mWBTransferer = new WeiboShareTransferer(this);
            mWBTransferer.setDomain(object.domain);
            mWBTransferer.transfer(bundle, new WeiboShareTransferer.ShortUrlTextGenerator() {
                @Override
                public String generate(String shortUrl) {
                    String title = StringUtils.ellipsizeTextMax(object.title, TITLE_MAX_LEN);
                    String brief = StringUtils.ellipsizeTextMax(object.description, SUMMARY_MAX_LEN);
                    return "【" + title + "】" + brief + " " + shortUrl + " " + mContext.getResources().getString(R.string.share_from_ynote);
                }
            }, authType);
        }
    }
    
    @Override
    protected void onModuleResult(int requestCode, int resultCode, Intent data) {
        // Results go to the transferer so its login step can go on to the short-link request, and
        // then always on to the base module.
        if (mWBTransferer != null) {
            if (mWBTransferer.onActivityResult(requestCode, resultCode, data)) {
            }
        }
        super.onModuleResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestory() {
        // Destroying the transferer cancels any pending short-link request and closes its loading
        // dialog.
        if (mWBTransferer != null) {
            mWBTransferer.onDestory();
        }
        super.onDestory();
    }
    
    /**
     * The host forwards the Sina share result intent here; before any Weibo share there is no
     * transferer, so the intent is only logged.
     */
    public void handleShareCallback(Intent intent) {
        if (mWBTransferer == null) {
            L.w(this, "WBTransfer is null");
        } else {
            mWBTransferer.handleShareCallback(intent);
        }
    }
}
