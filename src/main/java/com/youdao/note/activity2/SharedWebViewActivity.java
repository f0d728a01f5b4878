package com.youdao.note.activity2;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.youdao.corp.R;

/**
 * 消息中心的网页消息：显示 "key_url"，标题为 "notification_title"，可以分享该网页。
 */
public class SharedWebViewActivity extends BaseSharedWebViewActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        String title = getIntent().getStringExtra("notification_title");
        if (title != null) {
            setYNoteTitle(title);
        }
        long id = getIntent().getLongExtra("notification_id", -1);
        // -1 marks a missing id, so no open event is recorded for it.
        if (id != -1) {
            mLogRecorder.addNotificationCenterOpen(String.valueOf(id));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.share_webview_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_share) {
            mWebviewSharer.shareUrl(mUrl, mTitle, null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
