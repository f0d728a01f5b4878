/*
 * Keeps sketch meta objects by string id and creates the map on the first add, so lookups made
 * before any add return false or null. destroy calls onDestroy on every stored meta and then
 * empties the map, leaving the map object in place for reuse.
 */
package com.youdao.note.ui.skitch;

import java.util.HashMap;
import java.util.Map;

public class SkitchMetaManager {

    private Map<String, ISkitchMeta> map = null;

    public boolean containsSkitch(String id) {
        return map == null ? false : map.containsKey(id);
    }

    public void addOrUpdateSkitchMeta(String id, ISkitchMeta meta) {
        if (map == null) {
            map = new HashMap<String, ISkitchMeta>();
        }
        // Adding under an existing id replaces the old meta, and the replaced meta gets no
        // onDestroy call.
        map.put(id, meta);
    }

    public ISkitchMeta getSkitchMeta(String id) {
        return map == null ? null : map.get(id);
    }

    public void destroy() {
        if (map != null) {
            for (ISkitchMeta meta : map.values()) {
                meta.onDestroy();
            }
            map.clear();
        }
    }
}
