/*
 * Shows a dialog naming the URL whose certificate check failed, and passes the user's choice to
 * the WebView's SslErrorHandler: OK goes on loading the page and Cancel stops it.
 */
package com.youdao.note.utils.network;

import android.content.Context;
import android.content.DialogInterface;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;

import com.youdao.corp.R;
import com.youdao.note.ui.dialog.YNoteDialogBuilder;

/**
 * Lets the user decide whether a page with a certificate error goes on loading.
 */
public class TrustHttpsUtils {

    public static void alertUserWhenReceivedSSLErrorFromWebViewClient(Context context,
            final SslErrorHandler handler, SslError error) {
        // Not cancelable, so Back or a tap outside cannot close the dialog without one of the two
        // buttons being pressed.
        new YNoteDialogBuilder(context)
                .setMessage(context.getString(R.string.ssl_error_warning, error.getUrl()))
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.proceed();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                })
                .show();
    }
}
