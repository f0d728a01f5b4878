/*
 * Converts between HTML and the editor's Spanned text. fromHtml sets up a TagSoup parser with one
 * shared HTML schema and passes it to HtmlToSpannedConverter together with the source and
 * listeners. toHtml walks the Editable run by run between TagSpan boundaries and writes each
 * span's start and end tags around the text of the run. Between those tags it emits HandwriteSpan
 * tags when saving, or CharacterClickSpan tags otherwise, and escapes plain text through
 * escapeHtml unless a NotEscapedSpan covers it. getDrawable loads images from assets or files,
 * sized to the default screen width.
 */
package com.youdao.note.ui.richeditor;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spanned;
import android.util.DisplayMetrics;

import com.youdao.note.YNoteApplication;
import com.youdao.note.utils.L;
import com.youdao.note.utils.editor.HTMLUtils;
import com.youdao.note.utils.image.ImageUtils;

import java.io.IOException;
import java.io.InputStream;

import org.ccil.cowan.tagsoup.HTMLSchema;
import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * 
 * HTML转换类
 * 
 */
public class Html {

    private Html() {
    }

    /**
     * Sources with this prefix are opened from the app's assets once the prefix is stripped.
     */
    private static final String ASSET_PREFIX = "file:///android_asset/";

    public static Spanned fromHtml(final String source,
            YNoteRichEditor.EditorDataSource eDataSource,
            TodoGroupClickSpan.OnTodoGroupClickListener onTodoGroupClickListener,
            ImageClickSpan.OnImageClickListener onImageClickListener) {
        Parser parser = new Parser();
        try {
            // Property errors are rethrown unchecked, so a parser that rejects the schema makes
            // fromHtml throw rather than return partial text.
            parser.setProperty(Parser.schemaProperty, HtmlParser.schema);
        } catch (SAXNotRecognizedException e) {
            throw new RuntimeException(e);
        } catch (SAXNotSupportedException e) {
            throw new RuntimeException(e);
        }

        HtmlToSpannedConverter converter = new HtmlToSpannedConverter(source,
                parser, eDataSource, onTodoGroupClickListener, onImageClickListener);
        return converter.convert();
    }

    /**
     * Holder class, so the HTMLSchema is built on the first fromHtml call and then shared by every
     * parser.
     */
    private static class HtmlParser {
        private static final HTMLSchema schema = new HTMLSchema();
    }

