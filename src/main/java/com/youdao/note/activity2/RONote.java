/*
 * A read-only note viewer built on SingleNoteActivity, opened through an intent that carries a
 * "noteid" extra. It finishes at once when that note is already the one being shown. When it is
 * reused, onNewIntent reloads the new note in place. The footer bar is hidden, and a refresh
 * action is added to the menu. Leaving through Up or Back starts MainActivity unless the intent
 * marked the app as already in the foreground.
 */
package com.youdao.note.activity2;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.utils.LaunchUtils;

public class RONote extends SingleNoteActivity {
    /**
     * Set only in onNewIntent, so during onCreate of a fresh instance it is still null.
     */
    private String nowNoteId;// record now view rm note id.
    public static final int sRefreshMenuId = 19860314;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() != null) {
            String id = getIntent().getStringExtra("noteid");
            // needShow is false when the id matches nowNoteId or the application's current note
            // id. On a fresh instance an intent without a noteid also matches the null nowNoteId,
            // so it too brings the task forward and finishes.
            if (!needShow(id)) {
                LaunchUtils.moveToFront(this);
                finish();
                return;
            }

        }
        View view = findViewById(R.id.viewer_footer_bar);
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public void verifyReadingPasswordIfNeeded(boolean fromOnCreate) {
        // Always passes true, whatever the caller passed.
        super.verifyReadingPasswordIfNeeded(true);
    }

    @Override
    public boolean shouldPutOnTop() {
        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String id = intent.getStringExtra("noteid");
        Li("new intent ", id);
        if (!TextUtils.isEmpty(id)) {
            forceRefresh(id);
            nowNoteId = id;
        }
    }

    private void forceRefresh(String id) {
        // The note meta must be loaded first, because the cached note is read from the data source
        // through it.
        mNoteMeta = mDataSource.getNoteMetaById(id);
        mNoteId = id;
        mCachedNote = mDataSource.getNote(mNoteMeta);
        refreshNote();
    }

    private boolean needShow(String id) {
        String currentNoteId = YNoteApplication.getInstance().getCurrentNoteId();
        return !TextUtils.equals(id, nowNoteId) && !TextUtils.equals(currentNoteId, id);
    }

    private void toHome() {
        // True means the app was already in the foreground, so no MainActivity is started and
        // finishing simply returns to what was below.
        boolean needBackFront = getIntent().getBooleanExtra("ynote_fore_ground", false);
        if (!needBackFront) {
            Intent homeIntent = new Intent(this, MainActivity.class);
            startActivity(homeIntent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item = menu.add(Menu.NONE, sRefreshMenuId, Menu.NONE, R.string.refresh);
        item.setIcon(R.drawable.refresh_light);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == sRefreshMenuId) {
            refreshFromRemote();
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            // Up finishes this viewer first and then possibly starts MainActivity.
            finish();
            toHome();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean handleBackPressed() {
        toHome();
        return super.handleBackPressed();
    }
}
