package com.youdao.note.data;

import com.youdao.note.ui.config.Consts;

/**
 * Where the server put a note's long image and how big it is. Both stay unset when the server
 * answered with an error code.
 */
public class GetLongImageResult extends BaseData {
    private static final long serialVersionUID = -1978351760513320271L;

    private String url;
    private long size;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    /**
     * Too large to download without asking when not on wifi.
     */
    public boolean isLarger() {
        return size > Consts.REMIND_FILE_SIZE_NOT_WIFI;
    }
}
