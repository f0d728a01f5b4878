/*
 * Base image view that turns touch gestures into traces kept by a subclass-supplied trace manager.
 * A down event, or a move that arrives with no trace open, gets a new trace from the subclass
 * factory, registers it and starts it at the touch point; later moves and the final up extend that
 * same trace. onDraw asks the manager to draw every stored trace at scale 1. The open trace is the
 * only state held here, and clearScreen drops it along with all stored traces.
 */
package com.youdao.note.ui.skitch;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.youdao.note.ui.skitch.trace.ITrace;
import com.youdao.note.ui.skitch.trace.ITraceManager;

public abstract class AbstractCanvasView extends ImageView {

    public AbstractCanvasView(Context context) {
        super(context);
    }

    public AbstractCanvasView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AbstractCanvasView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private ITrace curTrace;
    
    protected abstract ITraceManager getTraceManager();

    protected abstract ITrace createTraceTool();

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event's x is reported to the manager before the action is examined, whatever the
        // action is.
        getTraceManager().onTouch(event.getX());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                curTrace = createTraceTool();
                getTraceManager().addTrace(curTrace);
                curTrace.startTrace(event.getX(), event.getY());
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                if (curTrace != null) {
                    curTrace.continueTrace(event.getX(), event.getY());
                    invalidate();
                    curTrace = null;
                }
                break;
            case MotionEvent.ACTION_MOVE:
            	// A move with no open trace, for example right after clearScreen in the middle of
            	// a gesture, starts a fresh trace here so the stroke is still recorded.
            	if (curTrace == null) {
					curTrace = createTraceTool();
					getTraceManager().addTrace(curTrace);
					curTrace.startTrace(event.getX(), event.getY());
				}
                curTrace.continueTrace(event.getX(), event.getY());
                invalidate();
                break;
        }
        // Returning true for every action keeps this view receiving the rest of the gesture.
        return true;
    }
    
    @Override
    public void onDraw(Canvas canvas) {
        getTraceManager().drawTraces(canvas, 1.0F);
    }
    
    public void clearScreen() {
        curTrace = null;
        getTraceManager().clear();
        invalidate();
    }
}
