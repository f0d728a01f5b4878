/*
 * Maps local broadcast actions to callbacks and serves all of them with one receiver registered
 * through a LocalBroadcastManager. register builds its IntentFilter from the actions present at
 * that moment, and the receiver looks up the callback by action on each broadcast, so addConfig
 * calls must come before register and unregister must pair with it.
 */
package com.youdao.note.broadcast;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;

/**
 * 本地广播配置：登记 action 与回调，由持有者在约定的生命周期注册与注销。
 * Register mode 1 (Activity.RESULT_FIRST_USER) registers on create, 2 on resume; unregister mode 3
 * unregisters on destroy, 4 on pause. The defaults are 1 and 3.
 */
public class BroadcastConfig {

    public interface BroadcastCallback {
        void onBroadcast(Intent intent);
    }

    /**
     * Keyed by action, so adding an action twice keeps the last callback. Because onReceive reads
     * this map on each broadcast, replacing the callback of a registered action works at once,
     * while a new action is not received until the next register.
     */
    private final Map<String, BroadcastCallback> mConfigs = new HashMap<String, BroadcastCallback>();

    private int mRegisterMode = Activity.RESULT_FIRST_USER;

    private int mUnregisterMode = 3;

    private boolean mRegistered = false;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BroadcastCallback callback = mConfigs.get(intent.getAction());
            if (callback != null) {
                callback.onBroadcast(intent);
            }
        }
    };

    public BroadcastConfig addConfig(String action, BroadcastCallback callback) {
        mConfigs.put(action, callback);
        return this;
    }

    public boolean isEmpty() {
        return mConfigs.isEmpty();
    }

    public int getRegisterMode() {
        return mRegisterMode;
    }

    public int getUnregisterMode() {
        return mUnregisterMode;
    }

    public void register(LocalBroadcastManager manager) {
        // Skipping an empty config leaves mRegistered false, so the matching unregister does
        // nothing rather than unregister a receiver the manager never saw.
        if (mRegistered || mConfigs.isEmpty()) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        for (String action : mConfigs.keySet()) {
            filter.addAction(action);
        }
        manager.registerReceiver(mReceiver, filter);
        mRegistered = true;
    }

    public void unregister(LocalBroadcastManager manager) {
        if (mRegistered) {
            manager.unregisterReceiver(mReceiver);
            mRegistered = false;
        }
    }
}
