/*
 * Splits a string in one left-to-right pass. Each Han character becomes its own token, after any
 * pending run is closed first. Other characters collect in a run, which is flushed whenever the
 * class switches between ASCII and non-ASCII. A single lazily created instance holds the ICU
 * transliterator; if it cannot be created, Han characters fall into UNKNOWN runs like other
 * non-ASCII characters.
 */
package com.youdao.note.utils;

import android.icu.text.Transliterator;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * 汉字转拼音：每个汉字一个 PINYIN token（target 为大写无声调拼音），连续的其他字符合成
 * LATIN（ASCII 字母数字）或 UNKNOWN token，source 为原文。
 */
public class HanziToPinyin {

    private static HanziToPinyin sInstance;

    private final Transliterator mTransliterator;

    public static class Token {
        public static final int LATIN = 1;
        public static final int PINYIN = 2;
        public static final int UNKNOWN = 3;

        public int type;
        public String source;
        public String target;

        public Token(int type, String source, String target) {
            this.type = type;
            this.source = source;
            this.target = target;
        }
    }

    private HanziToPinyin() {
        Transliterator t = null;
        try {
            // The compound ID applies the Names variant of Han-Latin, then Latin-ASCII strips the
            // tone marks.
            t = Transliterator.getInstance("Han-Latin/Names; Latin-ASCII");
        } catch (Throwable e) {
            // android.icu is there from API 29 on
            L.e(this, "no Han-Latin transliterator", e);
        }
        mTransliterator = t;
    }

    /**
     * synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized HanziToPinyin getInstance() {
        if (sInstance == null) {
            sInstance = new HanziToPinyin();
        }
        return sInstance;
    }

    public ArrayList<Token> get(String input) {
        ArrayList<Token> tokens = new ArrayList<Token>();
        if (TextUtils.isEmpty(input)) {
            return tokens;
        }
        StringBuilder run = new StringBuilder();
        // An empty run's type is irrelevant; it is replaced by the type of the first character
        // appended.
        int runType = Token.LATIN;
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            // charAt reads UTF-16 units, so a Han character outside the BMP arrives as two
            // surrogates, neither of them HAN, and both go into an UNKNOWN run.
            if (Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN && mTransliterator != null) {
                addRun(tokens, run, runType);
                // trim drops surrounding whitespace from the output, and upper-casing turns e.g.
                // "zhong" into "ZHONG".
                String pinyin = mTransliterator.transliterate(String.valueOf(c)).trim();
                tokens.add(new Token(Token.PINYIN, String.valueOf(c), pinyin.toUpperCase()));
            } else {
                // Everything below 128 counts as LATIN, including spaces and punctuation: "ab中c!"
                // yields LATIN "ab", PINYIN, then LATIN "c!".
                int type = c < 128 ? Token.LATIN : Token.UNKNOWN;
                if (run.length() > 0 && type != runType) {
                    addRun(tokens, run, runType);
                }
                runType = type;
                run.append(c);
            }
        }
        addRun(tokens, run, runType);
        return tokens;
    }

    /**
     * An empty run adds nothing, so adjacent Han characters and the string's ends create no empty
     * tokens; setLength(0) reuses the builder.
     */
    private void addRun(ArrayList<Token> tokens, StringBuilder run, int type) {
        if (run.length() > 0) {
            String s = run.toString();
            tokens.add(new Token(type, s, s));
            run.setLength(0);
        }
    }
}
