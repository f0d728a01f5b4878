/*
 * Reads all peer-to-peer session rows from the local DataSource in the order the time-ordered
 * query returns them. Each row becomes a P2PSessionEntryItem, and nothing is cached, so each start
 * reloads.
 */
package com.youdao.note.loader.group;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.Cursor;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.group.P2PSessionEntryItem;
import com.youdao.note.datasource.DataSource;

import java.util.ArrayList;
import java.util.List;

public class P2PSessionEntryDataLoader extends AsyncTaskLoader<List<P2PSessionEntryItem>> {
	
	public P2PSessionEntryDataLoader(Context context) {
		super(context);
	}

	@Override
	public List<P2PSessionEntryItem> loadInBackground() {
		List<P2PSessionEntryItem> data = null;
	    YNoteApplication app = YNoteApplication.getInstance();
	    DataSource dataSource = app.getDataSource();
	    
	    Cursor cursor = dataSource.getAllP2PSessionsOrderByTime();
	    // A null cursor returns null; a cursor with no rows returns an empty list.
	    if (cursor != null) {
	    	data = new ArrayList<P2PSessionEntryItem>();
	    	try {
	    		if (cursor.moveToFirst()) {
        			do {
        				P2PSessionEntryItem item = P2PSessionEntryItem.fromCursor(cursor);
        				data.add(item);
        			} while (cursor.moveToNext());
        		} 
			} finally {
				// Closed in finally so that a failure in fromCursor still releases the cursor.
				cursor.close();
			}
	    }
	    
	    return data;
	}

	@Override
	protected void onStartLoading() {
		
		super.onStartLoading();
		forceLoad();
	}

}
