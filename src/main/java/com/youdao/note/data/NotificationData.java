/*
 * Carries one notification message: id, post time, a start and end time, title, summary, content
 * URL and text, and push and redirect flags with a redirect URL. fromJsonObject reads every field
 * from a JSON object, and toJsonObject writes the fields back under the same keys. The two
 * round-trip except that the two URLs are trimmed on input. Only the constructors set the fields,
 * and every getter is synchronized on the instance.
 */
package com.youdao.note.data;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationData extends BaseData {

    private static final long serialVersionUID = -5116109856188399900L;

    private long mId;
    private long mPostTime;
    private String mTitle;
    private String mSummary;
    private String mContentUrl;
    private String mContentText;
    private boolean mIsPush;
    private boolean mIsRedirect;
    private String mRedirectUrl;
    private long mStartTime;
    private long mEndTime;

    /**
     * Leaves every field at its Java default: 0, false or null.
     */
    public NotificationData() {

    }

    public NotificationData(final long id, final long postTime, final String title, final String summary,
            final String contentUrl, final String contentText, final boolean isPush, final boolean isRedirect,
            final String redirectUrl, final long startTime, final long endTime) {
        mId = id;
        mPostTime = postTime;
        mTitle = title;
        mSummary = summary;
        mContentUrl = contentUrl;
        mContentText = contentText;
        mIsPush = isPush;
        mIsRedirect = isRedirect;
        mRedirectUrl = redirectUrl;
        mStartTime = startTime;
        mEndTime = endTime;
    }

    public synchronized long getId() {
        return mId;
    }

    public synchronized long getPostTime() {
        return mPostTime;
    }

    public synchronized String getTitle() {
        return mTitle;
    }

    public synchronized String getSummary() {
        return mSummary;
    }

    public synchronized String getContentUrl() {
        return mContentUrl;
    }

    public synchronized String getContentText() {
        return mContentText;
    }

    public synchronized boolean isPush() {
        return mIsPush;
    }

    public synchronized boolean isRedirect() {
        return mIsRedirect;
    }

    public synchronized String getRedirectUrl() {
        return mRedirectUrl;
    }

    public synchronized long getStartTime() {
        return mStartTime;
    }

    public synchronized long getEndTime() {
        return mEndTime;
    }

    /**
     * Every key is required: a missing key or a wrong type makes getLong, getString or getBoolean
     * throw JSONException, and no object is returned. Only content_url and redirect_url are
     * trimmed, so spaces around those two values are dropped.
     */
    public static NotificationData fromJsonObject(final JSONObject jsonObject) throws JSONException {
        final long id = jsonObject.getLong("id");
        final long postTime = jsonObject.getLong("post_time");
        final long startTime = jsonObject.getLong("start_time");
        final long endTime = jsonObject.getLong("end_time");
        final String title = jsonObject.getString("title");
        final String summary = jsonObject.getString("summary");
        final String contentText = jsonObject.getString("content_text");
        final String contentUrl = jsonObject.getString("content_url").trim();
        final String redirectUrl = jsonObject.getString("redirect_url").trim();
        final boolean isPush = jsonObject.getBoolean("push");
        final boolean isRedirect = jsonObject.getBoolean("redirect");
        return new NotificationData(id, postTime, title, summary, contentUrl, contentText, isPush, isRedirect,
                redirectUrl, startTime, endTime);
    }

    /**
     * Writes the keys that fromJsonObject reads. Because JSONObject.put removes the key for a null
     * value, any null string field is left out. A JSONException is printed and swallowed, so the
     * caller still receives an object.
     */
    public JSONObject toJsonObject() {
        final JSONObject json = new JSONObject();
        try {
            json.put("id", mId);
            json.put("post_time", mPostTime);
            json.put("start_time", mStartTime);
            json.put("end_time", mEndTime);
            json.put("title", mTitle);
            json.put("summary", mSummary);
            json.put("content_text", mContentText);
            json.put("content_url", mContentUrl);
            json.put("redirect_url", mRedirectUrl);
            json.put("push", mIsPush);
            json.put("redirect", mIsRedirect);
        } catch (final JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
