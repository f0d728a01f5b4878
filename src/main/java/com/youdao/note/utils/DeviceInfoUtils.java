/*
 * Static device helpers. It detects vendor system builds by checking whether a system property is
 * non-empty, reads free external storage, ranks the device by CPU core count and heap limit, and
 * hashes a lock PIN. System properties are read by reflection on android.os.SystemProperties, and
 * any failure is logged and treated as absent.
 */
package com.youdao.note.utils;

import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import java.lang.reflect.Method;

/**
 * 设备信息：系统定制版本、存储空间、性能等级，以及密码锁的摘要。
 */
public class DeviceInfoUtils {

    private static final String KEY_MIUI_VERSION_NAME = "ro.miui.ui.version.name";
    private static final String KEY_EMUI_VERSION = "ro.build.version.emui";

    /** 密码锁只保存数字密码的摘要 */
    public static String genPinCode(int pinCode) {
        // The int is turned into its decimal string before hashing, so a PIN entered as 0123
        // hashes the same as 123.
        return EncryptUtils.md5Digest(String.valueOf(pinCode));
    }

    public static boolean isMIUI() {
        // A null from a failed property read also counts as empty, so the check returns false.
        return !TextUtils.isEmpty(getSystemProperty(KEY_MIUI_VERSION_NAME));
    }

    public static boolean isEMUI() {
        return !TextUtils.isEmpty(getSystemProperty(KEY_EMUI_VERSION));
    }

    /** SD 卡可用空间（字节），无 SD 卡时为 0 */
    public static double getSDcardAvailSize() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return 0;
        }
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Free blocks times block size, e.g. 1,000,000 blocks of 4096 bytes give 4,096,000,000
        // bytes.
        return (double) stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }

    /**
     * 按 CPU 核数与虚拟机可用内存粗分设备等级：high / middle / low
     */
    public static String getDeviceLevel() {
        int cores = Runtime.getRuntime().availableProcessors();
        // maxMemory is this process's heap limit in bytes; integer division turns it into whole
        // megabytes.
        long maxMemoryMb = Runtime.getRuntime().maxMemory() / (1024 * 1024);
        // A tier needs both limits: 8 cores with a 96 MB heap fail the high tier on memory and
        // land in middle.
        if (cores >= 4 && maxMemoryMb >= 128) {
            return "high";
        } else if (cores >= 2 && maxMemoryMb >= 64) {
            return "middle";
        }
        return "low";
    }

    private static String getSystemProperty(String key) {
        try {
            // Any exception, such as a missing class or method or an access failure, falls to the
            // catch below.
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method get = clazz.getMethod("get", String.class);
            return (String) get.invoke(null, key);
        } catch (Exception e) {
            L.e(DeviceInfoUtils.class, "read system property " + key + " failed", e);
            return null;
        }
    }
}
