/*
 * Wraps the system clipboard for the editors: writes go through one helper that logs and drops any
 * exception from setPrimaryClip, so a failed copy is silent. Reads look only at the first item of
 * the primary clip, as html on Jelly Bean and later or as text coerced from any item.
 */
package com.youdao.note.ui.richeditor;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;

import com.youdao.note.utils.L;

/**
 * The system clipboard as the editors use it: put plain text or html on it, read back the first
 * item as html or as text.
 */
public class Clipboard {

    private Context mContext;

    private ClipboardManager mClipboardManager;

    public Clipboard(Context context) {
        mContext = context;
        mClipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    public void setTextDataPrimaryClip(String label, String text) {
        setPrimaryClipNoException(ClipData.newPlainText(label, text));
    }

    /**
     * The html comes first here, though ClipData.newHtmlText takes it last; text is the plain form
     * for readers that want no html.
     */
    public void setHtmlDataPrimaryClip(String html, String label, String text) {
        setPrimaryClipNoException(ClipData.newHtmlText(label, text, html));
    }

    private void setPrimaryClipNoException(ClipData clip) {
        try {
            mClipboardManager.setPrimaryClip(clip);
        } catch (Exception e) {
            L.e(this, "setPrimaryClipNoException Exception");
        }
    }

    public boolean isHTMLClipboardSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * Null below Jelly Bean, when there is no clip or no item, or when the first item carries no
     * html.
     */
    public String getHTMLTextPrimaryClip() {
        if (isHTMLClipboardSupported()) {
            ClipData clip = mClipboardManager.getPrimaryClip();
            if (clip != null && clip.getItemCount() > 0) {
                return clip.getItemAt(0).getHtmlText();
            }
        }
        return null;
    }

    public String getCoercedText() {
        ClipData clip = mClipboardManager.getPrimaryClip();
        if (clip != null && clip.getItemCount() > 0) {
            // coerceToText uses the context to give text even for an item that holds a uri or an
            // intent.
            CharSequence sequence = clip.getItemAt(0).coerceToText(mContext);
            if (sequence != null) {
                return sequence.toString();
            }
        }
        return null;
    }
}
