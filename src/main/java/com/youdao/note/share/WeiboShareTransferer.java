/*
 * Turns a share bundle holding a long link into a Weibo post that carries a short link. transfer
 * stores the bundle and the text generator, then prepareAuthInfo looks up saved auth for the given
 * type. If that auth is missing or a token refresh is due, it starts SsoLoginActivity for a
 * result, and onModuleResult saves the returned login before going on. convertToShortUrl asks the
 * matching service for a short link behind a loading dialog. startShareToWeiboActivity then
 * rewrites the bundle and either posts through the Sina helper or opens ShareToWeiboActivity2, and
 * afterwards clears the per-transfer state.
 */
package com.youdao.note.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.ActivityConsts;
import com.youdao.note.activity2.ShareToWeiboActivity2;
import com.youdao.note.activity2.SsoLoginActivity;
import com.youdao.note.data.AuthMeta;
import com.youdao.note.data.LoginResult;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.fragment.FeedbackFragment;
import com.youdao.note.fragment.YNoteFragment;
import com.youdao.note.log.LogReporter;
import com.youdao.note.log.LogType;
import com.youdao.note.logic.AbsLogicModule;
import com.youdao.note.task.TaskManager;
import com.youdao.note.task.network.GetSinaShortUrlTask;
import com.youdao.note.task.network.GetWqqShortUrlTask;
import com.youdao.note.task.network.base.BaseHttpRequest;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.social.SinaSsoUtils;
import com.youdao.note.utils.social.WqqSsoUtils;

public class WeiboShareTransferer extends AbsLogicModule implements ShareSchema.WB_BUNDLE_CONSTS {
    /**
     * Sentinel request code meaning the type matched neither Sina nor QQ Weibo, so no login screen
     * is started.
     */
    private static final int INVALID_CODE = 324424;

    private final DataSource mDataSource = YNoteApplication.getInstance().getDataSource();
    private final TaskManager mTaskmManager = YNoteApplication.getInstance().getTaskManager();

    /**
     * Pending short-link request, kept so onDestory can cancel it; both request callbacks set it
     * back to null when they finish.
     */
    private BaseHttpRequest<?> mShortUrlTask;
    private SinaSsoUtils.ShareHelper  mShareHelper;
    /**
     * Chooses which statistic a successful Sina share records: 0 counts a note share, 1 a file
     * share, and -1 (the default) or any other value records nothing.
     */
    private int mDomain = -1;

    /**
     * The URL, bundle and generator below hold one transfer's state: transfer sets them and
     * cleanTransfer drops them after the hand-off.
     */
    private String mShareUrl;
    private Bundle mBundle;
    private ShortUrlTextGenerator mGenerator;

    /**
     * Called once with the short link after it arrives; the returned string replaces "bundle_text"
     * in the share bundle.
     */
    public static interface ShortUrlTextGenerator {
        public String generate(String shortUrl);
    }

    public int getDomain() {
        return mDomain;
    }

    public void setDomain(int domain) {
        this.mDomain = domain;
    }

    public WeiboShareTransferer(YNoteFragment fragment) {
        super(fragment);
        init();
    }

    public WeiboShareTransferer(AbsLogicModule parent) {
        super(parent);
        init();
    }

    /**
     * Both constructors call this, so mShareHelper is never null once a transferer exists and
     * handleShareCallback can always forward to it.
     */
    private void init() {
        mShareHelper = new SinaSsoUtils.ShareHelper(getYNoteActivity());
    }

    /**
     * Only the per-transfer references are dropped; the helper and mDomain stay, so the same
     * instance can run another transfer.
     */
    private void cleanTransfer() {
        mBundle = null;
        mShareUrl = null;
        mGenerator = null;
    }

    @Override
    public void onDestory() {
        // Cancels a short-link request still in flight and closes the loading dialog it opened, so
        // the host is not left showing a spinner when the module is destroyed.
        if (mShortUrlTask != null) {
            mShortUrlTask.cancel();
            mShortUrlTask = null;
        }
        getYNoteActivity().dismissDialog(FeedbackFragment.LoadingDialog.class);
        super.onDestory();
    }
    
