/*
 * A ScrollView that, on each drag move it sees, asks the YNoteRichEditor inside its first child to
 * lay out its text again. The editor is looked up once, when the view is attached to a window.
 */
package com.youdao.note.ui.richeditor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import com.youdao.corp.R;

public class RichEditorScrollView extends ScrollView {
    private YNoteRichEditor mEditor;

    public RichEditorScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Needs a first child; the result is kept only if it is a YNoteRichEditor.
        View view = getChildAt(0).findViewById(R.id.note_content);
        if (view != null && view instanceof YNoteRichEditor) {
            mEditor = (YNoteRichEditor) view;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            if (mEditor != null) {
                mEditor.requestLayoutEditText();
            }
        }

        // Only adds the relayout; whether to intercept is still ScrollView's decision.
        return super.onInterceptTouchEvent(ev);
    }
}
