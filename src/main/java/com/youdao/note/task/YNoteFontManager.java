/*
 * Manages downloadable fonts kept as files in a cache data directory and applies the selected font
 * to Android UI text and web content. Instances check whether a font file exists, start and cancel
 * per-font download tasks tracked in a map, and switch the app's selected font, reporting these
 * events to one optional listener. Static helpers share a lazily created singleton and a cached
 * Typeface. getTypeface builds the cached Typeface once from the app's selected font,
 * switchTypeface replaces it, and the span, view, menu and action bar helpers apply it.
 * getFontStyle and getFontCSS embed the selected font file's path in @font-face rules.
 */
package com.youdao.note.task;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.MetricAffectingSpan;
import android.view.ActionMode;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.datasource.localcache.BaseResourceCache;
import com.youdao.note.task.network.base.DownloadFileGetTask;
import com.youdao.note.utils.L;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class YNoteFontManager extends BaseResourceCache {
    public static final String STD_PARAM = "standard";
    private static final boolean CLOSE = false;
    /**
     * Both templates take the font file path in place of %s and make the page body use it through
     * the 'ynote_face' family. This one wraps the rule in a style tag, while FONT_CSS_FORMAT gives
     * the bare rule.
     */
    private final static String FONT_STYLE_FORMAT = "<style type=\"text/css\">"
            + "@font-face {font-family: 'ynote_face';"
            + "src: url('file://%s');}"
            + "body{font-family: 'ynote_face';}" + "</style>";
    private final static String FONT_CSS_FORMAT = "@font-face {font-family: 'ynote_face';"
            + "src: url('file://%s');}"
            + "body{font-family: 'ynote_face';}";
    /**
     * Keyed by font name. downloadFont adds an entry, and the task's success, failure and cancel
     * callbacks remove it, so an entry exists only while that download is running.
     */
    private Map<String, DownloadFileGetTask> mTaskMap = new HashMap<String, DownloadFileGetTask>();
    /**
     * Static, so the directory set by the most recent constructor call applies to path building in
     * every instance.
     */
    private static String sFontDirPath = "";
    private static String sSuffix = ".font";
    private String mStandardFontName;
    /**
     * Lazily created singleton used by the static helpers. TYPEFACE is the typeface they apply and
     * stays null until getTypeface or switchTypeface sets it.
     */
    private static YNoteFontManager FONTMAN;
    private static Typeface TYPEFACE;

    private FontStatusChangeListener mListener;
    private YNoteApplication mYNote;

    public void setFontStatusChangeLisener(FontStatusChangeListener listener) {
        mListener = listener;
    }

    public YNoteFontManager(Context context) {
        super(context);

        sFontDirPath = getDataPath();
        mYNote = YNoteApplication.getInstance();
        // The standard font is identified only by this resource string and has no font file.
        mStandardFontName = mYNote.getResources().getString(R.string.standard);
    }

    @Override
    protected String getDataName() {
        return "Fonts";
    }

    public boolean isFontUsing(String fontName) {
        return mYNote.getUsedFontName().equals(fontName);
    }

    /**
     * The standard font counts as available without a file. CLOSE is a constant false, so that
     * branch always returns true. Any other name is available only if its .font file exists.
     */
    public boolean isFontAvailable(String fontName) {
        // 如果是标准字体
        if (mStandardFontName.equals(fontName)) {
            if (CLOSE)
                return false;
            return true;
        }

        // 检查本地字体文件是否存在
        File file = getFontFile(fontName);
        if (!file.exists())
            return false;
        return true;
    }

    public File getFontFile(String fontName) {
        return new File(getFontFilePath(fontName));
    }

    /**
     * Example: the name "Kai" gives sFontDirPath + "Kai.font". No separator is added, so any
     * separator must already be at the end of sFontDirPath.
     */
    public String getFontFilePath(String fontName) {
        return sFontDirPath + fontName + sSuffix;
    }

    /**
     * Reads the current font before switching so the listener can be told which one was dropped.
     * If the new font's file is missing, nothing changes and no callback fires. If the font is
     * already in use, onFontUsed and onFontUnused both receive the same name.
     */
    public void useFont(String fontName, String param) {
        String curFontName = mYNote.getUsedFontName();
        // 检查本地字体文件是否存在
        if (isFontAvailable(fontName)) {
            mYNote.useFont(fontName, param);
            if (mListener != null) {
                mListener.onFontUsed(fontName);
                mListener.onFontUnused(curFontName);
            }
        }
    }

    public synchronized boolean isFontDownloading(final String fontName) {
        DownloadFileGetTask task = mTaskMap.get(fontName);
        return task != null;
    }

    /**
     * The map entry is not removed here; the task's onCancelled callback removes it and also
     * reports onDownloadFailed.
     */
    public synchronized void cancelDownloadFont(String fontName) {
        DownloadFileGetTask task = mTaskMap.get(fontName);
        if (task != null) {
            task.cancel();
            if (mListener != null) {
                mListener.onCancelDownload(fontName);
            }
        }
    }


    /**
     * The length parameter is not read. A second call for the same name replaces the map entry
     * without cancelling the earlier task. Progress 0 is reported right after execute so the
     * listener can show the download at once.
     */
    public synchronized void downloadFont(final String fontName,
                                          final String requestUrl, int length) {
        DownloadFileGetTask task = new DownloadFileGetTask(requestUrl,
                getFontFilePath(fontName)) {
            @Override
            protected void onFailed(Exception e) {
                super.onFailed(e);
                if (mListener != null) {
                    mListener.onDownloadFailed(fontName);
                }
                // Removing the entry makes isFontDownloading return false again. Cancellation
                // below reports onDownloadFailed as well.
                mTaskMap.remove(fontName);
            }

            @Override
            protected void onSucceed(File result) {
                super.onSucceed(result);
                if (mListener != null) {
                    mListener.onDownloadSuccess(fontName);
                }
                mTaskMap.remove(fontName);
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                if (mListener != null) {
                    mListener.onDownloadFailed(fontName);
                }
                mTaskMap.remove(fontName);
            }

            @Override
            protected void onProgressUpdate(int value) {
                if (mListener != null) {
                    mListener.onUpdateProgress(fontName, value);
                }
            }
        };
        mTaskMap.put(fontName, task);
        task.execute();
        if (mListener != null) {
            mListener.onUpdateProgress(fontName, 0);
        }
    }

    /**
     * The standard name always succeeds with Typeface.DEFAULT. For any other font, a load that
     * throws deletes the file so that isFontAvailable stops reporting it; the method then returns
     * false and leaves the cached typeface unchanged. The app's stored font selection is not
     * touched.
     */
    public static boolean switchTypeface(String fontName) {
        initFontManagerSingleton();

        boolean flag = true;
        if (TextUtils.equals(fontName, FONTMAN.mStandardFontName)) {
            TYPEFACE = Typeface.DEFAULT;
        } else {
            Typeface tf = null;
            try {
                tf = Typeface.createFromFile(FONTMAN.getFontFile(fontName));
            } catch (Exception e) {
                L.e(FONTMAN, e);
                File file =FONTMAN.getFontFile(fontName);
                if (file.exists()) {
                    file.delete();
                }
            }

            if (tf != null) {
                TYPEFACE = tf;
            } else {
                flag = false;
            }
        }
        return flag;
    }

    /**
     * Empty titles are skipped because getSpannableString would turn them into null.
     */
    public static void setTypeface(MenuItem item) {
        if (item != null) {
            CharSequence title = item.getTitle();
            if (!TextUtils.isEmpty(title)) {
                item.setTitle(getSpannableString(title));
            }
        }
    }

    /**
     * A null or empty title or subtitle is set to null, since getSpannableString returns null for
     * it.
     */
    public static void setTypeface(ActionBar ab) {
        if (ab != null) {
            ab.setTitle(getSpannableString(ab.getTitle()));
            ab.setSubtitle(getSpannableString(ab.getSubtitle()));
            if (ab.getCustomView() != null) {
                setTypeface(ab.getCustomView());
            }
        }
    }

    public static void setTypeface(ActionMode am) {
        if (am != null) {
            am.setTitle(getSpannableString(am.getTitle()));
            am.setSubtitle(getSpannableString(am.getSubtitle()));
        }
    }

    /**
     * A null array gives null. Null or empty elements become null entries.
     */
    public static SpannableString[] getSpannableStringArray(CharSequence[] cs) {
        if (cs == null) {
            return null;
        }
        SpannableString[] ssa = new SpannableString[cs.length];
        for (int i = 0; i < cs.length; i++) {
            ssa[i] = getSpannableString(cs[i]);
        }
        return ssa;
    }

    /**
     * Wraps the whole text in a single TypefaceSpan holding the cached typeface.
     * SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either end outside the span. Returns null
     * for null or empty input.
     */
    public static SpannableString getSpannableString(CharSequence cs) {
        if (TextUtils.isEmpty(cs)) {
            return null;
        }
        SpannableString ss = new SpannableString(cs);
        Typeface typeface = getTypeface();
        ss.setSpan(new TypefaceSpan(typeface), 0,
                ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    /**
     * Walks the view tree depth-first and sets the typeface on every TextView except CheckBox
     * instances. Subclasses such as Button and EditText are changed too. A null typeface changes
     * nothing.
     */
    public static void setTypeface(View view, Typeface typeface) {
        if (typeface != null) {
            if (view instanceof ViewGroup) {
                ViewGroup content = (ViewGroup) view;
                for (int i = 0; i < content.getChildCount(); ++i) {
                    View v = content.getChildAt(i);
                    setTypeface(v, typeface);
                }
            } else if (view instanceof TextView) {
                if (!(view instanceof CheckBox)) {
                    TextView tv = (TextView) view;
                    tv.setTypeface(typeface);
                }
            }

        }
    }

    /**
     * Running the constructor here also resets the shared sFontDirPath.
     */
    private static void initFontManagerSingleton() {
        if (FONTMAN == null) {
            FONTMAN = new YNoteFontManager(YNoteApplication.getInstance());
        }
    }

    public static void setTypeface(View view) {
        setTypeface(view, getTypeface());
    }

    /**
     * Builds the cached typeface once. It uses Typeface.DEFAULT for the standard font; otherwise
     * it loads the font file if it exists. A missing file or load error falls back to DEFAULT.
     * Later calls return the cached value until switchTypeface changes it.
     */
    public static Typeface getTypeface() {
        if (TYPEFACE == null) {
            initFontManagerSingleton();

            String fontName = YNoteApplication.getInstance().getUsedFontName();
            // isDefaultFont reads FONTMAN, so the singleton must exist before this line.
            if (isDefaultFont()) {
                TYPEFACE = Typeface.DEFAULT;
            } else {
                try {
                    if (FONTMAN.isFontAvailable(fontName)) {
                        TYPEFACE = Typeface
                                .createFromFile(FONTMAN.getFontFile(fontName));
                    }
                } catch (Exception e) {
                    L.e(FONTMAN, fontName, e);
                }
            }

            if (TYPEFACE == null) {
                TYPEFACE = Typeface.DEFAULT;
            }

            System.gc();
        }

        return TYPEFACE;
    }

    /**
     * The path is built from the selected font name even for the standard font, which has no file.
     */
    public static String getFontStyle() {
        String fontName = YNoteApplication.getInstance().getUsedFontName();
        initFontManagerSingleton();

        return String.format(FONT_STYLE_FORMAT, FONTMAN.getFontFile(fontName));
    }

    public static String getFontCSS() {
        String fontName = YNoteApplication.getInstance().getUsedFontName();
        initFontManagerSingleton();

        return String.format(FONT_CSS_FORMAT, FONTMAN.getFontFile(fontName));
    }

    /**
     * Returns the app's stored font parameter, which useFont passes to the app together with the
     * name.
     */
    public static String getFont() {
        return YNoteApplication.getInstance().getUsedFontParam();
    }

    /**
     * FONTMAN must already exist. getTypeface creates it before calling this method.
     */
    public static boolean isDefaultFont() {
        return TextUtils.equals(FONTMAN.mStandardFontName, YNoteApplication
                .getInstance().getUsedFontName());
    }

    /**
     * Callbacks come from useFont, cancelDownloadFont and the download task. A cancelled download
     * reports onCancelDownload and then, from onCancelled, onDownloadFailed.
     */
    public interface FontStatusChangeListener {
        public void onFontUsed(String fontName);

        public void onFontUnused(String fontName);

        public void onDownloadSuccess(String fontName);

        public void onDownloadFailed(String fontName);

        public void onUpdateProgress(String fontName, int progress);

        public void onCancelDownload(String fontName);
    }

    /**
     * Sets the typeface on the paint both when text is measured and when it is drawn, so widths
     * are computed in the same font that is rendered.
     */
    public static class TypefaceSpan extends MetricAffectingSpan {
        private Typeface mTypeface;

        public TypefaceSpan(Typeface typeface) {
            mTypeface = typeface;
        }

        @Override
        public void updateMeasureState(TextPaint p) {
            p.setTypeface(mTypeface);
        }

        @Override
        public void updateDrawState(TextPaint tp) {
            tp.setTypeface(mTypeface);
        }
    }
}
