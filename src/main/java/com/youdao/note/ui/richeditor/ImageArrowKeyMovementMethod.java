/*
 * Runs the platform's normal arrow-key cursor and selection handling for every touch. On finger-up
 * it then maps the touch point to a character offset, and if a ClickableSpan covers that offset it
 * clicks the span and reports the event as handled. One shared instance is created on first use
 * and handed to text views.
 */
package com.youdao.note.ui.richeditor;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Arrow-key movement for the editable text, which also hands a tap on an image, todo group or
 * handwritten character (their ClickableSpans) to that span.
 */
public class ImageArrowKeyMovementMethod extends ArrowKeyMovementMethod {

    private static ImageArrowKeyMovementMethod sInstance;

    /**
     * Creates the shared instance on the first call and returns that same object on every later
     * call.
     */
    public static MovementMethod getInstance() {
        if (sInstance == null) {
            sInstance = new ImageArrowKeyMovementMethod();
        }
        return sInstance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        // The superclass runs first, so a tap still moves the cursor even when a span is clicked
        // afterwards and true is returned.
        boolean handled = super.onTouchEvent(widget, buffer, event);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Converts view coordinates to layout coordinates by subtracting padding and adding
            // scroll, e.g. a tap at x=50 with 16px left padding and scrollX 0 lands at layout
            // x=34.
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            Layout layout = widget.getLayout();
            if (layout != null) {
                int line = layout.getLineForVertical(y);
                // 点在行尾之后的空白处不算点中
                if (x <= layout.getLineRight(line)) {
                    int off = layout.getOffsetForHorizontal(line, x);
                    // The zero-length range off..off returns spans touching that offset; when
                    // several overlap, only the first in the returned array is clicked.
                    ClickableSpan[] spans = buffer.getSpans(off, off, ClickableSpan.class);
                    if (spans.length > 0) {
                        spans[0].onClick(widget);
                        return true;
                    }
                }
            }
        }
        return handled;
    }
}
