/*
 * Uploads the metadata of one note resource to the server and stores the server's reply locally.
 * The constructors build a JSON description of the resource, encode it as UTF-8 and choose the
 * personal or collaborative endpoint from whether a shared key is given. The request sends those
 * bytes as the body and their byte count as a header. The response handling runs in two steps: the
 * header step copies ROOT-VERSION, src and url into task state and the meta, then the body step
 * reads fileSize, marks the meta clean and downloaded, saves it and may bump the root notebook
 * version.
 */
package com.youdao.note.task.network.ydoc;

import android.text.TextUtils;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.NoteBook;
import com.youdao.note.data.resource.AbstractResource;
import com.youdao.note.data.resource.BaseResourceMeta;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.task.network.NetRequestObject;
import com.youdao.note.task.network.ProgressRequestBody;
import com.youdao.note.task.network.base.PostHttpRequest;
import com.youdao.note.utils.L;
import com.youdao.note.utils.network.NetworkUtils;
import com.youdao.note.utils.note.ResourceUtils;

import java.io.UnsupportedEncodingException;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.MultipartUploadListener;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateResourceMetaTask extends PostHttpRequest<BaseResourceMeta> {

    private static final String NAME_PARAMS_LEN = "parameters-length";
    private static final String NAME_FILE_NAME = "resourceName";
    private static final String NAME_SESSION = "sessionId";
    private static final String NAME_ROOT_VERSION = "rootVersion";
    private static final String NAME_MODIFY_TIME = "modifyTime";
    private static final String NAME_FILE_SIZE = "fileSize";
    private static final String NAME_TRANSMITID = "transmitId";
    private static final String NAME_RESOURCE_TYPE = "resourceType";
    private static final String NAME_RES_ID = "resourceId";
    private static final String NAME_SHARED_KEY = "collabKey";
    private static final String NAME_GEN_ICON = "genIcon";
    private static final String NAME_ENTRY_ID = "entryId";

    /**
     * The resource's own meta object, which is changed in place by the response handlers and
     * returned as the result.
     */
    private BaseResourceMeta mMeta;
    /**
     * -1 means no ROOT-VERSION header was seen, and then the root notebook version is left alone.
     */
    private int mNewRootVersion = -1;
    private String mMetaParam;
    private byte[] mParamBytes;
    private MultipartUploadListener mListener;
    /**
     * True when the shared key is empty; only then are the root version and the session sent, and
     * only then is the ROOT-VERSION header applied.
     */
    private boolean mMyOwnResource = false;
    /**
     * Captured when the task is built, so a root version that arrives after the user has changed
     * is not written into the new user's data.
     */
    private String requestFromUserId;

    private UpdateResourceMetaTask(NetRequestObject reqObject,
                                   AbstractResource<? extends BaseResourceMeta> resource,
                                   String trans_id, int rootVersion, String sessionId, String sharedKey, String entryId,
                                   MultipartUploadListener listener) {
        super(reqObject.url, reqObject.requestArgs, true);
        mMeta = resource.getMeta();
        mMetaParam = metaToArgs(mMeta, rootVersion, sessionId,sharedKey, entryId);
        mListener = listener;
        // The same emptiness test picks the endpoint in createRequestObject and the JSON fields in
        // metaToArgs, so all three stay in agreement.
        mMyOwnResource = TextUtils.isEmpty(sharedKey);
        requestFromUserId = YNoteApplication.getInstance().getUserId_2();

        if (mMetaParam != null) {
            try {
                mParamBytes = mMetaParam.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
        }
    }

    /**
     * 个人和共享笔记本中的资源
     */
    public UpdateResourceMetaTask(
            AbstractResource<? extends BaseResourceMeta> resource,
            String trans_id, int rootVersion, String sessionId, String sharedKey, String entryId, MultipartUploadListener listener) {
        this(createRequestObject(sharedKey), resource, trans_id, rootVersion, sessionId, sharedKey, entryId, listener);
    }

    /**
     * 个人笔记本中的资源
     */
    public UpdateResourceMetaTask(AbstractResource<? extends BaseResourceMeta> resource,
                                  String trans_id, int rootVersion, String sessionId, MultipartUploadListener listener) {
        this(resource, trans_id, rootVersion, sessionId, null, null, listener);
    }

    /**
     * 共享笔记本中的资源
     */
    public UpdateResourceMetaTask(AbstractResource<? extends BaseResourceMeta> resource,
                                  String trans_id, String sharedKey, String entryId, MultipartUploadListener listener) {
        // Passes rootVersion 0 and a null session; these are dropped from the JSON when sharedKey
        // is non-empty, but an empty key would send them to the personal endpoint.
        this(resource, trans_id, 0, null, sharedKey, entryId, listener);
    }

    private static NetRequestObject createRequestObject(String sharedKey) {
        NetRequestObject requestObj = new NetRequestObject();
        requestObj.requestArgs = null;

        if (TextUtils.isEmpty(sharedKey)) {
            requestObj.url = NetworkUtils.getYNoteAPI("personal/sync", "putResource", null);
        } else {
            requestObj.url = NetworkUtils.getYNoteAPI("personal/collab", "put-res", null);
        }
        return requestObj;
    }

    @Override
    protected void appendRequestHeader(Request.Builder builder) {
        super.appendRequestHeader(builder);
        // The header is the length in bytes, not in characters, so multi-byte file names count
        // more than once.
        if (mParamBytes != null) {
            builder.header(NAME_PARAMS_LEN, String.valueOf(mParamBytes.length));
        }
    }

    @Override
    protected RequestBody getRequestBody() {
        //param
        RequestBody requestBody = null;
        if (mParamBytes != null) {
            RequestBody paramBody = RequestBody.create(MediaType.parse("application/ynote-stream"), mParamBytes);
            // The listener, if any, wraps the body to report upload progress;
            // setMultipartUploadListener only takes effect if it is called before this runs.
            requestBody = mListener == null ? paramBody : new ProgressRequestBody(paramBody, mListener);
        }

        //if there is no body, no need to execute http request.
        if (requestBody == null) {
            // With no encoded parameters the task cancels itself and returns a null body.
            cancel();
        }
        return requestBody;
    }

    private String metaToArgs(BaseResourceMeta meta, int rootVersion, String session, String sharedKey, String entryId) {
        JSONObject jobj = new JSONObject();

        try {
            jobj.put(NAME_RES_ID, meta.getResourceId());
            jobj.put(NAME_FILE_NAME, meta.getFileName());
            // The modify time is divided by 1000 with integer division, e.g. 1,500,999 becomes
            // 1,500.
            jobj.put(NAME_MODIFY_TIME, meta.getModifyTime() / 1000);
            jobj.put(NAME_FILE_SIZE, meta.getLength());
            jobj.put(NAME_TRANSMITID, meta.getTransmitId());
            jobj.put(NAME_RESOURCE_TYPE, getServerType(meta.getType()));
            // A personal resource carries rootVersion and sessionId, a shared one carries
            // collabKey and entryId, never both pairs.
            if (TextUtils.isEmpty(sharedKey)) {
                jobj.put(NAME_ROOT_VERSION, rootVersion);
                jobj.put(NAME_SESSION, session);
            } else {
                jobj.put(NAME_SHARED_KEY, sharedKey);
                jobj.put(NAME_ENTRY_ID, entryId);
            }
            jobj.put(NAME_GEN_ICON, true);
            addGeneralParams(jobj);

        } catch (JSONException e) {
            // On a JSON error the fields added so far are still returned and sent.
            L.e(this, "failed to compose params. " + e.getMessage());
        }
        return jobj.toString();
    }

    // maps the local resource type to the server's resource type
    private int getServerType(int localType) {
        int type = 0;
        switch (localType) {
            case 0:
                type = 1;
                break;
            case 1:
            case 4:
                type = 2;
                break;
            case 2:
                type = 4;
                break;
            case 3:
                type = 5;
                break;
            case 7:
                type = 6;
                break;
            case 10:
                type = 10;
                break;
            case 11:
                type = 11;
                break;
            default:
                break;
        }

        return type;
    }

    /**
     * Each extra pair from the parent request is written as a JSON field; a repeated name, or one
     * that matches a field set above, replaces the earlier value.
     */
    private void addGeneralParams(JSONObject params) throws JSONException {
        List<NameValuePair> extras = getExtraParams();
        if (extras != null && extras.size() > 0) {
            NameValuePair nvPair = null;
            for (NameValuePair nameValuePair : extras) {
                nvPair = nameValuePair;
                params.put(nvPair.getName(), nvPair.getValue());
            }

        }
    }

    @Override
    protected BaseResourceMeta handleResponse(Response response) throws Exception {
        // Only personal resources take the new root version from the response header.
        if (mMyOwnResource) {
            String headerRootVersion = response.header("ROOT-VERSION");
            if (headerRootVersion != null) {
                int version = 0;
                try {
                    version = Integer.valueOf(headerRootVersion);
                } catch (Exception e) {
                }
                mNewRootVersion = version;
            }
        }

        String headerSrc = response.header("src");
        if (headerSrc != null) {
            mMeta.setSrc(headerSrc);
        }

        String headerUrl = response.header("url");
        if (headerUrl != null) {
            mMeta.setUrl(headerUrl);
            // The version is taken from the returned url, with the ownership flag passed along to
            // ResourceUtils.extractVersion.
            mMeta.setVersion(ResourceUtils.extractVersion(headerUrl, mMyOwnResource));
        }

        // mNewRootVersion is only set in the header step above, so the string handler below sees
        // it only when this step ran first.
        return super.handleResponse(response);
    }

    @Override
    public BaseResourceMeta handleResponse(String responseString) throws JSONException {
        JSONObject json = new JSONObject(responseString);

        //update meta info
        try {
            // A reply without fileSize is logged and the local length is kept, but the meta is
            // still marked clean and saved.
            mMeta.setLength(json.getLong(NAME_FILE_SIZE));
        } catch (JSONException e) {
            L.e(this, "Server return data error", e);
        }

        mMeta.setDirty(false);
        mMeta.setDownloaded(true);

        DataSource ds = YNoteApplication.getInstance().getDataSource();
        ds.insertOrUpdateResourceMeta(mMeta);

        //update root version
        if (mMyOwnResource && mNewRootVersion != -1) {
            updateRootVersionAfterPush(ds, mNewRootVersion);
        }

        return mMeta;
    }

    public void setMultipartUploadListener(MultipartUploadListener listener) {
        mListener = listener;
    }

    @Override
    protected void onFailed(Exception ex) {

    }

    @Override
    protected void onSucceed(BaseResourceMeta bean) {

    }

    /**
     * Runs in one transaction; if there is no root notebook meta, the transaction commits without
     * changes.
     */
    private void updateRootVersionAfterPush(DataSource ds, int version) {
        String userId = YNoteApplication.getInstance().getUserId_2();

        if (requestFromUserId.equals(userId)) {
            ds.beginTransaction();
            try {
                NoteBook book = ds.getRootMeta();
                if (book != null) {
                    book.setVersion(version);
                    ds.updateRootNoteBookMeta(book);
                }
                ds.setTransactionSuccessful();
            } finally {
                ds.endTransaction();
            }
        }
    }
}
