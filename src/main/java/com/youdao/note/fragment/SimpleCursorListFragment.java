/*
 * Shows a list whose rows come from a Cursor loaded under a single loader id. Subclasses supply
 * the loader through getListLoader and the rows through newViewForList and bindViewForList.
 * onActivityCreated creates the loader callbacks, so initLoaderForList and restartLoaderForList
 * need that step first. Each finished load goes through preprocessLoadedCursor and
 * preChangeListCursor. The adapter is then created on the first load or has its cursor swapped,
 * and postChangeListCursor runs last.
 */
package com.youdao.note.fragment;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;

import com.youdao.note.loader.YNoteCursorLoader;
import com.youdao.note.task.YNoteFontManager;

public abstract class SimpleCursorListFragment extends YNoteFragment {

    /**
     * The same id is used to init, restart, look up and destroy the list loader, so only one list
     * loader exists per fragment.
     */
    private static final int LIST_LOADER_ID = 1000;

    protected CursorAdapter mInnerAdapter;
    protected ListView mInnerList;
    private LoaderManager.LoaderCallbacks<Cursor> mListLoaderCallbacks;

    /**
     * Set to true only when a loader is created, through init or restart, and back to false when a
     * load finishes. A reload after notifyChange does not create a loader, so it never sets this
     * flag.
     */
    private boolean mLoading = false;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The subclass layout must contain a ListView with id android.R.id.list.
        mInnerList = (ListView)findViewById(android.R.id.list);
        YNoteFontManager.setTypeface(mInnerList);
        mListLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
            @Override
            public void onLoaderReset(Loader<Cursor> loader) {
                if (mInnerAdapter != null) {
                    mInnerAdapter.swapCursor(null);
                }
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
                Cursor nextCursor = preprocessLoadedCursor(cursor);

                preChangeListCursor(nextCursor);
                // The adapter is built on the first finished load and attached to the list. Later
                // loads only swap the cursor. swapCursor does not close the old cursor; the loader
                // is left to manage it.
                if(mInnerAdapter == null){
                    mInnerAdapter = new InnerCursorAdapter(getActivity(), nextCursor);
                    mInnerList.setAdapter(mInnerAdapter);
                }else{
                    mInnerAdapter.swapCursor(nextCursor);
                }
                mLoading = false;
                postChangeListCursor();
            }

            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                mLoading = true;
                return getListLoader();
            }
        };
    }

    public boolean isLoading(){
        return mLoading;
    }

    protected final void initLoaderForList(){
        getLoaderManager().initLoader(LIST_LOADER_ID, null, mListLoaderCallbacks);
    }

    protected final void notifyListLoaderChange(){
        Loader loader = getLoaderManager().getLoader(LIST_LOADER_ID);
        // A YNoteCursorLoader is made to reload by notifying its own notification URI. Any other
        // loader, or no loader at all, gets a restart, which creates a new loader and sets
        // mLoading.
        if(loader != null && loader instanceof YNoteCursorLoader){
            getContentResolver().notifyChange(((YNoteCursorLoader) loader).getNotificationUri(), null);
        }else{
            restartLoaderForList();
        }
    }

    protected final void clearListData(){
        // The null check matters because notifyDataChangedForList uses the adapter without
        // checking it. Before the first load there is nothing to clear.
        if(mInnerAdapter != null){
            mInnerAdapter.swapCursor(null);
            notifyDataChangedForList();
        }
    }

    protected void restartLoaderForList(){
        getLoaderManager().restartLoader(LIST_LOADER_ID, null, mListLoaderCallbacks);
    }

    protected final void destoryLoaderForList(){
        getLoaderManager().destroyLoader(LIST_LOADER_ID);
    }

    protected void reAddAdapterForList(){
        // Setting the adapter again scrolls the list back to the top. Saving and restoring the
        // first visible position keeps the user's place.
        int position = mInnerList.getFirstVisiblePosition();
        mInnerList.setAdapter(mInnerAdapter);
        mInnerList.setSelection(position);
    }

    protected final void notifyDataChangedForList(){
        mInnerAdapter.notifyDataSetChanged();
    }

    /**
     * 对loader取出数据后的预处理
     */
    protected Cursor preprocessLoadedCursor(Cursor nextCursor){
        return nextCursor;
    }

    protected void preChangeListCursor(Cursor nextCursor){
    }

    protected void postChangeListCursor(){

    }

    protected abstract void bindViewForList(View view, Context context, Cursor cursor);

    protected abstract View newViewForList(Context context, Cursor cursor, ViewGroup parent);

    /**
     * getItemViewTypeForList must return a value from 0 up to this count minus one. With the
     * default count of 1, that means only 0.
     */
    protected int getViewTypeCountForList(){
        return 1;
    }

    protected boolean isItemEnableForList(Cursor cursor){
        return true;
    }

    protected int getItemViewTypeForList(Cursor cursor){
        return 0;
    }

    protected abstract Loader<Cursor> getListLoader();


    private class InnerCursorAdapter extends CursorAdapter{

        public InnerCursorAdapter(Context context, Cursor c) {
            super(context, c, 0);
        }

        @Override
        public int getItemViewType(int position) {
            // CursorAdapter.getItem returns the cursor already moved to the position, so the hooks
            // read the row's columns directly.
            return getItemViewTypeForList((Cursor)getItem(position));
        }

        @Override
        public int getViewTypeCount() {
            return getViewTypeCountForList();
        }

        @Override
        public boolean isEnabled(int position) {
            return isItemEnableForList((Cursor)getItem(position));
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            YNoteFontManager.setTypeface(view);
            bindViewForList(view, context, cursor);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            YNoteFontManager.setTypeface(parent);
            return newViewForList(context, cursor, parent);
        }
    }
}
