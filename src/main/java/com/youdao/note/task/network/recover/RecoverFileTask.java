/*
 * Uploads one file entry during batch recovery to the personal/recover "push" method. The
 * constructor turns the entry's metadata into UTF-8 JSON bytes once and finds the local file.
 * getRequestBody streams those bytes, together with the file when one exists, as
 * application/ynote-stream. appendRequestHeader adds the parameter length and file size as
 * headers. The reply's "result" flag becomes the task result, and the IRecoverTask methods expose
 * it to a synchronous caller.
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
import com.youdao.note.task.network.ProgressRequestBody;
import com.youdao.note.task.network.base.FileRequestBody;
import com.youdao.note.task.network.base.PostHttpRequest;
import com.youdao.note.utils.IdUtils;
import com.youdao.note.utils.L;
import com.youdao.note.utils.network.NetworkUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.MultipartUploadListener;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于批量恢复里的文件恢复的task。
 *
 */
public class RecoverFileTask extends PostHttpRequest<Boolean> implements IRecoverTask {

    /**
     * UTF-8 bytes of the JSON from noteToArgs; their count is sent in the parameters-length
     * header.
     */
    private byte[] mParamBytes;
    /**
     * Set only when the Note exists and its file is on disk; when null, only the metadata is
     * uploaded and no File-Size header is sent.
     */
    private File mFile;
    /**
     * Optional progress receiver; when present at body build time, the body is wrapped in a
     * ProgressRequestBody.
     */
    private MultipartUploadListener mListener;

    public RecoverFileTask(NoteMeta meta, MultipartUploadListener listener) {
        super(NetworkUtils.getYNoteAPI("personal/recover", "push", null));
        mListener = listener;
        try {
            // Serialized once here, so later changes to the meta are not reflected in the upload.
            mParamBytes = noteToArgs(meta).getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // left null; getRequestBody() cancels the request
        }
        // Looks up the Note only for its absolute path; a missing note or a missing file leaves
        // mFile null instead of failing.
        Note note = YNoteApplication.getInstance().getDataSource().getNote(meta);
        if (note != null) {
            File file = new File(note.getAbslutePath());
            if (file.exists()) {
                mFile = file;
            }
        }
    }

    @Override
    protected RequestBody getRequestBody() {
        // Three outcomes: metadata plus file when both exist, metadata alone when there is no
        // file, and no body at all when the metadata could not be encoded.
        RequestBody requestBody = null;
        if (mParamBytes != null) {
            RequestBody rawBody;
            if (mFile != null) {
                rawBody = new FileRequestBody(mParamBytes, mFile, "application/ynote-stream",
                        0, null);
            } else {
                rawBody = RequestBody.create(MediaType.parse("application/ynote-stream"), mParamBytes);
            }

            // The listener is read here, so one set after the body is built does not receive
            // progress for it.
            if (mListener != null) {
                requestBody = new ProgressRequestBody(rawBody, mListener);
            } else {
                requestBody = rawBody;
            }
        }

        // With no parameters there is nothing valid to send, so the request is cancelled before
        // null is returned.
        if (requestBody == null) {
            cancel();
        }

        return requestBody;
    }

    @Override
    protected void appendRequestHeader(Request.Builder requestBuilder) {
        // Base headers go first. For example, 120 bytes of JSON and a 4096-byte file give
        // parameters-length 120 and File-Size 4096.
        super.appendRequestHeader(requestBuilder);
        if (mParamBytes != null) {
            requestBuilder.header(NAME_PARAMS_LEN, String.valueOf(mParamBytes.length));
        }
        if (mFile != null) {
            requestBuilder.header(NAME_FILE_SIZE, String.valueOf(mFile.length()));
        }
    }

    /**
     * Takes effect only if called before getRequestBody builds the body.
     */
    public void setMultipartUploadListener(MultipartUploadListener l) {
        mListener = l;
    }

    /**
     * Builds the JSON metadata for the push: ids, title, parent notebook, times in seconds, tag
     * ids, transaction info, entry properties, version and editor type, then the base request's
     * extra params.
     */
    private String noteToArgs(NoteMeta meta) {
        DataSource dataSource = YNoteApplication.getInstance().getDataSource();
        String noteId = meta.getNoteId();
        Tag.TagAccessor ta = dataSource.getTagAccessor();
        StringBuilder tagsBuff = new StringBuilder();
        List<Tag> tags = ta.getTagsByNoteId(noteId);
        // Tag ids are joined with a comma after each one, and the trailing comma is cut below; ids
        // a and b give "a,b", and no tags leave tagsStr null.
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

        JSONObject paramsJson = new JSONObject();
        try {
            paramsJson.put(NAME_FILE_ID, noteId);
            paramsJson.put(NAME_FILE_DOMAIN, meta.getDomain());
            paramsJson.put(NAME_FILE_NAME, meta.getTitle());
            String pid = meta.getNoteBook();
            paramsJson.put(NAME_PARENTID, pid);
            // Integer division by 1000 drops the remainder, so a stored 1500999 is sent as 1500.
            paramsJson.put(NAME_CREATE_TIME, meta.getCreateTime() / 1000);
            paramsJson.put(NAME_MODIFY_TIME, meta.getModifyTime() / 1000);
            // JSONObject.put with a null value removes the key, so a note without tags sends no
            // tags field.
            paramsJson.put(NAME_TAGS, tagsStr);
            // A fresh transmit id is generated for each task, unlike RecoverNoteTask, which takes
            // the one stored in the meta.
            paramsJson.put(NAME_TRANSMIT_ID, IdUtils.genTransimitId());
            paramsJson.put(NAME_TRANSACTION_ID, meta.getTransactionId());
            paramsJson.put(NAME_TRANSACTION_TIME, meta.getTransactionTime() / 1000);
            JSONObject propsJson = new JSONObject();
            // The encrypted flag is sent as the string "true" or "false" inside the nested
            // entryProps object.
            propsJson.put(IS_ENCRYPTED, String.valueOf(meta.isEncrypted()));
            propsJson.put(BACKGROUND_ID, meta.getBackgroundId());
            paramsJson.put(ENTRY_PROPS, propsJson);
            paramsJson.put(NAME_VERSION, meta.getVersion());
            paramsJson.put(NAME_EDITOR_TYPE, meta.getEditorType());
            // Extra params are merged last, so one whose name matches a field above overwrites
            // that field.
            addGeneralParams(paramsJson);

        } catch (JSONException e) {
            // The error is only logged; the partly filled object is still serialized and sent.
            L.e(RecoverFileTask.class, "failed to compose params. " + e.getMessage());
        }

        return paramsJson.toString();
    }

    /**
     * Copies each name-value pair from getExtraParams into the JSON body; a null or empty list
     * adds nothing.
     */
    private void addGeneralParams(JSONObject paramsJson) throws JSONException {
        List<NameValuePair> list = getExtraParams();
        if (list != null && list.size() > 0) {
            for (NameValuePair nvPair : list) {
                paramsJson.put(nvPair.getName(), nvPair.getValue());
            }
        }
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
        // Includes a ServerException stored by handleResponse when the server refused the
        // recovery.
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
