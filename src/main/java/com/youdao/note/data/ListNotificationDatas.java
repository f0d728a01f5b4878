/*
 * Wraps an array of notifications parsed from a JSON array together with their count; all
 * accessors synchronize on the instance.
 */
package com.youdao.note.data;

import org.json.JSONArray;
import org.json.JSONException;

public class ListNotificationDatas extends BaseData {
    /**
     * Indicate this class is compatible with old version
     */
    private static final long serialVersionUID = -3934882816934697813L;

    /**
     * The parser sets this to the array length, but setTotalNumber can change it without touching
     * the array.
     */
    private int mTotalNumber  = 0;
    
    /**
     * Stays null until a parse or setNotificationDatas call fills it.
     */
    private NotificationData[] mNotificationDatas = null;
    
    public synchronized long getTotalNumber() {
        return mTotalNumber;
    }
    
    public synchronized void setTotalNumber(int totalNumber) {
        mTotalNumber = totalNumber;
    }
    
    public synchronized NotificationData[] getNotificationDatas() {
        return mNotificationDatas;
    }
    
    public synchronized void setNotificationDatas(NotificationData[] notificationDatas) {
        mNotificationDatas = notificationDatas;
    }
    
    /**
     * Unlike the other list parsers here, a JSON error is thrown to the caller instead of
     * producing null. An empty array gives a count of 0 and an empty array, and one element that
     * isn't an object aborts the whole parse.
     */
    public static ListNotificationDatas fromJsonString(String jsonString) throws JSONException {
        JSONArray jsonArray = new JSONArray(jsonString);
        ListNotificationDatas listNotificationDatas = new ListNotificationDatas();
        listNotificationDatas.mTotalNumber = jsonArray.length();
        listNotificationDatas.mNotificationDatas = new NotificationData[jsonArray.length()];
        for (int i = 0; i < jsonArray.length(); i++) {
            listNotificationDatas.mNotificationDatas[i] = NotificationData.fromJsonObject(jsonArray.getJSONObject(i));
        }
        
        return listNotificationDatas;
    }

}
