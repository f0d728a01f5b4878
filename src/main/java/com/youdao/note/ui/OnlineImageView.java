/*
 * setHttpUrl records the url, cancels any running LoadImageTask and starts a new one. The task
 * opens an HttpURLConnection and decodes the stream into a Bitmap off the main thread. Back on the
 * main thread, it shows the bitmap only if its url still equals mHttpUrl. mTask holds the single
 * task whose result is still wanted.
 */
package com.youdao.note.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.youdao.note.utils.L;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An ImageView that downloads its picture from an http url in the background and shows it when
 * it arrives. A newer url cancels the load of the older one.
 */
public class OnlineImageView extends ImageView {

    private String mHttpUrl;

    private LoadImageTask mTask;

    public OnlineImageView(Context context) {
        super(context);
    }

    public OnlineImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OnlineImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setHttpUrl(String url) {
        // The same url, or null twice, is a no-op, so setting a view's current url again does not
        // restart the download.
        if (TextUtils.equals(mHttpUrl, url)) {
            return;
        }
        mHttpUrl = url;
        if (mTask != null) {
            mTask.cancel(true);
            mTask = null;
        }
        // A null or empty url drops the pending load but leaves the current picture in place.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        mTask = new LoadImageTask();
        mTask.execute(url);
    }

    private class LoadImageTask extends AsyncTask<String, Void, Bitmap> {

        private String mUrl;

        @Override
        protected Bitmap doInBackground(String... params) {
            mUrl = params[0];
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(mUrl).openConnection();
                InputStream in = conn.getInputStream();
                try {
                    return BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                // Any exception while connecting or reading is logged and yields null, so the
                // shown picture stays unchanged.
                L.e(OnlineImageView.this, "load image failed: " + mUrl, e);
                return null;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // The identity check keeps an older task from clearing the reference to a newer one.
            if (mTask == this) {
                mTask = null;
            }
            // Drops a picture that arrived after setHttpUrl had moved on to another url; a null
            // bitmap from a failed decode is also ignored.
            if (bitmap != null && TextUtils.equals(mUrl, mHttpUrl)) {
                setImageBitmap(bitmap);
            }
        }
    }
}
