package com.youdao.note.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

/**
 * Cursor loader over a DataSource query. Each loader listens on its own notification URI, built
 * from getLoaderTag(); a notifyChange on that URI reloads it.
 */
public abstract class YNoteCursorLoader extends AsyncTaskLoader<Cursor> {
    private static final String NOTIFICATION_URI_PREFIX = "content://com.youdao.note.loader/";

    private final ForceLoadContentObserver mObserver;
    private Cursor mCursor;

    public YNoteCursorLoader(Context context) {
        super(context);
        mObserver = new ForceLoadContentObserver();
    }

    public abstract Cursor doQuery();

    public abstract String getLoaderTag();

    public Uri getNotificationUri() {
        return Uri.parse(NOTIFICATION_URI_PREFIX + getLoaderTag());
    }

    @Override
    public Cursor loadInBackground() {
        Cursor cursor = doQuery();
        if (cursor != null) {
            // Fills the window here, off the main thread.
            cursor.getCount();
            registerContentObserver(cursor, mObserver);
        }
        return cursor;
    }

    /**
     * Watches c for a change of the notification URI. A loader whose result wraps the database
     * cursor hands that cursor on here instead.
     */
    void registerContentObserver(Cursor c, ContentObserver observer) {
        if (c != null) {
            c.registerContentObserver(observer);
            c.setNotificationUri(getContext().getContentResolver(), getNotificationUri());
        }
    }

    @Override
    public void deliverResult(Cursor cursor) {
        if (isReset()) {
            if (cursor != null) {
                cursor.close();
            }
            return;
        }
        Cursor oldCursor = mCursor;
        mCursor = cursor;
        if (isStarted()) {
            super.deliverResult(cursor);
        }
        if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) {
            oldCursor.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (mCursor != null) {
            deliverResult(mCursor);
        }
        if (takeContentChanged() || mCursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
        mCursor = null;
    }
}
