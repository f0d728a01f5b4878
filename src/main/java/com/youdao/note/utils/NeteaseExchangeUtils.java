/*
 * Builds encrypted report messages for an app-exchange program and triggers a one-time activation
 * report. Each public get...Msg method puts its fields into a JSON object together with a device
 * identifier from getDevicesId, then passes the JSON text through encrypt. encrypt uses AES in ECB
 * mode with PKCS7 padding from the "BC" provider and Base64-encodes the ciphertext. The key is
 * fetched lazily from the application's LogRecorder and cached in sSecretKey for later calls.
 * reportYnoteActiveIfNeed maps the app vendor to a source app id and hands it to the task manager.
 */
package com.youdao.note.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.NeteaseExchangeAppInfo;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class NeteaseExchangeUtils {

    private static final String NAME_SOURCE_APP_ID = "sourceAppId";
    private static final String NAME_DEVICE_UUID = "deviceUuid";
    private static final String NAME_RELATED_APP_ID = "relatedAppId";
    private static final String NAME_IS_UPDATE = "isUpdate";
    private static final String NAME_VERSION = "version";

    /**
     * Fallback device id when no other identifier is found before Android M; isEmulator also
     * treats an IMEI equal to it as a sign of an emulator.
     */
    private static final String DEFAULT_DEVICE_ID = "000000000000000";

    /**
     * Read from the native library on first use, not when the class loads: LogRecorder's native
     * methods may be called only when that library loaded.
     */
    private static String sSecretKey;
    /**
     * Maps the value of getVendor() to the source app id sent on activation; vendors absent from
     * the map get no report.
     */
    private static Map<String, String> mVendorMap = new HashMap<String, String>();
    private static YNoteApplication mYNote = YNoteApplication.getInstance();

    static {
        mVendorMap.put("netease_new_exchange", "YOUR_SOURCE_APP_ID");
    }

    /**
     * Returns Base64 text (NO_WRAP, so no line breaks) of the AES ciphertext, or an empty string
     * if any step throws, for example when the key bytes are not a valid AES key length.
     */
    private static String encrypt(String string) {
        String result = "";
        byte[] encrypted;
        if (sSecretKey == null) {
            sSecretKey = mYNote.getLogRecorder().getKey(9);
        }
        // getBytes() uses the platform default charset, so the key's byte length depends on its
        // characters; AES accepts only 16, 24 or 32 bytes.
        byte[] key = sSecretKey.getBytes();
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding", "BC");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            encrypted = cipher.doFinal(string.getBytes("utf-8"));
            result = new String(Base64.encode(encrypted, Base64.NO_WRAP));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Download message with isUpdate fixed at 0; returns null if a JSON put throws and an empty
     * string if encryption fails.
     */
    public static String getDownloadMsg(NeteaseExchangeAppInfo info) {
        String msg = null;
        JSONObject object = new JSONObject();
        try {
            object.put(NAME_RELATED_APP_ID, info.getAppId());
            object.put(NAME_IS_UPDATE, 0);
            object.put(NAME_VERSION, info.getVersion());
            object.put(NAME_DEVICE_UUID, getDevicesId(mYNote));

            msg = encrypt(object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return msg;
    }

    public static String getInstallMsg(NeteaseExchangeAppInfo info) {
        String msg = null;
        JSONObject object = new JSONObject();
        try {
            object.put(NAME_RELATED_APP_ID, info.getAppId());
            object.put(NAME_VERSION, info.getVersion());
            object.put(NAME_DEVICE_UUID, getDevicesId(mYNote));

            msg = encrypt(object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return msg;
    }

    /**
     * Unlike the other two messages, the id goes under sourceAppId and the version is this app's
     * own package version name.
     */
    public static String getActiveMsg(String appId) {
        String msg = null;
        JSONObject object = new JSONObject();
        try {
            object.put(NAME_SOURCE_APP_ID, appId);
            object.put(NAME_VERSION, mYNote.getPackageVersionName());
            object.put(NAME_DEVICE_UUID, getDevicesId(mYNote));

            msg = encrypt(object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return msg;
    }

    private static String getSourceAppId() {
        String vendor = mYNote.getVendor();
        return mVendorMap.containsKey(vendor) ? mVendorMap.get(vendor) : null;
    }

    public static void reportYnoteActiveIfNeed() {
        if (!mYNote.isYnoteActiveInNeteaseExchange() && mYNote.isFullLicense()
                && mYNote.isNetworkAvailable()) {
            // The flag is set before the vendor lookup, so a vendor without a mapping is also
            // marked active and later calls make no further attempt; the report task is queued
            // only when a mapping exists.
            mYNote.setYnoteActiveInNeteaseExchange(true);
            String appId = getSourceAppId();
            if (appId != null) {
                mYNote.getTaskManager().neteaseExchangeActiveReport(appId);
            }
        }
    }

    /**
     * Before Android M, tries IMEI, then Wi-Fi MAC address, then ANDROID_ID (skipped when the
     * device looks like an emulator), then DEFAULT_DEVICE_ID; each step runs only if the previous
     * result is null or empty. From M on, the composite id from getDeviceIdUpM is used.
     */
    private static String getDevicesId(Context context) {
        String result;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            result = getIMEI(context);
            if (TextUtils.isEmpty(result)) {
                result = getMac(context);
                if (TextUtils.isEmpty(result)) {
                    if (!isEmulator(context)) {
                        result = getAndroidId(context);
                    }
                    if (TextUtils.isEmpty(result)) {
                        result = DEFAULT_DEVICE_ID;
                    }
                }
            }
        } else {
            result = getDeviceIdUpM(context);
        }
        return result;
    }

    /**
     * Joins two tabs, ANDROID_ID, a tab and the build serial, then Base64-encodes and URL-encodes
     * the text. For ANDROID_ID "abc" and serial "XY" the input is "\t\tabc\tXY"; any '+', '/' or
     * '=' in the Base64 output becomes %2B, %2F or %3D.
     */
    private synchronized static String getDeviceIdUpM(Context context) {
        String separator = "\t";

        String serial = "";
        // Always true on the M+ path that calls this method; Build.SERIAL may still be null, hence
        // the next check.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            serial = Build.SERIAL;
        }
        if (serial == null) {
            serial = "";
        }
        serial = serial.trim();
        if (serial.length() > 20) {
            serial = serial.substring(0, 20);
        }

        // A null ANDROID_ID is concatenated as the text "null".
        String id = separator + separator + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)
                + separator + serial;
        // getBytes() and the one-argument URLEncoder.encode both use the platform default charset.
        id = Base64.encodeToString(id.getBytes(), Base64.NO_WRAP);
        id = URLEncoder.encode(id);
        return id;
    }

    /**
     * Any exception yields null, which callers treat like an empty IMEI.
     */
    private static String getIMEI(Context context) {
        String result = null;
        try {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            result = tm.getDeviceId();
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Returns an empty string if anything throws; getMacAddress may itself return null, which the
     * caller's isEmpty check also covers.
     */
    private static String getMac(Context context) {
        String result = "";
        try {
            WifiManager wifi = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            result = info.getMacAddress();
        } catch (Exception e) {
        }
        return result;
    }

    private static String getAndroidId(Context context) {
        String result = "";
        try {
            result = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Reports an emulator when the IMEI equals DEFAULT_DEVICE_ID, the model is "sdk" or
     * "google_sdk", or the brand is "generic", names compared case-insensitively; the IMEI is read
     * again rather than reused from getDevicesId.
     */
    private static boolean isEmulator(Context context) {
        String imei = getIMEI(context);
        if (DEFAULT_DEVICE_ID.equals(imei)) {
            return true;
        }
        if (Build.MODEL.equalsIgnoreCase("sdk")) {
            return true;
        }
        if (Build.MODEL.equalsIgnoreCase("google_sdk")) {
            return true;
        }
        if (Build.BRAND.equalsIgnoreCase("generic")) {
            return true;
        }
        return false;
    }
}
