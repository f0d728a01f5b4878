/*
 * Uploads a local file to NOS storage through the WanAccelerator client and resumes from a saved
 * upload context when one exists. innerRun loads the NosUploadMeta stored for the target id and
 * version. If none is stored, GetNosTokenTask asks the server for a token, bucket and object name.
 * uploadToNos then starts the transfer and blocks until it ends, and handleResult turns the
 * CallRet into listener callbacks or exceptions. A rejected token causes one re-sign and one
 * retry. The upload callback saves each new context into the DataSource and deletes the meta on
 * success, so a later task for the same target and version can resume or start fresh.
 */
package com.youdao.note.task.network.largeresource;

import android.content.Context;
import android.text.TextUtils;

import com.netease.cloud.nos.android.core.AcceleratorConf;
import com.netease.cloud.nos.android.core.CallRet;
import com.netease.cloud.nos.android.core.Callback;
import com.netease.cloud.nos.android.core.UploadTaskExecutor;
import com.netease.cloud.nos.android.core.WanAccelerator;
import com.netease.cloud.nos.android.core.WanNOSObject;
import com.youdao.note.LogRecorder;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.NosUploadMeta;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.exceptions.InvalidNosTokenException;
import com.youdao.note.exceptions.ServerException;
import com.youdao.note.log.LogReporter;
import com.youdao.note.log.LogType;
import com.youdao.note.task.AsyncTaskWithExecuteResult;
import com.youdao.note.task.IManageableTask;
import com.youdao.note.task.RequestManager;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.L;
import com.youdao.note.utils.network.NetworkUtils;

