/*
 * Tracks which one-time data upgrade has been applied by storing an upgrade point version string
 * in Configs. checkIndex maps the stored point, or the app version before the upgrade, to an
 * index. updateDataIfNeed runs the step for an index below the latest and records the point, while
 * needUpdateData only asks.
 */
package com.youdao.note.utils;

import android.text.TextUtils;

import com.youdao.note.YNoteApplication;
import com.youdao.note.datasource.Configs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public class DataUpgradeUtils {
    /**
     * Maps a version string to an upgrade point index; iteration follows put order, which must
     * rise with version for the lookup in checkIndex.
     */
    private static LinkedHashMap<String, Integer> sVersionMapWithUpgradePoint = null;

    static {
        sVersionMapWithUpgradePoint = new LinkedHashMap<String, Integer>();
        sVersionMapWithUpgradePoint.put("1.2.0", 1);
    }

    private static final String sLatestUpdatePoint = "1.2.0";
    /**
     * Index of the newest point; any index at or above it means no migration is due.
     */
    private static int sLatestUpdatePointIndex = 1;

    /**
     * Example: a stored "1.2.0" gives 1. With nothing stored and a previous version "1.1.5", the
     * loop finds "1.2.0" greater and returns 1 - 1 = 0, the step that clears credentials. A
     * previous version "1.3", or none, gives 1 and stores "1.2.0" at once; an empty map leaves -1.
     */
    private static int checkIndex(){
        String latestUpdatedPoint = getLatestUpdatedPoint();
        int index = -1;
        if(sVersionMapWithUpgradePoint.containsKey(latestUpdatedPoint)){
            index = sVersionMapWithUpgradePoint.get(latestUpdatedPoint);
        } else {
            if(sVersionMapWithUpgradePoint.size() > 0){
                String lastAppVersion = YNoteApplication.getInstance().getLastAppVersionBeforeUpgrade();
                if(!TextUtils.isEmpty(lastAppVersion)){
                    //比最后一个升级点还老的版本
                    if(compareVersions(lastAppVersion, sLatestUpdatePoint) < 0){
                        Set<String> points = sVersionMapWithUpgradePoint.keySet();
                        for(String point : points){
                            if(compareVersions(lastAppVersion, point) < 0){
                                index = sVersionMapWithUpgradePoint.get(point) - 1;
                                break;
                            }
                        }
                    } else {
                        //全新安装或者无需要升级，更新点设为最新，不用再执行数据升级
                        index = sLatestUpdatePointIndex;
                    }
                } else {
                    //全新安装或者无需要升级，更新点设为最新，不用再执行数据升级
                    index = sLatestUpdatePointIndex;
                }
                if(index >= sLatestUpdatePointIndex){
                    updateUpdatedPoint(sLatestUpdatePoint);
                }
            }
        }

        return index;
    }

    /**
     * Compares part by part, treating missing parts as 0, so "1.2" equals "1.2.0" and "1.10" is
     * greater than "1.9".
     */
    private static int compareVersions(String a, String b){
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for(int i = 0; i < Math.max(pa.length, pb.length); i++){
            long na = i < pa.length ? leadingNumber(pa[i]) : 0;
            long nb = i < pb.length ? leadingNumber(pb[i]) : 0;
            if(na != nb){
                return na < nb ? -1 : 1;
            }
        }
        return 0;
    }

    /**
     * Reads leading digits only, so "0beta" gives 0 and "3rc1" gives 3; the loop stops once n
     * reaches Integer.MAX_VALUE, and a long holds the last multiply without overflow.
     */
    private static long leadingNumber(String part){
        long n = 0;
        for(int i = 0; i < part.length() && Character.isDigit(part.charAt(i)) && n < Integer.MAX_VALUE; i++){
            n = n * 10 + (part.charAt(i) - '0');
        }
        return n;
    }

    public static boolean needUpdateData(){
        int index = checkIndex();
        return index < sLatestUpdatePointIndex;
    }

    /**
     * Synchronized so two callers cannot run the same migration at once.
     */
    public synchronized static void updateDataIfNeed(){
        int index = checkIndex();
        if(index < sLatestUpdatePointIndex) {
            YNoteApplication app = YNoteApplication.getInstance();
            List<String> updatedPoints = new ArrayList<String>(sVersionMapWithUpgradePoint.keySet());
            switch(index) {
                case 0:

                    //清空身份验证相关数据, 升级点为1.2.0
                    app.setDeviceId("");
                    app.setYNotePc("");
                    app.setYNoteSession("");

                    // The point is recorded only after the credentials are cleared, so a failure
                    // before it leaves the migration due on the next call.
                    updateUpdatedPoint(updatedPoints.get(0));
                    break;
                default:
                    break;
            }
        }
    }

    public static void markAsUpdated(){
        updateUpdatedPoint(sLatestUpdatePoint);
    }

    public static String getLatestUpdatedPoint(){
        String point = Configs.getInstance().getString("corp_data_latest_update_version", "");
        return point;
    }

    public static void updateUpdatedPoint(String pointVersion){
        Configs.getInstance().set("corp_data_latest_update_version", pointVersion);
    }

    /**
     * Reads a flag kept in Configs under a fixed key; it defaults to false.
     */
    public static boolean needForceIncreaseServerFolderVersion(){
        return Configs.getInstance().getBoolean("NEED_FORCE_PULL_DATA_AFTER_YDOC_DATA_UPGRADE", false);
    }

    public static void setForceIncreaseServerFolderVersion(boolean force){
        Configs.getInstance().set("NEED_FORCE_PULL_DATA_AFTER_YDOC_DATA_UPGRADE", force);
    }
}
