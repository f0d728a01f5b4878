/*
 * Publishes a share for one document entry and turns the reply into a PublishShareResult carrying
 * the share URL, the permission flags, an optional entry meta and optional content. The
 * constructor sends the entry id, the target and a request for the entry, and getExtraParams adds
 * three permission switches when a permission state was given. While parsing, handleResponse also
 * writes local state: it updates the versions of notebooks listed under "effected" and, when the
 * reply has a version, the root notebook's version, each inside its own DataSource transaction.
 */
package com.youdao.note.task.network;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.NoteBook;
import com.youdao.note.data.PublishShareResult;
import com.youdao.note.data.YDocEntryMeta;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.share.SharePermissionState;
import com.youdao.note.share.ShareSchema;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.L;
import com.youdao.note.utils.StringUtils;
import com.youdao.note.utils.network.NetworkUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分享发布请求任务
 */
public class PublishShareTask extends FormPostHttpRequest<PublishShareResult> {
    // SREACH ENGINE OF PERMISSION
    private static final String NAME_SEARCH_ENABLE = "searchEnable";
    // COLLAB(GROUPS SHARE) OF PRMISSION
    private static final String NAME_COLLAB_ENABLE = "collabEnable";
    // COMMENT OF PERMISSION
    private static final String NAME_COMMEMT_ENABLE = "commentEnable";

    private static final String NAME_FILEID = "fileId";
    private static final String NAME_TO = "to";
    private static final String NAME_WANT_ENTRY = "wantEntry";

    private static final String NAME_ENTRY = "entry";
    private static final String NAME_CONTENT = "content";
    private static final String NAME_EFFECTED = "effected";

    public interface PublishShareRequestCallback {
        public void onPublishShareFinished(PublishShareResult result);
    }

    /**
     * May be null, in which case no permission fields are sent.
     */
    private SharePermissionState mSharePermissionState;
    private int mRequestCode;
    /**
     * User id captured at construction and compared with the current id before the root version is
     * written.
     */
    private String requestFromUserId;
    /**
     * Map from notebook id to new version, taken from the reply's "effected" object; stays null
     * when the reply has none.
     */
    private Map<String, Object> mEffectedMeta = null;
    /**
     * Root version from the reply's "v" field, or -1 when absent, which skips the root update.
     */
    private int mNewRootVersion = -1;

    public PublishShareTask(YDocEntryMeta meta, int reqCode, ShareSchema.TO_VALUE toValue,
                            SharePermissionState sharePermissionState) {
        super(NetworkUtils.getYNoteAPI("personal/share", "publish", null), new Object[]{
                NAME_FILEID, meta.getEntryId(),
                NAME_TO, toValue.toString(),
                NAME_WANT_ENTRY, true});
        mRequestCode = reqCode;
        requestFromUserId = YNoteApplication.getInstance().getUserId_2();
        this.mSharePermissionState = sharePermissionState;

    }

    @Override
    protected List<NameValuePair> getExtraParams() {
        // Appends to the list from the base class, so any base fields are kept; each boolean goes
        // out as its text, "true" or "false".
        List<NameValuePair> list = super.getExtraParams();
        if (mSharePermissionState != null) {
            list.add(new BasicNameValuePair(NAME_SEARCH_ENABLE, String.valueOf(mSharePermissionState
                    .isSearchEngineEnable())));
            list.add(new BasicNameValuePair(NAME_COLLAB_ENABLE, String.valueOf(mSharePermissionState
                    .isCollabEnable())));
            list.add(new BasicNameValuePair(NAME_COMMEMT_ENABLE, String.valueOf(mSharePermissionState
                    .isCommentEnable())));
        }
        return list;
    }

    @Override
    protected PublishShareResult handleResponse(String content) throws JSONException {
        // The request code given to the constructor is copied into the result so the receiver can
        // tell requests apart.
        PublishShareResult result = new PublishShareResult(mRequestCode);
        L.d(PublishShareTask.this, "note publish share response is " + content);
        DataSource dataSource = YNoteApplication.getInstance().getDataSource();
        JSONObject object = new JSONObject(content);
        // getString makes "url" required: a reply without it throws JSONException before any local
        // writes happen.
        result.setUrl(object.getString("url"));
        // Missing permission flags default to false, so a reply with only a url yields all three
        // switches off.
        boolean collabEnable  = object.optBoolean("collabEnable", false);
        boolean commentEnable = object.optBoolean("commentEnable", false);
        boolean searchEnable = object.optBoolean("searchEnable", false);
        if (object.has(NAME_ENTRY)) {
            YDocEntryMeta entry = YDocEntryMeta.fromJsonObject(
                    object.getJSONObject(NAME_ENTRY));
            result.setEntryMeta(entry);
        }
        result.setPermissionState(
                new SharePermissionState(collabEnable, commentEnable, searchEnable));
        JSONObject effectedJson = object.optJSONObject(NAME_EFFECTED);
        if (null != effectedJson) {
            mEffectedMeta = StringUtils.json2Map(effectedJson);
        }
        // optInt falls back to -1 when "v" is missing; for example {"url":"u","v":12} sets the
        // root version to 12, while {"url":"u"} leaves it alone.
        mNewRootVersion = object.optInt("v", -1);
        updateEffectedNoteMetaVersion(dataSource, mEffectedMeta);
        if (mNewRootVersion != -1) {
            updateRootVersionAfterPush(dataSource, mNewRootVersion);
        }
        if (object.has(NAME_CONTENT)) {
            result.setContent(object.getString(NAME_CONTENT));
        }
        return result;
    }

    /**
     * Each key is a notebook id; ids not found locally are skipped, and each found notebook gets
     * the mapped value, cast to Integer, as its version.
     */
    private void updateEffectedNoteMetaVersion(DataSource ds, Map<String, Object> upToTodateDirs) {
        if (null != upToTodateDirs) {
            ds.beginTransaction();
            Set<String> keys = upToTodateDirs.keySet();
            try {
                for (String key : keys) {
                    NoteBook noteBook = ds.getNoteBookById(key);
                    if (null != noteBook) {
                        noteBook.setVersion((Integer) upToTodateDirs.get(key));
                        ds.insertOrUpdateNoteBookMeta(noteBook);
                    }
                }
                // Reached only when the loop ends without throwing; endTransaction runs in finally
                // either way.
                ds.setTransactionSuccessful();
            } finally {
                ds.endTransaction();
            }
        }
    }

    private void updateRootVersionAfterPush(DataSource ds, int newVersion) {
        // Skips the write when the current user id differs from the one captured at construction,
        // so a reply that finishes after the user id changes does not touch the current user's
        // root notebook.
        if (requestFromUserId.equals(YNoteApplication.getInstance().getUserId_2())) {
            ds.beginTransaction();
            try {
                NoteBook noteBook = ds.getRootMeta();
                // With no local root notebook nothing is updated, but the transaction is still
                // marked successful.
                if (null != noteBook) {
                    noteBook.setVersion(newVersion);
                    ds.updateRootNoteBookMeta(noteBook);
                }
                ds.setTransactionSuccessful();
            } finally {
                ds.endTransaction();
            }
        }
    }
}
