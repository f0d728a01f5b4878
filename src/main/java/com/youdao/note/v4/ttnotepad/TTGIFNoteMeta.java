/*
 * Reads a GIF note row and converts it: the cover file becomes the only resource, then the title,
 * store path, description, notebook name, labels and location are copied onto the source.
 */
package com.youdao.note.v4.ttnotepad;

import android.database.Cursor;

import com.youdao.note.utils.CursorHelper;

class TTGIFNoteMeta extends TTBaseNoteMeta {
    
    private String mCoverPath;
    
    public TTGIFNoteMeta() {
        
    }
    
    @Override
    public void setFromCursor(Cursor cursor) {
        super.setFromCursor(cursor);
        
        CursorHelper helper = new CursorHelper(cursor);
        
        mCoverPath = helper.getString(TT_BOOK_TABLE.COVER_PATH);
    }
    
    /**
     * The cover is added with a null message and add set to true, and only when
     * checkNonDirFileLength returns a non-negative length.
     */
    public void setCoverPath(TTConvertedSource cvtSrc) {
        if (mCoverPath != null) {
            String path = getStorePath() + mCoverPath;
            long length = TTNotepadImporter.checkNonDirFileLength(path);
            if (length >= 0) {
                cvtSrc.addResource(null, mCoverPath, true, length);
            }
        }
    }
    
    @Override
    protected void innerConvert(TTConvertedSource cvtSrc) {
        // Fills the source itself and calls logConvertedContent directly, instead of going through
        // super.innerConvert.
        setCoverPath(cvtSrc);
        
        cvtSrc.setTitle(getTitle());
        cvtSrc.setStorePath(getStorePath());
        cvtSrc.setDescription(getDescription());
        cvtSrc.setNotebookName(TTNotebookMap.getInstance().getNotebookNameById(getNotebookId()));
        cvtSrc.addLabelArray(TTLabelMap.getInstance().getAllLabelByBookId(getNoteId()));
        
        setLocation(cvtSrc);
        
        logConvertedContent(cvtSrc);
    }
}
