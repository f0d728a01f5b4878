package com.youdao.note.activity2;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.youdao.corp.R;

/**
 * 推广页面浏览器：显示 "key_url"，标题随网页标题变化，可以分享该网页。
 */
public class YouDaoAdBrowser extends BaseSharedWebViewActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        setYNoteTitle("");
    }

    @Override
    protected void onGetTitleCompleted() {
        if (mTitle != null) {
            setYNoteTitle(mTitle);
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
