/*
 * Loads the free note backgrounds from the app data source, once per loader instance, with the
 * base class redelivering the cached list on later starts.
 */
package com.youdao.note.loader;

import android.content.Context;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.NoteBackground;
import com.youdao.note.datasource.DataSource;

import java.util.List;

public class ListFreeNoteBackgroundLoader extends OneTimeAsyncTaskLoader<List<NoteBackground>> {
    private DataSource mDataSource;

    public ListFreeNoteBackgroundLoader(Context context) {
        super(context);
        mDataSource = YNoteApplication.getInstance().getDataSource();
    }

    @Override
    protected List<NoteBackground> onLoadInBackground() {
        // Overrides onLoadInBackground, so the base loadInBackground that returns null is never
        // reached.
        return mDataSource.getNoteBackgroundsForFree();
    }
}
