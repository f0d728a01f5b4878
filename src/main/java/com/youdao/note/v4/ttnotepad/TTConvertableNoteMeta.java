/*
 * Base for note rows that become TTConvertedSource objects. convert creates an empty source and
 * hands it to innerConvert, which subclasses override to fill it; the default only logs the
 * content.
 */
package com.youdao.note.v4.ttnotepad;

import android.database.Cursor;

import com.youdao.note.YNoteApplication;
import com.youdao.note.utils.L;

abstract class TTConvertableNoteMeta implements TTDataSchema, TTBaseBatchesImporter.TTCursorFromConverable {
    
    protected final String getResourceString(int id) {
        return YNoteApplication.getInstance().getResources().getString(id);
    }
    
    protected void logConvertedContent(TTConvertedSource convertSource) {
        L.i(this, convertSource.toString());
    }

    @Override
    public void setFromCursor(Cursor cursor) {
        
    }
    
    @Override
    final public TTConvertedSource convert() {
        final TTConvertedSource cvtSrc = new TTConvertedSource();
        
        innerConvert(cvtSrc);
        
        return cvtSrc;
    }
    
    /**
     * Fills the converted source; called by {@link #convert()}.
     * 
     * @param cvtSrc
     */
    protected void innerConvert(TTConvertedSource cvtSrc) {
        logConvertedContent(cvtSrc);
    }

}
