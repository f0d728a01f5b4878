/*
 * Holds one splash-screen entry, built either from the server's JSON array or from a flat JSON
 * string saved locally, and decides whether it may be shown. parseServerSplashConfig walks each
 * server entry and its pics, keeps the picture whose resolution list matches the device, and
 * collects the results in a map keyed by sid. toLocalJSONString and parseLocalJSONString
 * round-trip a config through a flat object in which the picture fields sit beside the entry
 * fields and times are stored as milliseconds. The display count, the time window and the ready
 * flag then gate use through isVaild, isActivate and isReady, while update, updateCount and
 * destory change or clean up a stored entry.
 */
package com.youdao.note.data;

import android.text.TextUtils;

import com.youdao.note.utils.L;
import com.youdao.note.utils.StringUtils;

import java.io.File;
import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 启动画面的配置数据 主要是提供服务端的数据封装，以及本地存储之用
 */
public class SplashScreenConfig implements Serializable {
    private static final long serialVersionUID = -354738757570877939L;
    public static final String SID = "sid";
    public static final String START_TIME = "startTime";
    public static final String END_TIME = "endTime";
    public static final String VERSION = "version";
    public static final String COUNT = "count";
    public static final String DURATION = "duration";
    public static final String PICS = "pics";
    public static final String LINK_URL = "linkUrl";
    public static final String URL = "url";
    public static final String BGCOLOR = "bgColor";
    public static final String CHECKSUM = "checkSum";
    public static final String RESOLUTION = "resolution";
    public static final String READY = "ready";
    public static final String THUMB = "thumb";
    public static final String THUMBURL = "thumbUrl";
    public static final String THUMBCHECKSUM = "thumbCheckSum";

    private String sid;
    private long startTime;
    private long endTime;
    private int version;

    /**
     * Starts at -2, which update treats as "no local count yet" and isVaild still accepts as the
     * lowest allowed value; isActivate needs it above zero.
     */
    private int count = -2;
    /**
     * Kept only by a config that is created but never parsed, since both parsers overwrite it with
     * the value they read.
     */
    private long duration = 500L;
    private String linkUrl;
    private String url;
    private String bgColor;
    private String checkSum;
    private String resolution;
    private String thumbUrl;
    private String thumbCheckSum;
    /**
     * Not sent by the server; it is set through setReady and persisted under READY by
     * toLocalJSONString.
     */
    private boolean isReady;

    /**
     * 判断数据有效性 主要是判断是否过期
     *
     * @return true有效，false无效
     */
    public boolean isVaild() {
        // Requires non-null sid, url, checkSum and resolution, an end time strictly after the
        // start time with both at least -1, a non-zero version, a count of at least -2, and an end
        // time that has not passed. For example, startTime 0 with endTime 0 fails even when every
        // other field is set.
        return sid != null
                && startTime >= -1
                && endTime >= -1
                && endTime > startTime
                && version != 0
                && count >= -2
                && url != null
                && checkSum != null
                && resolution != null
                && !isExpired();
    }

    /**
     * 判断数据是否过期，主要检查结束时间
     *
     * @return true过期，false未过期
     */
    public boolean isExpired() {
        // Compares wall-clock milliseconds with endTime, so a config counts as expired from the
        // first millisecond after its end; the start time is not checked here.
        return System.currentTimeMillis() > endTime;
    }

