/*
 * Read access to a shared item's key, public URL, share state and state time, with property-name
 * keys and three share-state codes: valid, publish cancelled and owner deleted.
 */
package com.youdao.note.data;

public interface ISharedInfo {
    
    String PROP_SHARED_STATE_TIME = "stateTime";
    String PROP_SHARED_STATE = "shareState";
    String PROP_SHARED_KEY = "public_key";
    String PROP_PUBLIC_LINK = "public_link"; 

    public static final int SHARE_STATE_VALID = 0;
    public static final int SHARE_STATE_CANCEL_PUBLISH = 1;
    public static final int SHARE_STATE_OWNER_DELETED = 2;
    
    String getSharedKey();
    String getPublicUrl();
    int getSharedState();
    long getShareStateTime();
}
