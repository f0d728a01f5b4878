/*
 * Static helpers for search. They map a numeric search type to the target string sent with search
 * requests, colour every occurrence of a keyword inside a text, and decide whether a text matches
 * a keyword directly or through its pinyin.
 */
package com.youdao.corp.utils;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.youdao.note.utils.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SearchUtils {
    /**
     * ARGB value with full alpha, applied to each highlighted match.
     */
    private static final int SEARCH_COLOR = 0xFF398DEE;


    /**
     * Unknown types, including 0, return the empty string rather than failing.
     */
    public static String getSearchTargetByType(int searchType) {
        String target = "";
        switch (searchType) {
            case 1:
                target = "group";
                break;
            case 2:
                target = "member";
                break;
            case 4:
                target = "task";
                break;
            case 5:
                target = "message";
                break;
            case 3:
                target = "file";
                break;
            case 6:
                target = "comment";
                break;
        }
        return target;
    }

    public static SpannableStringBuilder handleStringByKeyword(String content, String keyword) {
        List<Integer> keywordIndexList = new ArrayList<>();
        int keywordLen = keyword.length();
        // an empty keyword would match at every position forever
        if (keywordLen == 0) {
            return new SpannableStringBuilder(content);
        }
        int indexNum = 0;
        int index;
        String string = content;
        // indexOf runs on the remaining suffix, so each hit is shifted by indexNum back to a
        // position in content. The next search starts just past the match, so matches never
        // overlap and comparison is case-sensitive. Example: content "aaaa" with keyword "aa"
        // yields 0, then 2, then -1 on "".
        do {
            index = string.indexOf(keyword);
            if (index != -1) {
                index += indexNum;
                keywordIndexList.add(index);
                indexNum = index + keywordLen;
                string = content.substring(indexNum);
            }
        } while (index != -1);

        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(content);
        for (Integer integer : keywordIndexList) {
            spannableStringBuilder.setSpan(new ForegroundColorSpan(SEARCH_COLOR), integer, integer + keywordLen,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannableStringBuilder;
    }

    public static boolean isMatchKeyword(String text, String keyword){
        boolean result = false;
        if(TextUtils.isEmpty(text) || TextUtils.isEmpty(keyword)){
            return result;
        }
        // Lowercasing both sides makes the direct check case-insensitive.
        text = text.toLowerCase();
        keyword = keyword.toLowerCase();
        if(text.contains(keyword)){
            result = true;
        }else{
            // With no direct match, the keyword is looked for in the string form of the text's
            // pinyin list. That hit counts only if some pinyin item starts with the keyword's
            // first letter.
            List<String> pinYinList = StringUtils.hanziStrToPinyinList(text);
            String pinYinString = pinYinList.toString().toLowerCase();
            if (pinYinString.contains(keyword)) {
                char firstLetter = keyword.charAt(0);
                Iterator<String> iterator = pinYinList.iterator();
                while (iterator.hasNext()) {
                    String item = iterator.next();
                    char firstLetter2 = item.toLowerCase().charAt(0);
                    if (firstLetter2 == firstLetter) {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }
}