    /**
     * The host must pass the Sina share result intent here; the helper then fires the success,
     * failure or cancel callbacks set up in startShareToWeiboActivity.
     */
    public void handleShareCallback(Intent intent) {
        mShareHelper.doResultIntent(intent);
    }

    /**
     * A null bundle only stores the generator and stops; a bundle with no "bundle_url" stops
     * before any auth check. type is an AuthMeta type string such as TYPE_SINA or TYPE_WQQ.
     */
    public void transfer(Bundle bundle, ShortUrlTextGenerator generator, String type) {
        mBundle = bundle;
        mGenerator = generator;
        if (mBundle != null) {
            mShareUrl = mBundle.getString("bundle_url");
            if (mShareUrl == null) {
                return;
            }
            // 检验微博认证是否有效
            prepareAuthInfo(type);
        }
    }

    private void prepareAuthInfo(String type) {
        AuthMeta authMeta = mDataSource.getAuthMetaByType(type);
        // Login is forced even when auth is saved if the app reports that a token refresh is
        // needed.
        if (authMeta == null || YNoteApplication.getInstance().isNeedRefreshToken()) {
            int requestCode = INVALID_CODE;
            int loginMode = 0;
            if (AuthMeta.TYPE_WQQ.equals(type)) {
                requestCode = ActivityConsts.REQUEST_CODE.QQ_WEIBO_AUTH;
                loginMode = LoginResult.MODE_QQ_WEIBO;
            } else if (AuthMeta.TYPE_SINA.equals(type)) {
                requestCode = ActivityConsts.REQUEST_CODE.SINA_AUTH;
                loginMode = LoginResult.MODE_SINA;
            }
            // An unknown type ends here with no login and no share, and no message is shown.
            if (requestCode != INVALID_CODE) {
                Intent intent = new Intent(getContext(), SsoLoginActivity.class);
                intent.putExtra("bundle_login_mode", loginMode);
                // These extras ask the login screen only to verify the account, not to change the
                // app's logged-in state.
                intent.putExtra("is_just_verify", true);
                intent.putExtra("is_modify_login_status", false);
                startActivityForResult(intent, requestCode);
            }
        } else {
            // With valid saved auth the login step is skipped and the flow goes straight to
            // shortening the link.
            convertToShortUrl(authMeta);
        }
    }
    
    @Override
    protected void onModuleResult(int requestCode, int resultCode, Intent data) {
        // Both auth request codes share one branch because the returned LoginResult's own mode,
        // not the request code, decides which saver runs.
        switch (requestCode) {
        case ActivityConsts.REQUEST_CODE.SINA_AUTH:
        case ActivityConsts.REQUEST_CODE.QQ_WEIBO_AUTH:
            if (Activity.RESULT_OK == resultCode && data != null) {
                LoginResult result = (LoginResult) data.getSerializableExtra("logininfo");
                switch (result.getLoginMode()) {
                case LoginResult.MODE_SINA:
                    // Saving the result returns the AuthMeta that convertToShortUrl reads its
                    // token from, and a later transfer finds it through getAuthMetaByType.
                    convertToShortUrl(SinaSsoUtils.saveLoginResultToDB(result, mDataSource));
                    break;
                case LoginResult.MODE_QQ_WEIBO:
                    convertToShortUrl(WqqSsoUtils.saveLoginResultToDB(result, mDataSource));
                    break;
                default:
                    break;
                }
            }
            break;
        default:
            break;
        }
        // Every result, handled or not, is still passed to the base module.
        super.onModuleResult(requestCode, resultCode, data);
    }

