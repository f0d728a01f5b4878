/*
 * Escapes and unescapes HTML character references through the single shared instance YNOTEHTML.
 * The constructor fills two maps from the name tables. Every listed name can be decoded, but
 * escape produces only the five BASIC ones. unescape also decodes decimal and hexadecimal numeric
 * references and copies anything it cannot decode unchanged.
 */
package com.youdao.note.utils.editor;

import java.util.HashMap;
import java.util.Map;

/**
 * HTML 实体的转义与反转义。YNOTEHTML 转义笔记内容需要的字符（&amp; &lt; &gt; &quot; 与不换行空格），
 * 反转义时识别这些名称、常见的 HTML 名称以及数字实体。
 */
public class Entities {

    /**
     * Entity name paired with its decimal code point; only these are produced by escape.
     */
    private static final String[][] BASIC = {
            {"quot", "34"}, {"amp", "38"}, {"lt", "60"}, {"gt", "62"}, {"nbsp", "160"},
    };

    /**
     * Names that unescape recognizes but escape never produces.
     */
    private static final String[][] MORE = {
            {"apos", "39"}, {"copy", "169"}, {"reg", "174"}, {"middot", "183"}, {"laquo", "171"},
            {"raquo", "187"}, {"times", "215"}, {"divide", "247"}, {"ndash", "8211"},
            {"mdash", "8212"}, {"lsquo", "8216"}, {"rsquo", "8217"}, {"ldquo", "8220"},
            {"rdquo", "8221"}, {"bull", "8226"}, {"hellip", "8230"}, {"trade", "8482"},
            {"ensp", "8194"}, {"emsp", "8195"}, {"thinsp", "8201"},
    };

    /**
     * The only instance, since the constructor is private.
     */
    public static final Entities YNOTEHTML = new Entities();

    private final Map<String, Integer> mNameToValue = new HashMap<String, Integer>();
    /**
     * Keyed by a UTF-16 char value, because escape looks up each char on its own.
     */
    private final Map<Integer, String> mEscapedValueToName = new HashMap<Integer, String>();

    private Entities() {
        for (String[] e : BASIC) {
            int value = Integer.parseInt(e[1]);
            mNameToValue.put(e[0], value);
            mEscapedValueToName.put(value, e[0]);
        }
        for (String[] e : MORE) {
            mNameToValue.put(e[0], Integer.parseInt(e[1]));
        }
    }

    public String escape(String str) {
        // The 16 extra chars leave room for a few entities before the builder has to grow.
        StringBuilder sb = new StringBuilder(str.length() + 16);
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            // "a<b" becomes "a&lt;b", and U+00A0 becomes "&nbsp;"; every other char is copied as
            // is.
            String name = mEscapedValueToName.get((int) c);
            if (name != null) {
                sb.append('&').append(name).append(';');
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * 不认识的实体原样保留
     */
    public String unescape(String str) {
        // Text without '&' is returned as the same String object.
        int amp = str.indexOf('&');
        if (amp < 0) {
            return str;
        }
        StringBuilder sb = new StringBuilder(str.length());
        sb.append(str, 0, amp);
        int i = amp;
        while (i < str.length()) {
            char c = str.charAt(i);
            // Only an '&' searches for a closing ';'; for any other char semi stays -1, so the
            // char is copied.
            int semi = c == '&' ? str.indexOf(';', i + 1) : -1;
            // The body between '&' and ';' must be non-empty, and the ';' at most 10 chars after
            // the '&', so a body has at most 9 chars. "&amp;" passes with a gap of 4, while "&;"
            // is copied literally.
            if (semi > i + 1 && semi - i <= 10) {
                String entity = str.substring(i + 1, semi);
                int value = -1;
                // "&#65;" and "&#x41;" both decode to 'A'. A body such as "&#x;" or "&#zz;" fails
                // to parse and ends with value -1.
                if (entity.charAt(0) == '#') {
                    try {
                        if (entity.length() > 1 && (entity.charAt(1) == 'x' || entity.charAt(1) == 'X')) {
                            value = Integer.parseInt(entity.substring(2), 16);
                        } else {
                            value = Integer.parseInt(entity.substring(1));
                        }
                    } catch (NumberFormatException e) {
                        value = -1;
                    }
                } else if (mNameToValue.containsKey(entity)) {
                    value = mNameToValue.get(entity);
                }
                // A negative number, a value above U+10FFFF or an unknown name fails this test.
                // Only the '&' is copied then, and scanning goes on after it, so "&foo;" stays
                // "&foo;".
                if (value >= 0 && value <= Character.MAX_CODE_POINT) {
                    sb.appendCodePoint(value);
                    i = semi + 1;
                    continue;
                }
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }
}
