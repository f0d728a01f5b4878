// Stand-in for a part of the native ad SDK (com.youdao.sdk), which no registry serves. It serves no ads.
// Keeps each ad store (by its name "an") as one string in the app's shared preferences.
package com.youdao.sdk.other;

import android.content.Context;

public class AdCacheStore {
    private static final String PREFS = "youdao_sdk_ad_cache";

    public static String read(Context context, String an) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(an, null);
    }

    public static void write(Context context, String an, String value) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(an, value).apply();
    }
}
