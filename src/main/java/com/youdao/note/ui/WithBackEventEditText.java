/*
 * An EditText that reports the back key to a listener, together with the current text, before the
 * input method handles the key. This lets callers react when the user dismisses the keyboard.
 */
package com.youdao.note.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * 对返回键事件做了处理
 */
public class WithBackEventEditText extends EditText {
    public interface ImeBackListener {
        public void onImeBack(WithBackEventEditText ctrl, String text);
    }
    
    private ImeBackListener mOnImeBack;
    
    public WithBackEventEditText(Context context) {
        super(context);
    }

    public WithBackEventEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WithBackEventEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override 
    public boolean onKeyPreIme(int keyCode, KeyEvent event) { 
        // The key action is not checked, so each back key event that arrives here, down or up,
        // notifies the listener.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && mOnImeBack != null) { 
         mOnImeBack.onImeBack(this, this.getText().toString()); 
        } 
        // The event is then dispatched normally, and that result tells the framework whether it
        // was consumed.
        return super.dispatchKeyEvent(event); 
   } 

   public void setOnImeBackListener(ImeBackListener listener) { 
        mOnImeBack = listener; 
   } 
}
