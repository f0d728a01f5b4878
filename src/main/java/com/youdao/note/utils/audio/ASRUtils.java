/*
 * Static helpers for speech results and shorthand files. parseASRResult joins the top word of each
 * dictation segment into one string. parseShorthandFile reads a note's downloaded shorthand JSON
 * and inserts a not-yet-downloaded resource meta for each record the DataSource lacks.
 * updateShorthandFile works the other way before upload: it copies each record's stored resource
 * version into the file and rewrites it.
 */
package com.youdao.note.utils.audio;

import com.youdao.note.data.NoteMeta;
import com.youdao.note.data.resource.BaseResourceMeta;
import com.youdao.note.data.resource.ShorthandResourceMeta;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.YNoteApplication;
import com.youdao.note.utils.L;
import com.youdao.note.utils.io.FileUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

/**
 * 语音识别结果与速记文件的处理。速记文件是 JSON：{"version":"1.0","recordList":[{"noteID",
 * "recordDuration"(秒),"recordSize","recordTextContent","recordID","recordVersion"}]}，
 * 每条记录对应笔记的一个速记录音资源（recordID 即资源 id）。
 */
public class ASRUtils {

    private static final String RECORD_LIST = "recordList";

    /**
     * 听写结果 JSON：ws 数组中每个词取第一个候选 cw[0].w，按顺序拼接
     */
    public static String parseASRResult(String json) {
        // The text built so far is returned even if parsing fails partway, e.g. a segment without
        // cw keeps the words before it.
        StringBuilder sb = new StringBuilder();
        try {
            JSONArray words = new JSONObject(json).getJSONArray("ws");
            for (int i = 0; i < words.length(); i++) {
                JSONArray candidates = words.getJSONObject(i).getJSONArray("cw");
                if (candidates.length() > 0) {
                    // optString gives "" when w is missing, so such a candidate adds nothing.
                    sb.append(candidates.getJSONObject(0).optString("w"));
                }
            }
        } catch (JSONException e) {
            L.e(ASRUtils.class, "bad asr result", e);
        }
        return sb.toString();
    }

    /**
     * 下载的速记文件就位后，为其中每条录音登记（尚未下载的）速记资源，使查看时能找到它们。
     */
    public static boolean parseShorthandFile(DataSource ds, NoteMeta noteMeta) {
        try {
            // The shorthand file is the note's own content, located in the note cache for its
            // domain at its relative path.
            String path = ds.getNoteCache(noteMeta.getDomain()).getAbsolutePath(noteMeta.genRelativePath());
            JSONArray records = new JSONObject(FileUtils.readFromFileAsStr(path)).getJSONArray(RECORD_LIST);
            for (int i = 0; i < records.length(); i++) {
                JSONObject record = records.getJSONObject(i);
                // A record missing recordID, recordSize or recordDuration throws JSONException and
                // ends the loop with false, but records already inserted stay.
                String recordId = record.getString("recordID");
                // Records that already have a meta are skipped, so re-parsing does not overwrite
                // their download state or version.
                if (ds.getResourceMeta(recordId, noteMeta.getNoteId()) != null) {
                    continue;
                }
                ShorthandResourceMeta meta = new ShorthandResourceMeta();
                meta.setResourceId(recordId);
                meta.setFileName(recordId + ".mp3");
                meta.setNoteId(noteMeta.getNoteId());
                meta.setOwnerId(noteMeta.getOwnerId());
                meta.setLength(record.getLong("recordSize"));
                // Seconds become milliseconds by truncation: 12.3456 s gives 12345 ms.
                meta.setDurationTimeMs((long) (record.getDouble("recordDuration") * 1000));
                // -1 when the record has no recordVersion.
                meta.setVersion(record.optInt("recordVersion", -1));
                meta.setDownloaded(false);
                meta.setDirty(false);
                ds.insertOrUpdateResourceMeta(meta);
            }
            // true only when every record was read without an exception.
            return true;
        } catch (IOException e) {
            L.e(ASRUtils.class, "read shorthand file failed", e);
        } catch (JSONException e) {
            L.e(ASRUtils.class, "bad shorthand file", e);
        }
        return false;
    }

    /**
     * 上传前把每条录音当前的资源版本写回速记文件，返回文件的新大小
     */
    public static long updateShorthandFile(NoteMeta noteMeta, String localPath) {
        // Takes the application's data source, whereas parseShorthandFile receives one from its
        // caller.
        DataSource ds = YNoteApplication.getInstance().getDataSource();
        try {
            JSONObject file = new JSONObject(FileUtils.readFromFileAsStr(localPath));
            JSONArray records = file.getJSONArray(RECORD_LIST);
            for (int i = 0; i < records.length(); i++) {
                JSONObject record = records.getJSONObject(i);
                BaseResourceMeta meta = ds.getResourceMeta(record.getString("recordID"), noteMeta.getNoteId());
                if (meta != null) {
                    // Records without a stored meta keep whatever version the file already has.
                    record.put("recordVersion", meta.getVersion());
                }
            }
            // The whole file is rewritten as compact JSON from toString.
            FileUtils.saveToFile(localPath, file.toString());
        } catch (IOException e) {
            L.e(ASRUtils.class, "update shorthand file failed", e);
        } catch (JSONException e) {
            L.e(ASRUtils.class, "bad shorthand file", e);
        }
        // The size is read even after a failure, giving the unchanged size then, or 0 if the file
        // does not exist.
        return new File(localPath).length();
    }
}
