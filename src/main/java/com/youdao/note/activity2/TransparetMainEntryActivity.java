package com.youdao.note.activity2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.youdao.note.utils.L;

/**
 * Invisible entry: brings the main screen forward and hands it the intent it was started with
 * (action and extras), then finishes. MainActivity dispatches the action in onCreate or
 * onNewIntent.
 */
public class TransparetMainEntryActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The translucent theme must be set before super.onCreate, so nothing flashes.
        super.setTheme(android.R.style.Theme_Translucent_NoTitleBar);
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(getIntent());
        intent.setClass(this, MainActivity.class);
        // Reuse the main screen if it is in the task, dropping what lies above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        L.d(this, "dispatch to main: " + intent.getAction());
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }
}
