/*
 * An EditText whose paste action pastes plain text only. Copy and cut pass through unchanged.
 */
package com.youdao.note.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.youdao.note.ui.richeditor.Clipboard;

/**
 * 去掉了粘贴时的html格式，复制或剪切时候保持原样
 */
public class WithoutHTMLFormatEditText extends EditText {
	
	private Context mContext;
	private static final int ID_PASTE = android.R.id.paste;
	private Clipboard mClipboard;
	
	public WithoutHTMLFormatEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mClipboard = new Clipboard(mContext);
	}
	
	@Override
	public boolean onTextContextMenuItem(int id) {
		if (id == ID_PASTE) {
			// Before the framework pastes, the clipboard is overwritten with its own text coerced
			// to plain text, so any HTML formatting is dropped.
			mClipboard.setTextDataPrimaryClip(null, mClipboard.getCoercedText());
		}
		return super.onTextContextMenuItem(id);
	}
}
