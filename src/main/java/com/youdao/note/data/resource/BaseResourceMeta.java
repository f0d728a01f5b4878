/*
 * Holds the columns of one resource row plus a props map, and derives from them the relative cache
 * path of the resource file. The copy constructor duplicates every field and both maps, giving
 * subclasses the basis of copy(). url and src live only in the props map, read and written through
 * a pair of private helpers, and getPropsAsStr serializes that map for storage.
 */
package com.youdao.note.data.resource;

import android.text.TextUtils;

import com.youdao.note.data.BaseMetaData;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.utils.io.FileUtils;

import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Meta of one resource row in resource_meta. Every column has a field here; url and src travel in
 * extProp, which is stored in the props column.
 */
public abstract class BaseResourceMeta extends BaseMetaData implements IResourceMeta {
    private static final long serialVersionUID = -3397213330627815421L;

    private static final String KEY_URL = "url";
    private static final String KEY_SRC = "src";

    private String resourceId;
    private String noteId;
    private String ownerId;
    private String fileName;
    private int type;
    private long groupId;
    private boolean isGroup;
    private boolean isReceived;
    private boolean downloaded;
    private long modifyTime;
    private int localType = -1;
    private int usage;
    private Map<String, Object> extProp = new HashMap<String, Object>();

    /**
     * Values kept only in memory, never written to the props column.
     */
    protected Map<String, Object> transientValues = new HashMap<String, Object>();

    public BaseResourceMeta() {
        super();
    }

    public BaseResourceMeta(BaseResourceMeta meta) {
        super(meta);
        setTransmitId(meta.getTransmitId());
        setTransactionId(meta.getTransactionId());
        setTransactionTime(meta.getTransactionTime());
        setDomain(meta.getDomain());
        resourceId = meta.resourceId;
        noteId = meta.noteId;
        ownerId = meta.ownerId;
        fileName = meta.fileName;
        type = meta.type;
        groupId = meta.groupId;
        isGroup = meta.isGroup;
        isReceived = meta.isReceived;
        downloaded = meta.downloaded;
        modifyTime = meta.modifyTime;
        localType = meta.localType;
        usage = meta.usage;
        // The maps are copied one level deep: setUrl on a copy leaves the source's url alone, but
        // keys and values are shared, so a mutable value stored in them is seen by both.
        extProp = new HashMap<String, Object>(meta.extProp);
        transientValues = new HashMap<String, Object>(meta.transientValues);
    }

    public abstract BaseResourceMeta copy();

    /**
     * Deletes the resource: its cached files and its row.
     */
    @Override
    public void remove(DataSource dataSource) {
        dataSource.deleteResource(this);
    }

    @Override
    public String getResourceId() {
        return resourceId;
    }

    @Override
    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    @Override
    public String getNoteId() {
        return noteId;
    }

    @Override
    public void setNoteId(String noteId) {
        this.noteId = noteId;
    }

    @Override
    public String getOwnerId() {
        return ownerId;
    }

    @Override
    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    @Override
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public void setType(int type) {
        this.type = type;
    }

    /**
     * <owner>/<resourceId>.<ext of file name>; a resource of the user's own note has no owner part.
     */
    @Override
    public String genRelativePath() {
        String ext = FileUtils.getFileExtension(fileName);
        // An empty extension gives just the resource id, e.g. "r1"; extension png and owner u9
        // give "u9/r1.png" with the platform separator, which is '/' on Android.
        String path = TextUtils.isEmpty(ext) ? resourceId : resourceId + "." + ext;
        if (!TextUtils.isEmpty(ownerId)) {
            path = ownerId + File.separatorChar + path;
        }
        return path;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public boolean isGroup() {
        return isGroup;
    }

    public void setGroup(boolean isGroup) {
        this.isGroup = isGroup;
    }

    public boolean isReceived() {
        return isReceived;
    }

    public void setReceived(boolean isReceived) {
        this.isReceived = isReceived;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public long getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(long modifyTime) {
        this.modifyTime = modifyTime;
    }

    public int getLocalType() {
        return localType;
    }

    public void setLocalType(int localType) {
        this.localType = localType;
    }

    public int getUsage() {
        return usage;
    }

    public void setUsage(int usage) {
        this.usage = usage;
    }

    /**
     * The handwrite character pack is named after the resource.
     */
    public String getPackageId() {
        return resourceId;
    }

    public String getUrl() {
        return getPropString(KEY_URL);
    }

    public void setUrl(String url) {
        setPropString(KEY_URL, url);
    }

    public String getSrc() {
        return getPropString(KEY_SRC);
    }

    public void setSrc(String src) {
        setPropString(KEY_SRC, src);
    }

    /**
     * Props read back from the database may hold JSON null; only strings count.
     */
    private String getPropString(String key) {
        Object value = extProp.get(key);
        // Any other value type, e.g. a number stored under url, also reads as null.
        return value instanceof String ? (String) value : null;
    }

    private void setPropString(String key, String value) {
        // Null removes the key, so the map holds no null entries and later reads see the key as
        // absent.
        if (value == null) {
            extProp.remove(key);
        } else {
            extProp.put(key, value);
        }
    }

    public void setExtProp(Map<String, Object> extProp) {
        // A null map becomes a fresh empty one, so getUrl and getPropsAsStr always have a map to
        // read; a given map is kept by reference, so later setUrl or setSrc calls write into the
        // caller's map.
        this.extProp = extProp == null ? new HashMap<String, Object>() : extProp;
    }

    public String getPropsAsStr() {
        // e.g. with only a url set it gives {"url":"..."}, and with nothing set "{}".
        return new JSONObject(extProp).toString();
    }
}
