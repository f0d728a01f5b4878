/*
 * Keeps one OCR result string in a lazily created singleton so screens can pass it along. A static
 * check reports whether a JSON OCR result found any text regions.
 */
package com.youdao.note.scan;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OcrUtils {

    private static OcrUtils sInstance;

    private String mOcrResult;

    private OcrUtils() {

    }

    public static final OcrUtils getInstance() {
        if (sInstance == null) {
            synchronized (OcrUtils.class) {
                if (sInstance == null) {
                    sInstance = new OcrUtils();
                }
            }
        }
        return sInstance;
    }

    public void setOcrResult(String ocrResult) {
        this.mOcrResult = ocrResult;
    }

    public String getOcrResult() {
        return this.mOcrResult;
    }

    public void cleanOcrResult() {
        this.mOcrResult = null;
    }

    private static final String KEY_REGIONS = "regions";

    /**
     * Expects a JSON array of objects, each holding a regions array, and returns false as soon as
     * one region list is non-empty. For example, [{"regions":[]},{"regions":[{}]}] gives false.
     * Malformed JSON, a missing key or an empty outer array all give true.
     */
    public static boolean isOcrResultEmpty(String ocrResult) {
        try {
            JSONArray jsonArray = new JSONArray(ocrResult);
            int size = jsonArray.length();
            for (int i = 0; i < size; i++) {
                JSONArray regionArray = ((JSONObject) jsonArray.get(i)).getJSONArray(KEY_REGIONS);
                if (regionArray != null && regionArray.length() > 0) {
                    return false;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }
}
