/*
 * Asks the auth/cq.json endpoint whether a session exists for the given user, sending pc as a
 * request header. The YNOTE_SESS cookie from the response is returned only when the body's "user"
 * object reports login as true. Otherwise the result is an empty string. The class is abstract and
 * is used through subclasses.
 */
package com.youdao.note.task.network;

import com.youdao.note.task.network.base.GetHttpRequest;
import com.youdao.note.utils.L;
import com.youdao.note.utils.io.IOUtils;
import com.youdao.note.utils.network.NetworkUtils;

import java.io.InputStream;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public abstract class QuerrySessionTask extends GetHttpRequest<String> {
    private String mPc;

    public QuerrySessionTask(String pc, String userid) {
        super(NetworkUtils.constructRequestUrl("auth/cq.json?app=mobile&userid=" + userid, null, null), false);
        mPc = pc;
    }

    @Override
    protected void appendRequestHeader(Request.Builder request) {
        super.appendRequestHeader(request);
        request.header("pc", mPc);
    }

    @Override
    protected String handleResponse(Response response) throws Exception {
        // The cookie is taken from the response before its body is read.
        String session = NetworkUtils.getCookie(response, "YNOTE_SESS");
        InputStream is = getResponseAsInputStream(response);
        byte[] buffer = IOUtils.toByteArray(is);
        String string = new String(buffer, "utf-8");
        try {
            JSONObject json = new JSONObject(string);
            String userBody = json.getString("user");
            // "user" holds JSON as a string, so it is parsed a second time into its own object.
            JSONObject userJson = new JSONObject(userBody);
            boolean islogin = userJson.getBoolean("login");
            if (islogin) {
                L.d(this, "Got ynote session from cq.json");
            } else {
                session = "";
            }
        } catch (Exception e) {
            // Any parse failure or missing key yields an empty string instead of an exception, so
            // callers see "" both for a logged-out user and for a malformed reply.
            session = "";
        }
        return session;
    }

}
