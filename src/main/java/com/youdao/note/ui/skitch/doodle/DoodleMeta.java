/*
 * Holds one doodle's state: its trace manager, paint width, paint color and new flag. The width
 * starts from the application-wide doodle width, and each setPaintwidth writes back to it, so the
 * chosen width carries over to later doodles. copy duplicates the scalar fields and asks the trace
 * manager for its own copy.
 */
package com.youdao.note.ui.skitch.doodle;

import com.youdao.note.YNoteApplication;
import com.youdao.note.ui.skitch.ISkitchMeta;
import com.youdao.note.ui.skitch.SkitchConsts;
import com.youdao.note.ui.skitch.trace.BaseTraceManager;
import com.youdao.note.ui.skitch.trace.ITraceManager;

public class DoodleMeta implements ISkitchMeta, SkitchConsts.Doodle {

    private ITraceManager traceManager = new BaseTraceManager();

    private float paintwidth = YNoteApplication.getInstance().getDoodlePaintWidth();

    private int paintColor = DEFAULT_PAINT_COLOR;

    private boolean isNew = true;

    @Override
    public void onDestroy() {
        if (traceManager != null) {
            traceManager.clear();
        }
    }

    @Override
    public boolean isEmpty() {
        // A null manager counts as empty.
        return traceManager == null || traceManager.isEmpty();
    }

    public float getPaintwidth() {
        return paintwidth;
    }

    public void setPaintwidth(float paintwidth) {
        // Persisting first means the next DoodleMeta created starts with this width.
        YNoteApplication.getInstance().setDoodlePaintWidth(paintwidth);
        this.paintwidth = paintwidth;
    }

    public ITraceManager getTraceManager() {
        return traceManager;
    }

    public void setTraceManager(ITraceManager traceManager) {
        this.traceManager = traceManager;
    }

    public int getPaintColor() {
        return paintColor;
    }

    public void setPaintColor(int paintColor) {
        this.paintColor = paintColor;
    }

    @Override
    public boolean isNew() {
        return isNew;
    }

    @Override
    public void setIsNew(boolean isNew) {
        this.isNew = isNew;
    }

    @Override
    public DoodleMeta copy() {
        DoodleMeta meta = new DoodleMeta();
        // Fields are assigned directly so the copy does not push its width back to the
        // application.
        meta.isNew = isNew;
        meta.paintColor = paintColor;
        meta.paintwidth = paintwidth;
        // traceManager must be non-null here because it is dereferenced without a check.
        meta.traceManager = traceManager.copy();
        return meta;
    }
}