    /**
     * Scans the pics array of one server entry for a resolution string equal to deviceResolution
     * after trimming, and fills a config from the entry and that picture. It returns at once when
     * isVaild passes, and otherwise goes on to later matches. A null entry yields null, and a
     * missing required key throws JSONException to the caller.
     */
    private static SplashScreenConfig getOneServerSplashConfig(
            String deviceResolution, JSONObject oneSplashObject)
            throws JSONException {
        SplashScreenConfig result = null;
        if (oneSplashObject != null) {
            JSONArray picArray = oneSplashObject
                    .getJSONArray(PICS);
            for (int i = 0; i < picArray.length(); i++) {
                JSONObject onePic = picArray.getJSONObject(i);
                JSONArray resolutionArray = onePic
                        .getJSONArray(RESOLUTION);
                for (int j = 0; j < resolutionArray.length(); j++) {
                    String oneResolution = resolutionArray.getString(j);
                    // Only the server value is trimmed, so deviceResolution must already be in the
                    // exact form, e.g. "800*480".
                    if (oneResolution.trim().equals(deviceResolution)) {
                        result = new SplashScreenConfig();
                        //取各项数据
                        result.sid = oneSplashObject.getString(SID).trim();
                        // Times arrive as strings and are stored as milliseconds via
                        // StringUtils.getCSTTimeInMills; the local format keeps these milliseconds
                        // directly.
                        result.startTime = StringUtils
                                .getCSTTimeInMills(oneSplashObject
                                        .getString(START_TIME).trim());
                        result.endTime = StringUtils
                                .getCSTTimeInMills(oneSplashObject
                                        .getString(END_TIME).trim());
                        result.version = oneSplashObject.getInt(VERSION);
                        result.duration = oneSplashObject.getLong(DURATION);
                        result.count = oneSplashObject.getInt(COUNT);
                        result.linkUrl = oneSplashObject.optString(LINK_URL.trim());
                        result.url = onePic.getString(URL.trim());
                        result.bgColor = onePic.optString(BGCOLOR.trim());
                        result.checkSum = onePic.getString(CHECKSUM.trim());
                        result.resolution = deviceResolution.trim();
                        // The thumb block is optional, but when present both thumbUrl and
                        // thumbCheckSum must exist, or a JSONException ends the parse.
                        JSONObject thumbData = oneSplashObject.optJSONObject(THUMB);
                        if (thumbData != null) {
                            result.thumbUrl = thumbData.getString(THUMBURL);
                            result.thumbCheckSum = thumbData.getString(THUMBCHECKSUM);
                        }
                        if (result.isVaild()) {
                            return result;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * 生成数据用的方法 用法类似于BaseData的fromJSONString
     *
     * @param deviceResolution 设备的分辨率
     * @param response         服务器返回的数据
     */
    public static Map<String, SplashScreenConfig> parseServerSplashConfig(String deviceResolution, String response) {
        // The TreeMap keeps entries ordered by sid, and a later entry with the same sid replaces
        // an earlier one.
        Map<String, SplashScreenConfig> result = new TreeMap<String, SplashScreenConfig>();
        if (response != null) {
            // A JSONException in any entry stops the loop but keeps the configs already added, so
            // one bad entry drops every entry after it; a null response returns an empty map.
            try {
                JSONArray responseArray = new JSONArray(response);
                for (int i = 0; i < responseArray.length(); i++) {
                    JSONObject oneObj = responseArray.getJSONObject(i);
                    SplashScreenConfig oneResult = getOneServerSplashConfig(deviceResolution, oneObj);
                    if (oneResult != null) {
                        result.put("" + oneResult.sid, oneResult);
                    }
                }
            } catch (JSONException e) {
                L.e("getServerSplashConfig", e);
            }
        }
        return result;
    }

    public String getSid() {
        return sid;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public int getVersion() {
        return version;
    }

    public int getCount() {
        return count;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public String getUrl() {
        return url;
    }

    public String getBgColor() {
        return bgColor;
    }

    public void setReady(boolean ready) {
        isReady = ready;
    }

    public String getCheckSum() {
        return checkSum;
    }

    public String getResolution() {
        return resolution;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public String getThumbCheckSum() {
        return thumbCheckSum;
    }

    /**
     * 判断版本是否较新
     *
     * @return true较新，false不新
     */
    public boolean newerThan(SplashScreenConfig anotherConfig) {
        // Only this config's version is compared and its own validity is not checked; a null or
        // invalid other config gives false. For example, version 3 against a valid version 2 gives
        // true.
        return anotherConfig != null && anotherConfig.isVaild() && version > anotherConfig.version;
    }

    @Override
    public boolean equals(Object anotherConfig) {
        if (anotherConfig != null && anotherConfig instanceof SplashScreenConfig) {
            SplashScreenConfig anotherSplash = (SplashScreenConfig) anotherConfig;
            // Equality needs both sides valid, so an invalid or expired config is not equal even
            // to itself; after that only the sid is compared.
            return this.isVaild() && anotherSplash.isVaild() && this.sid.equals(anotherSplash.sid);
        }
        return false;
    }

    /**
     * 删除此闪屏所有的文件
     */
    public void destory(String basePath) {
        // Deletes every regular file directly under basePath whose name starts with sid, which
        // covers the names built by getLocalFileName and getThumbLocalFileName. If listFiles
        // returns null, for example because basePath is not a directory, nothing is removed.
        File dir = new File(basePath);
        File[] subFiles = dir.listFiles();
        if (subFiles != null) {
            for (File subFile : subFiles) {
                if (subFile.isFile() && subFile.getName().startsWith(sid)) {
                    subFile.delete();
                }
            }
        }

    }

    public boolean isReady() {
        return isReady;
    }

    public boolean isActivate() {
        long currentTime = System.currentTimeMillis();
        // Active only while the current time lies within startTime to endTime inclusive and at
        // least one display remains. For example, updateCount(-1) on a count of 1 leaves 0 and
        // stops it.
        return currentTime >= startTime && currentTime <= endTime && count > 0;
    }

    /**
     * Flattens the picture fields to the top level and stores the times as milliseconds, the
     * layout parseLocalJSONString expects. Required fields must be non-null for the string to
     * parse back. Returns null if a value cannot be put.
     */
    public String toLocalJSONString() {
        JSONObject obj = new JSONObject();
        String result = null;
        try {
            obj.put(SID, sid);
            obj.put(START_TIME, startTime);
            obj.put(END_TIME, endTime);
            obj.put(VERSION, version);
            obj.put(COUNT, count);
            obj.put(DURATION, duration);
            //此处进pics里面来读了URL，bgcolor,checkSum,resolution这几项。下面从本地读数据时,也从此处读这几项数据
            obj.put(BGCOLOR, bgColor);
            obj.put(CHECKSUM, checkSum);
            obj.put(LINK_URL, linkUrl);
            obj.put(URL, url);
            obj.put(RESOLUTION, resolution);
            obj.put(THUMBURL, thumbUrl);
            obj.put(THUMBCHECKSUM, thumbCheckSum);
            obj.put(READY, isReady);

            result = obj.toString();
        } catch (JSONException e) {
            L.e(this, e);
        }
        return result;
    }

    /**
     * 本地数据转对象
     */
    public static SplashScreenConfig parseLocalJSONString(String jsonString) {
        // Mirrors toLocalJSONString. A missing or mistyped required key makes the catch return
        // null, while optional keys read with optString come back as an empty string rather than
        // null.
        SplashScreenConfig result = null;
        if (!TextUtils.isEmpty(jsonString)) {
            try {
                JSONObject json = new JSONObject(jsonString);
                result = new SplashScreenConfig();
                result.sid = json.getString(SID);
                result.startTime = json.getLong(START_TIME);
                result.endTime = json.getLong(END_TIME);
                result.version = json.getInt(VERSION);
                result.count = json.getInt(COUNT);
                result.duration = json.getLong(DURATION);
                result.linkUrl = json.optString(LINK_URL);
                result.url = json.getString(URL);
                result.bgColor = json.optString(BGCOLOR);
                result.checkSum = json.getString(CHECKSUM);
                result.resolution = json.getString(RESOLUTION);
                result.thumbUrl = json.optString(THUMBURL);
                result.thumbCheckSum = json.optString(THUMBCHECKSUM);
                result.isReady = json.getBoolean(READY);

                result.isVaild();
            } catch (JSONException e) {
                L.e("getFromLocalJSONString", e);
                result = null;
            }
        }
        return result;
    }

    /**
     * Copies the server's schedule and content fields onto a stored config. The local count is
     * replaced only while it still holds the initial -2, so displays counted locally survive a
     * refresh.
     */
    public void update(SplashScreenConfig serverConfig) {
        this.sid = serverConfig.sid;
        this.startTime = serverConfig.startTime;
        this.endTime = serverConfig.endTime;
        this.version = serverConfig.version;
        if (this.count == -2) {
            this.count = serverConfig.count;
        }
        this.duration = serverConfig.duration;
        this.linkUrl = serverConfig.linkUrl;
        this.url = serverConfig.url;
        this.bgColor = serverConfig.bgColor;
        this.resolution = serverConfig.resolution;
        this.thumbUrl = serverConfig.thumbUrl;
    }

    /**
     * The local image name is sid plus the url's extension from its last dot; for example, sid
     * "s1" and a url ending "/a/b.png" give "s1.png".
     */
    public String getLocalFileName() {
        if (sid == null || url == null) {
            return null;
        }
        return sid + url.substring(url.lastIndexOf("."));
    }

    public String getThumbLocalFileName() {
        if (sid == null || thumbUrl == null) {
            return null;
        }
        // The thumbnail name is sid, an underscore and the url's last path segment; for example,
        // "s1" and a url ending "/t.jpg" give "s1_t.jpg".
        return sid + "_" + thumbUrl.substring(thumbUrl.lastIndexOf("/") + 1);
    }


    /**
     * Parses an inline sample for resolution "1197*128", which only the second picture lists, and
     * prints how many configs came back.
     */
    public static void main(String[] args) {
        String testString = "[{" +
                "\"sid\":\"20121022001\"," +
                "\"startTime\":\"2012-11-01T00:00:00\"," +
                "\"endTime\":\"2012-11-02T00:00:00\"," +
                "\"version\":1," +
                "\"count\":123456," +
                "\"pics\":" +
                "[{" +
                "\"url\":\"http://xxxx.com/1.png\"," +
                "\"bgColor\":\"#xxxx\"," +
                "\"checkSum\":\"0123456789\"," +
                "\"resolution\":[\"800*480\",\"854*800\"]" +
                "}," +
                "{" +
                "\"url\":\"http://xxxx.com/ 2.png\"," +
                "\"bgcolor\":\"#xxxx\"," +
                "\"checkSum\":\"0123456789\"," +
                "\"resolution\":[\"1280*800\",\"1197*128\"]" +
                "}" +
                "]" +
                "}" +
                "]";
        Map<String, SplashScreenConfig> result = parseServerSplashConfig("1197*128", testString);
        System.out.println(result.size());
    }

    public void setCheckSum(String newCheckSum) {
        checkSum = newCheckSum;
    }

    public void setThumbCheckSum(String checkSum) {
        this.thumbCheckSum = checkSum;
    }

    /**
     * Adds a signed delta to the remaining display count, so a negative argument uses up displays.
     */
    public void updateCount(int count) {
        this.count += count;
    }


    public long getDuration() {
        return duration;
    }
}
