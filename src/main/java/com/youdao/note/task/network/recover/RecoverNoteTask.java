/*
 * Recovers one note during batch recovery by posting its metadata as form fields to the
 * personal/recover "push" method. The constructor builds the field list once from the NoteMeta,
 * and getExtraParams appends it to the base request's params. For a note in the note domain, the
 * note text goes in the bodyString field, not as a file upload. The reply's "result" flag becomes
 * the task result, and the IRecoverTask methods expose it to a synchronous caller.
 */
package com.youdao.note.task.network.recover;

import android.text.TextUtils;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.Note;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.data.Tag;
import com.youdao.note.data.resource.BaseResourceMeta;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.exceptions.ServerException;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.L;
import com.youdao.note.utils.editor.EditorUtils;
import com.youdao.note.utils.network.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.MultipartUploadListener;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于批量恢复里的笔记恢复的task。
 *
 */
public class RecoverNoteTask extends FormPostHttpRequest<Boolean> implements IRecoverTask {

    /**
     * Built once in the constructor; noteToArgs always returns a list, so this is non-null after
     * construction.
     */
    private List<BasicNameValuePair> mPostParams;

    /**
     * Meta of the note being recovered, read by noteToArgs when it loads the note body.
     */
    private NoteMeta mMeta;
    public RecoverNoteTask(NoteMeta meta, MultipartUploadListener listener) {
        super(NetworkUtils.getYNoteAPI("personal/recover", "push", null));
        // Must come before noteToArgs, which reads mMeta for the note lookup; in the other order
        // getNote would receive null.
        mMeta = meta;
        mPostParams = noteToArgs(meta);
    }

    @Override
    protected List<NameValuePair> getExtraParams() {
        // Adds to the list returned by the base class, so that list must be mutable; the note
        // fields come after the base params.
        List<NameValuePair> pairs = super.getExtraParams();
        if (mPostParams != null) {
            pairs.addAll(mPostParams);
        }
        return pairs;
    }

    /**
     * Unlike RecoverFileTask, every value becomes a string pair, the tags field is left out when
     * there are no tags, and the transmit id comes from the meta.
     */
    private List<BasicNameValuePair> noteToArgs(NoteMeta meta) {
        DataSource dataSource = YNoteApplication.getInstance().getDataSource();
        String noteId = meta.getNoteId();
        Tag.TagAccessor ta = dataSource.getTagAccessor();
        StringBuilder tagsBuff = new StringBuilder();
        // Tag ids are joined with commas and the trailing comma is cut below; ids a and b give
        // "a,b".
        List<Tag> tags = ta.getTagsByNoteId(noteId);
        for (Tag tag : tags) {
            tagsBuff.append(tag.getId());
            tagsBuff.append(",");
        }
        String tagsStr = null;
        if (!tags.isEmpty()) {
            tagsBuff.deleteCharAt(tagsBuff.length() - 1);
            tagsStr = tagsBuff.toString();
        }

        ArrayList<BaseResourceMeta> existMetas = dataSource.getResourceMetasByNoteId(noteId);
        StringBuilder resourcesBuilder = new StringBuilder();

        if (existMetas != null && existMetas.size() > 0) {
            for (BaseResourceMeta resMeta : existMetas) {
                resourcesBuilder.append(resMeta.getResourceId() + ":");
                resourcesBuilder.append(resMeta.getVersion() + ";");
            }
        }

        List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
        try {
            pairs.add(new BasicNameValuePair(NAME_FILE_ID, noteId));
            pairs.add(new BasicNameValuePair(NAME_FILE_DOMAIN, String.valueOf(meta.getDomain())));
            pairs.add(new BasicNameValuePair(NAME_FILE_NAME, meta.getTitle()));
            String pid = meta.getNoteBook();
            pairs.add(new BasicNameValuePair(NAME_PARENTID, pid));
            // Integer division by 1000, so a stored 1500999 is sent as 1500.
            pairs.add(new BasicNameValuePair(NAME_CREATE_TIME, String.valueOf(meta.getCreateTime() / 1000)));
            pairs.add(new BasicNameValuePair(NAME_MODIFY_TIME, String.valueOf(meta.getModifyTime() / 1000)));
            if (tagsStr != null) {
                pairs.add(new BasicNameValuePair(NAME_TAGS, tagsStr));
            }
            pairs.add(new BasicNameValuePair(NAME_TRANSMIT_ID, meta.getTransmitId()));

            // domain 0: the note body is sent along with the metadata
            if (meta.getDomain() == NoteMeta.DOMAIN_NOTE) {
                // mMeta is the same object as meta here; if no note is found, bodyString is simply
                // left out.
                Note note = YNoteApplication.getInstance().getDataSource().getNote(mMeta);
                if (note != null) {
                    // The body text is passed through EditorUtils.convertToServer together with
                    // the note id before it is sent.
                    pairs.add(new BasicNameValuePair(NAME_BODY_STRING_FOR_NOTE, EditorUtils.convertToServer(meta.getNoteId(), note.getBody())));
                }
            }
            pairs.add(new BasicNameValuePair(NAME_TRANSACTION_ID, meta.getTransactionId()));
            pairs.add(new BasicNameValuePair(NAME_TRANSACTION_TIME, String.valueOf(meta.getTransactionTime() / 1000)));
            JSONObject propsJson = new JSONObject();
            propsJson.put(IS_ENCRYPTED, String.valueOf(meta.isEncrypted()));
            propsJson.put(BACKGROUND_ID, meta.getBackgroundId());
            // The nested properties travel as one JSON string field; JSONObject.put drops a null
            // background id from it.
            pairs.add(new BasicNameValuePair(ENTRY_PROPS, propsJson.toString()));
            pairs.add(new BasicNameValuePair(NAME_VERSION, String.valueOf(meta.getVersion())));
            pairs.add(new BasicNameValuePair(NAME_EDITOR_TYPE, String.valueOf(meta.getEditorType())));
        } catch (JSONException e) {
            // Only the JSONObject puts can throw. On error, the pairs added so far are still sent,
            // without entryProps and the fields after it.
            L.e(RecoverNoteTask.class, "failed to compose params. " + e.getMessage());
        }
        return pairs;
    }

    @Override
    protected Boolean handleResponse(String response) throws Exception {
        // A missing "result" counts as false, and a body that is not JSON throws. A false result
        // with a non-empty "msg" is stored as a ServerException for getRecoverException.
        JSONObject json = new JSONObject(response);
        boolean result = json.optBoolean("result", false);
        String recoverResultMsg = json.optString("msg", "");
        if (!result && !TextUtils.isEmpty(recoverResultMsg)) {
            setException(new ServerException(recoverResultMsg));
        }
        return result;
    }

    /**
     * Empty: the outcome is read back through recoveredSuccess and getRecoverException.
     */
    @Override
    protected void onFailed(Exception e) {
    }

    @Override
    protected void onSucceed(Boolean result) {
    }

    @Override
    public Exception getRecoverException() {
        return getException();
    }

    @Override
    public boolean recoveredSuccess() {
        return isSucceed();
    }

    @Override
    public boolean syncRun() {
        return syncExecute();
    }
}
