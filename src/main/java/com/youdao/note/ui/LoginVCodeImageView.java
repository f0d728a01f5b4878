/*
 * Shows a login verification-code image that a Retrofit call fetches from the account service,
 * keyed by a cookie string. load stores the cookie and starts a new download, cancelling any call
 * still running. The view is itself the callback and puts the result in place. Optional error and
 * default image resource ids are shown on failure or when the response body is empty.
 */
package com.youdao.note.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.youdao.note.task.network.IAccountServerService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginVCodeImageView extends ImageView implements Callback<Bitmap> {
    private Call<Bitmap> mDownloadCall;
    /**
     * Zero means no resource was set; in that case a failure or an empty body leaves the current
     * image unchanged.
     */
    private int mErrorImageId;
    private int mDefaultImageId;
    private String mVCodeCookie;
    private IAccountServerService mImageDownloadService = IAccountServerService.Instance.getVCodeService();

    public LoginVCodeImageView(Context context) {
        this(context, null);
    }

    public LoginVCodeImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoginVCodeImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void load(String vcodeCookie) {
        mVCodeCookie = vcodeCookie;
        loadImageIfNecessary();
    }

    public void setErrorImageId(int errorImageId) {
        mErrorImageId = errorImageId;
    }

    public void setDefaultImageId(int defaultImageId) {
        mDefaultImageId = defaultImageId;
    }


    /**
     * Keeps at most one call in flight by cancelling the previous one first. A null or empty
     * cookie clears the image and sends no request.
     */
    private void loadImageIfNecessary() {
        if (mDownloadCall != null) {
            mDownloadCall.cancel();
            mDownloadCall = null;
        }

        if (TextUtils.isEmpty(mVCodeCookie)) {
            setImageBitmap(null);
            return;
        }

        mDownloadCall = mImageDownloadService.getLoginVerificationCodeImage(mVCodeCookie);
        mDownloadCall.enqueue(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // A pending download is cancelled and the image cleared when the view leaves the window.
        if (mDownloadCall != null) {
            mDownloadCall.cancel();
            setImageBitmap(null);
            mDownloadCall = null;
        }

        super.onDetachedFromWindow();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Forces a redraw after the drawable state changes, for example when the view is pressed.
        invalidate();
    }

    @Override
    public void onFailure(Call<Bitmap> call, Throwable t) {
        if (mErrorImageId != 0) {
            setImageResource(mErrorImageId);
        }
    }

    @Override
    public void onResponse(Call<Bitmap> call, Response<Bitmap> response) {
        // A response with no body falls back to the default image, when one is set.
        if (response.body() != null) {
            setImageBitmap(response.body());
        } else if (mDefaultImageId != 0) {
            setImageResource(mDefaultImageId);
        }
    }
}
