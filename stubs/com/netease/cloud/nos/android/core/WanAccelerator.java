// Stand-in for the NOS (object store) Android upload SDK's WanAccelerator, which no registry serves.
// A small working uploader: it sends the file in chunks over HTTP to the host that AcceleratorConf
// names (system property nos.upload.host, default this machine), resumes from a stored upload
// context, and reports progress and the result through the Callback.
//   resume point: GET  {host}/{bucket}/{object}?uploadContext&context={ctx}&version=1.0 -> {"offset":n}
//   each chunk:   POST {host}/{bucket}/{object}?version=1.0&offset={n}&complete={bool}[&context={ctx}]
//                 header x-nos-token; reply {"requestID","context","offset","callbackRetMsg"}
package com.netease.cloud.nos.android.core;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class WanAccelerator {
    private static volatile AcceleratorConf sConf = new AcceleratorConf();

    public static void setConf(AcceleratorConf conf) {
        sConf = conf;
    }

    public static AcceleratorConf getConf() {
        return sConf;
    }

    /**
     * Starts uploading file; uploadContext, when not null, resumes an earlier upload of the same
     * object.
     */
    public static UploadTaskExecutor putFileByHttp(Context context, File file, Object fileParam,
            String uploadContext, WanNOSObject obj, Callback callback) {
        UploadTaskExecutor executor = new UploadTaskExecutor(
                new UploadTask(sConf, file, fileParam, uploadContext, obj, callback));
        executor.start();
        return executor;
    }

    static class UploadTask implements Callable<CallRet> {
        private final AcceleratorConf conf;
        private final File file;
        private final Object fileParam;
        private final WanNOSObject obj;
        private final Callback callback;
        private String uploadContext;
        UploadTaskExecutor executor;

        UploadTask(AcceleratorConf conf, File file, Object fileParam, String uploadContext,
                WanNOSObject obj, Callback callback) {
            this.conf = conf;
            this.file = file;
            this.fileParam = fileParam;
            this.uploadContext = uploadContext;
            this.obj = obj;
            this.callback = callback;
        }

        @Override
        public CallRet call() {
            CallRet ret;
            try {
                ret = upload();
            } catch (Exception e) {
                ret = new CallRet(fileParam, uploadContext, 0, null, null, null, e);
            }
            if (callback != null) {
                if (executor.isUpCancelled()) {
                    callback.onCanceled(ret);
                } else if (ret.isOK()) {
                    callback.onSuccess(ret);
                } else {
                    callback.onFailure(ret);
                }
            }
            return ret;
        }

        private String objectUrl() throws IOException {
            String host = conf.getUploadHost();
            if (host.endsWith("/")) {
                host = host.substring(0, host.length() - 1);
            }
            return host + "/" + encode(obj.getNosBucketName()) + "/" + encode(obj.getNosObjectName()).replace("%2F", "/");
        }

        private static String encode(String s) throws IOException {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8").replace("+", "%20");
        }

        private long queryOffset() throws IOException {
            HttpURLConnection conn = open(objectUrl() + "?uploadContext&context="
                    + encode(uploadContext) + "&version=1.0", "GET");
            try {
                if (conn.getResponseCode() != 200) {
                    return -1;
                }
                return new JSONObject(readBody(conn)).optLong("offset", -1);
            } catch (org.json.JSONException e) {
                return -1;
            } finally {
                conn.disconnect();
            }
        }

        private CallRet upload() throws IOException {
            long total = file.length();
            long offset = 0;
            if (uploadContext != null) {
                offset = queryOffset();
                if (offset < 0 || offset > total) {
                    // the server no longer knows this context: start again
                    offset = 0;
                    uploadContext = null;
                }
            }
            byte[] buf = new byte[Math.max(1, conf.getChunkSize())];
            RandomAccessFile raf = new RandomAccessFile(file, "r");
            try {
                while (true) {
                    if (executor.isUpCancelled()) {
                        return new CallRet(fileParam, uploadContext, 0, null, null, null,
                                new Exception("upload cancelled"));
                    }
                    raf.seek(offset);
                    int len = (int) Math.min(buf.length, total - offset);
                    raf.readFully(buf, 0, len);
                    boolean complete = offset + len >= total;
                    String url = objectUrl() + "?version=1.0&offset=" + offset + "&complete=" + complete
                            + (uploadContext != null ? "&context=" + encode(uploadContext) : "");
                    HttpURLConnection conn = open(url, "POST");
                    String body;
                    int code;
                    try {
                        conn.setDoOutput(true);
                        conn.setFixedLengthStreamingMode(len);
                        conn.setRequestProperty("Content-Type", "application/octet-stream");
                        OutputStream out = conn.getOutputStream();
                        out.write(buf, 0, len);
                        out.close();
                        code = conn.getResponseCode();
                        body = readBody(conn);
                    } finally {
                        conn.disconnect();
                    }
                    if (code != 200) {
                        return new CallRet(fileParam, uploadContext, code, null, null, body, null);
                    }
                    JSONObject jo;
                    try {
                        jo = new JSONObject(body);
                    } catch (org.json.JSONException e) {
                        return new CallRet(fileParam, uploadContext, code, null, null, body, e);
                    }
                    String newContext = jo.optString("context", null);
                    if (newContext != null && !newContext.equals(uploadContext)) {
                        String old = uploadContext;
                        uploadContext = newContext;
                        if (callback != null) {
                            callback.onUploadContextCreate(fileParam, old, newContext);
                        }
                    }
                    offset = jo.optLong("offset", offset + len);
                    if (callback != null) {
                        callback.onProcess(fileParam, offset, total);
                    }
                    if (complete) {
                        return new CallRet(fileParam, uploadContext, code, jo.optString("requestID", null),
                                jo.optString("callbackRetMsg", null), body, null);
                    }
                }
            } finally {
                raf.close();
            }
        }

        private HttpURLConnection open(String url, String method) throws IOException {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(conf.getConnectionTimeout());
            conn.setReadTimeout(conf.getSoTimeout());
            if (obj.getUploadToken() != null) {
                conn.setRequestProperty("x-nos-token", obj.getUploadToken());
            }
            return conn;
        }

        private static String readBody(HttpURLConnection conn) throws IOException {
            InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            if (in == null) {
                return "";
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int n;
            while ((n = in.read(b)) != -1) {
                bos.write(b, 0, n);
            }
            in.close();
            return bos.toString("UTF-8");
        }
    }
}
