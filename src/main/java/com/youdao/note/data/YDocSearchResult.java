/*
 * Holds two entry lists from a search, a total list and a visible list, as final fields set once
 * in the constructor.
 */
package com.youdao.note.data;

import java.util.List;

public class YDocSearchResult {
    public final List<YDocEntryMeta> totalList, visibleList;

    /**
     * Both lists are null rather than empty, so readers must null-check them.
     */
    public static YDocSearchResult emptyInstance() {
        return new YDocSearchResult(null, null);
    }

    public YDocSearchResult(List<YDocEntryMeta> totalList, List<YDocEntryMeta> visibleList) {
        this.totalList = totalList;
        this.visibleList = visibleList;
    }
}
