/*
 * Mutable holder for one table cell: the table id, the cell's uid and value, and two flags saying
 * whether the cell holds an image and whether it lies in the last row.
 */
package com.youdao.note.ui.richeditor.bulbeditor;

public class TableCellData {
    private String mTableId;
    private String mUid;
    private String mValue;
    private boolean mHasImage;
    private boolean mIsLastRow;
    
    /**
     * The no-argument constructor leaves both strings null and both flags false until the setters
     * are called.
     */
    public TableCellData() {
    }
    
    public TableCellData(String tableId, String uid, String value, boolean hasImage, boolean isLastRow) {
        this.mTableId = tableId;
        this.mUid = uid;
        this.mValue = value;
        this.mHasImage = hasImage;
        this.mIsLastRow = isLastRow;
    }
    
    public String getTableId() {
        return mTableId;
    }
    
    public void setTableId(String tableId) {
        this.mTableId = tableId;
    }

    
    public String getUid() {
        return mUid;
    }

    
    public void setUid(String uid) {
        this.mUid = uid;
    }
    
    
    public String getValue() {
        return mValue;
    }
    
    
    public void setValue(String value) {
        this.mValue = value;
    }
    
    
    /**
     * hasImage and isLastRow only return the stored flags; nothing here derives them from the
     * value.
     */
    public boolean hasImage() {
        return mHasImage;
    }
    
    
    public void setHasImage(boolean hasImage) {
        this.mHasImage = hasImage;
    }
    
    
    public boolean isLastRow() {
        return mIsLastRow;
    }
    
    
    public void setLastRow(boolean isLastRow) {
        this.mIsLastRow = isLastRow;
    }
}
