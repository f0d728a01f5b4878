/*
 * Uploads one resource during batch recovery to the personal/recover "putResource" method. The
 * constructor turns the resource meta into UTF-8 JSON bytes and keeps the local file when it
 * exists. getRequestBody streams the bytes, with the file or alone, as application/ynote-stream,
 * wrapped for progress when a listener is set. The reply's "result" flag becomes the task result;
 * unlike the note and file tasks, this class does not implement IRecoverTask.
 */
package com.youdao.note.task.network.recover;

import android.text.TextUtils;

import com.youdao.note.data.resource.AbstractResource;
import com.youdao.note.data.resource.BaseResourceMeta;
import com.youdao.note.exceptions.ServerException;
import com.youdao.note.task.network.ProgressRequestBody;
import com.youdao.note.task.network.base.FileRequestBody;
import com.youdao.note.task.network.base.PostHttpRequest;
import com.youdao.note.utils.L;
import com.youdao.note.utils.network.NetworkUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.MultipartUploadListener;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于批量恢复里的资源恢复的task。
 *
 */
public class RecoverResourceTask extends PostHttpRequest<Boolean> {

    private static final String NAME_VERSION = "version";
    private static final String NAME_RESOURCE_TYPE = "resourceType";
    private static final String NAME_RES_ID = "resourceId";
    private static final String NAME_RES_FILE_NAME = "resourceName";

    /**
     * Same header name as IRecoverTask's NAME_PARAMS_LEN, carrying the byte count of the JSON
     * parameters.
     */
    private static final String NAME_PARAMS_LEN = "parameters-length";

    /**
     * UTF-8 bytes of the JSON from metaToArgs, built once at construction.
     */
    private byte[] mParamBytes;
    /**
     * Set only when the resource's file exists on disk; when it is null, only the parameters are
     * sent.
     */
    private File mFile;
    /**
     * Optional progress receiver; it is read when the body is built.
     */
    private MultipartUploadListener mListener;

    public RecoverResourceTask(AbstractResource<? extends BaseResourceMeta> resource, MultipartUploadListener listener) {
        super(NetworkUtils.getYNoteAPI("personal/recover", "putResource", null));
        mListener = listener;
        try {
            // Serialized once, so later changes to the meta are not reflected in the upload.
            mParamBytes = metaToArgs(resource.getMeta()).getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // left null; getRequestBody() cancels the request
        }
        if (resource != null) {
            File file = new File(resource.getAbslutePath());
            if (file.exists()) {
                mFile = file;
            }
        }
    }

    @Override
    protected RequestBody getRequestBody() {
        // Metadata plus file when both exist, metadata alone when there is no file, and no body
        // when the metadata could not be encoded.
        RequestBody requestBody = null;
        if (mParamBytes != null) {
            RequestBody rawBody;
            if (mFile != null) {
                rawBody = new FileRequestBody(mParamBytes, mFile, "application/ynote-stream",
                        0, null);
            } else {
                rawBody = RequestBody.create(MediaType.parse("application/ynote-stream"), mParamBytes);
            }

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
        // Unlike RecoverFileTask, no File-Size header is sent; for example, 80 bytes of JSON give
        // parameters-length 80.
        super.appendRequestHeader(requestBuilder);
        if (mParamBytes != null) {
            requestBuilder.header(NAME_PARAMS_LEN, String.valueOf(mParamBytes.length));
        }
    }

    /**
     * Takes effect only if called before getRequestBody builds the body.
     */
    public void setMultipartUploadListener(MultipartUploadListener l) {
        mListener = l;
    }

    /**
     * Writes the resource id, file name, mapped server type and version, then the extra params. A
     * JSON error is only logged, and the partial object is still sent.
     */
    private String metaToArgs(BaseResourceMeta meta) {
        JSONObject paramsJson = new JSONObject();
        try {
            paramsJson.put(NAME_RES_ID, meta.getResourceId());
            paramsJson.put(NAME_RES_FILE_NAME, meta.getFileName());
            paramsJson.put(NAME_RESOURCE_TYPE, getServerType(meta.getType()));
            paramsJson.put(NAME_VERSION, meta.getVersion());
            addGeneralParams(paramsJson);

        } catch (JSONException e) {
            L.e(this, "failed to compose params. " + e.getMessage());
        }

        return paramsJson.toString();
    }

    // Maps a local resource type to the type code the server expects.
    private int getServerType(int localType) {
        // Starts at 0, which is also the result for any type not listed. For example, local 1 and
        // 4 both map to 2, local 2 maps to 4, and 10 and 11 keep their own values.
        int serverType = 0;
        switch (localType) {
            case 0:
                serverType = 1;
                break;
            case 1:
            case 4:
                serverType = 2;
                break;
            case 2:
                serverType = 4;
                break;
            case 3:
                serverType = 5;
                break;
            case 7:
                serverType = 6;
                break;
            case 10:
                serverType = 10;
                break;
            case 11:
                serverType = 11;
                break;
            default:
                break;
        }
        return serverType;
    }

    /**
     * Copies each extra name-value pair into the JSON; a pair whose name matches a field already
     * written overwrites it.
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
        // with a non-empty "msg" is stored as a ServerException.
        JSONObject json = new JSONObject(response);
        boolean result = json.optBoolean("result", false);
        String recoverResultMsg = json.optString("msg", "");
        if (!result && !TextUtils.isEmpty(recoverResultMsg)) {
            setException(new ServerException(recoverResultMsg));
        }
        return result;
    }

    /**
     * Empty: no callback work is done; the result and any exception remain on the request object.
     */
    @Override
    protected void onFailed(Exception e) {
    }

    @Override
    protected void onSucceed(Boolean result) {
    }
}