import java.io.File;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class NosUploadFileTask extends AsyncTaskWithExecuteResult<Void, Long, Boolean> implements IManageableTask{
    /**
     * Sent as the "props" form field only for GROUP and GNOTE uploads; it stays 0 when the shorter
     * public constructor is used.
     */
    private long groupId;
    private String fileName;
    private String filePath;
    private File file;
    /**
     * Reused for each upload attempt; uploadToNos copies the current token, object name and bucket
     * from meta into it before every putFileByHttp call.
     */
    private WanNOSObject wanNosObject;
    private Context mContext;
    /**
     * Null until innerRun loads it from the DataSource or resignInfoFromRemote creates it; both
     * uploadToNos and the upload callback read and update it.
     */
    private NosUploadMeta meta;
    private NosUploadListener mListener;
    /**
     * Assigned only when a token has to be signed; cancel checks it for null because a resumed
     * upload may never create it.
     */
    private GetNosTokenTask getNosTokenTask;
    private UploadTaskExecutor executor;
    private String mType;
    private String mTargetId;
    private int mVersion;
    private LogRecorder mLogRecorder;
    private DataSource mDataSource;
    private RequestManager mManager;

    /**
     * Each new task passes a fresh default AcceleratorConf to the static WanAccelerator.setConf,
     * so the setting is not per task.
     */
    private NosUploadFileTask(Context c, String type, String targetId, int version, NosUploadListener listener){
        mContext = c;
        wanNosObject = new WanNOSObject();
        mListener = listener;
        this.mType = type;
        mTargetId = targetId;
        mVersion = version;
        AcceleratorConf conf = new AcceleratorConf();
        WanAccelerator.setConf(conf);
        mDataSource = YNoteApplication.getInstance().getDataSource();
        mLogRecorder = YNoteApplication.getInstance().getLogRecorder();
    }

    /**
     * uploadId becomes mTargetId, which together with fileVersion is the key used to look up and
     * store the NosUploadMeta.
     */
    public NosUploadFileTask(Context c, String uploadId, int fileVersion, String fileName, String filePath, String type, NosUploadListener listener) {
        this(c, type, uploadId, fileVersion, listener);

        this.fileName = fileName;
        this.filePath = filePath;
        this.file = new File(filePath);
    }

    public NosUploadFileTask(Context c, String uploadId, int fileVersion, String fileName, String filePath, long groupId, String type, NosUploadListener listener){
        this(c, uploadId, fileVersion, fileName, filePath, type, listener);
        this.groupId = groupId;
    }

    /**
     * Stops whichever stage has started, the token request or the upload executor; calling it
     * before either exists does nothing.
     */
    public void cancel(){
        if (getNosTokenTask != null && !getNosTokenTask.isCancelled()) {
            getNosTokenTask.stop(true);
        }
        if (executor != null && !executor.isUpCancelled()) {
            executor.cancel();
        }
    }

    /**
     * Passing meta.getUploadContext() lets a stored context resume a partial upload, while a null
     * context from a fresh sign starts at byte zero. executor.get() blocks until the transfer
     * finishes, and handleResult may throw before the boolean is returned.
     */
    private boolean uploadToNos() throws Exception{
        wanNosObject.setUploadToken(meta.getToken());
        wanNosObject.setNosObjectName(meta.getObjectName());
        wanNosObject.setNosBucketName(meta.getBucketName());
        executor = WanAccelerator.putFileByHttp(mContext, file, filePath, meta.getUploadContext(), wanNosObject, new Callback(){

            // Holds the last cumulative byte count so the listener gets deltas: reports of 300
            // then 800 bytes reach it as 300 and then 500.
            private long lastSize = 0;
            @Override
            public void onUploadContextCreate(Object fileParam,
                    String oldUploadContext, String newUploadContext) {
                // The context is saved before the listener is told, so an interrupted upload still
                // leaves a resumable record.
                meta.setUpdateTime(System.currentTimeMillis());
                meta.setUploadContext(newUploadContext);
                mDataSource.insertOrUpdateNosUploadMeta(meta);
                if(mListener != null){
                    mListener.onUploadContextCreate(fileParam, oldUploadContext, newUploadContext);
                }
            }

            @Override
            public void onProcess(Object fileParam, long current, long total) {
                if(mListener != null){
                    mListener.onProcess(fileParam, current-lastSize, total);
                }
                lastSize = current;
            }

            @Override
            public void onFailure(CallRet ret) {
            }

            @Override
            public void onSuccess(CallRet ret) {
                // Once the meta is removed, the next run for this target and version signs a new
                // token instead of resuming.
                mDataSource.deleteNostUploadMeta(meta);
            }

            @Override
            public void onCanceled(CallRet ret) {
            }});

        if(executor == null){
            throw new Exception("Nos Executor null");
        }
        CallRet httpsRet = executor.get();
        handleResult(httpsRet);
        return httpsRet.isOK();
    }

    /**
     * Returns -1 when the body is not JSON; optInt gives 0 when the "error" key is missing.
     */
    private int parseErrCodeFromRetResponse(String response) {
        int errCode = -1;
        try {
            JSONObject jsonObj = new JSONObject(response);
            errCode = jsonObj.optInt("error");
        } catch (JSONException e) {
            L.e(this, e.toString());
        }
        return errCode;
    }

    private void handleResult(CallRet ret) throws Exception {
        if (ret == null) {
            throw new Exception("Nos CallRet null");
        }
        int httpCode = ret.getHttpCode();
        switch (httpCode) {
            // If the callback message has no transmitid, the listener gets onFailure and the
            // parse exception is thrown.
            case HttpURLConnection.HTTP_OK:
                try {
                    JSONObject jo = new JSONObject(ret.getCallbackRetMsg());
                    String transmitId = jo.getString("transmitid");
                    callListenerSuccess(transmitId);
                } catch (JSONException e) {
                    e.printStackTrace();
                    callListenerFail(ret);
                    throw e;
                }
                break;
            // A 403 means the token was rejected; innerRun catches InvalidNosTokenException and
            // re-signs once.
            case HttpURLConnection.HTTP_FORBIDDEN:
                callListenerFail(ret);
                throw new InvalidNosTokenException();
            // Error 520 is read from the response body's "error" code: two codes mean a bad token
            // and anything else becomes a generic exception. With an empty body nothing is thrown,
            // and uploadToNos returns the CallRet's isOK value.
            case 520:
                callListenerFail(ret);
                String errResponse = ret.getResponse();
                if (!TextUtils.isEmpty(errResponse)) {
                    int errCode = parseErrCodeFromRetResponse(errResponse);
                    switch (errCode) {
                        case ServerException.ERROR_CODE.NOS_CALLBACK_ERR_INVALID_LEN:
                        case ServerException.ERROR_CODE.NOS_CALLBACK_ERR_TOKEN_MISSING:
                            throw new InvalidNosTokenException();
                        default:
                            throw new Exception("CallbackError:" + errCode);
                    }

                }
                break;
            // For any other status, the exception carried by the CallRet is rethrown if there is
            // one; otherwise a generic exception names the HTTP code.
            default:
                if (ret.getException() != null) {
                    callListenerFail(ret);
                    throw ret.getException();
                }
                callListenerFail(ret);
                throw new Exception("Error code:" + ret.getHttpCode());
        }
    }

    /**
     * Requests a signed upload token; expireTimeInSeconds is 10*60*60 = 36000, which is ten hours.
     */
    private class GetNosTokenTask extends FormPostHttpRequest<NOSHolder>{

        public GetNosTokenTask(long fileSize, String fileName, long groupId) {
            super(NetworkUtils.getYNoteMAPI("filedata/cdnupload", "sign", null), "filesize", fileSize, 
                    "filename", fileName, "expireTimeInSeconds", 10*60*60, "cache", true, "type", mType, "props", groupId);
        }
        
        public GetNosTokenTask(long fileSize, String fileName) {
            super(NetworkUtils.getYNoteMAPI("filedata/cdnupload", "sign", null), "filesize", fileSize, 
                    "filename", fileName, "expireTimeInSeconds", 10*60*60, "cache", true, "type", mType);
        }

        /**
         * getString throws if token, bucket or object is missing, so a partial reply fails the
         * request instead of giving half-filled values.
         */
        @Override
        protected NOSHolder handleResponse(String response) throws Exception {
            JSONObject jo = new JSONObject(response);
            NOSHolder nos = new NOSHolder();
            nos.token = jo.getString("token");
            nos.bucketName = jo.getString("bucket");
            nos.objectName = jo.getString("object");
            return nos;
        }

    }

    /**
     * Plain holder for the three values that handleResponse parses from the sign reply.
     */
    class NOSHolder{
        public String token;
        public String bucketName;
        public String objectName;
        public static final String TOKEN = "token";
        public static final String BUCKET = "bucket";
        public static final String OBJECT = "object";
    }

    /**
     * onProcess receives the bytes sent since the previous call, not a running total.
     */
    public interface NosUploadListener {
        void onSuccess(String transmitId);
        void onFailure(CallRet ret);
        void onProcess(Object fileParam, long current, long total);
        void onUploadContextCreate(Object fileParam,
                String oldUploadContext, String newUploadContext);
    }

    /**
     * Reuses an existing meta or creates one keyed by target id and version. On success it clears
     * the upload context and progress, because an old context does not apply to a new token. The
     * meta is persisted only when the upload callback saves a context.
     */
    private void resignInfoFromRemote() throws Exception{
        if(meta == null){
            meta = new NosUploadMeta(mTargetId, mVersion);
        }

        long fileSize = file.length();
        // GROUP and GNOTE send groupId as props; NOTE does not.
        if(mType.equals("GROUP")){
            getNosTokenTask = new GetNosTokenTask(fileSize, fileName, groupId);
        }else if(mType.equals("GNOTE")){
            getNosTokenTask = new GetNosTokenTask(fileSize, fileName, groupId);
        }else if(mType.equals("NOTE")){
            getNosTokenTask = new GetNosTokenTask(fileSize, fileName);
        }
        // The holder is used only when it is non-null and the request reports success; otherwise
        // the request's own exception is thrown.
        NOSHolder result = getNosTokenTask.syncExecute();
        if(result != null && getNosTokenTask.isSucceed()){
            meta.setToken(result.token);
            meta.setBucketName(result.bucketName);
            meta.setObjectName(result.objectName);
            meta.setUploadContext(null);
            meta.setCurrentProgress(0L);
        } else {
            throw getNosTokenTask.getException();
        }
    }

    /**
     * Order matters: load the stored meta, sign only if none exists, upload, then re-sign and
     * retry once on a token error. A second token error, or any other exception, propagates out.
     */
    @Override
    protected Boolean innerRun(Void... params) throws Exception {
        LogReporter logReporter = LogReporter.getInstance();
        mLogRecorder.addNosUploadTimes();
        logReporter.addLog(LogType.ACTION, "UploadNos");
        meta = mDataSource.getNosUploadMeta(mTargetId, mVersion);
        boolean result = false;
        if(meta == null){
            resignInfoFromRemote();
        }
        try {
            result = uploadToNos();
        } catch (InvalidNosTokenException e) {
            // remote token may expired, we need re-sign
            resignInfoFromRemote();
            //do re-upload again
            result = uploadToNos();
        } finally {
            // Runs whether the upload succeeded or threw, including when the retry itself fails,
            // so the manager always drops this task.
            if(mManager != null){
                mManager.removeTask(this);
            }
        }
        if (result) {
            mLogRecorder.addNosUploadSuccTimes();
            logReporter.addLog(LogType.ACTION, "SuccessNos");
        }
        return result;
    }

    @Override
    protected void onFailed(Exception e) {
        
    }

    @Override
    protected void onSucceed(Boolean result) {
        
    }

    /**
     * Calls doInBackground and onPostExecute directly, so the whole sign-and-upload sequence
     * blocks the calling thread.
     */
    @Override
    public Boolean syncExecute() {
        Boolean ret = doInBackground();
        onPostExecute(ret);
        return ret;
    }
    
    private void callListenerFail(CallRet ret){
        if(mListener != null){
            mListener.onFailure(ret);
        }
    }

    private void callListenerSuccess(String transmitId){
        if(mListener != null){
            mListener.onSuccess(transmitId);
        }
    }

    /**
     * Ignores mayInterruptIfRunning and always reports true after calling cancel.
     */
    @Override
    public boolean stop(boolean mayInterruptIfRunning) {
        cancel();
        return true;
    }

    @Override
    public void setRequestManager(RequestManager manager) {
        mManager = manager;
    }
}
