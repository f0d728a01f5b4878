/*
 * Loads the VIP note backgrounds from the app data source, once per loader instance, with the base
 * class caching the list for later starts.
 */
package com.youdao.note.loader;

import android.content.Context;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.NoteBackground;
import com.youdao.note.datasource.DataSource;

import java.util.List;

public class ListVipNoteBackGroundLoader extends OneTimeAsyncTaskLoader<List<NoteBackground>> {

    private DataSource mDataSource;

    public ListVipNoteBackGroundLoader(Context context) {
        super(context);
        mDataSource = YNoteApplication.getInstance().getDataSource();
    }

    @Override
    public List<NoteBackground> loadInBackground() {
        // Overrides loadInBackground, which the loader's worker thread calls to get the result.
        return mDataSource.getNoteBackgroundsForVip();
    }
}
