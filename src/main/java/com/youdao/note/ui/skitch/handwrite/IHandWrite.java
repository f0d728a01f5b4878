/*
 * Page operations for handwriting input: adding glyphs, blanks and line breaks, redrawing, a
 * writing flag, and cursor blinking.
 */
package com.youdao.note.ui.skitch.handwrite;

import com.youdao.note.data.resource.HandwriteCharacter;
import com.youdao.note.ui.skitch.ISkitch;

public interface IHandWrite extends ISkitch{
	
	void addCharacter(HandwriteCharacter ch);
	
	void addBlank();
	
	void addReturn();
	
	void invalidateCanvas(); 
	
	void setIswritting(boolean isWritting);
	
	void startCursorDrawer();
	
	void stopCursorDrawer();
}
