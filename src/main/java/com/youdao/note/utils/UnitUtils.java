/*
 * Defines byte-size and millisecond-duration constants built by multiplication, then formats sizes
 * as B, KB, MB or GB strings and durations as zero-padded clock text. Each size uses the largest
 * unit it reaches, either truncated to a whole number or passed through the caller's
 * DecimalFormat.
 */
package com.youdao.note.utils;

import java.text.DecimalFormat;

public class UnitUtils {
    // various Byte and file size unit constants
    public static final long BYTE = 1;
    public static final long KBYTE = BYTE * 1024;
    public static final long MBYTE = KBYTE * 1024;
    public static final long GBYTE = MBYTE * 1024;

    public static final long SECOND = 1000;
    public static final long MINUTE = SECOND * 60;
    public static final long HOUR = MINUTE * 60;
    public static final long DAY = HOUR * 24;
    public static final long WEEK = DAY * 7;
    public static final long THREE_MINUTE = MINUTE * 3;

    public static String getSize(long size) {
        // Integer division truncates: 1536 gives "1KB" and 1048575 gives "1023KB".
        return size < KBYTE ? (size + "B") : (size < MBYTE ? (size / KBYTE + "KB") : (size < GBYTE ? (size / MBYTE + "MB") : (size / GBYTE + "GB")));
    }

    public static String getSize(long size, int progress) {
        // A progress under 100 appends a percentage; 2048 at 40 gives "2KB  --40%".
        return getSize(size) + (progress >= 100 ? "" : "  --" + progress + "%");
    }

    public static String getSize(long size, DecimalFormat df) {
        String sizeStr;
        if (size < KBYTE) {
            sizeStr = String.valueOf(size) + "B";
        } else if (size < MBYTE) {
            // Float division keeps the fraction, so 1536 with pattern "0.0" gives "1.5KB".
            float num = size / 1024.0f;
            sizeStr = df.format(num) + "KB";
        } else if (size < GBYTE) {
            float num = size / 1024.0f / 1024.0f;
            sizeStr = df.format(num) + "MB";
        } else {
            float num = size / 1024.0f / 1024.0f / 1024.0f;

            sizeStr = df.format(num) + "GB";
        }

        return sizeStr;
    }

    public static double getSizeInMegaByte(long bytes) {
        return bytes * 1.0 / MBYTE;
    }

    public static double getSizeInGigaByte(long bytes) {
        return bytes * 1.0 / GBYTE;
    }

    public static String getDuration(long time) {
        String duration;
        long days = time / DAY;
        // Durations of a whole day or more return a fixed string instead of a time.
        if (days > 0) {
            duration = "Baby, STOP!";
        } else {
            int hours = (int) (time / HOUR);
            // Remainders split the time; 3725000 ms gives 1 hour, 2 minutes and 5 seconds,
            // formatted "01:02:05", while under an hour only minutes and seconds are shown.
            int minutes = (int) (time % HOUR / MINUTE);
            int seconds = (int) (time % MINUTE / SECOND);

            if (hours == 0) {
                duration = toStr(minutes) + ":" + toStr(seconds);
            } else {
                duration = toStr(hours) + ":" + toStr(minutes) + ":" + toStr(seconds);
            }
        }
        return duration;
    }

    private static String toStr(int x) {
        // Values 0 to 9 get a leading zero, so 5 becomes "05".
        return (x / 10 == 0 ? "0" + x : Integer.toString(x));
    }
}
