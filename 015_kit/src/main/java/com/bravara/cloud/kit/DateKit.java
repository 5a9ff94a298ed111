package com.bravara.cloud.kit;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import lombok.SneakyThrows;

/**
 * 日期工具类. Amounts are given with a {@link Calendar} field, e.g. getAfterOf(date, 30, Calendar.SECOND).
 */
public class DateKit {
    private static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";
    private static final String DATE_PATTERN = "yyyy-MM-dd";

    public static String format(Date date) {
        return format(date, DEFAULT_PATTERN);
    }

    public static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    public static Date parse(String date) {
        return parse(date, DEFAULT_PATTERN);
    }

    /**
     * Text that does not fit the pattern throws ParseException.
     */
    @SneakyThrows
    public static Date parse(String date, String pattern) {
        return new SimpleDateFormat(pattern).parse(date);
    }

    /**
     * Current time as "yyyy-MM-dd HH:mm:ss".
     */
    public static String now() {
        return now(DEFAULT_PATTERN);
    }

    public static String now(String pattern) {
        return format(new Date(), pattern);
    }

    /**
     * Current UTC date as "yyyy-MM-dd", the day part of the daily Zipkin index names.
     */
    public static String nowUTC() {
        SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /**
     * The date moved forward by amount units of the Calendar field.
     */
    public static Date getAfterOf(Date date, int amount, int field) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(field, amount);
        return calendar.getTime();
    }

    /**
     * The date moved back by amount units of the Calendar field.
     */
    public static Date getBeforeOf(Date date, int amount, int field) {
        return getAfterOf(date, -amount, field);
    }

    /**
     * Same as {@link #getBeforeOf(Date, int, int)} on text in the given pattern, e.g.
     * ("2020-03-01", "yyyy-MM-dd", 1, Calendar.DATE) gives "2020-02-29".
     */
    public static String getBeforeOf(String date, String pattern, int amount, int field) {
        return format(getBeforeOf(parse(date, pattern), amount, field), pattern);
    }

    /**
     * Milliseconds from other to date: positive when date is the later one.
     */
    public static long compareOfDiff(Date date, Date other) {
        return date.getTime() - other.getTime();
    }
}
