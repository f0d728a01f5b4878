/*
 * Collects the outcome of an OCR request: the recognized text, set through setContent, and a list
 * that grows by one FailOcrData per addFailOcrData call with the file id, error code and message.
 * getFailOcrDatas returns the live list, so callers see later additions and can change it.
 */
package com.youdao.note.data.ocr;

import com.youdao.note.data.BaseData;

import java.util.ArrayList;
import java.util.List;

/**
 * Recognized text of an OCR request, plus one entry for each file the server could not read.
 */
public class OcrResult extends BaseData {
    private static final long serialVersionUID = -4526412086017745321L;

    private String content;
    /**
     * Starts empty rather than null, so callers can iterate it when no file failed.
     */
    private List<FailOcrData> failOcrDatas = new ArrayList<FailOcrData>();

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public List<FailOcrData> getFailOcrDatas() {
        return failOcrDatas;
    }

    public void addFailOcrData(String fileId, int error, String message) {
        failOcrDatas.add(new FailOcrData(fileId, error, message));
    }

    public static class FailOcrData extends BaseData {
        private static final long serialVersionUID = 3017935281766206571L;

        private String fileId;
        private int error;
        private String message;

        public FailOcrData(String fileId, int error, String message) {
            this.fileId = fileId;
            this.error = error;
            this.message = message;
        }

        /**
         * Returns the file id, under the name getId.
         */
        public String getId() {
            return fileId;
        }

        public int getError() {
            return error;
        }

        public String getMessage() {
            return message;
        }
    }
}
