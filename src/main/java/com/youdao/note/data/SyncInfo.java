/*
 * Carries a user's id and the last shared-document sync time, filled by fromCursor from the
 * cursor's "_id" and "last_share_doc_sync_time" columns through CursorHelper.
 */
package com.youdao.note.data;

import android.database.Cursor;

import com.youdao.note.utils.CursorHelper;

public class SyncInfo extends BaseData{
    private static final long serialVersionUID = -8326258623211002182L;

    private String userId;
        
    /**
     * Read from last_share_doc_sync_time; a SyncInfo not built from a cursor starts at 0.
     */
    private long sharedDocLastSyncTime;
    
    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getSharedDocLastSyncTime() {
        return sharedDocLastSyncTime;
    }

    public void setSharedDocLastSyncTime(long sharedDocLastSyncTime) {
        this.sharedDocLastSyncTime = sharedDocLastSyncTime;
    }

    public static SyncInfo fromCursor(Cursor cursor) {
        CursorHelper helper = new CursorHelper(cursor);
        SyncInfo info = new SyncInfo();
        info.setUserId(helper.getString("_id"));
        info.setSharedDocLastSyncTime(helper.getLong("last_share_doc_sync_time"));
        return info;
    }
}
