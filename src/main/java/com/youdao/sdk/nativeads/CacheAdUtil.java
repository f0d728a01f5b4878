/*
 * Keeps a per-`an` cache of ad responses as one JSON object, stored as text through AdCacheStore,
 * whose keys are numeric magic numbers and whose values hold an "ad_header" and an "ad_body"
 * string. The updateCache overloads first drop any entry for the incoming magic number, and the
 * six-argument form then re-stores brand ads through cacheAd and createAdCache. getAdCache reads
 * entries back by magic-number range through getAdFromCache, and removeInvalide purges entries
 * whose timeout has passed. Every method reads the whole object, changes it in memory and writes
 * the whole object back.
 */
package com.youdao.sdk.nativeads;

import android.content.Context;
import android.text.TextUtils;

import com.youdao.sdk.other.AdCacheStore;
import com.youdao.sdk.other.CachedAd;
import com.youdao.sdk.other.ResponseKey;
import com.youdao.sdk.other.SdkLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CacheAdUtil {
    public static final String RESPONSE_BODY = "ad_body";
    public static final String RESPONSE_HEADER = "ad_header";
    public static final String PER_AD_POS = "per_ad_magicno";

    /**
     * The old entry is removed only when magicNo is all digits and `an` is set; the re-cache step
     * below does not check digits. Only a body whose type is "BRAND" in any case and which
     * contains the click-tracker name is stored again.
     */
    public static void updateCache(String adType, String magicNo, String jsonBody, String header, Context context, String an) {
        if (!TextUtils.isEmpty(magicNo) && TextUtils.isDigitsOnly(magicNo)) {
            if (!TextUtils.isEmpty(an)) {
                removeInvalideAd(context, an, magicNo);
            }
        }

        if (!TextUtils.isEmpty(adType) && adType.toUpperCase().equals("BRAND") &&
                jsonBody.contains(NativeResponse.Parameter.CLICK_TRACKER.name)) {
            cacheAd(jsonBody, header, context, an, magicNo);
        }
    }

    /**
     * Only removes the entry for magicNo; nothing is cached and costType is not read.
     */
    public static void updateCache(String magicNo, Context context, String an, String costType) {
        if (!TextUtils.isEmpty(magicNo) && TextUtils.isDigitsOnly(magicNo)) {
            if (!TextUtils.isEmpty(an)) {
                removeInvalideAd(context, an, magicNo);
            }
        }
    }

    /**
     * Merges one entry into the stored object under magicNo, replacing any entry with that key. If
     * createAdCache returns null because the body is empty, org.json's put with a null value
     * removes the key instead of storing it.
     */
    public static void cacheAd(String jsonBody, String header, Context context, String an, String magicNo) {
        if (context != null && magicNo != null) {
            String adCache = AdCacheStore.read(context, an);
            JSONObject cacheObj = null;
            try {
                if (adCache != null) {
                    cacheObj = new JSONObject(adCache);
                } else {
                    cacheObj = new JSONObject();
                }
                cacheObj.put(magicNo, createAdCache(jsonBody, header));
                AdCacheStore.write(context, an, cacheObj.toString());
            } catch (JSONException e) {
                SdkLog.log("Unable to create adCache", e);
            }
        } else {
            SdkLog.log("Unable to create adCache");
        }
    }

    /**
     * Asks getAdFromCache for the range [position, position + 1), so only the key equal to
     * position can match. When nothing matches, list.get(0) throws, and the catch turns that into
     * a null return.
     */
    public static CachedAd getAdCache(Context context, String an, Integer position) {
        if (context != null) {
            List<CachedAd> list = null;
            String adCache = AdCacheStore.read(context, an);
            if (adCache != null) {
                try {
                    JSONObject cacheObj = new JSONObject(adCache);
                    list = getAdFromCache(cacheObj, position, 1);
                    return list.get(0);
                } catch (Exception e) {
                    SdkLog.log("Unable to get adCache", e);
                }
            }
        }
        return null;
    }

    /**
     * Returns up to count entries with keys in [s, s + count). The list may be empty; null means
     * there was no context, no stored text or unparsable JSON.
     */
    public static List<CachedAd> getAdCache(Context context, String an, Integer s, Integer count) {
        if (context != null) {
            List<CachedAd> list = null;
            String adCache = AdCacheStore.read(context, an);
            if (adCache != null) {
                try {
                    JSONObject cacheObj = new JSONObject(adCache);
                    list = getAdFromCache(cacheObj, s, count);
                    return list;
                } catch (Exception e) {
                    SdkLog.log("Unable to get adCache", e);
                }
            }
        }
        return null;
    }

    /**
     * If the stored text does not parse, cacheObj stays null, so the second block fails and logs
     * too and nothing is written back.
     */
    public static void removeInvalideAd(Context context, String an, String magicNo) {
        String adCache = AdCacheStore.read(context, an);
        if (!TextUtils.isEmpty(adCache)) {
            JSONObject cacheObj = null;
            try {
                cacheObj = new JSONObject(adCache);
            } catch (JSONException e) {
                SdkLog.log("Unable to remove adCache", e);
            }
            try {
                cacheObj.remove(magicNo);
                AdCacheStore.write(context, an, cacheObj.toString());
            } catch (Exception e) {
                SdkLog.log("Unable to remove adCache", e);
            }
        }
    }

    /**
     * Returns null for an empty body. A null header leaves the "ad_header" key out, because
     * org.json drops null values on put.
     */
    public static JSONObject createAdCache(String jsonBody, String header) {
        JSONObject adCache = null;
        try {
            if (!TextUtils.isEmpty(jsonBody)) {
                adCache = new JSONObject();
                adCache.put(RESPONSE_HEADER, header);
                adCache.put(RESPONSE_BODY, jsonBody);
            }
        } catch (JSONException e) {
            SdkLog.log("Unable to create adCache", e);
        }
        return adCache;
    }

    /**
     * Walks keys in the object's own order, not sorted numerically. Example: s = 3, count = 2
     * accepts keys "3" and "4"; the key "7" and any non-numeric key are skipped.
     */
    public static List<CachedAd> getAdFromCache(JSONObject cacheObj, Integer s, Integer count) {
        List<CachedAd> list = new ArrayList<CachedAd>();
        Iterator<?> iter = cacheObj.keys();
        while (iter.hasNext()) {
            JSONObject cache;
            try {
                String key = (String) iter.next();
                Integer per_ad_magicno = Integer.parseInt(key);
                if (per_ad_magicno < s || per_ad_magicno >= s + count) {
                    continue;
                }
                cache = cacheObj.getJSONObject(key);
            } catch (Exception e) {
                continue;
            }
            // A header that is missing or is not JSON gives a null header object, but the ad is
            // still returned.
            JSONObject headObject = null;
            try {
                headObject = new JSONObject(cache.getString(RESPONSE_HEADER));
            } catch (Exception e) {
            }
            // An entry with no body is skipped and does not count toward count.
            String body = null;
            try {
                body = cache.getString(RESPONSE_BODY);
            } catch (JSONException e) {
                continue;
            }
            list.add(new CachedAd(headObject, body));
            if (list.size() == count) {
                break;
            }
        }
        return list;
    }

    /**
     * The timeout is read as epoch milliseconds from the body, and from the header when the body's
     * value is 0. Expired keys are gathered first and removed after the iteration ends. Any
     * missing key or bad JSON in any entry aborts the whole pass, and nothing is written.
     */
    public static void removeInvalide(Context context, String an) {
        String adCache = AdCacheStore.read(context, an);
        if (!TextUtils.isEmpty(adCache)) {
            Set<String> set = new HashSet<String>();
            try {
                JSONObject cacheObj = new JSONObject(adCache);
                Iterator<?> iter = cacheObj.keys();
                while (iter.hasNext()) {
                    String key = (String) iter.next();
                    JSONObject ad = cacheObj.getJSONObject(key);
                    JSONObject jsonObject = new JSONObject(ad.getString(RESPONSE_BODY));
                    long timeout = jsonObject.getLong(ResponseKey.AD_TIMEOUT.getKey());
                    if (timeout == 0) {
                        jsonObject = new JSONObject(ad.getString(RESPONSE_HEADER));
                        timeout = jsonObject.getLong(ResponseKey.AD_TIMEOUT.getKey());
                    }
                    Date timeoutData = new Date(timeout);
                    Date now = new Date();
                    if (timeoutData.before(now)) {
                        set.add(key);
                    }
                }
                // Nothing expired, so the store is not rewritten.
                if (set.size() == 0) {
                    return;
                }
                for (String key : set) {
                    cacheObj.remove(key);
                }

                AdCacheStore.write(context, an, cacheObj.toString());
            } catch (Exception e) {
                SdkLog.log("Unable to remove invalide adCache", e);
            }
        }
    }

    /**
     * org.json pads with nulls when pos is past the end and throws for a negative pos; the error
     * is only printed and the same array is returned.
     */
    public static JSONArray putJSONArray(JSONArray array, int pos, JSONObject object) {
        try {
            array.put(pos, object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return array;
    }

    /**
     * Turns response headers into a name-to-value JSON string, the header form that getAdFromCache
     * and removeInvalide parse back. The FAIL_URL header is left out, and for repeated names the
     * last value wins.
     */
    public static String header2Json(Header[] allHeaders) {
        JSONObject json = new JSONObject();
        for (Header header : allHeaders) {
            try {
                if (header.getName().equals(ResponseKey.FAIL_URL.getKey())) {
                    continue;
                }
                json.put(header.getName(), header.getValue());
            } catch (JSONException e) {
                SdkLog.log("Unable to create adCache", e);
            }
        }
        return json.toString();
    }
}
