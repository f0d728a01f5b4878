/*
 * Base loader that loads at most once per instance. The first start forces a load; later starts
 * redeliver the last delivered result and make no new query. Subclasses supply the work by
 * overriding loadInBackground or onLoadInBackground.
 */
package com.youdao.note.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;

public class OneTimeAsyncTaskLoader<D> extends AsyncTaskLoader<D> {
    private boolean mHasLoaded = false;
    private D mResult = null;

    public OneTimeAsyncTaskLoader(Context context) {
        super(context);
    }

    @Override
    public D loadInBackground() {
        // Default work yields null; a null result is never redelivered on later starts.
        return null;
    }

    @Override
    protected void onStartLoading() {
        if (!mHasLoaded) {
            mHasLoaded = true;
            forceLoad();
        } else if (mResult != null) {
            deliverResult(mResult);
        }
        super.onStartLoading();
    }

    @Override
    public void deliverResult(D data) {
        // Caching here, rather than in the load, means any result that reaches delivery is the one
        // replayed on later starts.
        mResult = data;
        super.deliverResult(data);
    }
}