    /**
     * Only Sina and QQ Weibo auth start a request; any other type does nothing and no dialog is
     * shown.
     */
    private void convertToShortUrl(final AuthMeta authMeta) {
        String type = authMeta.getType();
        // The Sina request needs only the access token, while the QQ Weibo request also needs the
        // app key and the open id.
        if (AuthMeta.TYPE_SINA.equals(type)) {
            getYNoteActivity().showDialog(FeedbackFragment.LoadingDialog.class);
            mShortUrlTask = mTaskmManager.getSinaShortUrl(
                    authMeta.getAccessToken(), mShareUrl, 
                    new GetSinaShortUrlTask.GetSinaShortUrlRequestCallback() {
                        @Override
                        public void onGetSinaShortUrlFinished(String shortUrl) {
                            // The dialog is dismissed and the task reference cleared on every
                            // outcome; a null short link means failure, so a toast is shown and
                            // nothing is shared.
                            getYNoteActivity().dismissDialog(FeedbackFragment.LoadingDialog.class);
                            mShortUrlTask = null;
                            if (shortUrl == null) {
                                UIUtilities.showToast(getContext(), R.string.generating_short_link_failed);
                            } else {
                                startShareToWeiboActivity(shortUrl, authMeta);
                            }
                        }
                });
        } else if (AuthMeta.TYPE_WQQ.equals(type)) {
            getYNoteActivity().showDialog(FeedbackFragment.LoadingDialog.class);
            mShortUrlTask = mTaskmManager.getWqqShortUrl(
                    WqqSsoUtils.APP_KEY, authMeta.getAccessToken(),
                    authMeta.getOpenId(), mShareUrl, 
                    new GetWqqShortUrlTask.GetWqqShortUrlRequestCallback() {
                        @Override
                        public void onWqqShortUrlFinished(String shortUrl) {
                            getYNoteActivity().dismissDialog(FeedbackFragment.LoadingDialog.class);
                            mShortUrlTask = null;
                            if (shortUrl == null) {
                                UIUtilities.showToast(getContext(), R.string.generating_short_link_failed);
                            } else {
                                startShareToWeiboActivity(shortUrl, authMeta);
                            }
                        }
                });
        }
    }

    private void startShareToWeiboActivity(String shortUrl, AuthMeta authMeta) {
        // Overwrites the long link so that both the compose activity and the generated text carry
        // the short one.
        mBundle.putString("bundle_url", shortUrl);

        // Without a generator, "bundle_text" keeps whatever text the caller put in the bundle.
        if (mGenerator != null) {
            String text = mGenerator.generate(shortUrl);
            mBundle.putString("bundle_text", text);
        }

        mBundle.putString("bundle_authtype", authMeta.getType());

        // Sina posts go through the helper with the text and an optional big image path, and the
        // result comes back later through handleShareCallback; any other type opens the compose
        // activity with the whole bundle.
        if (AuthMeta.TYPE_SINA.equals(mBundle.getString("bundle_authtype"))) {
            mShareHelper.shareMsg(mBundle.getString("bundle_text"), mBundle.getString("bundle_bigimg_file"), new SinaSsoUtils.SinaWBShareCallback() {
                
                @Override
                public void onShareSuccess() {
                    if (mDomain == 0) {
                        YNoteApplication.getInstance().getLogRecorder().addTime("SharenoteTimes");
                        LogReporter.getInstance().addLog(LogType.ACTION, "Sharenote");
                    } else if (mDomain == 1) {
                        YNoteApplication.getInstance().getLogRecorder().addTime("SharefileTimes");
                        LogReporter.getInstance().addLog(LogType.ACTION, "Sharefile");
                    }
                    UIUtilities.showToast(mContext, R.string.sina_share_succeed);
                }
                
                @Override
                public void onShareFailed() {
                    UIUtilities.showToast(mContext, R.string.sina_share_failed);
                }
                
                @Override
                public void onShareCancel() {
                    // do nothing
                }
            });
        } else {
            Intent intent = new Intent(getContext(), ShareToWeiboActivity2.class);
            intent.putExtras(mBundle);
            startActivity(intent);
        }

        // Cleanup runs right after the hand-off; the Sina callbacks use only mDomain and mContext,
        // which survive it.
        cleanTransfer();
    }
}
