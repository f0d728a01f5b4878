/*
 * Gives edit screens a shared EditorSelector instance.
 */
package com.youdao.note.activity2;

import com.youdao.note.utils.editor.EditorUtils;

public class BaseEditNoteActivity extends LockableActivity {
    protected EditorUtils.EditorSelector mEditorSelector = new EditorUtils.EditorSelector();
}
