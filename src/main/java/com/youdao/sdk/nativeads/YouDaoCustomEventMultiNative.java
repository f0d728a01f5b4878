/*
 * Turns a JSON array of native ads into parsed ad objects and reports through a custom event
 * listener when all of them are finished. loadNativeAd builds a MultiNativeLoader from the
 * response body in serverExtras. The loader counts the array's items and hands each item with a
 * click tracker to a NativeAdParser, which reports through a MultiAdListener tied back to the
 * loader. Items without a click tracker count as done at once and have their cache entry dropped.
 * The loader reports itself as loaded when its pending count falls to zero.
 */
package com.youdao.sdk.nativeads;

import android.content.Context;
import android.text.TextUtils;

import com.youdao.sdk.other.BaseNativeAd;
import com.youdao.sdk.other.ImagePreloadListener;
import com.youdao.sdk.other.MultiAdListener;
import com.youdao.sdk.other.NativeAdItem;
import com.youdao.sdk.other.Numbers;
import com.youdao.sdk.other.ResponseKey;
import com.youdao.sdk.other.SdkLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YouDaoCustomEventMultiNative extends CustomEventNative {
    static final String NATIVE_COMMAND_ISCACHED = "native_command_iscached";


    /**
     * The cached flag decides whether each parser preloads images before reporting. An
     * IllegalArgumentException, from a null body, missing required keys or a bad required value,
     * is reported as UNSPECIFIED; malformed JSON is reported as INVALID_JSON.
     */
    @Override
    protected void loadNativeAd(Context context, CustomEventNativeListener customEventNativeListener, Map<String, Object> map, Map<String, String> serverExtras, String an) {
        boolean isCached = false;
        if (map != null) {
            isCached = (Boolean) map.get(NATIVE_COMMAND_ISCACHED);
        }
        MultiNativeLoader nativeLoader = new MultiNativeLoader(context.getApplicationContext(), serverExtras.get("response_body_key"), isCached, customEventNativeListener);


        try {
            nativeLoader.parseResponse(an);
        } catch (IllegalArgumentException e) {
            customEventNativeListener.onNativeAdFailed(NativeErrorCode.UNSPECIFIED);
        } catch (JSONException e) {
            customEventNativeListener.onNativeAdFailed(NativeErrorCode.INVALID_JSON);
        }

    }

    public static class MultiNativeLoader extends BaseNativeAd {
        /**
         * Public list of parsed items that is handed to the listener with the loader; this class
         * itself never adds to it.
         */
        public List<NativeAdItem> ads;
        private final Context context;
        private final String responseBody;
        private final boolean cached;
        private final CustomEventNativeListener listener;
        /**
         * Starts at Integer.MAX_VALUE so that a completion signalled before parseResponse sets the
         * real count cannot reach zero and report early.
         */
        private volatile int pendingCount = Integer.MAX_VALUE;

        public List<NativeAdItem> getAds() {
            return ads;
        }

        MultiNativeLoader(Context context, String responseBody, boolean isCached, CustomEventNativeListener customEventNativeListener) {
            this.context = context;
            this.responseBody = responseBody;
            this.listener = customEventNativeListener;
            this.cached = isCached;
            ads = new ArrayList<NativeAdItem>();
        }

        /**
         * For an empty array the loader is reported at once with an empty ads list. An item that
         * throws in NativeAdParser.parseAll escapes the loop, so the items after it are not parsed
         * and the pending count never reaches zero.
         */
        void parseResponse(String an) throws JSONException {
            if (responseBody == null) {
                throw new IllegalArgumentException("Json String cannot be null");
            }
            JSONArray array = new JSONArray(responseBody);
            pendingCount = array.length();
            if (pendingCount == 0) {
                listener.onNativeAdLoaded(this);
            }
            for (int i = 0; i < array.length(); i++) {
                MultiAdListener parseImpl = new MultiAdListener(this);
                JSONObject jsonObject = array.getJSONObject(i);
                String clientTracker = null;
                try {
                    clientTracker = jsonObject.getString(NativeResponse.Parameter.CLICK_TRACKER.name);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A click tracker that is missing or empty routes the item to the skip branch.
                if (!TextUtils.isEmpty(clientTracker)) {
                    new NativeAdParser(context, jsonObject, parseImpl, cached).parseAll();
                } else {
                    // markDone runs before the magic number and cost type are read, so the item
                    // counts as done even when those reads fail.
                    try {
                        markDone(this);
                        String magicNo = jsonObject.getString(ResponseKey.MAGIC_NO.getKey());
                        String costType = jsonObject.getString(ResponseKey.COST_TYPE.getKey());
                        CacheAdUtil.updateCache(magicNo, context, an, costType);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        public static void markDone(MultiNativeLoader loader) {
            loader.onItemDone();
        }

        /**
         * Each call decrements the count by one. Example: with three items, the third completion
         * moves 3 → 2 → 1 → 0 and fires onNativeAdLoaded with this loader.
         */
        private void onItemDone() {
            pendingCount--;
            if (pendingCount == 0) {
                listener.onNativeAdLoaded(this);
            }
        }
    }

    public static class NativeAdParser extends BaseNativeAd {
        private final Context context;
        private final JSONObject json;
        private final CustomEventNativeListener listener;
        private final boolean cached;

        /**
         * Gives outside code, such as image-preload callbacks, access to the listener this parser
         * reports to.
         */
        public static CustomEventNativeListener getListener(NativeAdParser parser) {
            return parser.listener;
        }

        NativeAdParser(Context context, JSONObject jsonObject, CustomEventNativeListener listener, boolean isCached) {
            this.context = context;
            this.json = jsonObject;
            this.listener = listener;
            this.cached = isCached;
        }

        /**
         * Known parameters go through applyField, and every other key is kept as an extra. When
         * cached, the report is left to the ImagePreloadListener after preloading; otherwise the
         * parser reports to its listener immediately.
         */
        void parseAll() {
            if (json == null) {
                throw new IllegalArgumentException("Json String cannot be null");
            }
            if (hasRequiredKeys(json)) {

                Iterator<?> iter = json.keys();
                while (iter.hasNext()) {
                    String key = (String) iter.next();
                    NativeResponse.Parameter field = NativeResponse.Parameter.from(key);
                    if (field != null) {
                        try {
                            applyField(field, json.opt(key));
                        } catch (ClassCastException e) {
                            throw new IllegalArgumentException("JSONObject key (" + key + ") contained unexpected value.");
                        }
                    } else {
                        addExtra(key, json.opt(key));
                    }
                }
                if(this.cached) {
                    preloadImages(context,getPreloadImageUrls(), new ImagePreloadListener(this));
                } else{
                listener.onNativeAdLoaded(NativeAdParser.this);}
            } else {
                throw new IllegalArgumentException("JSONObject did not contain required keys.");
            }
        }

        /**
         * Copies every key into a set so one containsAll can check the full required list.
         */
        private boolean hasRequiredKeys(JSONObject jsonObject) {
            Set<String> keys = new HashSet<String>();

            Iterator<?> iter = jsonObject.keys();
            while (iter.hasNext()) {
                String key = (String) iter.next();
                keys.add(key);
            }

            return keys.containsAll(NativeResponse.Parameter.requiredKeys);
        }

        /**
         * The single click tracker is kept only as an extra under its parameter name, while the
         * click-tracker array is registered as trackers. A wrong value type is rethrown only for
         * required fields and is logged and ignored for optional ones.
         */
        private void applyField(NativeResponse.Parameter field, Object value) {
            try {
                switch (field) {
                    case IMPRESSION_TRACKER:
                        addImpressionTrackers(value);
                        break;
                    case CLICK_TRACKER:
                        addExtra(field.name,value);
                        break;
                    case CLICK_TRACKERS:
                        addClickTrackers(value);
                        break;
                    case TITLE:
                        setTitle((String) value);
                        break;
                    case TEXT:
                        setText((String) value);
                        break;
                    case MAIN_IMAGE:
                        setMainImageUrl((String) value);
                        break;
                    case ICON_IMAGE:
                        setIconImageUrl((String) value);
                        break;
                    case CLICK_DESTINATION:
                        setClickDestinationUrl((String) value);
                        break;
                    case CALL_TO_ACTION:
                        setCallToAction((String) value);
                        break;
                    case RENDER_NAME:
                        setRenderName((String) value);
                        break;
                    case STAR_RATING:
                        setStarRating(Numbers.parseDouble(value));
                        break;
                    default:
                        SdkLog.log("Unable to add JSON key to internal mapping: " + field.name);
                }
            } catch (ClassCastException e) {
                if (field.required) {
                    throw e;
                } else {
                    SdkLog.log("Ignoring class cast exception for optional key: " + field.name);
                }
            }
        }

        /**
         * A value that is not an array throws the ClassCastException that applyField handles by
         * the field's required flag; an element that cannot be read as a string is logged and
         * skipped.
         */
        private void addImpressionTrackers(Object impressionTrackers) {
            if (!(impressionTrackers instanceof JSONArray)) {
                throw new ClassCastException("Expected impression trackers of type JSONArray.");
            }

            JSONArray jsonArray = (JSONArray) impressionTrackers;
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    addImpressionTracker(jsonArray.getString(i));
                } catch (JSONException e) {
                    SdkLog.log("Unable to parse impression trackers.");
                }
            }
        }

        /**
         * Follows the same rules as impression trackers: a value that is not an array goes to
         * applyField's required check, and elements that cannot be read are skipped.
         */
        private void addClickTrackers(Object clickTrackers) {
            if (!(clickTrackers instanceof JSONArray)) {
                throw new ClassCastException("Expected click trackers of type JSONArray.");
            }

            JSONArray jsonArray = (JSONArray) clickTrackers;
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    addClickTracker(jsonArray.getString(i));
                } catch (JSONException e) {
                    SdkLog.log("Unable to parse click trackers.");
                }
            }
        }

        /**
         * Matches case-insensitively on the suffix, so "bannerImage" and "IMAGE" both count.
         */
        private boolean isImageKey(String key) {
            return key != null && key.toLowerCase().endsWith("image");
        }

        /**
         * Only string values of extras whose keys end in "image" are returned.
         */
        List<String> getImageUrls() {
            List<String> imageUrls = new ArrayList<String>(getExtras().size());
            for (Map.Entry<String, Object> entry : getExtras().entrySet()) {
                if (isImageKey(entry.getKey()) && entry.getValue() instanceof String) {
                    imageUrls.add((String) entry.getValue());
                }
            }
            return imageUrls;
        }

        /**
         * Lists the main image, then the icon, then the extra image URLs; null URLs are left out
         * and duplicates are kept.
         */
        List<String> getPreloadImageUrls() {
            List<String> imageUrls = new ArrayList<String>();
            if (getMainImageUrl() != null) {
                imageUrls.add(getMainImageUrl());
            }
            if (getIconImageUrl() != null) {
                imageUrls.add(getIconImageUrl());
            }

            imageUrls.addAll(getImageUrls());
            return imageUrls;
        }
    }
}
