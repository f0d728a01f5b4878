/*
 * Describes one downloadable editor update package. fromJsonObject parses it from JSON,
 * toJsonObject writes it back under the same keys, and the path methods place the package zip
 * under the app's external files directory. isClientAndEditorCompat tests whether a given client
 * and editor version pair appears in the compat list.
 */
package com.youdao.note.data;

import android.text.TextUtils;

import com.youdao.note.YNoteApplication;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class EditorUpdateData extends BaseData {
    private static final long serialVersionUID = -6015849718807100295L;
    
    private static final String NAME_ID = "id";
    private static final String NAME_PROPS = "props";
    private static final String NAME_CLIENT = "client";
    private static final String NAME_EDITOR_VER = "editorVer";
    private static final String NAME_MD5_SUM = "md5sum";
    private static final String NAME_SIZE = "size";
    private static final String NAME_COMPAT = "compat";
    private static final String NAME_CLIENT_VER = "clientVer";
    /**
     * The key is isDownload while the field is isDownloaded; both reading and writing use this
     * key, so a round trip keeps the flag.
     */
    private static final String NAME_IS_DOWNLOAD = "isDownload";
    
    private static final String SUFFIX_ZIP = ".zip";
    private static final String EDITOR_UPDATE_DIR = "EditorUpdates";

    private long id;
    private String props;
    private String client;
    private String editorVer;
    private String md5sum;
    private long size;
    private String compat;
    private String clientVer;
    private boolean isDownloaded = false;
    
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getProps() {
        return props;
    }

    public void setProps(String props) {
        this.props = props;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public String getEditorVer() {
        return editorVer;
    }

    public void setEditorVer(String editorVer) {
        this.editorVer = editorVer;
    }

    public String getMd5sum() {
        return md5sum;
    }

    public void setMd5sum(String md5sum) {
        this.md5sum = md5sum;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getCompat() {
        return compat;
    }

    public void setCompat(String compat) {
        this.compat = compat;
    }

    public String getClientVer() {
        return clientVer;
    }

    public void setClientVer(String clientVer) {
        this.clientVer = clientVer;
    }

    public boolean isDownloaded() {
        return isDownloaded;
    }
    
    public void setDownloaded(boolean isDownloaded) {
        this.isDownloaded = isDownloaded;
    }
    
    /**
     * id, props, client, editorVer, md5sum, size and compat are required, and each throws
     * JSONException when missing. clientVer falls back to an empty string and isDownload to false.
     */
    public static EditorUpdateData fromJsonObject(JSONObject json) throws
                                                                  JSONException {
        EditorUpdateData data = new EditorUpdateData();
        data.setId(json.getLong(NAME_ID));
        data.setProps(json.getString(NAME_PROPS));
        data.setClient(json.getString(NAME_CLIENT));
        data.setEditorVer(json.getString(NAME_EDITOR_VER));
        data.setMd5sum(json.getString(NAME_MD5_SUM));
        data.setSize(json.getLong(NAME_SIZE));
        data.setCompat(json.getString(NAME_COMPAT));
        data.setClientVer(json.optString(NAME_CLIENT_VER));
        data.setDownloaded(json.optBoolean(NAME_IS_DOWNLOAD));
        return data;
    }

    /**
     * 目录结构/EditorUpdates/clientVer/editor_ver/id/id.zip
     */
    public String getSavePath() {
        // With an empty or absent clientVer no path is built and null is returned. For clientVer
        // 5.0, editorVer 2 and id 7, the result is <external files
        // dir>/EditorUpdates/5.0/2/7/7.zip.
        if (!TextUtils.isEmpty(getClientVer())) {
            return YNoteApplication.getInstance().getExFileDir().getPath() + File.separator
                    + EDITOR_UPDATE_DIR
                    + File.separator + getClientVer()
                    + File.separator + getEditorVer()
                    + File.separator + getId()
                    + File.separator + getId() + SUFFIX_ZIP;
        }
        return null;
    }

    /**
     * Builds the same directory chain as getSavePath without the final zip name, so the result is
     * the folder that holds that zip. It is still an absolute path, and it is null under the same
     * empty clientVer rule.
     */
    public String getRelativePath() {
        if (!TextUtils.isEmpty(getClientVer())) {
            return YNoteApplication.getInstance().getExFileDir().getPath() + File.separator
                    + EDITOR_UPDATE_DIR
                    + File.separator + getClientVer()
                    + File.separator + getEditorVer()
                    + File.separator + getId();

        }
        return null;
    }
    
    /**
     * org.json drops a key whose value is null, so null string fields are left out of the result,
     * and a later fromJsonObject would throw on the required ones.
     */
    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {
            json.put(NAME_ID, id);
            json.put(NAME_PROPS, props);
            json.put(NAME_CLIENT, client);
            json.put(NAME_EDITOR_VER, editorVer);
            json.put(NAME_MD5_SUM, md5sum);
            json.put(NAME_SIZE, size);
            json.put(NAME_COMPAT, compat);
            json.put(NAME_CLIENT_VER, clientVer);
            json.put(NAME_IS_DOWNLOAD, isDownloaded);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
    
    public boolean isClientAndEditorCompat(String client_version, String editor_version) {
        // Any empty input, including a missing compat list, means not compatible.
        if (TextUtils.isEmpty(compat)
                || TextUtils.isEmpty(client_version)
                || TextUtils.isEmpty(editor_version)) {
            return false;
        }
        // An exact entry test: compat "5.0:2,5.1:3" with client 5.0 and editor 2 matches the entry "5.0:2"
        // and returns true.
        String version = client_version + ":" + editor_version;
        // Entries are split on commas and trimmed only at their ends, then matched as whole
        // strings. No version ordering is applied, so 5.0:3 in the list does not cover editor 2.
        for (String entry : compat.split(",")) {
            if (entry.trim().equals(version)) {
                return true;
            }
        }
        return false;
    }
}
