/*
 * Computes the logged-in user's total cache size on the intent service's worker thread and stores
 * it in Configs under "cache_size"; startDirectly queues that computation.
 */
package com.youdao.note.service;

import android.content.Context;
import android.content.Intent;

import com.youdao.note.datasource.Configs;
import com.youdao.note.utils.CacheCleaner;

public class CacheCountService extends YNoteIntentService {
	private Configs config;
	
	public CacheCountService() {
		config = Configs.getInstance();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// With no login, nothing is written, so the stored "cache_size" keeps its earlier value.
		if (!mYNote.isLogin() || config == null) {
			return;
		}
		long size = CacheCleaner.getAllCacheSize(mYNote,
				mYNote.getUserId_2(), mYNote.getUserName());
		config.set("cache_size", size);
	}
	
	public static void startDirectly(Context context) {
		Intent service = new Intent(context, CacheCountService.class);
		context.startService(service);
	}
}
