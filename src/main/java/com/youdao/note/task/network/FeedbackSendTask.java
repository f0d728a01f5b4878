/*
 * Submits user feedback as a form post to a fixed feedback endpoint and can add a Referer header.
 * The constructor flattens the fields into name/value pairs for the base request, and
 * handleResponse reports any reply it receives as success.
 */
package com.youdao.note.task.network;

import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.L;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;

public class FeedbackSendTask extends FormPostHttpRequest<Boolean> {

    public static String FEEDBACK_URL = "http://feedback.example/feedback/open/feedback/add";
    private String mReferer;

    public FeedbackSendTask(String userId, String commiter, String content, String version,
                            String label, String email, String type, String referer) {
        super(FEEDBACK_URL, toArgs(userId, commiter, content, version, label, email, type), false);
        mReferer = referer;
        L.d(this, "FeedbackSendTask");
    }

    @Override
    protected void appendRequestHeader(Request.Builder requestBuilder) {
        super.appendRequestHeader(requestBuilder);
        // The header is added only when a referer was given; with null, only the base headers are
        // sent.
        if (mReferer != null) {
            requestBuilder.header("Referer", mReferer);
        }
    }

    /**
     * Builds a flat array in which each field name is followed by its value, with platform fixed
     * to ANDROID. Email and type are added only when non-null, so with both null the array holds
     * 12 entries (6 pairs), and with both set it holds 16.
     */
    private static Object[] toArgs(String userId, String commiter, String content, String version, String label, String email, String type) {
        List<Object> params = new ArrayList<>();
        params.add("platform");
        params.add("ANDROID");
        params.add("version");
        params.add(version);
        params.add("content");
        params.add(content);
        params.add("label");
        params.add(label);
        params.add("commiter");
        params.add(commiter);
        params.add("userId");
        params.add(userId);
        if (email != null) {
            params.add("email");
            params.add(email);
        }
        if (type != null) {
            params.add("type");
            params.add(type);
        }
        return params.toArray();
    }

    @Override
    protected Boolean handleResponse(String response) throws Exception {
        return true;
    }
}
