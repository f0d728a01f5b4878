/*
 * Runs AbstractLocalCache.copyMemCacheToSDcard on the intent service's worker thread when the
 * CopyMemCacheToSdcard action arrives; null intents and other actions do nothing.
 */
package com.youdao.note.service;

import android.app.IntentService;
import android.content.Intent;

import com.youdao.note.datasource.localcache.AbstractLocalCache;

public class CopyMemCacheToSdcardService extends IntentService {
    public static final String sCopyMemCacheToSdcardAction = "com.youdao.note.action.CopyMemCacheToSdcard";
    public CopyMemCacheToSdcardService() {
        super("CopyMemCacheToSdcardService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent!=null) {
            if(sCopyMemCacheToSdcardAction.equals(intent.getAction())) {
                AbstractLocalCache.copyMemCacheToSDcard();
            }
        }
    }

    

}
