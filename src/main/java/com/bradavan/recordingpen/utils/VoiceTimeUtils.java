/*
 * Formats millisecond times as date strings in the default locale. Splits a count of seconds into
 * hours, minutes and seconds. Measures the seconds between a formatted time and now. The public
 * fields are filled only by the two timeSpan factory methods; the fields a factory does not set
 * keep 0.
 */
package com.bradavan.recordingpen.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间工具: 日期格式化,以及把秒数拆成时/分/秒
 */
public class VoiceTimeUtils {
    /**
     * getTimeStrFromMillis writes this pattern and timeSpanToNow parses it, so the two must match.
     */
    private static final String FORMAT_FULL = "yyyy-MM-dd HH:mm:ss";

    public int mSpanHour;
    public int mSpanMinute;
    public int mSpanSecond;
    //与上次相差的秒数
    public long mDiffSecond;
    //计算时的当前时间(毫秒)
    public long mNowTime;

    //毫秒 -> yyyy-MM-dd HH:mm:ss
    public static String getTimeStrFromMillis(long millis) {
        return format(FORMAT_FULL, millis);
    }

    //毫秒 -> yyyy-MM-dd
    public static String getDateStrFromMillis(long millis) {
        return format("yyyy-MM-dd", millis);
    }

    //毫秒 -> yyyy/MM/dd
    public static String getSlashDateStrFromMillis(long millis) {
        return format("yyyy/MM/dd", millis);
    }

    //当前时间 yyyy-MM-dd HH:mm:ss
    public static String getcurrentDate() {
        return getTimeStrFromMillis(System.currentTimeMillis());
    }

    //时间戳(毫秒,字符串) -> yyyy-MM-dd HH:mm:ss
    public static String timestampToDate(String timestamp) {
        // Throws NumberFormatException if the text is not a whole number.
        return getTimeStrFromMillis(Long.parseLong(timestamp));
    }

    //秒数拆成时分秒, 如 3725 -> 1:02:05
    public static VoiceTimeUtils timeSpanSecond(long second) {
        VoiceTimeUtils ts = new VoiceTimeUtils();
        ts.mSpanHour = (int) (second / 3600);
        // The remainder is taken before dividing: 3725 % 3600 = 125, and 125 / 60 = 2.
        ts.mSpanMinute = (int) (second % 3600 / 60);
        ts.mSpanSecond = (int) (second % 60);
        return ts;
    }

    //从 getTimeStrFromMillis 给出的时间到现在相差的秒数
    public static VoiceTimeUtils timeSpanToNow(String time) {
        VoiceTimeUtils ts = new VoiceTimeUtils();
        ts.mNowTime = System.currentTimeMillis();
        try {
            Date prev = new SimpleDateFormat(FORMAT_FULL, Locale.getDefault()).parse(time);
            // Both sides are truncated to whole seconds first. If parsing fails, mDiffSecond stays
            // 0 while mNowTime is still set.
            ts.mDiffSecond = (ts.mNowTime / 1000) - (prev.getTime() / 1000);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return ts;
    }

    private static String format(String pattern, long millis) {
        // Each call builds its own formatter, since SimpleDateFormat instances are not
        // thread-safe.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }
}
