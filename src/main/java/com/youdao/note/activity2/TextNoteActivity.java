/*
 * Hosts the text note editor: onCreate picks one of two layouts, and the fragment inside it,
 * looked up by R.id.note_fragment, does the editing. Added resources, the back key and the home
 * arrow are all passed to that fragment first. When the fragment does not consume back or home,
 * the activity falls back to the default back behaviour or to cancleEdit.
 */
package com.youdao.note.activity2;

import android.os.Bundle;
import android.view.MenuItem;

import com.youdao.corp.R;
import com.youdao.note.activity2.delegate.AddResourceDelegate;
import com.youdao.note.activity2.delegate.EditNoteActionBarLinearDelegate;
import com.youdao.note.data.resource.BaseResourceMeta;
import com.youdao.note.fragment.TextNoteFragment;

/**
 * 新建/编辑文本笔记页面，由 TextNoteFragment 完成编辑；fragment 从 intent 的 CREATE_* action 与 extra 中读取要创建的内容。
 */
public class TextNoteActivity extends BaseEditNoteActivity implements AddResourceDelegate.IAddResource {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout's fragment tag picks the editor of TextNoteFragment.
        if (mYNote.isBulbEditorAvailable()) {
            setContentView(R.layout.activity2_text_note_bulb);
        } else {
            setContentView(R.layout.activity2_text_note);
        }
        initActinBar();
        // The add-resource delegate reaches this activity through the IAddResource interface,
        // whose addResource below forwards to the fragment.
        addDelegate(new EditNoteActionBarLinearDelegate());
        addDelegate(new AddResourceDelegate());
    }

    public void initActinBar() {
        setYNoteTitle("");
    }

    /**
     * Returns null when the layout holds no fragment with that id; the back, home and cancel paths
     * check for this before using it.
     */
    private TextNoteFragment getNoteFragment() {
        return (TextNoteFragment) getFragmentManager().findFragmentById(R.id.note_fragment);
    }

    @Override
    public void addResource(BaseResourceMeta meta) {
        getNoteFragment().addResource(meta);
    }

    @Override
    public void onBackPressed() {
        TextNoteFragment noteFragment = getNoteFragment();
        // The fragment's onBackPressed returning true means it handled the key itself. Only a
        // false answer or a missing fragment leads to the default back handling.
        if (noteFragment == null || !noteFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            TextNoteFragment noteFragment = getNoteFragment();
            // The home arrow follows the same pattern, but an unhandled press cancels the edit
            // instead of running the default back handling.
            if (noteFragment == null || !noteFragment.onHomePressed()) {
                cancleEdit();
            }
            // True is returned in both branches, so the home item never reaches the superclass.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 放弃编辑并以 RESULT_CANCELED 结束。
     */
    public void cancleEdit() {
        TextNoteFragment noteFragment = getNoteFragment();
        if (noteFragment != null) {
            noteFragment.cancleEdit();
        }
        // The result is set before finish so the caller receives RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        finish();
    }
}
