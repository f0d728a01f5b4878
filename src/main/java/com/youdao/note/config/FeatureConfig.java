/*
 * Loads feature switches from the bundled asset features.info as Java properties and copies them
 * into public boolean fields while the object is being constructed. Each key is parsed with
 * Boolean.valueOf, so any value other than "true" (case-insensitive) reads as false, and a missing
 * key takes the per-key default given in readFromAsset. If opening or parsing the asset throws,
 * initDefaultValues assigns every flag instead. The two default sets are not the same: a missing
 * app_recommend_switch key yields false, while an unreadable asset yields true.
 */
package com.youdao.note.config;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.InputStream;
import java.util.Properties;

/**
 * Extending Properties lets load and getProperty work on this object directly, and the parsed
 * key-value pairs remain readable after construction.
 */
public class FeatureConfig extends Properties {

    private static final long serialVersionUID = 2372045762394344683L;

    private static final String FEATURES_FILE_ASSET_PATH = "features.info";
    private static final String KEY_ADD_COOPERATION_SHORTCUT = "key_add_cooperation_shortcut";

    private static final String KEY_ENABLE_APP_RECOMMEND = "app_recommend_switch";

    private static final String KEY_ENABLE_NOS = "enable_nos";

    /**
     * These initial values are always overwritten, because readFromAsset assigns all fourteen
     * flags on both its success path and its failure path.
     */
    public boolean mAddCooperationShortcut;
    public boolean mEnableAppRecommend = true;
    public boolean mEnableNOS = false;

    private static final String KEY_APP_UPDATE = "key_app_update";
    public boolean mAppUpdate = true;

    private static final String KEY_PREMIUM = "key_premium";
    public boolean mPremium = true;

    private static final String KEY_AD = "key_ad";
    public boolean mAd = true;

    private static final String KEY_SPLASH = "key_splash";
    public boolean mSplash = true;

    private static final String KEY_TRIAL = "key_trial";
    public boolean mTrial = true;

    private static final String KEY_WARNING_DIALOG = "key_warning";
    public boolean mWarning = false;

    private static final String KEY_MORE_WAY_TO_LOGIN = "more_way_to_login";
    public boolean mMoreWayToLogin = true;

    private static final String KEY_APP_SCORE = "app_score";
    public boolean mAppScore = true;

    private static final String KEY_CORP_INTRODUCE = "corp_introduce";
    public boolean mCorpIntroduce = true;

    private static final String KEY_SHOW_SSL_WARNING = "show_ssl_warning";
    public boolean mShowSslWarning = false;

    private static final String KEY_NETEASE_EXCHANGE = "key_netease_exchange";
    public boolean mNeteaseExchange = false;

    private static final String KEY_USE_SCAN_TEXT = "key_use_scan_text";

    private Context mContext;

    public FeatureConfig(Context ctx) {
        super();
        this.mContext = ctx;
        // Runs inside the constructor, so every flag is set before the object is handed to the
        // caller; the context is needed only for this asset read.
        readFromAsset();
    }

    private void readFromAsset() {
        AssetManager asset = mContext.getAssets();
        try {
            // Any failure while opening or loading the asset jumps to the outer catch, which
            // applies initDefaultValues.
            InputStream is = asset.open(FEATURES_FILE_ASSET_PATH);
            load(is);
            is.close();
            try {
                // The second argument of getProperty applies only when the key is absent; a file
                // containing just key_ad=true gives mAd true and mSplash false.
                mAddCooperationShortcut = Boolean.valueOf(getProperty(KEY_ADD_COOPERATION_SHORTCUT, "false"));
                mEnableAppRecommend = Boolean.valueOf(getProperty(KEY_ENABLE_APP_RECOMMEND, "false"));
                mEnableNOS = Boolean.valueOf(getProperty(KEY_ENABLE_NOS, "false"));

                mAppUpdate = Boolean.valueOf(getProperty(KEY_APP_UPDATE, "true"));
                mPremium = Boolean.valueOf(getProperty(KEY_PREMIUM, "true"));
                mAd = Boolean.valueOf(getProperty(KEY_AD, "false"));
                mSplash = Boolean.valueOf(getProperty(KEY_SPLASH, "false"));
                mTrial = Boolean.valueOf(getProperty(KEY_TRIAL, "true"));
                mWarning = Boolean.valueOf(getProperty(KEY_WARNING_DIALOG, "false"));
                mMoreWayToLogin = Boolean.valueOf(getProperty(KEY_MORE_WAY_TO_LOGIN, "true"));
                mAppScore = Boolean.valueOf(getProperty(KEY_APP_SCORE, "true"));
                mCorpIntroduce = Boolean.valueOf(getProperty(KEY_CORP_INTRODUCE, "true"));
                mShowSslWarning = Boolean.valueOf(getProperty(KEY_SHOW_SSL_WARNING, "false"));
                mNeteaseExchange = Boolean.valueOf(getProperty(KEY_NETEASE_EXCHANGE, "false"));
            } catch (Exception e) {
                // An exception part-way through resets every flag, including those already read
                // from the file.
                initDefaultValues();
            }
        } catch (Exception e) {
            initDefaultValues();
        }
    }

    /**
     * 设置Flag默认值
     */
    private void initDefaultValues() {
        // Used only when the asset cannot be read or parsed. Here mAddCooperationShortcut and
        // mEnableAppRecommend are true, whereas a readable file that lacks those keys leaves them
        // false.
        mAddCooperationShortcut = true;
        mEnableAppRecommend = true;
        mEnableNOS = false;

        mAppUpdate = true;
        mPremium = true;
        mAd = false;
        mSplash = false;
        mTrial = true;
        mWarning = false;
        mMoreWayToLogin = true;
        mAppScore = true;
        mCorpIntroduce = true;
        mShowSslWarning = false;
        mNeteaseExchange = false;
    }
}
