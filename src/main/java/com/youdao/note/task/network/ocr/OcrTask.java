/*
 * Submits scanned-image resource ids for OCR and parses the reply into an OcrResult holding the
 * recognized text and the per-file failures. Both constructors post the ids as "fids" to the URL
 * from getTipsUrl. The single-id constructor also sends a "pdf" flag.
 */
package com.youdao.note.task.network.ocr;

import com.youdao.note.data.ocr.OcrResult;
import com.youdao.note.data.resource.ScanImageResourceMeta;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OcrTask extends FormPostHttpRequest<OcrResult> {
    private static final String NAME_PDF = "pdf";
    private static final String NAME_FIDS = "fids";

    private static final String JSON_NAME_CTT = "ctt";
    private static final String JSON_NAME_FAILLIST = "failList";
    private static final String JSON_NAME_ERROR = "error";
    private static final String JSON_NAME_FILDID = "fileId";
    private static final String JSON_NAME_MESSAGE = "message";

    public OcrTask(String resId, boolean pdf){
        super(getTipsUrl(), NAME_FIDS, resId, NAME_PDF, pdf);
    }

    public OcrTask(List<ScanImageResourceMeta> list) {
        super(getTipsUrl(), NAME_FIDS, getFidsForMetas(list));
    }

    /**
     * Joins the resource ids with commas, with no trailing comma: ids a, b and c give "a,b,c". A
     * null or empty list returns null.
     */
    private static String getFidsForMetas(List<ScanImageResourceMeta> imageResourceMetaList) {
        String imageResourceId = null;
        if (null != imageResourceMetaList && imageResourceMetaList.size() > 0) {
            StringBuilder sb = new StringBuilder();
            int size = imageResourceMetaList.size();
            for (int i = 0; i < size; i++) {
                ScanImageResourceMeta meta = imageResourceMetaList.get(i);
                sb.append(meta.getResourceId());
                if (i < size - 1) {
                    sb.append(",");
                }
            }
            imageResourceId = sb.toString();
        }
        return imageResourceId;
    }

    private static String getTipsUrl() {
        return NetworkUtils.getYNoteMAPI("ocr", "submit", null);
    }

    /**
     * A missing "ctt" gives empty content through optString. Each failList entry must have fileId,
     * error and message, or getString and getInt throw and the whole parse fails.
     */
    @Override
    protected OcrResult handleResponse(String response) throws Exception {
        OcrResult ocrResult = new OcrResult();
        JSONObject jsonObject = new JSONObject(response);
        ocrResult.setContent(jsonObject.optString(JSON_NAME_CTT));
        JSONArray detailsArray = jsonObject.optJSONArray(JSON_NAME_FAILLIST);
        if (null != detailsArray && detailsArray.length() > 0) {
            int size = detailsArray.length();
            for (int i = 0; i < size; i++) {
                JSONObject obj = detailsArray.getJSONObject(i);
                ocrResult.addFailOcrData(obj.getString(JSON_NAME_FILDID), obj.getInt(JSON_NAME_ERROR), obj.getString(JSON_NAME_MESSAGE));
            }
        }

        return ocrResult;
    }

    public interface OcrCallBack {
        void onSuccess(OcrResult ocrResult);
        void onFail(Exception exception);
    }
}
