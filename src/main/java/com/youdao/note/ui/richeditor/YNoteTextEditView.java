/*
 * An EditText that reports cut actions to a listener and rewrites the clipboard so that copied or
 * cut text carries no image or horizontal-rule spans. The static isPresentable check parses
 * HTML-like markup with a relaxed pull parser and accepts it only if every start tag is in a fixed
 * whitelist and every table has the class "rborder". Cut, copy and the whitelist check do not
 * depend on one another; the cut listener must be set before a cut for it to be notified.
 */
package com.youdao.note.ui.richeditor;

import android.content.Context;
import android.text.ClipboardManager;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.youdao.note.utils.L;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashSet;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class YNoteTextEditView extends EditText {

    private OnCutListener onCutListener;
    
    public interface OnCutListener {
        void onCut();
    }

    public void setOnCutListener(OnCutListener l) {
        onCutListener = l;
    }

    /**
     * Only this constructor turns off the full-screen extract UI; views built through the
     * two-argument constructor, as in layout inflation, keep the default IME options.
     */
    public YNoteTextEditView(Context context) {
        this(context, null);
        setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
    }

    public YNoteTextEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    /**
     * Holds lowercase tag names, matching the trimmed, lowercased names read by isPresentable.
     */
    private static final Set<String> WHITE_LIST_TAGS = new HashSet<String>();
    
    static {
        WHITE_LIST_TAGS.add("span");
        WHITE_LIST_TAGS.add("p");
        WHITE_LIST_TAGS.add("div");
        WHITE_LIST_TAGS.add("b");
        WHITE_LIST_TAGS.add("body");
        WHITE_LIST_TAGS.add("html");
        WHITE_LIST_TAGS.add("head");
        WHITE_LIST_TAGS.add("meta");
        WHITE_LIST_TAGS.add("script");
        WHITE_LIST_TAGS.add("link");
        
        WHITE_LIST_TAGS.add("a");
        WHITE_LIST_TAGS.add("br");
        WHITE_LIST_TAGS.add("hr");
        WHITE_LIST_TAGS.add("u");
        WHITE_LIST_TAGS.add("strike");
        WHITE_LIST_TAGS.add("em");
        WHITE_LIST_TAGS.add("cite");
        WHITE_LIST_TAGS.add("i");
        WHITE_LIST_TAGS.add("big");
        WHITE_LIST_TAGS.add("small");
        WHITE_LIST_TAGS.add("font");
        WHITE_LIST_TAGS.add("tt");
        WHITE_LIST_TAGS.add("sup");
        WHITE_LIST_TAGS.add("sub");
        
        WHITE_LIST_TAGS.add("img");
        WHITE_LIST_TAGS.add("table");
        WHITE_LIST_TAGS.add("tbody");
        WHITE_LIST_TAGS.add("tr");
        WHITE_LIST_TAGS.add("td");
        WHITE_LIST_TAGS.add("style");
    }
    
    /**
     * Returns true only when parsing reaches END_DOCUMENT. It returns false on the first tag not
     * in the whitelist, on a table whose class is not exactly "rborder", and on any parse or IO
     * error. For example, "<p><b>x</b></p>" passes, "<ul>" fails, and a table with class "rborder
     * wide" fails.
     */
    public static boolean isPresentable(String src) {
        boolean ret = false;       
        try {
            L.d(YNoteTextEditView.class, src);
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setValidating(false);
            // Relaxed mode lets HTML that is not well-formed XML, such as unclosed tags, still be
            // parsed.
            factory.setFeature(Xml.FEATURE_RELAXED, true);
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(src));
            int eventType = xpp.getEventType();  
            while (eventType != XmlPullParser.END_DOCUMENT) {  
                switch (eventType) {  
                    case XmlPullParser.START_DOCUMENT:  
                        break;
                        
                    case XmlPullParser.START_TAG:
                        // Trimming and lowercasing make "<P>" match the "p" entry.
                        String tag = xpp.getName().trim().toLowerCase();
                        if (!WHITE_LIST_TAGS.contains(tag)) {
                            return ret;
                        }
                        if ("table".equals(tag)) {
                            // The attribute is looked up with no namespace.
                            String tableClass = xpp.getAttributeValue(null, "class");
                            if (TextUtils.isEmpty(tableClass) || !"rborder".equals(tableClass)) {
                                L.d("Edit", "contains none attachment table!");
                                return ret;
                            }
                        }
                        break;
                    default:
                        break;  
                }  
                eventType = xpp.next();  
            }
            ret = true;

        } catch (XmlPullParserException e) {
            Log.e("Edit", "test", e);
        } catch (IOException e) {
            Log.e("Edit", "test", e);
        }

        return ret;
    }
    
    @Override
    public boolean onTextContextMenuItem(int id) {
        // When the view is not focused, the whole text is treated as the selection.
        int selStart = 0;
        int selEnd = length();

        if (isFocused()) {
            final int selStart2 = getSelectionStart();
            final int selEnd2 = getSelectionEnd();

            // The selection ends may be reversed or -1; ordering them and clamping at 0 gives a
            // valid range, for example (5, 2) becomes 2..5.
            selStart = Math.max(0, Math.min(selStart2, selEnd2));
            selEnd = Math.max(0, Math.max(selStart2, selEnd2));
        }

        ClipboardManager clip = (ClipboardManager)getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // The selected text is captured before the superclass runs, because a cut removes it from
        // the view.
        final CharSequence text = getText().subSequence(selStart, selEnd);
        // The listener fires before the cut takes place.
        if (id == android.R.id.cut) {
            if (onCutListener != null) {
                onCutListener.onCut();
            }
        }
        // The superclass result is ignored; this method always returns true.
        super.onTextContextMenuItem(id);
        switch (id) {
            case android.R.id.cut:
            case android.R.id.copy:
                // Works on a copy so the view's own text keeps its spans, and deletes the range of
                // each image, bound image and horizontal-rule span. For example, "ab" plus an
                // image span plus "c" becomes "abc".
                SpannableStringBuilder buffer = new SpannableStringBuilder(text);
                ImageBufferSpan[] spans = buffer.getSpans(0, buffer.length(), ImageBufferSpan.class);
                for (ImageBufferSpan span : spans) {
                    int start = buffer.getSpanStart(span);
                    int end = buffer.getSpanEnd(span);
                    // Skips spans that an earlier replacement has detached, for which getSpanStart
                    // returns -1.
                    if (start > -1 && end >= start) {
                        buffer.replace(start, end, "");
                    }
                }
                
                BoundImageSpan[] Ispans = buffer.getSpans(0, buffer.length(), BoundImageSpan.class);
                for (BoundImageSpan span : Ispans) {
                    int start = buffer.getSpanStart(span);
                    int end = buffer.getSpanEnd(span);
                    if (start > -1 && end >= start) {
                        buffer.replace(start, end, "");
                    }
                }
                
                HrSpan[] hrSpans = buffer.getSpans(0, buffer.length(), HrSpan.class);
                for (HrSpan span : hrSpans) {
                    int start = buffer.getSpanStart(span);
                    int end = buffer.getSpanEnd(span);
                    if (start > -1 && end >= start) {
                        buffer.replace(start, end, "");
                    }
                }
                // Overwrites the clip the superclass set with plain text, so no span or styling is
                // kept.
                clip.setText(buffer.toString());
                
                break;
        }
        return true;
    }
}
