/*
 * Shares content to QQ or Qzone through the Tencent SDK. The static share overloads check that QQ
 * is installed, then start ShareImageToQQActivity or ShareToQQActivity with intent extras, and
 * otherwise show a toast. The two receptor builders collect an image path, or a URL, title,
 * description and thumbnail. Their share methods build the Bundle and call shareToQQ or
 * shareToQzone, and results go to the caller's IUiListener. getAPI creates a Tencent instance each
 * time it is called.
 */
package com.youdao.note.utils.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.qqapi.ShareImageToQQActivity;
import com.youdao.note.qqapi.ShareToQQActivity;
import com.youdao.note.share.SharerObject;
import com.youdao.note.utils.PkgDownloadUtils;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.image.ImageUtils;

import java.io.IOException;
import java.util.ArrayList;

public class QQUtils {

    /**
     * Builder for image-only shares; setImageUrl returns this so calls can be chained before
     * share.
     */
    public static class QQImageShareReceptor {
        private String mImageUrl;

        public QQImageShareReceptor setImageUrl(String imageUrl) {
            mImageUrl = imageUrl;
            return this;
        }

        public void share(boolean isZone, Activity activity, IUiListener qqShareCallback) {
            final Bundle params = new Bundle();
            Tencent tencent = QQUtils.getAPI();
            // The stored path is sent as a local file path, so setImageUrl must be called before
            // share.
            params.putString("imageLocalUrl", mImageUrl);
            params.putString("appName", activity.getString(R.string.app_name));
            params.putInt("req_type", 5);
            // isZone selects cflag 1; otherwise cflag is 2.
            if (isZone) {
                params.putInt("cflag", 1);
            } else {
                params.putInt("cflag", 2);
            }
            tencent.shareToQQ(activity, params, qqShareCallback);
        }
    }

	/**
	 * Title and description default to empty strings and the thumbnail to null, so unset fields
	 * are still put into the Bundle.
	 */
	public static class QQShareReceptor {
		private String mUrl;
		private String mTitle = "";
		private String mDescription = "";
		private Bitmap mBitmap = null;

        public QQShareReceptor setUrl(String url) {
            mUrl = url;
            return this;
        }

        public QQShareReceptor setTitle(String title) {
            mTitle = title;
            return this;
        }

        public QQShareReceptor setDescription(String des) {
            mDescription = des;
            return this;
        }

        public QQShareReceptor setThumb(Bitmap bitmap) {
            mBitmap = bitmap;
            return this;
        }

		public void share(boolean isZone, Activity activity, IUiListener qqShareCallback) {
            YNoteApplication ynote = YNoteApplication.getInstance();
            DataSource dataSource = ynote.getDataSource();
			final Bundle params = new Bundle();
			// The current milliseconds prefix the temp file name, so repeated shares write
			// separate files in the cache.
			String snippetUrl = dataSource.getTempFileCache().getAbsolutePath(System.currentTimeMillis() + "qq_share.jpg");
			try {
				// If saving fails, the exception is reported and snippetUrl becomes null, so the
				// QQ branch below sends no local image.
				ImageUtils.saveBitmap(snippetUrl, mBitmap);
			} catch (IOException e) {
                UIUtilities.checkException(ynote, e);
                snippetUrl = null;
			}
			Tencent tencent = QQUtils.getAPI();
			if (isZone) {
				params.putInt("req_type", 1);
				params.putString("title", mTitle);
				params.putString("summary", mDescription);
				params.putString("targetUrl", mUrl);
                // The Qzone branch always sends an empty image list, so the thumbnail saved above
                // is not attached there.
                ArrayList<String> imgList = new ArrayList<String>();
                params.putStringArrayList("imageUrl", imgList);
                params.putString("appName", ynote.getString(R.string.app_name));
				tencent.shareToQzone(activity, params, qqShareCallback);
			} else {
				params.putInt("req_type", 1);
				params.putString("title", mTitle);
				params.putString("summary", mDescription);
				params.putString("targetUrl", mUrl);
                // Only a successfully saved thumbnail is attached to a QQ share.
                if (!TextUtils.isEmpty(snippetUrl)) {
                    params.putString("imageLocalUrl", snippetUrl);
                }
                params.putString("appName", ynote.getString(R.string.app_name));
				tencent.shareToQQ(activity, params, qqShareCallback);
			}
		}
	}

    /**
     * Uses the same key lookup as CqqSsoUtils.APP_KEY but binds to the application context, and
     * creates an instance on every call.
     */
    public static Tencent getAPI() {
        YNoteApplication ynote = YNoteApplication.getInstance();
        String appId = ynote.getLogRecorder().getKey(2);
        return Tencent.createInstance(appId, ynote);
    }

    /**
     * The receiving activity reads "image_url" and "is_qzone", so these keys must match it.
     */
    public static void share(Context context, String imagePath, boolean isZone) {
        if (isInstalled()) {
            Intent intent = new Intent(context, ShareImageToQQActivity.class);
            intent.putExtra("image_url", imagePath);
            intent.putExtra("is_qzone", isZone);
            context.startActivity(intent);
        } else {
            UIUtilities.showToast(context, R.string.not_install_qq_client);
        }
    }

    public static void share(Context context, String url,
                             String title, String description, Bitmap bitmap, boolean isDir, boolean isZone) {
        if (isInstalled()) {
            Intent intent = new Intent(context, ShareToQQActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("title", title);
            intent.putExtra("description", description);
            // The bitmap travels as a Parcelable extra under the key "thunb_bitmap", spelled as it
            // stands, and ShareToQQActivity must read that exact key.
            intent.putExtra("thunb_bitmap", bitmap);
            intent.putExtra("is_qzone", isZone);
            intent.putExtra("is_dir", isDir);
            context.startActivity(intent);
        } else {
            UIUtilities.showToast(context, R.string.not_install_qq_client);
        }
    }

    /**
     * Same as the overload above, but fields come from the SharerObject and a "domain" extra is
     * added.
     */
    public static void share(Context context, SharerObject sharerObject, boolean isZone) {
        if (isInstalled()) {
            Intent intent = new Intent(context, ShareToQQActivity.class);
            intent.putExtra("url", sharerObject.url);
            intent.putExtra("title", sharerObject.title);
            intent.putExtra("description", sharerObject.description);
            intent.putExtra("thunb_bitmap", sharerObject.thumbBitmap);
            intent.putExtra("is_qzone", isZone);
            intent.putExtra("is_dir", sharerObject.isDirectory);
            intent.putExtra("domain", sharerObject.domain);
            context.startActivity(intent);
        } else {
            UIUtilities.showToast(context, R.string.not_install_qq_client);
        }
    }

    /**
     * Only checks that the QQ mobile package is installed; it does not check the version or login
     * state.
     */
    public static boolean isInstalled() {
        return PkgDownloadUtils.isPackageInstalled("com.tencent.mobileqq");
    }
}
