/*
 * Static helpers that parse the server's date text and turn a date into hours ago, a relative
 * phrase or another pattern for display.
 */
package com.zenmebex.android.util;

import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The server's dates are UTC, "yyyy-MM-dd'T'HH:mm:ss'Z'", so they sort as text. Shown dates are
 * in the device's zone.
 */
public class DateFormats {

    public static SimpleDateFormat getServerFormat() {
        // A new instance on each call, since SimpleDateFormat keeps parse state and isn't safe to
        // share across threads.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * 0 when the date can't be read.
     */
    public static long getDateInMillis(String date, SimpleDateFormat format) {
        try {
            return format.parse(date).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    public static long getHoursAgo(long dateInMillis) {
        // Integer division truncates: a date 90 minutes ago gives 1, and a future date gives 0 or
        // less.
        return (System.currentTimeMillis() - dateInMillis) / DateUtils.HOUR_IN_MILLIS;
    }

    public static String parseAndFormat(SimpleDateFormat from, String date, String pattern) throws ParseException {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(from.parse(date));
    }

    public static String getTimeAgo(long dateInMillis) {
        // Spans are measured in minutes at the finest, so seconds are never shown.
        return DateUtils.getRelativeTimeSpanString(dateInMillis, System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS).toString();
    }
}