    public static String toHtml(Editable e, boolean saveNote) {
        StringBuilder out = new StringBuilder();

        int len = e.length();
        boolean endWithDivSpan = false;
        // All consumed flags are reset first. Within one call each handwrite tag is then written
        // once, even when its span is visited again in a later TagSpan run.
        for (HandwriteSpan span : e.getSpans(0, len, HandwriteSpan.class)) {
            span.mConsumed = false;
        }

        // Each pass covers [i, nextTagSpan), a run in which the set of covering TagSpans does not
        // change.
        for (int i = 0; i < len;) {
            int nextTagSpan = e.nextSpanTransition(i, len, TagSpan.class);
            TagSpan[] tagSpans = e.getSpans(i, nextTagSpan, TagSpan.class);
            int spanCounts = tagSpans.length;
            boolean startWithDivSpan = false;
            // Spans that start inside this run are opened in reverse array order, and the loop
            // further down closes them in forward order.
            for (int j = spanCounts - 1; j >= 0; j--) {
                int spanStart = e.getSpanStart(tagSpans[j]);
                if (spanStart >= i) {
                    if (tagSpans[j].getStartTag().startsWith("<div")) {
                        startWithDivSpan = true;
                    }
                    String temp = out.toString();
                    // A trailing <br/> is removed before an opening tag is written, so no line
                    // break is left just ahead of the new tag.
                    if (temp.endsWith("<br/>")) {
                        out.replace(
                                temp.length() - "<br/>".length(),
                                temp.length(), "");
                    }
                    out.append(tagSpans[j].getStartTag());
                }
            }

            // 处理<div></div><br/>换行问题
            // 第一种情况：<div>aaa</div><br/><div>bbb</div>
            // 第二种情况：<div><br/></div><div><br/></div>
            int currentI = i;

            // A newline at the start of the run is dropped when a div opens here or the previous
            // run closed a div. This avoids the doubled breaks in the two cases above.
            if (currentI < len && e.charAt(currentI) == '\n') {
                if (startWithDivSpan || endWithDivSpan) {
                    currentI++;
                }
            }

            if (saveNote) {
                for (int k = currentI; k < nextTagSpan;) {
                    int next = e.nextSpanTransition(k, nextTagSpan,
                            HandwriteSpan.class);
                    // Looking up spans at the single offset next finds any handwrite span that
                    // touches it. Example: with k=0 and a span over 4..6, next is 4, text 0..4 is
                    // escaped, the tag is written, and k becomes 6.
                    HandwriteSpan[] imgSpans = e.getSpans(next, next,
                            HandwriteSpan.class);
                    if (imgSpans.length > 0) {
                        // A span that is already consumed writes neither its tag nor its covered
                        // text.
                        if (!imgSpans[0].mConsumed) {
                            int spanStart = e.getSpanStart(imgSpans[0]);
                            out.append(escapeHtml(e, k, spanStart));
                            out.append(imgSpans[0].mTag);
                            // The flag stays on the span until the next toHtml call, so later
                            // runs of this call skip this tag.
                            imgSpans[0].mConsumed = true;
                        }
                        // Jumping to the span end skips its covered text. If the span reaches past
                        // this run, the loop ends, and the next run finds the same span already
                        // consumed and skips the rest of it.
                        k = e.getSpanEnd(imgSpans[0]);
                    } else {
                        out.append(escapeHtml(e, k, next));
                        k = next;
                    }
                }
            } else {
                for (int k = currentI; k < nextTagSpan;) {
                    int next = e.nextSpanTransition(k, nextTagSpan,
                            CharacterClickSpan.class);
                    CharacterClickSpan[] characterClickSpans = e.getSpans(next,
                            next, CharacterClickSpan.class);
                    if (characterClickSpans.length > 0) {
                        // When several character spans touch this offset, the one that starts
                        // earliest is written.
                        CharacterClickSpan nearstSpan = (CharacterClickSpan) getNextSpan(
                                e, characterClickSpans);
                        int spanStart = e.getSpanStart(nearstSpan);
                        out.append(escapeHtml(e, k, spanStart));
                        out.append(nearstSpan.getSpanTag());
                        k = e.getSpanEnd(nearstSpan);
                    } else {
                        out.append(escapeHtml(e, k, next));
                        k = next;
                    }
                }
            }

            // Spans that end within this run are closed. endWithDivSpan reflects the last span
            // closed here and keeps its previous value when none close.
            for (int j = 0; j < spanCounts; j++) {
                int spanEnd = e.getSpanEnd(tagSpans[j]);
                if (spanEnd <= nextTagSpan) {
                    if (tagSpans[j].getStartTag().startsWith("<div")) {
                        endWithDivSpan = true;
                    } else {
                        endWithDivSpan = false;
                    }
                    out.append(tagSpans[j].getEndTag());
                }
            }

            i = nextTagSpan;
        }

        return out.toString();
    }

    /**
     * Returns the span with the smallest start offset, keeping the first in array order on ties,
     * or null for a null or empty array.
     */
    public static Object getNextSpan(Spanned text, Object[] spans) {
        if (spans == null || spans.length == 0) {
            return null;
        }

        Object nearstObject = spans[0];
        int nearst = text.getSpanStart(nearstObject);
        for (int i = 1; i < spans.length; i++) {
            int temp = text.getSpanStart(spans[i]);
            if (temp < nearst) {
                nearst = temp;
                nearstObject = spans[i];
            }
        }

        return nearstObject;
    }

    /**
     * Splits [start, end) at NotEscapedSpan boundaries. Text under such a span is copied as is,
     * and the rest goes through HTMLUtils.escAndEncodeHTML.
     */
    public static String escapeHtml(Spanned from, int start, int end) {
        StringBuilder out = new StringBuilder();
        for (int i = start; i < end;) {
            int next = from.nextSpanTransition(i, end, NotEscapedSpan.class);

            CharSequence sequence;
            // Clamps so subSequence never reads past the text when end is beyond its length.
            if (next > from.length()) {
                sequence = from.subSequence(i, from.length());
            } else {
                sequence = from.subSequence(i, next);
            }
            NotEscapedSpan[] spans = from.getSpans(i, next,
                    NotEscapedSpan.class);
            if (spans.length > 0) {
                out.append(sequence);
            } else {
                out.append(HTMLUtils.escAndEncodeHTML(sequence.toString()));
            }
            i = next;
        }

        return out.toString();
    }

