/*
 * Static helpers that format and parse date strings with SimpleDateFormat in Locale.CHINA, mostly
 * in the "yyyy-MM-dd HH:mm:ss" pattern. A new formatter is created on every call. Parse failures
 * are logged and mapped to null or 0 instead of being thrown.
 */
package com.cn21.flowcon.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import com.cn21.lib.log.Logger;

/**
 * 与日期格式化相关的一些方法
 */
public class DateUtil {

    /**
     * Returns null when the text cannot be parsed in "yyyy-MM-dd HH:mm:ss", including null input.
     */
    public static Calendar parseCalendar(String dateTime) {
        Calendar cal = null;

        try {
            cal = Calendar.getInstance();
            Date d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(dateTime);
            cal.setTime(d);
        } catch (Exception ex) {
            Logger.logWithException("CalendarUtil getTime 发生异常", ex);
            cal = null;
        }

        return cal;
    }

    /**
     * 返回今天的日期
     */
    public static String formatToday() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        String str = df.format(new Date());
        return str;
    }

    /**
     * 返回当前的日期时间
     */
    public static String formatNow() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        String str = df.format(new Date());
        return str;
    }

    /**
     * 日期的格式化输出
     */
    public static String formatDate(String template, Date dateTime) {
        // The template is a SimpleDateFormat pattern, so a malformed pattern throws, and nothing
        // here catches it.
        SimpleDateFormat df = new SimpleDateFormat(template, Locale.CHINA);
        String str = df.format(dateTime);
        return str;
    }

    /**
     * 解析日期字符串
     */
    public static Date parseDate(String template, String dateString) {
        // With a ParsePosition, parse returns null on failure instead of throwing. Text after the
        // matched part is ignored, so "2020-01-02xyz" with "yyyy-MM-dd" still parses.
        SimpleDateFormat formatter = new SimpleDateFormat(template, Locale.CHINA);
        ParsePosition pos = new ParsePosition(0);
        Date strtodate = formatter.parse(dateString, pos);
        return strtodate;
    }

    /**
     * 获取一个未来时间距离当天时间的天数
     */
    public static int daysUntil(String compare) {
        // Counts whole days from now to the given time, rounding any partial day up. A past time,
        // the current moment or unparseable text gives 0.
        int result = 0;

        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            Date one = format.parse(compare);
            long diff = one.getTime() - System.currentTimeMillis();
            if (diff <= 0) {
                result = 0;
            } else {
                // Example: 36 hours ahead is 129,600,000 ms; integer division by 86,400,000 gives
                // 1, and the nonzero remainder raises it to 2.
                result = (int) (diff / (3600 * 1000 * 24));
                if (diff % (3600 * 1000 * 24) != 0) {
                    result++;
                }
            }
        } catch (Exception pe) {
            Logger.logWithException("获取指定日期距离当天时间的天数失败:", pe);
            result = 0;
        }

        return result;
    }

    /**
     * 获取一个指定日期距离另外一个指定日期的天数
     */
    public static int daysBetween(String before, String after) {
        int result = 0;

        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            Date one = format.parse(before);
            Date two = format.parse(after);
            // Rounds up the same way as daysUntil. 0 means after is not later than before, or
            // either string failed to parse.
            long diff = two.getTime() - one.getTime();
            if (diff <= 0) {
                result = 0;
            } else {
                result = (int) (diff / (3600 * 1000 * 24));
                if (diff % (3600 * 1000 * 24) != 0) {
                    result++;
                }
            }
        } catch (Exception pe) {
            Logger.logWithException("获取指定日期距离另一个指定日期的天数失败:", pe);
            result = 0;
        }

        return result;
    }

    /**
     * 比较两个日期字符串的大小：两者相同，则返回0，
     * 如果date1在date2前面，则返回1，否则返回-1
     */
    public static int compareDates(String date1, String date2) {
        int result = 0;

        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            Date one = format.parse(date1);
            Date two = format.parse(date2);
            // Returns 1 when date2 is later. Because parse failures also give 0, they cannot be
            // told apart from equal dates.
            if (two.getTime() > one.getTime()) {
                result = 1;
            } else if (two.getTime() == one.getTime()) {
                result = 0;
            } else {
                result = -1;
            }
        } catch (Exception ex) {
            Logger.logWithException("比较两个日期字符串的大小失败，", ex);
            result = 0;
        }

        return result;
    }

}
