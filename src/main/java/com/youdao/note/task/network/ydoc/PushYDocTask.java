/*
 * Sends one notebook or note to the personal sync push endpoint as a form POST, then applies the
 * server's reply to local storage. Each constructor turns its entry into name-value pairs once,
 * and getExtraParams appends them to the base request's parameters. handleResponse reads the reply
 * in a fixed order: it may lower the app's stored force-pull version, hands the returned entry to
 * the caller's persist callback, writes notebook versions from the "effected" map, and last sets
 * the root version. The root update happens only if the signed-in user still matches the one
 * captured at construction.
 */
package com.youdao.note.task.network.ydoc;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.Note;
import com.youdao.note.data.NoteBook;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.data.Tag;
import com.youdao.note.data.YDocEntryMeta;
import com.youdao.note.data.resource.BaseResourceMeta;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.L;
import com.youdao.note.utils.StringUtils;
import com.youdao.note.utils.editor.EditorUtils;
import com.youdao.note.utils.network.NetworkUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.MultipartUploadListener;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PushYDocTask extends FormPostHttpRequest<YDocEntryMeta> {

    /**
     * Field and JSON key names sent to or read from the server; the builders and handleResponse
     * use these strings as wire names, so changing a value changes what the server receives or
     * what is parsed.
     */
    private static final String NAME_ENTRY_TYPE = "entryType";
    private static final String NAME_EDITOR_TYPE = "orgEditorType";
    private static final String NAME_FORCE_PULL_VERSION = "forcePullVersion";
    private static final String NAME_EFFECTED = "effected";

    private static final String NAME_BODY_STRING_FOR_NOTE = "bodyString";
    private static final String NAME_FILE_ID = "fileId";
    private static final String NAME_DIR = "dir";
    private static final String NAME_PARENTID = "parentId";
    private static final String NAME_CREATE_TIME = "createTime";
    private static final String NAME_MODIFY_TIME = "modifyTime";
    private static final String NAME_TAGS = "tags";
    private static final String NAME_PATH = "namePath";
    private static final String NAME_FILE_NAME = "name";
    private static final String NAME_ENTRY = "entry";
    private static final String NAME_RESOURCES = "resources";

    private static final String NAME_SESSION = "sessionId";
    private static final String NAME_ROOT_VERSION = "rootVersion";
    private static final String NAME_FILE_DOMAIN = "domain";
    private static final String NAME_TRANSMITID = "transmitId";
    private static final String NAME_TRANSACTION_ID = "transactionId";
    private static final String NAME_TRANSACTION_TIME = "transactionTime";

    private static final String ENTRY_PROPS = "entryProps";
    
    private static final String IS_ENCRYPTED = "encrypted";
    private static final String BACKGROUND_ID = "bgImageId";
    
    /**
     * Built once by whichever constructor ran; getExtraParams appends it on every call.
     */
    private List<BasicNameValuePair> mPostParams;
    /**
     * Maps notebook ids to new versions from the reply's "effected" object; stays null when the
     * reply has no such object, and then no notebook versions are written.
     */
    private Map<String, Object> mEffectedMeta = null;
    
    /**
     * Set from the returned entry's version; -1 means the root notebook version is left alone.
     */
    private int mNewRootVersion = -1;
    /**
     * User id taken when the task is built, compared again before the root version is written, so
     * a reply is not applied after the signed-in user changes.
     */
    private String requestFromUserId = null;
    
    /**
     * May be null, in which case the returned entry is not handed on.
     */
    private IPersistStateAfterPushYDoc mPersistCallback;
    /**
     * Only the full-push constructor sets this, and only when metaOnly is false; noteToArgs reads
     * it to load the note body.
     */
    private NoteMeta mMeta;

    /**
     * Pushes a notebook as a directory entry; the parameters come from noteBookToArgs.
     */
    public PushYDocTask(NoteBook meta, int rootVersion, String sessionId, IPersistStateAfterPushYDoc callBack) {
        super(NetworkUtils.getYNoteAPI("personal/sync", "push", null));
        mPostParams = noteBookToArgs(meta, rootVersion, sessionId);
        mPersistCallback = callBack;
        requestFromUserId = YNoteApplication.getInstance().getUserId_2();
    }

    /**
     * Pushes note metadata through createNoteMetaToArgs, which sends entryType and transmitId but
     * never the note body.
     */
    public PushYDocTask(NoteMeta meta, int rootVersion, String sessionId, IPersistStateAfterPushYDoc callBack) {
        super(NetworkUtils.getYNoteAPI("personal/sync", "push", null));
        mPostParams = createNoteMetaToArgs(meta, rootVersion, sessionId);
        mPersistCallback = callBack;
        requestFromUserId = YNoteApplication.getInstance().getUserId_2();
    }

    public PushYDocTask(NoteMeta meta, int rootVersion, String sessionId, MultipartUploadListener listener,
            boolean metaOnly,
            IPersistStateAfterPushYDoc callBack) {
        super(NetworkUtils.getYNoteAPI("personal/sync", "push", null));
        // mMeta has to be assigned before noteToArgs runs, because the body branch there loads the
        // note through mMeta rather than through the meta argument.
        if (!metaOnly) {
            mMeta = meta;
        }
        mPostParams = noteToArgs(meta, rootVersion, sessionId, metaOnly);
        mPersistCallback = callBack;
        requestFromUserId = YNoteApplication.getInstance().getUserId_2();
    }

    /**
     * The base class's parameters come first and this task's entry fields follow; a null
     * mPostParams adds nothing.
     */
    @Override
    protected List<NameValuePair> getExtraParams() {
        List<NameValuePair> params = super.getExtraParams();
        if (mPostParams != null) {
            params.addAll(mPostParams);
        }
        return params;
    }
    
    /**
     * Reads the note's tags and resource metas from the local data source and flattens them into
     * strings, then adds one pair per field. Unlike noteToArgs it always sends transmitId and
     * entryType and never a body.
     */
    private List<BasicNameValuePair> createNoteMetaToArgs(NoteMeta meta, int rootVersion, String sessionId) {
        int version = rootVersion;
        DataSource ds = getDataSource();
        String fileId = meta.getNoteId();
        Tag.TagAccessor ta = ds.getTagAccessor();
        StringBuilder tagsBuff = new StringBuilder();
        List<Tag> tags = ta.getTagsByNoteId(fileId);
        // Each tag id is followed by a comma, so ids a and b give "a,b," before the trailing comma
        // is removed below.
        for (Tag t : tags) {
            tagsBuff.append(t.getId());
            tagsBuff.append(",");
        }
        String tagsStr = null;
        // With no tags the buffer is empty and deleting its last character would fail, so the tags
        // field is then left out entirely.
        if (!tags.isEmpty()) {
            tagsBuff.deleteCharAt(tagsBuff.length() - 1);
            tagsStr = tagsBuff.toString();
        }
        // Resources are sent as id:version pairs, each ending in a semicolon, e.g. "r1:3;r2:5;";
        // the trailing semicolon is kept, and with no resources an empty string is still sent.
        ArrayList<BaseResourceMeta> existMetas = ds.getResourceMetasByNoteId(fileId);
        StringBuilder resourcesBuilder = new StringBuilder();
        if (existMetas != null && existMetas.size() > 0) {
            for (BaseResourceMeta rm : existMetas) {
                resourcesBuilder.append(rm.getResourceId() + ":");
                resourcesBuilder.append(rm.getVersion() + ";");
            }
        }

        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        try {
            params.add(new BasicNameValuePair(NAME_FILE_ID, fileId));
            params.add(new BasicNameValuePair(NAME_DIR, "false"));
            params.add(new BasicNameValuePair(NAME_FILE_DOMAIN, String.valueOf(meta.getDomain())));
            params.add(new BasicNameValuePair(NAME_FILE_NAME, meta.getTitle()));
            String pid = meta.getNoteBook();
            params.add(new BasicNameValuePair(NAME_PARENTID, pid));
            // namePath is added only for a deleted entry whose parent id is the string "1"; every
            // other entry omits the field.
            if (meta.isDeleted() && "1".equals(pid)) {
                params.add(new BasicNameValuePair(NAME_PATH, meta.getNamePath()));
            }
            // Integer division by 1000 drops the last three digits, e.g. a stored time of 1234567
            // is sent as 1234.
            params.add(new BasicNameValuePair(NAME_CREATE_TIME, String.valueOf(meta.getCreateTime() / 1000)));
            params.add(new BasicNameValuePair(NAME_MODIFY_TIME, String.valueOf(meta.getModifyTime() / 1000)));
            if (tagsStr != null) {
                params.add(new BasicNameValuePair(NAME_TAGS, tagsStr));
            }
            params.add(new BasicNameValuePair(NAME_RESOURCES, resourcesBuilder.toString()));
            params.add(new BasicNameValuePair(NAME_TRANSMITID, meta.getTransmitId()));
            params.add(new BasicNameValuePair(NAME_TRANSACTION_ID, meta.getTransactionId()));
            params.add(new BasicNameValuePair(NAME_TRANSACTION_TIME, String.valueOf(meta.getTransactionTime() / 1000)));
            JSONObject entryPros = new JSONObject();
            entryPros.put(IS_ENCRYPTED, String.valueOf(meta.isEncrypted()));
            // A missing background id is replaced by the fixed default "d-00", so bgImageId is
            // always present in entryProps.
            entryPros.put(BACKGROUND_ID, meta.getBackgroundId() == null ? "d-00" : meta.getBackgroundId());
            params.add(new BasicNameValuePair(ENTRY_PROPS, entryPros.toString()));
            params.add(new BasicNameValuePair(NAME_ROOT_VERSION, String.valueOf(version)));
            params.add(new BasicNameValuePair(NAME_SESSION, sessionId));
            params.add(new BasicNameValuePair(NAME_EDITOR_TYPE, String.valueOf(meta.getEditorType())));
            params.add(new BasicNameValuePair(NAME_ENTRY_TYPE, String.valueOf(meta.getEntryType())));
        } catch (JSONException e) {
            L.e(PushYDocTask.class, "failed to compose params. " + e.getMessage());
        }
        return params;
    }

    /**
     * Shares its tag, resource, time and entryProps handling with createNoteMetaToArgs but never
     * sends entryType. transmitId, and for notes the converted body, are sent only when metaOnly
     * is false.
     */
    private List<BasicNameValuePair> noteToArgs(NoteMeta meta, int rootVersion, String sessionId, boolean metaOnly) {
        int version = rootVersion;
        DataSource ds = getDataSource();
        String fileId = meta.getNoteId();
        Tag.TagAccessor ta = ds.getTagAccessor();
        StringBuilder tagsBuff = new StringBuilder();
        List<Tag> tags = ta.getTagsByNoteId(fileId);
        for (Tag t : tags) {
            tagsBuff.append(t.getId());
            tagsBuff.append(",");
        }
        String tagsStr = null;
        if (!tags.isEmpty()) {
            tagsBuff.deleteCharAt(tagsBuff.length() - 1);
            tagsStr = tagsBuff.toString();
        }
        ArrayList<BaseResourceMeta> existMetas = ds.getResourceMetasByNoteId(fileId);
        StringBuilder resourcesBuilder = new StringBuilder();
        if (existMetas != null && existMetas.size() > 0) {
            for (BaseResourceMeta rm : existMetas) {
                resourcesBuilder.append(rm.getResourceId() + ":");
                resourcesBuilder.append(rm.getVersion() + ";");
            }
        }

        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        try {
            params.add(new BasicNameValuePair(NAME_FILE_ID, fileId));
            params.add(new BasicNameValuePair(NAME_DIR, "false"));
            params.add(new BasicNameValuePair(NAME_FILE_DOMAIN, String.valueOf(meta.getDomain())));
            params.add(new BasicNameValuePair(NAME_FILE_NAME, meta.getTitle()));
            String pid = meta.getNoteBook();
            params.add(new BasicNameValuePair(NAME_PARENTID, pid));
            if (meta.isDeleted() && "1".equals(pid)) {
                params.add(new BasicNameValuePair(NAME_PATH, meta.getNamePath()));
            }
            params.add(new BasicNameValuePair(NAME_CREATE_TIME, String.valueOf(meta.getCreateTime() / 1000)));
            params.add(new BasicNameValuePair(NAME_MODIFY_TIME, String.valueOf(meta.getModifyTime() / 1000)));
            if (tagsStr != null) {
                params.add(new BasicNameValuePair(NAME_TAGS, tagsStr));
            }
            params.add(new BasicNameValuePair(NAME_RESOURCES, resourcesBuilder.toString()));
            // A metadata-only push leaves out transmitId and the body, so only the descriptive
            // fields reach the server.
            if (!metaOnly) {
                params.add(new BasicNameValuePair(NAME_TRANSMITID, meta.getTransmitId()));
                // Only entries in the note domain carry a body; for them the note is loaded and
                // its body converted with EditorUtils.convertToServer before it is sent.
                if (meta.getDomain() == NoteMeta.DOMAIN_NOTE) {
                    Note note = YNoteApplication.getInstance().getDataSource().getNote(mMeta);
                    params.add(new BasicNameValuePair(NAME_BODY_STRING_FOR_NOTE,
                            EditorUtils.convertToServer(meta.getNoteId(), note.getBody())));
                }
            }
            params.add(new BasicNameValuePair(NAME_TRANSACTION_ID, meta.getTransactionId()));
            params.add(new BasicNameValuePair(NAME_TRANSACTION_TIME, String.valueOf(meta.getTransactionTime() / 1000)));
            JSONObject entryPros = new JSONObject();
            entryPros.put(IS_ENCRYPTED, String.valueOf(meta.isEncrypted()));
            entryPros.put(BACKGROUND_ID, meta.getBackgroundId() == null ? "d-00" : meta.getBackgroundId());
            params.add(new BasicNameValuePair(ENTRY_PROPS, entryPros.toString()));
            params.add(new BasicNameValuePair(NAME_ROOT_VERSION, String.valueOf(version)));
            params.add(new BasicNameValuePair(NAME_SESSION, sessionId));
            params.add(new BasicNameValuePair(NAME_EDITOR_TYPE, String.valueOf(meta.getEditorType())));
        } catch (JSONException e) {
            L.e(PushYDocTask.class, "failed to compose params. " + e.getMessage());
        }
        return params;
    }

    /**
     * Builds a directory entry (dir "true") from a notebook: no tags, resources, transmitId,
     * editor type or background id, and entryProps holds only the encrypted flag.
     */
    private List<BasicNameValuePair> noteBookToArgs(NoteBook meta, int rootVersion, String sessionId) {
        int version = rootVersion;

        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        try {
            params.add(new BasicNameValuePair(NAME_FILE_ID, meta.getNoteBookId()));
            params.add(new BasicNameValuePair(NAME_DIR, "true"));
            params.add(new BasicNameValuePair(NAME_FILE_DOMAIN, String.valueOf(meta.getDomain())));
            params.add(new BasicNameValuePair(NAME_FILE_NAME, meta.getTitle()));
            String pid = meta.getParentID();
            params.add(new BasicNameValuePair(NAME_PARENTID, pid));
            if (meta.isDeleted() && "1".equals(pid)) {
                params.add(new BasicNameValuePair(NAME_PATH, meta.getNamePath()));
            }
            params.add(new BasicNameValuePair(NAME_CREATE_TIME, String.valueOf(meta.getCreateTime() / 1000)));
            params.add(new BasicNameValuePair(NAME_MODIFY_TIME, String.valueOf(meta.getModifyTime() / 1000)));
            params.add(new BasicNameValuePair(NAME_TRANSACTION_ID, meta.getTransactionId()));
            params.add(new BasicNameValuePair(NAME_TRANSACTION_TIME, String.valueOf(meta.getTransactionTime() / 1000)));
            JSONObject entryPros = new JSONObject();
            entryPros.put(IS_ENCRYPTED, String.valueOf(meta.isEncrypted()));
            params.add(new BasicNameValuePair(ENTRY_PROPS, entryPros.toString()));
            params.add(new BasicNameValuePair(NAME_ROOT_VERSION, String.valueOf(version)));
            params.add(new BasicNameValuePair(NAME_SESSION, sessionId));
        } catch (JSONException e) {
            L.e(PushYDocTask.class, "failed to compose params. " + e.getMessage());
        }
        return params;
    }

    /**
     * Parses the whole reply as one JSON object; a missing "entry" object makes getJSONObject
     * throw, and that happens before any local state is written.
     */
    @Override
    protected YDocEntryMeta handleResponse(String response) throws Exception {
        JSONObject json = new JSONObject(response);
        
        // optJSONObject returns null when "effected" is absent, which leaves mEffectedMeta null
        // and skips the notebook version updates.
        JSONObject effectedMetaJson = json.optJSONObject(NAME_EFFECTED);
        
        if (effectedMetaJson != null) {
            mEffectedMeta = StringUtils.json2Map(effectedMetaJson);
        }
        
        // Only non-negative values are considered, and the app keeps the smallest one it has seen:
        // a stored 12 with a reply of 9 becomes 9, while a reply of 15 leaves 12. A stored -1
        // counts as unset and is simply replaced.
        if (json.has(NAME_FORCE_PULL_VERSION)) {
            int forcePullVersion = json.getInt(NAME_FORCE_PULL_VERSION);
            if (forcePullVersion >= 0) {
                YNoteApplication app = YNoteApplication.getInstance();
                int existForcePullVersion = app.getForcePullVersion();
                if (existForcePullVersion != -1) {
                    if (forcePullVersion < existForcePullVersion) {
                        app.setForcePullVersion(forcePullVersion);
                    }
                } else {
                    app.setForcePullVersion(forcePullVersion);
                }
            }
        }
        
        //处理返回的entry
        YDocEntryMeta meta = YDocEntryMeta.fromJsonObject(json.getJSONObject(NAME_ENTRY));

        // The returned entry's version becomes the new root version candidate.
        mNewRootVersion = meta.getVersion();
        
        // The callback runs before the notebook and root versions are written, so it sees the
        // local data as it was before those updates.
        if (mPersistCallback != null) {
            mPersistCallback.persist(meta);
        }

        DataSource dataSource = getDataSource();

        // Runs even when the map is null; the method itself checks for that.
        updateEffectedNoteMetaVersion(dataSource, mEffectedMeta);
        
        // A version of -1 from the reply means there is nothing to store as the root version.
        if (mNewRootVersion != -1) {
            updateRootVersionAfterPush(dataSource, mNewRootVersion);
        }
        
        return meta;
    }
    
    /**
     * Writes each listed notebook's new version in one transaction; ids with no local notebook are
     * skipped.
     */
    private void updateEffectedNoteMetaVersion(DataSource dataSource, Map<String, Object> effectedMetas) {
        //服务器最新版本在外面更新
        if (effectedMetas != null) {
            dataSource.beginTransaction();
            Set<String> set = effectedMetas.keySet();
            try {
                for (String id : set) {
                    NoteBook dir = dataSource.getNoteBookById(id);
                    if (dir != null) {
                        // The value is cast to int, so it must be an Integer; any other type
                        // throws, and the finally block then ends the transaction without marking
                        // it successful.
                        dir.setVersion((int) effectedMetas.get(id));
                        dataSource.insertOrUpdateNoteBookMeta(dir);
                    }
                }
                // Marking success only after the loop finishes means a throw partway through ends
                // the transaction without success being set.
                dataSource.setTransactionSuccessful();
            } finally {
                dataSource.endTransaction();
            }
        }
    }
    
    /**
     * Always goes through the application singleton, so the builders and the response handling use
     * the same data source.
     */
    private DataSource getDataSource() {
        return YNoteApplication.getInstance().getDataSource();
    }
    
    /**
     * Stores the new root version inside a transaction, but only for the user who started the
     * request.
     */
    private void updateRootVersionAfterPush(DataSource dataSource, int newRootVersion) {
        //只有当前用户和请求时的用户id完全一致的情况下才能更新
        if (requestFromUserId.equals(YNoteApplication.getInstance().getUserId_2())) {
            dataSource.beginTransaction();
            try {
                // If no root notebook exists locally, nothing is written, yet the transaction is
                // still marked successful.
                NoteBook rootMeta = dataSource.getRootMeta();
                if (rootMeta != null) {
                    rootMeta.setVersion(newRootVersion);
                    dataSource.updateRootNoteBookMeta(rootMeta);
                }
                dataSource.setTransactionSuccessful();
            } finally {
                dataSource.endTransaction();
            }
        }
    }

    /**
     * Does nothing; all local updates already happen inside handleResponse.
     */
    @Override
    protected void onSucceed(YDocEntryMeta result) {
    }

    /**
     * Does nothing; a failure leaves local data as it was before the push.
     */
    @Override
    protected void onFailed(Exception e) {
    }

    /**
     * Lets the caller store the entry returned by the server; it is called from handleResponse
     * before the notebook and root versions are updated.
     */
    public interface IPersistStateAfterPushYDoc {

        void persist(YDocEntryMeta meta);
    }
}