    /**
     * 将图片路径转化为Drawable
     * 
     * @param source
     *            图片的路径或资源路径
     */
    public static Drawable getDrawable(String source) {
        Resources res = YNoteApplication.getInstance().getResources();

        Drawable drawable = null;

        // 源可能是assets下的文件,或图片路径
        if (source.startsWith(ASSET_PREFIX)) {
            InputStream is = null;
            try {
                is = res.getAssets().open(
                        source.replaceFirst(ASSET_PREFIX, ""));
                drawable = Drawable.createFromStream(is, "");
            } catch (IOException e) {
                L.e("Edit", e);
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        L.e("Edit", e);
                    }
                }
            }
        } else {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // The first decode reads only the width and height; no pixels are loaded.
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(source, opt);
            float scale = 1.0f;
            // Images narrower than the default screen width are scaled up by the display density
            // through inDensity and inTargetDensity, and that factor also enters the sample size.
            if (opt.outWidth < YNoteApplication.DEFAULT_SCREEN_WIDTH) {
                scale = res.getDisplayMetrics().density;
                opt.inDensity = DisplayMetrics.DENSITY_DEFAULT;
                opt.inTargetDensity = res.getDisplayMetrics().densityDpi;
            }
            // Example: with scale 1, an image twice the default width gives scaleX 2, so the file
            // is decoded at half size. Values of 0 or 1 decode at full size.
            int scaleX = Math.round(scale * opt.outWidth
                    / YNoteApplication.DEFAULT_SCREEN_WIDTH);
            int scaleY = Math.round(scale * opt.outHeight
                    / YNoteApplication.DEFAULT_SCREEN_HEIGHT);
            opt.inSampleSize = Math.max(scaleX, scaleY);
            opt.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeFile(source, opt);
            if (bitmap != null) {
                // The decoded bitmap is drawn onto a canvas 10 pixels larger in each dimension,
                // offset by 5, which leaves a 5-pixel transparent margin on every side.
                Bitmap wrap = Bitmap.createBitmap(bitmap.getWidth() + 10,
                        bitmap.getHeight() + 10, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(wrap);
                Matrix matrix = new Matrix();
                matrix.postTranslate(5, 5);
                canvas.drawBitmap(bitmap, matrix, null);
                drawable = new BitmapDrawable(res, wrap);
            }
        }

        // A failed asset or file load falls back to the default bitmap, so callers get a non-null
        // drawable.
        if (drawable == null) {
            drawable = new BitmapDrawable(res, ImageUtils.getDefaultBitmap());
        }

        if (drawable != null) {
            int width = drawable.getIntrinsicWidth();
            int intrinsicheight = drawable.getIntrinsicHeight();
            // Bounds are capped at the default screen width, and the height is scaled by the same
            // ratio. An image twice that width keeps half its height, truncated toward zero.
            if (width > YNoteApplication.DEFAULT_SCREEN_WIDTH) {
                float ratio = (float) YNoteApplication.DEFAULT_SCREEN_WIDTH
                        / width;
                width = YNoteApplication.DEFAULT_SCREEN_WIDTH;
                intrinsicheight = (int) (intrinsicheight * ratio);
            }

            drawable.setBounds(0, 0, width, intrinsicheight);
        }
        return drawable;
    }

    /**
     * Rescales size from source to target density and rounds half up by adding half the source
     * density before integer division. Example: 11 from 160 to 240 gives (2640+80)/160 = 17. A
     * source density of zero, or one equal to the target, returns size unchanged.
     */
    public static int scaleFromDensity(int size, int sdensity, int tdensity) {
        if (sdensity == 0 || sdensity == tdensity) {
            return size;
        }

        return (size * tdensity + (sdensity >> 1)) / sdensity;

    }
}
