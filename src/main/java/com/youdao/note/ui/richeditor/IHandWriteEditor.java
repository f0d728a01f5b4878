/*
 * Operations a handwriting input calls on an editor: add a character, a return or a blank, and
 * undo.
 */
package com.youdao.note.ui.richeditor;

import com.youdao.note.data.resource.HandwriteCharacter;

public interface IHandWriteEditor {
    
    void addCharacter(HandwriteCharacter handwriteCharacter);
    void addReturn();
    void addBlank();
    void undo();
}
