/*
 * Represents one list-type notepad entry whose items arrive as separate cursor rows. Each row
 * yields a note with a single item, and combine merges rows that share a note id into one item
 * list. Conversion writes each item on its own line and adds a blank line before the base class
 * content.
 */
package com.youdao.note.v4.ttnotepad;

import android.database.Cursor;

import com.youdao.note.utils.CursorHelper;
import com.youdao.note.utils.L;

import java.util.ArrayList;
import java.util.List;

class TTItemsNoteMeta extends TTBaseNoteMeta implements TTCombinable {
    // item table info
    private List<ItemBase> mItemList = new ArrayList<ItemBase>();

    public class ItemBase {
        private String mContent;
        private int mIsCompleted = 0;

        public void setFromCursor(Cursor cursor) {
            CursorHelper helper = new CursorHelper(cursor);
            mContent = helper.getString("content");
            mIsCompleted = helper.getInt("iscomplete");
        }

        public String getContent() {
            return mContent;
        }

        public boolean getCompletion() {
            return mIsCompleted != 0;
        }
    }

    @Override
    public void setFromCursor(Cursor cursor) {
        super.setFromCursor(cursor);
        // Loading a row replaces any earlier items with this row's single item, so merged lists
        // are built only through combine.
        mItemList.clear();
        ItemBase item = new ItemBase();
        item.setFromCursor(cursor);
        mItemList.add(item);
    }

    @Override
    public boolean combine(Object info) {
        // Only another instance of exactly this class with the same note id can be merged.
        if (info == this || info.getClass() != getClass()) {
            return false;
        }

        TTItemsNoteMeta income = (TTItemsNoteMeta)info;
        if (income.getNoteId() != getNoteId()) {
            return false;
        }

        // The incoming items are appended after this note's items, which keeps the build time
        // order of the info query.
        mItemList.addAll(income.mItemList);
        return true;
    }

    public ItemBase[] getAllItems() {
        ItemBase[] ret = new ItemBase[mItemList.size()];
        return mItemList.toArray(ret);
    }

    private void setAllItems(TTConvertedSource cvtSrc) {
        for (ItemBase item : mItemList) {
            // Items "a" and "b" produce "a\nb\n", and innerConvert then adds one more "\n" before
            // the base content.
            cvtSrc.addContent(item.getContent() + "\n");
        }
    }

    @Override
    protected void innerConvert(TTConvertedSource cvtSrc) {
        setAllItems(cvtSrc);
        cvtSrc.addContent("\n");
        super.innerConvert(cvtSrc);
    }

    @Override
    protected void logConvertedContent(TTConvertedSource cvtSrc) {
        super.logConvertedContent(cvtSrc);
        for (ItemBase item : mItemList) {
            L.i(this, item.getContent());
        }
    }

}
