/*
 * Formats and parses timestamps, measures, trims, highlights and validates strings, and builds
 * styled text for the app's screens. Most date helpers share static SimpleDateFormat instances and
 * lock each one while using it. Others build a fresh formatter per call or, like timeFormator,
 * keep one per thread. Relative labels such as today, yesterday or a weekday come from isToday,
 * isYesterday, isInSevenDays and isThisYear, which compare formatted day or year strings in the
 * device's default time zone. Resource-backed fields (res, am, pm) are filled when the class is
 * first loaded, so the application instance must already exist by then.
 */
package com.youdao.note.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.utils.note.YdocUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class StringUtils {

    /**
     * Pattern shared by FULL and by the server-time helpers, which pair it with
     * DEFAULT_SERVER_TIME_ZONE.
     */
    private final static String DEFAULT_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    /**
     * Shared formatters below are not thread-safe, so every method that uses one holds a lock on
     * that same instance for the whole format or parse call.
     */
    private static final SimpleDateFormat FULL = new SimpleDateFormat(
            DEFAULT_DATE_FORMAT);
    private static final SimpleDateFormat MMDD = new SimpleDateFormat("MM-dd");
    private static final SimpleDateFormat YYMMDD = new SimpleDateFormat(
            "yyyy-MM-dd");
    private static final SimpleDateFormat timeHMS = new SimpleDateFormat(
            "HH-mm-ss");
    /** 格式化成:yyyy-MM-dd HH:mm*/
    private static final SimpleDateFormat formatorDetail = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm");
    /** 格式化成:yyyy-MM-dd E HH:mm*/
    private static final SimpleDateFormat formatorDetailWithWeek = new SimpleDateFormat(
            "yyyy-MM-dd E HH:mm");
    /**
     * Public, so outside code that formats with it should also synchronize on it, as
     * getPrettyTime1 does.
     */
    public final static SimpleDateFormat formator1 = new SimpleDateFormat(
            "yyyy-MM");

    private static final SimpleDateFormat formator2 = new SimpleDateFormat(
            "yyyy-MM-dd");

    private static final SimpleDateFormat formator3 = new SimpleDateFormat(
            "MM-dd HH:mm");
    private static final SimpleDateFormat formator4 = new SimpleDateFormat(
            "HH:mm");
    private static final SimpleDateFormat formator5 = new SimpleDateFormat(
    		"MM月dd日 HH:mm");
    
    private static final SimpleDateFormat currentTimeFormator = new SimpleDateFormat("yyyyMMdd-HHmmss");

    private static final String SCAN_IMAGE_NAME_FORMAT = "yyyyMMddHHmmss";
    /**
     * Zone applied only to parsing and formatting in getCSTTimeInMills and getCSTCurrentTime;
     * every other helper uses the device's default zone.
     */
    private static TimeZone DEFAULT_SERVER_TIME_ZONE = TimeZone.getTimeZone("CST");
    
    /**
     * Parses a DEFAULT_DATE_FORMAT string in the server zone into epoch milliseconds. A local
     * formatter is built on each call, so no lock is needed.
     */
    public static long getCSTTimeInMills(String tzString){
        // -1 is returned both for a null argument and for text that fails to parse, so callers
        // cannot tell the two apart.
        long time = -1;
        if(tzString != null){
            SimpleDateFormat sdf = new SimpleDateFormat(DEFAULT_DATE_FORMAT);
            sdf.setTimeZone(DEFAULT_SERVER_TIME_ZONE);
            try {
                time = sdf.parse(tzString).getTime();
            } catch (ParseException e) {
                L.e(e, "Data parse error:"+tzString);
            }
        }
        return time;
    }
    
    /**
     * Two instants count as the same day when year, month and day-of-month match in the device's
     * default zone; the time of day is ignored.
     */
    public static boolean isInSameDay(long time1, long time2){
        Date d1 = new Date(time1);
        Date d2 = new Date(time2);
        if(d1.getYear() == d2.getYear() && d1.getMonth() == d2.getMonth() && d1.getDate() == d2.getDate()){
            return true;
        }
        return false;
    }
    
    /**
     * Current time as a DEFAULT_DATE_FORMAT string rendered in the server zone, the inverse of
     * getCSTTimeInMills.
     */
    public static String getCSTCurrentTime(){
        SimpleDateFormat sdf = new SimpleDateFormat(DEFAULT_DATE_FORMAT);
        sdf.setTimeZone(DEFAULT_SERVER_TIME_ZONE);
        Date curDate = new Date(System.currentTimeMillis());
        String str = sdf.format(curDate);
        return str;
    }
    
    // yyyyMMddHHmmss
    public static String getCurrentTimeForEmptyNoteName() {
        // A local formatter per call avoids sharing state. The result has no separators, for
        // example 20240102030405-style digits only.
        SimpleDateFormat sdf = new SimpleDateFormat(SCAN_IMAGE_NAME_FORMAT);
        Date curDate = new Date(System.currentTimeMillis());
        String str = sdf.format(curDate);
        return str;
    }
    
    private static final String LINK_TO_NOTE_TIME_FORMAT = "yyyy.MM.dd HH-mm-ss";
    
    /**
     * Same idea as above, but the result keeps dots between date parts and dashes between time
     * parts.
     */
    public static String getCurrentTimeForLinkToNote() {
        SimpleDateFormat sdf = new SimpleDateFormat(LINK_TO_NOTE_TIME_FORMAT);
        Date curDate = new Date(System.currentTimeMillis());
        String str = sdf.format(curDate);
        return str;
    }

    // yyyy-MM
    public static String getPrettyTime1(long milliseconds) {
        synchronized (formator1) {
            return formator1.format(new Date(milliseconds));
        }
    }

    // yyyy-MM-dd
    public static String getDateWithoutHour(long milliseconds) {
        synchronized (formator2) {
            return formator2.format(new Date(milliseconds));
        }
    }

    /**
     * @return MM-dd HH:mm
     */
    public static String getPrettyTime3(long milliseconds) {
        synchronized (formator3) {
            return formator3.format(new Date(milliseconds));
        }
    }

    /**
     * @return yyyy-MM-dd HH:mm
     */
    public static String getPrettyTime(long milliseconds) {
        synchronized (formatorDetail) {
            return formatorDetail.format(new Date(milliseconds));
        }
    }
    
    public static String getPrettyTime4(long milliseconds) {
        synchronized (formatorDetailWithWeek) {
            return formatorDetailWithWeek.format(new Date(milliseconds));
        }
    }
    
    public static String getPrettyTime5(long milliseconds) {
        synchronized (formator5) {
            return formator5.format(new Date(milliseconds));
        }
    }
    
    /**
     * @return yyyy-MM-dd HH:mm
     */
    public static String getPrettyTimeDetail(long milliseconds) {
        synchronized (formatorDetail) {
            return formatorDetail.format(new Date(milliseconds));
        }
    }

    /**
     * 
     * @param milliseconds
     * @return 如果是今天显示HH:mm，如果不是显示yyyy-MM-dd HH:mm
     */
    public static String getPrettyTimeByToday(long milliseconds) {
        Date todayDate = new Date();
        Date timeDate = new Date(milliseconds);
        String today;
        String time;
        // Both dates are formatted under one lock so the comparison sees two results from the same
        // formatter pattern.
        synchronized (formator2) {
            today = formator2.format(todayDate);
            time = formator2.format(timeDate);
        }
        if (today.equals(time)) {
            // Same-day case shows only the clock time, using this thread's own HH:mm formatter, so
            // no lock is needed.
            return timeFormator.get().format(milliseconds);
        } else {
            // Other days, including future ones, fall back to the full date and minute.
            synchronized (formatorDetail) {
                return formatorDetail.format(milliseconds);
            }
        }
    }

    public static String formatChatDate(Context ctx, long milliseconds) {
        Date todayDate = new Date();
        Date timeDate = new Date(milliseconds);
        // The lock is held through every branch, because the final return also uses formator2.
        synchronized (formator2) {
            String today = formator2.format(todayDate);
            String time = formator2.format(timeDate);

            if (today.equals(time)) {
                return ctx.getString(R.string.chat_date_today);
            } else {
                // Yesterday is now minus exactly 24 hours, then compared by its yyyy-MM-dd string.
                // At 00:30, for example, this lands on the previous calendar date.
                Date yesterdayDate = new Date(todayDate.getTime() - 1000 * 60 * 60
                        * 24);
                String yesterday = formator2.format(yesterdayDate);
                if (yesterday.equals(time)) {
                return ctx.getString(R.string.chat_date_yesterday);
                }
                // Neither today nor yesterday: the bare yyyy-MM-dd date is returned.
                return formator2.format(milliseconds);
            }
        }

    }
      
    /**
     * Builds a formatter from the caller's pattern on each call. An invalid pattern makes the
     * SimpleDateFormat constructor throw.
     */
    public static String formatTime(long milliseconds, String format) {
        SimpleDateFormat f = new SimpleDateFormat(format);
        return f.format(new Date(milliseconds));
    }

    /**
     * 
     * @param milliseconds
     * @return HH:mm
     */
    public static String getHourAndMin(long milliseconds) {
        synchronized (formator4) {
            return formator4.format(new Date(milliseconds));
        }
    }

    /**
     * One HH:mm formatter per thread, so getPrettyTimeByToday can use it without locking.
     */
    private static final ThreadLocal<SimpleDateFormat> timeFormator = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("HH:mm");
        }
    };

    public static String getHMSTime() {
        synchronized (timeHMS) {
            return timeHMS.format(new Date(System.currentTimeMillis()));
        }
    }

    /**
     * Parses with FULL in the device zone (not the server zone). Dates in the current year come
     * back as MM-dd, older or later years as yyyy-MM-dd.
     */
    public static String getDateByYear(String timeStr) {
        try {
            Date date;
            synchronized (FULL) {
                // Parsing stays under FULL's lock. The output formatters are locked separately
                // afterwards, so no two locks are ever held together.
                date = FULL.parse(timeStr);
            }
            if (isThisYear(date)) {
                synchronized (MMDD) {
                    return MMDD.format(date);
                }
            } else {
                synchronized (YYMMDD) {
                    return YYMMDD.format(date);
                }
            }
        } catch (ParseException e) {
            // Text that FULL cannot parse is passed back unchanged rather than failing.
            return timeStr;
        }

    }

    /**
     * Picks the shortest useful label. The order of checks matters: today gives HH:mm, yesterday
     * gives the yesterday string, anything after now minus seven days gives a weekday name, and
     * the rest uses the other-year pattern even for dates in the current year.
     */
    public static String getReadableTimeForNote(final long millisencond,
            Context ctx) {
    	SimpleDateFormat format1 = new SimpleDateFormat("HH:mm");
    	// Pattern text comes from a string resource, so its layout depends on the app's locale
    	// resources.
    	SimpleDateFormat format3 = new SimpleDateFormat(ctx.getResources()
                .getString(R.string.chat_date_other_year_format));
        Date date = new Date(millisencond);
        String s = null;
        if (isToday(date)) {
            s = format1.format(date);
        } else if (isYesterday(date)) {
            s = ctx.getString(R.string.chat_date_yesterday);
        } else if (isInSevenDays(date)) {
			String[] days = ctx.getResources().getStringArray(R.array.day);
		    // Date.getDay returns 0 for Sunday through 6 for Saturday, so the day array needs at
		    // least seven entries starting with Sunday.
		    s = days[date.getDay()];
        } else {
            s = format3.format(date);
        }
        return s;
    }
    
    /**
     * Same cascade as getReadableTimeForNote, but with no weekday step and with a separate
     * this-year pattern.
     */
    public static String getReadableTime(final long millisencond,
            Context ctx) {
    	SimpleDateFormat format1 = new SimpleDateFormat("HH:mm");
        SimpleDateFormat format2 = new SimpleDateFormat(ctx.getResources()
                .getString(R.string.chat_date_this_year_format));
        SimpleDateFormat format3 = new SimpleDateFormat(ctx.getResources()
                .getString(R.string.chat_date_other_year_format));
        Date date = new Date(millisencond);
        String s = null;
        if (isToday(date)) {
            // Today reads as day part plus clock time, for example morning 09:15.
            s = getHourArea(date, ctx) + " " + format1.format(date);
        } else if (isYesterday(date)) {
            // Yesterday reads as the yesterday word plus day part, without a clock time.
            s = ctx.getString(R.string.chat_date_yesterday) + " "
                    + getHourArea(date, ctx);
        } else if (isThisYear(date)) {
            s = format2.format(date);
		} else {
			s = format3.format(date);
		}
		return s;
    }

    /**
     * Compares yyyy-MM-dd strings of the target and now in the device zone, so any time on the
     * current calendar date matches.
     */
    public static boolean isToday(Date dateOfTarget) {
        SimpleDateFormat formatOfDay = new SimpleDateFormat("yyyy-MM-dd");
        Date dateOfToday = new Date();
        String formatedDateOfTarget = formatOfDay.format(dateOfTarget);
        String formatedDateOfToday = formatOfDay.format(dateOfToday);
        if (formatedDateOfTarget.equals(formatedDateOfToday)) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isYesterday(Date dateOfTarget) {
        SimpleDateFormat formatOfDay = new SimpleDateFormat("yyyy-MM-dd");
        // Yesterday is taken as exactly 24 hours before now, then reduced to its calendar date for
        // the string comparison.
        Date dateOfYesterday = new Date(new Date().getTime() - 24 * 60 * 60
                * 1000);
        String formatedDateOfTarget = formatOfDay.format(dateOfTarget);
        String formatedDateOfToday = formatOfDay.format(dateOfYesterday);
        if (formatedDateOfTarget.equals(formatedDateOfToday)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True for anything later than now minus 7×24 hours (604,800,000 ms), including future dates;
     * the product still fits in an int.
     */
    public static boolean isInSevenDays(Date dateOfTarget) {
        Date dateOfLimit = new Date(new Date().getTime() - 7 * 24 * 60 * 60
                * 1000);
        if (dateOfTarget.after(dateOfLimit)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only the four-digit year strings are compared, so 1 January and 31 December of the current
     * year both match.
     */
    public static boolean isThisYear(Date dateOfTarget) {
        SimpleDateFormat formatOfYear = new SimpleDateFormat("yyyy");
        Date dateOfToday = new Date();
        if (formatOfYear.format(dateOfTarget).equals(
                formatOfYear.format(dateOfToday))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Hours 0–11 map to morning, 12–17 to afternoon, and 18–23 to evening, using the device-zone
     * hour of d.
     */
    public static String getHourArea(Date d, Context ctx) {
        int hour = d.getHours();
        String s = null;
        if (hour >= 0 && hour < 12) {
            s = ctx.getString(R.string.date_morning);
        } else if (hour >= 12 && hour < 18) {
            s = ctx.getString(R.string.date_afternoon);
        } else {
            s = ctx.getString(R.string.date_evening);
        }
        return s;
    }

    /**
     * 返回是否为空格或者空白串
     * 
     * @param str
     *            字符串
     * @return 是否为空格或者空白串
     */
    public static boolean isBlank(String str) {
        // Null and empty count as blank. Otherwise only the plain space character counts, so a tab
        // or newline makes the result false.
        boolean flag = true;
        if (!TextUtils.isEmpty(str)) {
            for (int i = 0; i < str.length(); i++) {
                if (str.charAt(i) != ' ') {
                    flag = false;
                    break;
                }
            }
        }
        return flag;
    }

    /**
     * Character classes list only lowercase letters, which is why isEmail lowercases its input
     * before matching.
     */
    private static final Pattern rfc2822 = Pattern
            .compile("^[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?$");

    public static boolean isEmail(String str) {
        // The whole string must match (matches, not find). Null or empty input returns false
        // without touching the pattern.
        return !TextUtils.isEmpty(str)
                && rfc2822.matcher(str.toLowerCase()).matches();
    }
    
    /**
     * Compact sortable stamp such as 20240102-030405, formatted under the shared formatter's lock.
     */
    public static String currentTimeStr(){
        synchronized (currentTimeFormator) {
            return currentTimeFormator.format(new Date(System.currentTimeMillis())); 
        }
    }

    /**
     * Difference is measured from now. A last-sync time in the future gives a negative difference,
     * which getTimeDiff reports as one second ago.
     */
    public static CharSequence getLastSyncTime(long lastSynceTime) {
        long currentTime = System.currentTimeMillis();
        long timeDiff = currentTime - lastSynceTime;
        return "最后同步时间：" + getTimeDiff(timeDiff);
    }

    /**
     * Buckets a millisecond difference into the largest whole unit. For example 90,000 ms is under
     * an hour, so 90,000/60,000 gives 1 minute ago. Ten days or more yield a fixed long-ago
     * phrase.
     */
    private static CharSequence getTimeDiff(long timeDiff) {
        if (timeDiff < 1000) {
            return "1秒前";
        }
        if (timeDiff < 60 * 1000) {
            long seconds = timeDiff / 1000;
            return seconds + "秒前";
        }
        if (timeDiff < 60 * 60 * 1000) {
            long minutes = timeDiff / (1000 * 60);
            return minutes + "分钟前";
        }
        if (timeDiff < 24 * 60 * 60 * 1000) {
            long hours = timeDiff / (1000 * 60 * 60);
            return hours + "小时前";
        }
        long days = timeDiff / (1000 * 60 * 60 * 24);
        if (days < 10) {
            return days + "天前";
        }
        return "老久前了";
    }

    /**
     * Static initializers run in textual order, so res must come before am and pm, whose patterns
     * are read from it.
     */
    private static final Resources res = YNoteApplication.getInstance()
            .getResources();
    private static final SimpleDateFormat am = new SimpleDateFormat(
            res.getString(R.string.todo_alarm_am));
    private static final SimpleDateFormat pm = new SimpleDateFormat(
            res.getString(R.string.todo_alarm_pm));
    private static final SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm");

    /**
     * Splits a duration into whole hours and leftover whole minutes, dropping seconds. For example
     * 5,400,000 ms gives 1 hour and 30 minutes; 59,999 ms gives the minutes-only string with 0.
     */
    public static String formatInterval(long duration) {
        int hours = (int) (duration / (60 * 60 * 1000));
        int minutes = (int) (duration % (60 * 60 * 1000) / (60 * 1000));
        if (hours > 0) {
            return YNoteApplication.getInstance().getString(
                    R.string.interval_hm, hours, minutes);
        } else {
            return YNoteApplication.getInstance().getString(R.string.interval_m,
                    minutes);
        }
    }

    public static String formateAlarmTime(long time) {
        String str = null;
        // Follows the device's 24-hour setting. In 12-hour mode, Calendar's AM_PM field in the
        // default zone chooses between the am and pm resource patterns.
        if (DateFormat.is24HourFormat(YNoteApplication.getInstance())) {
            synchronized (hhmm) {
                str = hhmm.format(new Date(time));
            }
        } else {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(time);
            if (cal.get(Calendar.AM_PM) == Calendar.AM) {
                synchronized (am) {
                    str = am.format(new Date(time));
                }
            } else {
                synchronized (pm) {
                    str = pm.format(new Date(time));
                }
            }
        }
        return str;
    }

    private static final String sThreeChar = "...";

    public static String ellipsizeText(final String source, int max) {
        // Keeps the first max characters and appends three dots, so the result can be max+3 long.
        // Null or empty input is returned as given.
        return (!TextUtils.isEmpty(source) && source.length() > max) ? (source.substring(0, max) + sThreeChar)
                : source;
    }

    /**
     * 超过max时截取前max-1个字符并追加"......"
     * 
     * @param source
     * @param max
     */
    public static String ellipsizeTextMax(final String source, int max) {
        // Null becomes an empty string. Longer text keeps max-1 characters plus six dots.
        String buffer = TextUtils.isEmpty(source) ? "" : source;
        if (buffer.length() > max) {// 超过
            return buffer.substring(0, max - 1) + "......";
        }
        return buffer;
    }

    public static SpannableString highlightString(CharSequence charsequence,
            String search, int c) {
        // Convenience overloads default to case-insensitive matching and/or starting the search at
        // index 0.
        return highlightString(true, charsequence, search, c, 0);
    }

    public static SpannableString highlightString(boolean isIgnoreCase,
            CharSequence charsequence, String search, int c) {
        return highlightString(isIgnoreCase, charsequence, search, c, 0);
    }

    public static SpannableString highlightString(CharSequence charsequence,
            String search, int c, int index) {
        return highlightString(true, charsequence, search, c, index);
    }

    /**
     * Sets a background-color span on each non-overlapping match at or after index. A
     * SpannableString argument is modified in place and returned; any other CharSequence is copied
     * into a new one. Null input returns null, and an empty search returns the text without spans.
     */
    public static SpannableString highlightString(boolean isIgnoreCase,
            CharSequence charsequence, String search, int c, int index) {
        SpannableString notNullSpanstr = null;
        if (charsequence != null) {
            String notNullSpanstr2 = charsequence.toString();
            String convertString = notNullSpanstr2;
            String convertStr = search;
            if (charsequence instanceof SpannableString) {
                notNullSpanstr = (SpannableString) charsequence;
            } else {
                notNullSpanstr = new SpannableString(charsequence);
            }
            if (!TextUtils.isEmpty(search)) {
                if (isIgnoreCase) {
                    // Both sides are lowercased only for locating matches. The spans are placed at
                    // the same offsets in the original text.
                    convertString = notNullSpanstr2.toLowerCase();
                    convertStr = search.toLowerCase();
                }
                int matchIndex = convertString.indexOf(convertStr, index);
                while (matchIndex >= 0 && matchIndex < convertString.length()) {
                    notNullSpanstr.setSpan(new BackgroundColorSpan(c),
                            matchIndex, matchIndex + search.length(),
                            Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    // The next search starts after the whole match, so for aaaa and aa the spans
                    // cover 0–2 and 2–4 only.
                    matchIndex = convertString.indexOf(convertStr, matchIndex
                            + convertStr.length());
                }
            }
        }
        return notNullSpanstr;
    }

    /**
     * Case-sensitive: wraps every occurrence of search in a font tag with a fixed color. For abcab
     * and ab, the result is the tag around ab, then c, then the tag around ab; the tail after
     * index 5 is empty, so nothing else is appended.
     */
    public static String highlightHtml(String charsequence, String search) {
        if (TextUtils.isEmpty(search) || TextUtils.isEmpty(charsequence)) {
            return charsequence;
        }
        StringBuilder builder = new StringBuilder();
        int matchIndex = charsequence.indexOf(search, 0);
        int lastIndex = 0;
        if (matchIndex >= 0) {
            while (matchIndex >= 0 && matchIndex < charsequence.length()) {
                // Copies the unmatched text between the previous match end and this match before
                // inserting the tag.
                builder.append(charsequence.substring(lastIndex, matchIndex));
                builder.append(COLOR_FONT_START);
                builder.append(search);
                builder.append(COLOR_FONT_END);
                lastIndex = matchIndex + search.length();
                matchIndex = charsequence.indexOf(search, matchIndex
                        + search.length());
            }
            // Appends any text left after the last match; without this the tail would be lost.
            if (lastIndex < charsequence.length()) {
                builder.append(charsequence.substring(lastIndex));
            }
            charsequence = builder.toString();
        }
        return charsequence;
    }

    private static final String COLOR_FONT_START = "<font color='#1D93DD'>";
    private static final String COLOR_FONT_END = "</font>";

    private static String colorToString(int colorValue) {
        return String.format("#%x%x%x", Color.red(colorValue),
                Color.green(colorValue), Color.blue(colorValue));
    }

    /**
     * Formats a string resource with String.format, so the placeholders follow Java format syntax,
     * not Android's plural rules.
     */
    public static String formatString(int id, Object... args) {
        String string = res.getString(id);
        String formatString = String.format(string, args);
        return formatString;
    }

    public static String getString(int id) {
        return res.getString(id);
    }

    /**
     * Width-style count: characters 1–126 count as 1, and everything else, including 0 and 127,
     * counts as 2. For example ab plus one Han character gives 4.
     */
    public static int getCharacterLen(CharSequence title) {
        int len = 0;
        char c;
        for (int i = 0; i < title.length(); i++) {
            c = title.charAt(i);
            if (c > 0 && c < 127) {
                len += 1;
            } else {
                len += 2;
            }
        }
        return Math.round(len);
    }

    public static int indexOfIgnoreCase(String s, String searchStr) {
        return s.toLowerCase().indexOf(searchStr.toLowerCase());
    }
    
    /**
     * Characters above 127 count as 2 and all others as 1, so unlike getCharacterLen, 0 and 127
     * count once here.
     */
    public static int getTotalCharNum(String str) {
        int cnt = 0;
        for (char c : str.toCharArray()) {
            cnt++;
            if (c > 127) {
                cnt++;
            }
        }
        return cnt;
    }

    /**
     * The three arrays are parallel: colorStr and clickableSpan must be at least as long as str,
     * and a null entry skips that style. Parts are concatenated and each span covers its own
     * part's offsets.
     */
    public static SpannableStringBuilder constructColorfulString(String[] str,
            String[] colorStr, ClickableSpan[] clickableSpan) {
        StringBuilder builder = new StringBuilder();
        for (String part : str) {
            builder.append(part);
        }
        SpannableStringBuilder spannable = new SpannableStringBuilder(builder.toString());
        int start = 0;
        for (int i = 0; i < str.length; i++) {
            if (colorStr[i] != null) {
                // Color.parseColor needs a form like #RRGGBB; any other text throws
                // IllegalArgumentException.
                spannable.setSpan(new ForegroundColorSpan(Color.parseColor(colorStr[i])),
                        start, start + str[i].length(),
                        Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            }
            if (clickableSpan[i] != null) {
                spannable.setSpan(clickableSpan[i], start, start + str[i].length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // Offsets accumulate part by part; for parts ab and cde, the second span covers 2–5.
            start += str[i].length();
        }
        return spannable;
    }

    public static SpannableStringBuilder constructColorfulString(String[] str,
            int[] colorRes) {
        StringBuilder builder = new StringBuilder();
        for (String part : str) {
            builder.append(part);
        }
        SpannableStringBuilder spannable = new SpannableStringBuilder(builder.toString());
        int start = 0;
        for (int i = 0; i < str.length; i++) {
            // Non-positive entries mean no color, and positive ones are resource ids resolved
            // through the application's resources.
            if (colorRes[i] > 0) {
                spannable.setSpan(new ForegroundColorSpan(YNoteApplication.getInstance()
                        .getResources().getColor(colorRes[i])),
                        start, start + str[i].length(),
                        Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            }
            start += str[i].length();
        }
        return spannable;
    }

    public static String safeString(String s) {
        return TextUtils.isEmpty(s) ? "" : s;
    }

    /**
     * Returns true if any of the seven characters backslash, slash, colon, asterisk, less-than,
     * greater-than or vertical bar occurs.
     */
    public static boolean isInvalidFileName(String fileName) {
        String[] invalidChar = new String[] {"\\", "/", ":", "*" ,"<", ">", "|"};
        for (String c: invalidChar) {
            if (fileName.contains(c)) {
                return true;
            }
        }
        return false;
    }

    public static String replaceInvalidTitleChar(String title) {
        // Removes the same seven characters that isInvalidFileName checks; for example a/b:c
        // becomes abc.
        return title.replaceAll("[\\\\/:*<>|]", "");
    }
    
    /**
     * Returns the message unchanged if it fits in width minus the ellipsis width; otherwise it
     * keeps the longest prefix that fits and appends three dots.
     */
    public static String getVisibleText(String message, Paint paint,
            float width) {
        float ellipsisWidth = paint.measureText(sThreeChar);
        float availableWidth = width - ellipsisWidth;
        float textWidth = paint.measureText(message, 0, message.length());
        if (!(textWidth < availableWidth)) {
            // Starting guess: the ellipsis is three characters, so width divided by a third of its
            // width estimates how many characters fit. The loop below then shortens the prefix
            // until it measures under the available width.
            int es = (int) (3.0f * width / ellipsisWidth);
            if (es >= message.length())
                es = message.length() - 1;
            for (; es > 0; es--) {
                if (paint.measureText(message, 0, es) < availableWidth)
                    break;
            }
            String str = message;
            if (es < message.length()) {
                str = str.substring(0, es).concat(sThreeChar);
            }
            message = str;
        }
        return message;
    }
    
    public static float getStringWidth(String str, TextView t){
        // A fresh Paint gets only the view's text size scaled by scaleX, so the width reflects
        // size and horizontal scale alone.
        float size = t.getTextSize()*t.getScaleX();
        Paint paint1 = new Paint();
        paint1.setTextSize(size);
        return paint1.measureText(str);
    }
    
    /**
     * After String.trim, it also strips non-breaking spaces (code 160) and any characters at or
     * below space from both ends. For example, text with a non-breaking space on each side of ab
     * becomes ab, and text made only of such characters becomes empty.
     */
    public static String trim(String st){
        String st1 = st.trim();
        int start=0, last=st1.length(), end = last-1;
        if (end >= 0) {
            while ((start <= end)
                    && (st1.charAt(start) == 160 || st1.charAt(start) <= ' '))
                start++;
            while ((end >= start)
                    && (st1.charAt(end) == 160 || st1.charAt(end) <= ' '))
                end--;
            if (start != 0 || end != (last-1)){
                if (start > end) 
                    st1 = "";
                else
                    st1 = st1.substring(start, end+1);
            }
        }
        return st1;
    }
    
    /**
     * Pinyin tokens contribute their converted form, and all other tokens keep their source text,
     * joined with no separator.
     */
    public static String hanziToPinyin(String hanzi){
    	ArrayList<HanziToPinyin.Token> tokens = HanziToPinyin.getInstance().get(hanzi);
        StringBuilder sb = new StringBuilder();
        if (tokens != null && tokens.size() > 0) {
            for (HanziToPinyin.Token token : tokens) {
                if (HanziToPinyin.Token.PINYIN == token.type) {
                    sb.append(token.target);
                } else {
                    sb.append(token.source);
                }
            }
        }
    	return sb.toString();
    }
    
    /**
     * Same conversion as hanziToPinyin, but each token stays a separate list element, in order.
     */
    public static List<String> hanziStrToPinyinList(String hanziStr) {
        ArrayList<HanziToPinyin.Token> tokens = HanziToPinyin.getInstance().get(hanziStr);
        List<String> pinyinList = new ArrayList<String>();
        if (tokens != null && tokens.size() > 0) {
            for (HanziToPinyin.Token token : tokens) {
                if (HanziToPinyin.Token.PINYIN == token.type) {
                    pinyinList.add(token.target);
                } else {
                    pinyinList.add(token.source);
                }
            }
        }
        return pinyinList;
    }
    
    /**
     * Divider goes only between items: a, b, c with a comma gives a,b,c, and an empty list gives
     * an empty string.
     */
    public static String joinString(List<String> list, String divider){
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size() - 1; i++) {
            sb.append(list.get(i) + divider);
        }
        if (!list.isEmpty()) {
            sb.append(list.get(list.size() - 1));
        }
        return sb.toString();
    }
    
    public static Map<String, Object> json2Map(JSONObject json) throws JSONException {
        // Copies top-level entries only; nested JSONObject or JSONArray values are stored as they
        // are, not converted.
        Map<String, Object> map = new HashMap<String, Object>(json.length() * 2);
        Iterator<String> it = json.keys();
        while (it.hasNext()) {
            String key = it.next();
            map.put(key, json.get(key));
        }
        return map;
    }
    
    // 计算字符串长度（一个汉字长度按2算，字母数字按1算）
    public static int getStringLengthContainChinese(String value) {
        int valueLength = 0;
        // Every single character in this range counts as 2 and all others as 1. Each character is
        // tested with a separate regex match.
        String chinese = "[\u0391-\uFFE5]";
        for (int i = 0; i < value.length(); i++) {
            String temp = value.substring(i, i + 1);
            if (temp.matches(chinese)) {
                valueLength += 2; // 汉字
            } else {
                valueLength += 1;// 非汉字
            }
        }
        return valueLength;
    }

    public static boolean isValidName(String name) {
        // Letters, digits, underscore and Han characters in 4E00–9FA5 only. matches needs the
        // whole string, and the plus sign rejects an empty name.
        String validateStr = "[a-zA-Z0-9_\u4E00-\u9FA5]+$";
        Pattern pattern = Pattern.compile(validateStr);
        Matcher matcher = pattern.matcher(name);
        return matcher.matches();
    }
    
    public static boolean isValidPhone(String phone) {
    	// Allows digits, hyphen, em dash and plus sign; the order or count of these characters is
    	// not checked.
    	String validateStr = "^[0-9-—+]+$";
    	Pattern pattern = Pattern.compile(validateStr);
    	Matcher matcher = pattern.matcher(phone);
    	return matcher.matches();
    }
    
    public static String formatFileSize(long size){
        String[] unit = new String[]{"B","K","M","G","T"};
        int i=0;
        double result = size;
        int len = unit.length;
        // Divides by 1024 until the value is at most 1024 or the largest unit is reached. 1536
        // gives 1.50K, while exactly 1024 stays 1024.00B.
        for(i=0; i<len-1;i++){
            if(result <=1024)
                break;
            else result = result/1024;
        }
        String formatSize = String.format("%.2f", result)+unit[i];
        return formatSize;
    }
    
    /** 
     * 收藏链接时在正文前加上当前时间并套用链接模板
     */
    public static String formatBodyByFolderKey(String body, String folderKey) {
        if(TextUtils.isEmpty(folderKey)){
            return body;
        }
        // For the urlKeep key, the body is prefixed with the current yyyy-MM-dd HH:mm and a line
        // break, then inserted twice into the favorite-link template.
        if(folderKey.equals("urlKeep")){
            String bodyOfFavoLink = StringUtils.getPrettyTime(System.currentTimeMillis()) + "<br />";
            bodyOfFavoLink += String.format(YNoteApplication.getInstance().getString(R.string.favorite_link_body), body, body);
            return bodyOfFavoLink;
        }
        return body;
    }

    /**
     * Every path ends in YdocUtils.formatTitle. For urlKeep, the caller's title is replaced by the
     * current time plus a fixed resource suffix.
     */
    public static String formatTitleByFolderKey(String title, String folderKey) {
        if(TextUtils.isEmpty(folderKey)){
            return YdocUtils.formatTitle(YNoteApplication.getInstance() , title);
        }
        if(folderKey.equals("urlKeep")){
            YNoteApplication ynote = YNoteApplication.getInstance();
            String titleOfFavoLink = StringUtils.getCurrentTimeForLinkToNote() + ynote.getString(R.string.favorite_link_title);
            return YdocUtils.formatTitle(ynote, titleOfFavoLink);
        }
        
        return YdocUtils.formatTitle(YNoteApplication.getInstance() , title);
    }
    // yyyy年MM月dd日 HH:mm
    public static String getPrettyTime6(long milliseconds) {
        // A new formatter on each call, so no lock is taken.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
        Date curDate = new Date(milliseconds);
        String str = sdf.format(curDate);
        return str;
    }
}
