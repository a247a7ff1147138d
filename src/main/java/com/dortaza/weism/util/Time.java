/*
 * Formats timestamps for display with date patterns loaded from string resources, as absolute
 * dates or as relative phrases depending on a user preference. init() must run before format,
 * defaultEnFormat or fullFormat, since it builds the shared SimpleDateFormat instances they read;
 * until then those fields are null. The absolute branches choose a shorter pattern when leading
 * characters of the full-format strings for now and for the timestamp match.
 */
package com.dortaza.weism.util;

import android.content.res.Resources;
import android.text.format.DateUtils;

import com.dortaza.weism.App;
import com.dortaza.weism.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 时间转换工具类.
 *
 * @see android.text.format.DateUtils
 */
public class Time {
    private static final String TAG = Time.class.getName();

    private static Resources sResources;

    private static String sTimeFormatToday;

    private static String sTimeFormatThisYear;

    private static String sTimeFormatNormal;

    private static String sTimeFormatFull;

    private static String sTimeFormatDefault;

    private static String sTimeFormatJustNow;

    private static SimpleDateFormat sTimeFormatTodayFormat;

    private static SimpleDateFormat sTimeFormatThisYearFormat;

    private static SimpleDateFormat sTimeFormatNormalFormat;

    private static SimpleDateFormat sTimeFormatFullFormat;

    private static SimpleDateFormat sTimeFormatDefaultFormat;

    /**
     * Durations in milliseconds, the unit of System.currentTimeMillis.
     */
    public static final long SECOND = 1000l;

    public static final long MINUTE = 60 * SECOND;

    public static final long HOUR = 60 * MINUTE;

    public static final long DAY = 24 * HOUR;

    public static final long HALF_DAY = 12 * HOUR;

    public static void init() {
        Resources res = App.getCurrentApplication().getResources();
        sTimeFormatToday = res.getString(R.string.time_format_today);
        sTimeFormatThisYear = res.getString(R.string.time_format_this_year);
        sTimeFormatNormal = res.getString(R.string.time_format_normal);
        sTimeFormatFull = res.getString(R.string.time_format_full);
        sTimeFormatDefault = res.getString(R.string.time_format_default);
        sTimeFormatJustNow = res.getString(R.string.time_format_just_now);

        sTimeFormatNormalFormat = new SimpleDateFormat(sTimeFormatNormal);
        sTimeFormatFullFormat = new SimpleDateFormat(sTimeFormatFull);
        // Only this format is pinned to English month and day names; the others follow the
        // device's default locale.
        sTimeFormatDefaultFormat = new SimpleDateFormat(sTimeFormatDefault, Locale.ENGLISH);
        sTimeFormatTodayFormat = new SimpleDateFormat(sTimeFormatToday);
        sTimeFormatThisYearFormat = new SimpleDateFormat(sTimeFormatThisYear);
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    /**
     * Zero is treated as no time and yields null.
     */
    public static String format(long timestamp) {
        if (timestamp == 0)
            return null;

        long now = Time.now();

        String formatted;

        if (App.preferences().getAbsoluteTime()) {
            String fullNow = sTimeFormatFullFormat.format(now);
            String fullT = sTimeFormatFullFormat.format(timestamp);

            // Matching first 10 characters selects the today pattern, and matching first 5 the
            // this-year pattern; otherwise the normal pattern is used.
            if (fullNow.substring(0, 10).equals(fullT.substring(0, 10))) {
                formatted = sTimeFormatTodayFormat.format(timestamp);
            } else if (fullNow.substring(0, 5).equals(fullT.substring(0, 5))) {
                formatted = sTimeFormatThisYearFormat.format(timestamp);
            } else {
                formatted = sTimeFormatNormalFormat.format(timestamp);
            }
        } else {
            // Anything newer than one minute ago, future timestamps included, shows the just-now
            // text; e.g. 30 s ago.
            if (timestamp > now - MINUTE) {
                formatted = sTimeFormatJustNow;
            } else if (timestamp < now - 6 * HOUR) {
                String fullNow = sTimeFormatFullFormat.format(now);
                String fullT = sTimeFormatFullFormat.format(timestamp);

                if (fullNow.substring(0, 10).equals(fullT.substring(0, 10))) {
                    formatted = sTimeFormatTodayFormat.format(timestamp);
                } else {
                    formatted = sTimeFormatNormalFormat.format(timestamp);
                }
            } else {
                // Between one minute and six hours, e.g. 2 hours ago, an abbreviated relative span
                // is shown, with minutes as the smallest unit.
                formatted = DateUtils.getRelativeTimeSpanString(timestamp, now, MINUTE,
                        DateUtils.FORMAT_ABBREV_RELATIVE).toString();
            }
        }

        return formatted;
    }

    public static String defaultEnFormat(long timestamp) {
        return sTimeFormatDefaultFormat.format(timestamp);
    }

    public static String fullFormat(long timestamp) {
        return sTimeFormatFullFormat.format(timestamp);
    }
}
