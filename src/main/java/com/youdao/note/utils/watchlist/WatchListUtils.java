/*
 * Keeps a queue of watch-list actions that could not reach the server. The queue is stored in
 * Configs as one JSON array string under the key offline_watch_list_action_data. Reading parses
 * that string into WatchListActionData objects, and appending rewrites the whole array with the
 * new item at the end. sendWatchListActionDataToServer merges the stored queue with a new action
 * and pushes it all in one PushWLActionTask. The stored string is cleared only after a reported
 * success; otherwise only the new action is added to it.
 */
package com.youdao.note.utils.watchlist;

import android.text.TextUtils;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.watchlist.WatchListActionData;
import com.youdao.note.datasource.Configs;
import com.youdao.note.task.watchlist.PushWLActionTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class WatchListUtils {
    
    private static String TAG = "WatchListUtils";
    
    public static String getOfflineWatchListActionData() {
        return Configs.getInstance().getString("offline_watch_list_action_data", "");
    }
    
    /**
     * Returns null, not an empty list, when nothing is stored or the JSON fails to parse. A single
     * bad element also discards the whole list, so callers must handle null.
     */
    public static List<WatchListActionData> getOfflineWatchListActionDataList() {
        String localDatas = WatchListUtils.getOfflineWatchListActionData();
        
        if (!TextUtils.isEmpty(localDatas)) {
            try {
                List<WatchListActionData> list = new ArrayList<WatchListActionData>();
                JSONArray localArray = new JSONArray(localDatas);
                int count = localArray.length();
                for (int i = 0; i < count; i++) {
                    list.add(WatchListActionData.fromJsonObject(localArray.getJSONObject(i)));
                }
                
                return list;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        
        return null;
    }
    
    /**
     * Read-modify-write of the whole stored array. With two queued items, the stored string
     * becomes a three-element array. If an existing item fails to serialize, the JSONException is
     * printed and the stored string is left unchanged.
     */
    public static void appendOfflineWatchListActionDataToLocal(WatchListActionData actionData) {
        Configs sConfigs = Configs.getInstance();
        WatchListUtils.getOfflineWatchListActionData();
        
        try {
            List<WatchListActionData> localList = new ArrayList<WatchListActionData>();
            
            List<WatchListActionData> oldList = WatchListUtils.getOfflineWatchListActionDataList();
            if (oldList != null) {
                localList.addAll(oldList);
            }
            
            localList.add(actionData);
            JSONArray newArray = new JSONArray();
            for (WatchListActionData data : localList) {
                newArray.put(data.toJsonObject());
            }
            
            String newLocalDatas = newArray.toString();
            sConfigs.set("offline_watch_list_action_data", newLocalDatas);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 将没有上传成功的操作记录以及新的传给服务器
     */
    public static void sendWatchListActionDataToServer(final WatchListActionData actionData) {
        // With no network, the action is only queued. With network, the queue plus the new action
        // are sent together, in stored order with the new one last. A null actionData with network
        // just retries the stored queue.
        YNoteApplication app = YNoteApplication.getInstance();
        
        // 先判断有没有网
        if (app.checkNetworkAvailable()) {
            try {
                List<WatchListActionData> localList =
                        WatchListUtils.getOfflineWatchListActionDataList();
                
                if (localList == null) {
                    localList = new ArrayList<WatchListActionData>();
                }
                if (actionData != null) {
                    localList.add(actionData);
                }
                
                JSONArray jsonArray = new JSONArray();
                for (WatchListActionData data : localList) {
                    jsonArray.put(data.toJsonObject());
                }
                
                // Skips the task when both the queue and the new action are empty, since there is
                // nothing to push.
                if (jsonArray != null && jsonArray.length() > 0) {
                    PushWLActionTask pushWLActionTask = new PushWLActionTask(jsonArray) {

                        @Override
                        protected void onSucceed(Boolean result) {
                            // A null or false result counts as failure. The stored queue was never
                            // cleared, so only the new action is appended; appending the whole
                            // sent list would duplicate the old items.
                            if (result != null && result) {
                                Configs.getInstance().set("offline_watch_list_action_data", "");
                            } else {
                                if (actionData != null) {
                                    WatchListUtils.appendOfflineWatchListActionDataToLocal(
                                            actionData);
                                }
                            }
                        }

                        @Override
                        protected void onFailed(Exception e) {
                            // As with a false result, the earlier items remain in storage, and
                            // only this call's action is added so it is retried next time.
                            if (actionData != null) {
                                WatchListUtils.appendOfflineWatchListActionDataToLocal(actionData);
                            }
                        }};
                        
                    pushWLActionTask.execute();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            
        } else {
            // Offline path: the action goes straight to storage and waits for the next call made
            // with network.
            if (actionData != null) {
                WatchListUtils.appendOfflineWatchListActionDataToLocal(actionData);
            }
        }
    }
}
