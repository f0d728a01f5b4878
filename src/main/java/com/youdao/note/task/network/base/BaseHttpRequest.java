/*
 * Runs one HTTP call with OkHttp, either on the caller's thread through syncExecute or handed to
 * HttpExecuter through execute, and turns the response into a typed result. innerRun checks
 * network and login state, and doRequest builds the request with createRequest and sends it.
 * extractResult maps 2xx bodies to mResult through the handleResponse chain and other statuses to
 * a ServerException, refreshing the session and retrying once on access denied. In async mode
 * onResponse or onFailure ends in finish, which posts to a main-looper handler so onPreExecute,
 * onProgressUpdate and onPostExecute run on the main thread. mResult, mSucceed, mException and
 * requestStatus carry state between these steps.
 */
package com.youdao.note.task.network.base;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.AccountServerLoginResult;
import com.youdao.note.exceptions.NetworkNotAvaliableException;
import com.youdao.note.exceptions.ServerException;
import com.youdao.note.log.LogReporter;
import com.youdao.note.log.LogType;
import com.youdao.note.task.IManageableTask;
import com.youdao.note.task.RequestManager;
import com.youdao.note.task.network.AccountServerCqTask;
import com.youdao.note.utils.L;
import com.youdao.note.utils.io.IOUtils;
import com.youdao.note.utils.network.HttpExecuter;
import com.youdao.note.utils.network.NetworkUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.zip.GZIPInputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.http.Header;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;

public abstract class BaseHttpRequest<T> implements Callback, IManageableTask {
    private static Handler sHandler;

