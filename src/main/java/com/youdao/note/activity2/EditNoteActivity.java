/*
 * Note editing screen hosting an EditNoteFragment at R.id.note_fragment. onCreate turns on both
 * editor flags and picks the layout from them, then adds an action bar delegate matching the
 * editor type and a resource delegate. Back, home and cancel go through the fragment first, and
 * the activity closes only when the fragment does not consume the event.
 */
package com.youdao.note.activity2;

import android.app.Instrumentation;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.youdao.corp.R;
import com.youdao.note.activity2.delegate.AddResourceDelegate;
import com.youdao.note.activity2.delegate.EditNoteActionBarDelegate;
import com.youdao.note.activity2.delegate.EditNoteActionBarLinearDelegate;
import com.youdao.note.broadcast.BroadcastConfig;
import com.youdao.note.data.resource.BaseResourceMeta;
import com.youdao.note.fragment.EditNoteFragment;

/**
 * 笔记编辑页面
 */
public class EditNoteActivity extends BaseEditNoteActivity implements AddResourceDelegate.IAddResource, BroadcastConfig.BroadcastCallback {
    private boolean mFirstTimePressBack = true;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The flags are set before the layout choice below and before initDelegate, which both
        // read them.
        mEditorSelector.setEnableBulbWebViewEditor(true);
        mEditorSelector.setEnableWebViewEditor(true);

        if (mEditorSelector.isEnableBulbWebViewEditor()) {
            setContentView(R.layout.activity2_edit_note_linear_bulb);
        } else if (mEditorSelector.isEnableWebViewEditor()) {
            setContentView(R.layout.activity2_edit_note_linear);
        } else {
            setContentView(R.layout.activity2_edit_note);
        }

        initDelegate();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    private void initDelegate() {
        // The linear action bar delegate follows the WebView editor flag alone, whichever of the
        // two WebView layouts was chosen.
        if (mEditorSelector.isEnableWebViewEditor()) {
            EditNoteActionBarLinearDelegate editNoteActionBarDelegate = new EditNoteActionBarLinearDelegate();
            addDelegate(editNoteActionBarDelegate);
        } else {
            EditNoteActionBarDelegate editNoteActionBarDelegate = new EditNoteActionBarDelegate();
            addDelegate(editNoteActionBarDelegate);
        }

        AddResourceDelegate addResourceDelegate = new AddResourceDelegate();
        addDelegate(addResourceDelegate);
    }

    @Override
    public void addResource(BaseResourceMeta meta) {
        // Resources picked through the delegate are handed to the note fragment in the layout.
        EditNoteFragment noteFragment = (EditNoteFragment) getFragmentManager().findFragmentById(R.id.note_fragment);
        noteFragment.addResource(meta);
    }

    @Override
    public void onBackPressed() {
        if (allowBack()) {
            super.onBackPressed();
        }
    }

    private boolean allowBack() {
        EditNoteFragment noteFragment = (EditNoteFragment) getFragmentManager().findFragmentById(R.id.note_fragment);
        // A missing fragment lets back proceed; otherwise the fragment returning true from
        // onBackPressed means it handled the press and the activity stays.
        return noteFragment == null || !noteFragment.onBackPressed();
    }

    private boolean allowHome() {
        EditNoteFragment noteFragment = (EditNoteFragment) getFragmentManager().findFragmentById(R.id.note_fragment);
        return noteFragment == null || !noteFragment.onHomePressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (allowHome()) {
                    cancleEdit();
                }
                break;
            default:

        }
        // Returns false for every item, including home after it was handled.
        return false;
    }

    /**
     * The fragment cancels its edit before the result is set to RESULT_CANCELED and the activity
     * finishes.
     */
    public void cancleEdit() {
        EditNoteFragment noteFragment = (EditNoteFragment) getFragmentManager().findFragmentById(R.id.note_fragment);
        noteFragment.cancleEdit();
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Events from a held key, whose repeat count is above 0, skip this branch.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            //第一次按下返回键时，再模拟发送一次返回键
            if (mFirstTimePressBack) {
                // Instrumentation's synchronous key injection cannot run on the main thread, hence
                // the worker thread; the injected back press arrives as a second key event.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            Instrumentation inst = new Instrumentation();
                            inst.sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.start();

                // Cleared right away so only the first back press of this activity instance
                // injects an extra one.
                mFirstTimePressBack = false;
            }
        }

        return super.onKeyDown(keyCode, event);
    }
}
