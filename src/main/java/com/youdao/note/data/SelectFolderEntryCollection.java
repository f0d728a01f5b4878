/*
 * Tracks which entries of one folder have been picked, in one of two modes. In select mode the set
 * holds the picked ids. In the other mode it holds the excluded ids, so getCount subtracts the set
 * size from the folder total. The parent id and total are fixed at creation, and add ignores ids
 * from any other parent. switchMode flips the mode and empties the set, so switching out of select
 * mode with an empty set means every entry is picked.
 */
package com.youdao.note.data;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * record entry selected in the notebook.
 */
public class SelectFolderEntryCollection implements Serializable {
    private static final long serialVersionUID = -4622916831824825875L;
    private final String mParentId;
    private final int mTotalCount;
    private boolean mSelectMode;
    private Set<String> mSet;

    public static SelectFolderEntryCollection getOneElementInstance(String parentId, int totalCount, String entryId) {
        SelectFolderEntryCollection instance = new SelectFolderEntryCollection(parentId, totalCount);
        instance.add(parentId, entryId);
        return instance;
    }

    public static SelectFolderEntryCollection getInstance(String parentId, int totalCount) {
        return new SelectFolderEntryCollection(parentId, totalCount);
    }

    private SelectFolderEntryCollection(String parentId, int totalCount) {
        this.mParentId = parentId;
        this.mTotalCount = totalCount;
        this.mSelectMode = true;
        mSet = new HashSet<String>();
    }

    public void add(String parentId, String entryId) {
        // A null parentId throws NullPointerException from equals.
        if (parentId.equals(this.mParentId)) {
            mSet.add(entryId);
        }
    }

    public void remove(String entryId) {
        mSet.remove(entryId);
    }

    public void clear() {
        mSet.clear();
    }

    public void switchMode() {
        mSelectMode = !mSelectMode;
        clear();
    }

    /**
     * Unlike switchMode, this keeps the set, so the stored ids change meaning when the mode
     * changes.
     */
    public void setMode(boolean selectMode) {
        this.mSelectMode = selectMode;
    }

    public boolean isEntrySelected(String entryId) {
        return mSet.contains(entryId);
    }

    public int getCount() {
        // Example: with a total of 10 and 3 ids in the set, this gives 3 in select mode and 7 in
        // the other mode.
        return mSelectMode ? mSet.size() : mTotalCount - mSet.size();
    }

    public String getParentId() {
        return mParentId;
    }

    public int getTotalCount() {
        return mTotalCount;
    }

    public boolean getSelectMode() {
        return mSelectMode;
    }

    /**
     * Returns the set as it is stored, so the ids are picked or excluded depending on the mode.
     */
    public String[] getSelectEntries() {
        String[] entryArray = new String[mSet.size()];
        mSet.toArray(entryArray);
        return entryArray;
    }

    public boolean isSelectAll() {
        return getCount() == this.mTotalCount;
    }

}