    static {
        // Shared by every request and bound to the application's main looper, so each callback
        // dispatched here runs on the main thread whatever thread posted it.
        sHandler = new Handler(YNoteApplication.getInstance().getMainLooper()) {
            @SuppressWarnings("unchecked")
            @Override
            public void handleMessage(Message msg) {
                // Every message posted by this class carries a RequestMessage, so the cast holds;
                // mResult is read when the message is handled, not when it was posted.
                RequestMessage message = (RequestMessage) msg.obj;
                switch (msg.what) {
                    case MESSAGE_PRE_ASYNC_EXEC: {
                        message.mRequest.onPreExecute();
                        break;
                    }
                    case MESSAGE_POST_ASYNC_EXEC: {
                        message.mRequest.onPostExecute(message.mRequest.mResult);
                        break;
                    }
                    case MESSAGE_POST_PROGRESS: {
                        message.mRequest.onProgressUpdate(message.mProgress);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        };
    }

    private static final int REQ_STATUS_INIT = 0;
    private static final int REQ_STATUS_ASYNC_RUNNING = 1;
    private static final int REQ_STATUS_FINISHED = 2;
    private static final int MESSAGE_PRE_ASYNC_EXEC = 1;
    private static final int MESSAGE_POST_ASYNC_EXEC = 2;
    private static final int MESSAGE_POST_PROGRESS = 3;

    /**
     * Moves INIT to ASYNC_RUNNING in execute and to FINISHED in finish; syncExecute never changes
     * it.
     */
    private int requestStatus = REQ_STATUS_INIT;
    /**
     * Starts true and is cleared only by failed or setException, so a request that returns a null
     * result without an error still counts as succeeded here.
     */
    private boolean mSucceed = true;

    private Exception mException = null;
    protected T mResult;
    protected boolean mCancelled = false;
    protected boolean mNeedAuth = true;
    /**
     * When set, replaces the application's stored session in the Cookie header; see
     * addLoginCookie.
     */
    protected String mCookie = null;

    protected RequestManager mManager = null;
    protected String mRequestUrl = null;
    /**
     * Stays -1 until checkResponse reads a response code; extractException passes it into the
     * ServerException.
     */
    protected int mStatusCode = -1;

    public BaseHttpRequest(String url) {
        this(url, true);
    }

    public void setCookie(String cookie) {
        mCookie = cookie;
    }

    public BaseHttpRequest(String url, boolean needAuth) {
        mRequestUrl = url;
        mNeedAuth = needAuth;
    }

    protected abstract void switchHttpMethod(Request.Builder request);

    /**
     * Shared by both entry points; with async true this returns before any response exists, and
     * mResult is filled later by onResponse.
     */
    private T innerRun(boolean async) throws Exception {
        // Fails fast without building a request; execute and syncExecute both turn this exception
        // into a failed result.
        if (!YNoteApplication.getInstance().isNetworkAvailable()) {
            throw new NetworkNotAvaliableException("Network not avaliable", mRequestUrl);
        }
////// check Login.
        if (mNeedAuth && YNoteApplication.getInstance().isInvalidYNoteCookie() &&
            YNoteApplication.getInstance().isInvalidYNoteToken()) {
            // Login is treated as missing only when both the cookie and the token are invalid; no
            // request is sent. In async mode finish still posts, and onPostExecute then takes the
            // onFailed branch because the result is null.
            mResult = null;
            if (requestStatus == REQ_STATUS_ASYNC_RUNNING) {
                /// fire post event.
                finish();
            }
        } else {
            /// 1. try use https first.
            try {
                doRequest(async, false);
            } catch (Exception e) {
                // Server errors and authenticated requests are rethrown unchanged. Only an
                // unauthenticated request whose first attempt failed for another reason is sent a
                // second time, with forceUseHttp skipping the https upgrade.
                if (e instanceof ServerException || mNeedAuth) {
                    throw e;
                } else {
                    /// 2. try use http if https failed.
                    doRequest(async, true);
                }
            }
            // In async mode finish runs this hook instead, once the callback has delivered the
            // response.
            if (!async) {
                handleResultBeforePostIfNeed(mResult);
            }
        }
        return mResult;
    }

    protected Request createRequest(HttpUrl url) {
        Request.Builder request = new Request.Builder();
        request.url(url);

        // Headers are set before switchHttpMethod and appendRequestHeader, so a subclass that sets
        // the same header name later replaces these values, because Request.Builder.header
        // overwrites.
        request.header("User-Agent", "ynote-android");
        if (mNeedAuth) {
            addLoginCookie(request);
        }
        // Because this sets Accept-Encoding itself, OkHttp leaves the body compressed, which is
        // why getResponseAsInputStream unwraps gzip by hand.
        if (needGzip()) {
            request.header("Accept-Encoding", "gzip");
        }
        request.header("Accept-Charset", "GBK,utf-8;q=0.7,*;q=0.3");
        switchHttpMethod(request);
        appendRequestHeader(request);
        return request.build();
    }

    public void cancel() {
        // Only sets a flag; a request already handed to HttpExecuter is not aborted, but
        // checkResponse and finish consult the flag when the response arrives.
        mCancelled = true;
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    /**
     * Synchronized so two threads cannot both pass the INIT check; a second call on the same
     * object throws IllegalStateException.
     */
    public synchronized void execute() {
        if (requestStatus != REQ_STATUS_INIT) {
            throw new IllegalStateException("The request could only be executed once.");
        } else {
            requestStatus = REQ_STATUS_ASYNC_RUNNING;
        }
        try {
            // Posts onPreExecute to the main thread before any network work, so it is queued ahead
            // of any progress or result message.
            preExecute();
            innerRun(true);
        } catch (Exception e) {
            mException = e;
            failed();
            finish();
        } finally {
            // A cancelled request is dropped from the manager here because a request cancelled
            // before sending never reaches a callback that would call finish.
            if (mManager != null && isCancelled()) {
                mManager.removeTask(this);
            }
        }
    }

    /**
     * Runs entirely on the calling thread and does not check or change requestStatus, so it can
     * run more than once; onPostExecute is called directly, not through the handler.
     */
    public T syncExecute() {
        T result = null;
        try {
            result = innerRun(false);
        } catch (Exception e) {
            mException = e;
            failed();
        }
        onPostExecute(result);
        return result;
    }

    /**
     * Clearing mResult makes onPostExecute route to onFailed even if a partial result had been
     * stored.
     */
    private void failed() {
        mResult = null;
        mSucceed = false;
    }

    /**
     * 检验该链接能不能用https访问
     */
    private CheckRequestURIResult checkRequestURItoUseHTTPS(URI uri) {

        CheckRequestURIResult result = new CheckRequestURIResult();
        if (uri.getScheme().trim().equalsIgnoreCase("http")) {
            result.isHttp = true;

            if (uri.getHost().toLowerCase().contains("note.example")) {
                // The path check is case-insensitive, but the rebuilt URI uses the original,
                // un-lowercased scheme-specific part.
                String urlPath = uri.getSchemeSpecificPart().toLowerCase();
                if (urlPath.contains("yws/mapi/") || urlPath.contains("yws/api/")) {
                    try {
                        uri = new URI("https:" + uri.getSchemeSpecificPart());
                        result.updated = true;
                        result.isHttp = false;
                        L.d("", "Replace http to https on " + uri);
                    } catch (URISyntaxException e) {
                        L.d("", "Failed to replace http to https on " + uri);
                    }
                }
            }
        }
        result.uri = uri;
        return result;
    }

    private Response executeHttp(boolean async, boolean forceUseHttp) throws Exception {
        Response response = null;
        // A forced http attempt is counted in the log recorder and LogReporter before sending.
        if (forceUseHttp) {
            YNoteApplication.getInstance().getLogRecorder().addTime("AccessWithHttpTimes");
            LogReporter.getInstance().addLog(LogType.ACTION, "AccessWithHttp");
        }
        // 构建目标uri.
        HttpUrl httpUrl = HttpUrl.parse(mRequestUrl);
        // The https upgrade applies only to the first attempt; the forced fallback keeps
        // mRequestUrl exactly as given.
        if (!forceUseHttp) {
            CheckRequestURIResult checkUriResult = checkRequestURItoUseHTTPS(URI.create(mRequestUrl));
            // 构建https地址.
            if (checkUriResult.updated) {
                httpUrl = HttpUrl.get(checkUriResult.uri);
            }
        }
        Request request = createRequest(httpUrl);
        // A cancelled request is built but never sent, and the method returns null so doRequest
        // skips result extraction.
        if (!isCancelled()) {
            if (async) {
                // Returns at once with a null response; the outcome arrives later through
                // onResponse or onFailure on this object.
                HttpExecuter.asyncExecute(request, this);
            } else {
                response = HttpExecuter.syncExecute(request);
            }
        }
        return response;
    }

    private void extractResult(Response response) throws Exception {
        // lastTime is false, so a first ACCESS_DENIED does not broadcast; the broadcast waits for
        // the retry.
        RequestResult requestResult = checkResponse(response, false);
        if (requestResult == null) {
            mResult = null;
        } else {
            if (requestResult.se != null) {
                // Only ACCESS_DENIED triggers a session refresh, and only one retry is made. The
                // retry is always synchronous on the current thread, including when this runs from
                // the async callback.
                if (requestResult.se.getErrorCode() == ServerException.ERROR_CODE.ACCESS_DENIED) {
                    boolean isRefreshSessionSucceed = refreshSession();
                    if (isRefreshSessionSucceed) {
                        // 重试
                        Response tempResponse = executeHttp(false, false);
                        // If the retry also fails, requestResult now holds the retry's exception,
                        // and that one is thrown below instead of the first.
                        requestResult = checkResponse(tempResponse, true); //最后一次返回失败，发送通知
                        if (requestResult == null) {
                            mResult = null;
                            return;
                        } else if (requestResult.se == null) {
                            mResult = requestResult.result;
                            return;
                        }
                    }
                }
                // Reached when the error is not ACCESS_DENIED, the refresh failed, or the retry
                // failed.
                throw requestResult.se;
            }
            mResult = requestResult.result;
        }
    }

    private ServerException extractException(Response response) throws IOException {
        // The error body is read as text, gunzipped when needed, and becomes the ServerException
        // message next to the HTTP status.
        InputStream is = getResponseAsInputStream(response);
        String errorInfo;
        try {
            errorInfo = IOUtils.toString(is);
        } finally {
            is.close();
        }
        L.d(this, "errorInfo = " + errorInfo);
        return new ServerException(mStatusCode, errorInfo);
    }

    private void checkErrorForBroadcast(ServerException se, boolean lastTime) {
        if (se != null) {
            final int errorCode = se.getErrorCode();
            final int eCode = se.getEcode();
            YNoteApplication ynote = YNoteApplication.getInstance();
            String action = null;
            // ACCESS_DENIED is checked first and wins over the eCode values; on a non-final
            // attempt it sends nothing at all.
            if (errorCode == ServerException.ERROR_CODE.ACCESS_DENIED) {
                if (lastTime)
                    action = "com.youdao.note.action.ACTION_ACCESS_DENIED";
            } else if (eCode == ServerException.E_CODE.REQUEST_DELETE) {
                action = "com.youdao.note.action.ACTION_REQUEST_DELETE";
            } else if (eCode == ServerException.E_CODE.REQUEST_OFFLINE) {
                action = "com.youdao.note.action.ACTION_REQUEST_OFFLINE";
            }

            if (action != null) {
                ynote.sendBroadcast(new Intent(action));
            }
        }
    }

    /**
     * Holds the possibly rewritten URI; updated is true only when the http-to-https rewrite
     * succeeded.
     */
    private static class CheckRequestURIResult {
        public URI uri;
        public boolean isHttp = false;
        public boolean updated = false;
    }

    /**
     * @Description 刷新session
     * @return 是否成功刷新
     */
    private boolean refreshSession() {
        YNoteApplication ynote = YNoteApplication.getInstance();
        String userId = ynote.getUserId_2();
        // A missing user id becomes an empty parameter; if URL encoding throws, the raw id is
        // used.
        if (userId == null){
            userId = "";
        }
        else {
            try {
                userId = URLEncoder.encode(userId, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        String version = ynote.getPackageVersionName();
        String uri = String.format(NetworkUtils.constructRequestUrl("login/acc/co/cq?product=YNOTE&cf=7&userid=%s&other=%s", true), userId, version);

        AccountServerLoginResult loginResult = null;

        // The task runs synchronously and its callbacks are empty, so the outcome is read only
        // from the value syncExecute returns.
        AccountServerCqTask cqTask = new AccountServerCqTask(uri, ynote.getYNotePc(), ynote.getYNoteSession(), AccountServerCqTask.TaskTypeField.TYPE_REFRESH_SESSION, ynote.getLogRecorder().getLoginUrsParameter()+ynote.getLogRecorder().getLoginDeviceParameter()) {
            @Override
            protected void onSucceed(AccountServerLoginResult loginResult) {

            }

            @Override
            protected void onFailed(Exception exception) {

            }
        };
        loginResult = cqTask.syncExecute();

        boolean ret = false;
        if (loginResult != null && loginResult.isRefreshSessionSucceed()) {
            ret = true;
            // The session is stored only when the cookie is longer than 7 characters, yet the
            // method still returns true for a shorter one, so the retry then goes out with the old
            // session.
            if (loginResult.getSessionCookie().length() > 7) {
                ynote.setYNoteSession(loginResult.getSessionCookie());
            }
        }
        return ret;
    }


    private RequestResult checkResponse(Response response, boolean lastTime) throws Exception {
        // The subclass hook sees the response before the status is read or the body consumed.
        preCheckResponseIfNeed(response);
        RequestResult requestResult = new RequestResult();
        mStatusCode = response.code();
        L.d(this, "mStatusCode = " + mStatusCode);
        if (isCancelled()) {
            // A null RequestResult means the request was cancelled; callers then set mResult to
            // null without parsing the body.
            requestResult = null;
        } else {
            // Only 200 through 299 count as success; a 304, for example, goes down the error path.
            if (200 <= mStatusCode && mStatusCode < 300) {
                requestResult.result = handleResponse(response);
            } else {
                requestResult.se = extractException(response);
                checkErrorForBroadcast(requestResult.se, lastTime);
            }

        }
        return requestResult;
    }

    private class RequestResult { //请求返回结果
        public T result = null;
        public ServerException se = null;
    }

    protected void preCheckResponseIfNeed(Response response) {

    }


    private void doRequest(boolean async, boolean forceUseHttp) throws Exception {
        Response response = executeHttp(async, forceUseHttp);
        // Async results are extracted in onResponse, and a null response means the request was
        // cancelled before sending.
        if (!async) {
            if (response != null) {
                extractResult(response);
            }
        }
    }

    private void dump(HttpPost post) {
        if (post.getEntity() instanceof UrlEncodedFormEntity) {
            UrlEncodedFormEntity entity = (UrlEncodedFormEntity) post.getEntity();
            try {
                L.d(this, IOUtils.toString(entity.getContent()));
            } catch (IOException e) {
                e.printStackTrace();
            }
            for (Header header : post.getAllHeaders()) {
                L.d(this, header.getName() + ": " + header.getValue());
            }
        }
    }

    /**
     * Layered parsing: a subclass overrides this level to read the raw response, the InputStream
     * level to read bytes, or the String level, which receives the whole body decoded as UTF-8.
     * The stream is closed here even when parsing throws.
     */
    protected T handleResponse(Response response) throws Exception {
        InputStream is = getResponseAsInputStream(response);
        try {
            return handleResponse(is);
        } finally {
            is.close();
        }
    }

    protected T handleResponse(InputStream is) throws Exception {
        byte[] bytes = IOUtils.toByteArray(is);
        String value = new String(bytes, "utf-8");
        L.d(this, "Got response " + value);
        return handleResponse(value);
    }

    protected boolean needGzip() {
        return true;
    }

    private void addLoginCookie(Request.Builder request) {
        String ynoteSession = null;
        // An explicit cookie from setCookie takes precedence; otherwise the application's current
        // session is read when the request is built, so a refreshed session is used on retry.
        if (mCookie == null) {
            ynoteSession = YNoteApplication.getInstance().getYNoteSession();
        } else {
            ynoteSession = mCookie;
        }
        request.header("Cookie", "YNOTE_LOGIN=true; " + ynoteSession);
    }

    protected InputStream getResponseAsInputStream(Response response) throws IOException {
        InputStream is = response.body().byteStream();
        final String encoding = response.header("Content-Encoding");
        // Checked against the response header, so a server that ignores Accept-Encoding is read as
        // plain bytes.
        if ((encoding != null) && encoding.equalsIgnoreCase("gzip")) {
            is = new GZIPInputStream(is);
        }
        return is;
    }

    /**
     * Default parser returns null, which onPostExecute treats as failure unless a subclass
     * overrides a parsing level.
     */
    protected T handleResponse(String value) throws Exception {
        return null;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        mException = e;
        failed();
        finish();
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        try {
            extractResult(response);
        } catch (Exception e) {
            mException = e;
            failed();
        }
        finish();
    }

    public boolean isSucceed() {
        return mSucceed;
    }

    public Exception getException() {
        return mException;
    }

    /**
     * Resets the outcome so a subclass can report success after an earlier error was recorded.
     */
    protected void clearError() {
        mException = null;
        mSucceed = true;
    }

    public String getRequestUrl() {
        return mRequestUrl;
    }

    protected void appendRequestHeader(Request.Builder request) {

    }

    protected void handleResultBeforePostIfNeed(T result) {

    }

    protected void onCancelled() {

    }

    @Override
    public boolean stop(boolean mayInterruptIfRunning) {
        cancel();
        return true;
    }

    @Override
    public void setRequestManager(RequestManager manager) {
        mManager = manager;
    }

    protected void publishProgress(int progress) {
        // Progress from a cancelled request is dropped; otherwise it is delivered on the main
        // thread through sHandler.
        if (!isCancelled()) {
            sHandler.obtainMessage(MESSAGE_POST_PROGRESS, new RequestMessage(this, progress)).sendToTarget();
        }
    }

    private void preExecute() {
        // The progress value 0 here, and 100 in postExecute, are carried in the message but not
        // read by their handler cases.
        sHandler.obtainMessage(MESSAGE_PRE_ASYNC_EXEC, new RequestMessage(this, 0)).sendToTarget();
    }

    private void postExecute() {
        sHandler.obtainMessage(MESSAGE_POST_ASYNC_EXEC, new RequestMessage(this, 100)).sendToTarget();
    }

    protected void onProgressUpdate(int progress) {

    }

    protected void onPreExecute() {

    }

    protected void onPostExecute(T result) {
        // Cancellation takes priority over any result; a successful request with a null result
        // goes to onFailed with whatever mException holds, possibly null.
        if (isCancelled()) {
            onCancelled();
        } else if (mSucceed && result != null) {
            onSucceed(result);
        } else {
            onFailed(mException);
        }
    }

    public void setException(Exception e) {
        // A null argument is ignored and leaves the current state unchanged.
        if (e != null) {
            mException = e;
            mSucceed = false;
        }
    }

    private void finish() {
        // The guard keeps onPostExecute from being posted twice if finish is reached more than
        // once. handleResultBeforePostIfNeed runs on the thread that calls finish, not on the main
        // thread.
        if (requestStatus != REQ_STATUS_FINISHED) {
            if (!isCancelled()) {
                if (mSucceed) {
                    handleResultBeforePostIfNeed(mResult);
                }
            }
            postExecute();
        }
        requestStatus = REQ_STATUS_FINISHED;
        if (mManager != null) {
            // Removal from the manager happens on every call, including repeat calls.
            mManager.removeTask(this);
        }
    }

    protected abstract void onSucceed(T result);

    protected abstract void onFailed(Exception e);

    /**
     * Pairs the request with a progress value so the static handler can reach the right instance.
     */
    private static class RequestMessage {
        final BaseHttpRequest mRequest;
        final int mProgress;

        RequestMessage(BaseHttpRequest request, int progress) {
            mRequest = request;
            mProgress = progress;
        }
    }
}
