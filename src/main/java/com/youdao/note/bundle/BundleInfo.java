/*
 * Loads the bundled app's configuration from the properties asset bundle/bundle.info. Its entries
 * are copied into public fields: preference keys, log parameter names, the install action, the
 * package and asset file names, and whether to send install logs. All fields are filled once in
 * the constructor. isLoaded tells whether loading finished without an exception, and AppBundle
 * checks it before using any field.
 */
package com.youdao.note.bundle;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.InputStream;
import java.util.Properties;

public class BundleInfo extends Properties {
    private static final long serialVersionUID = -4156457034082661112L;

    public String mActionToInstall;
    public String mBundleAppPkg;
    public String mBundleAppFileName;

    public String mLogGuideSpKey;
    public String mLogInstallSpKey;
    public String mLogNotInstallSpKey;
    public String mGuideStatusLogParamkey;
    public String mGuideCheckStatusLogParamKey;
    public String mGuideStatusSpkey;
    public String mGuideCheckStatusSpKey;
    public boolean mSendInstallLog;

    private Context mContext;
    private static final String BUNDLE_FILE_ASSET_PATH = "bundle/bundle.info";

    private static final String KEY_LOG_GUIDE = "key_log_guide";
    private static final String KEY_LOG_INSTALL = "key_log_install";
    private static final String KEY_LOG_NOT_INSTALL = "key_log_not_install";
    private static final String KEY_GUIDE_STATUS_LOG_PARAM = "key_guide_status_param";
    private static final String KEY_GUIDE_CHECK_STATUS_LOG_PARAM = "key_guide_check_status_param";
    private static final String KEY_GUIDE_STATUS = "key_guide_status";
    private static final String KEY_GUIDE_CHECK_STATUS = "key_guide_check_status";
    private static final String KEY_ACTION_TO_INSTALL = "key_action_to_install";
    private static final String KEY_BUNDLE_APP_PKG = "key_bundle_app_pkg";
    private static final String KEY_BUNDLE_APP_FILE_NAME = "key_bundle_app_file_name";
    private static final String KEY_SEND_INSTALL_LOG = "key_send_install_log";

    /**
     * Becomes true only after every field is assigned; any exception leaves it false, and fields
     * not yet reached stay null.
     */
    private boolean mLoaded = false;

    public BundleInfo(Context context) {
        mContext = context;
        readFromAsset();
    }

    private void readFromAsset() {
        AssetManager am = mContext.getAssets();

        try {
            InputStream is = am.open(BUNDLE_FILE_ASSET_PATH);
            // load parses key=value entries into this Properties object itself, so the getProperty
            // calls below read directly from it.
            load(is);
            is.close();
            // Keys missing from the asset become an empty string rather than null.
            mLogGuideSpKey = getProperty(KEY_LOG_GUIDE, "");
            mLogInstallSpKey = getProperty(KEY_LOG_INSTALL, "");
            mLogNotInstallSpKey = getProperty(KEY_LOG_NOT_INSTALL, "");
            mGuideStatusLogParamkey = getProperty(KEY_GUIDE_STATUS_LOG_PARAM, "");
            mGuideCheckStatusLogParamKey = getProperty(KEY_GUIDE_CHECK_STATUS_LOG_PARAM, "");
            mGuideStatusSpkey = getProperty(KEY_GUIDE_STATUS, "");
            mGuideCheckStatusSpKey = getProperty(KEY_GUIDE_CHECK_STATUS, "");
            mActionToInstall = getProperty(KEY_ACTION_TO_INSTALL, "");
            mBundleAppPkg = getProperty(KEY_BUNDLE_APP_PKG, "");
            mBundleAppFileName = getProperty(KEY_BUNDLE_APP_FILE_NAME, "");
            try {
                // parseBoolean returns true only for "true", ignoring case; any other value, such
                // as "yes", gives false.
                mSendInstallLog = Boolean.parseBoolean(getProperty(KEY_SEND_INSTALL_LOG, "false"));
            } catch (Exception e) {
                mSendInstallLog = false;
            }

            mLoaded = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isLoaded() {
        return mLoaded;
    }
}
