/*
 * Formats timestamps as short relative or absolute text from string resources, with Russian month
 * names, and parses the API's date strings. getRelativeOrAbsoluteDateTime takes the first matching
 * band, newest first, using isWithinPeriod and the calendar-day checks. Each check compares
 * against the current clock in the default time zone.
 */
package ru.milavex.util;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ru.milavex.R;

public class DateTimeUtils {

    private static final Logger logger = Logger.getLogger(DateTimeUtils.class);
    /**
     * parse expects day.month.year followed by 24-hour hours:minutes:seconds, with no zone.
     */
    private static DateFormat NEW_API_DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

    public static String getRelativeOrAbsoluteDateTime(Context c, Date date) {
        return date == null ? "" : getRelativeOrAbsoluteDateTime(c, date.getTime());
    }

    public static String getRelativeOrAbsoluteDateTime(Context c, long inputMillis) {
        String result;
        // Bands are checked in order: within 30 minutes, within 10 hours, the same calendar day,
        // the previous day, then a full date. Any future time passes the first check.
        if (isWithinPeriod(inputMillis, DateUtils.MINUTE_IN_MILLIS * 30)) {
            result = c.getString(R.string.just_now);
        } else if (isWithinPeriod(inputMillis, DateUtils.HOUR_IN_MILLIS * 10)) {
            long difference = new Date().getTime() - inputMillis;
            // Hours round to the nearest whole number: 95 minutes is 1.58 and prints 2, and just
            // over 30 minutes is 0.5 and prints 1.
            long hoursDifference = Math.round(difference / 1000.0 /*sec*/ / 60.0 /*min*/ / 60.0 /*hr*/);
            // No space is added between the number and the hours_ago text, so any spacing has to
            // come from the resource.
            result = hoursDifference + c.getString(R.string.hours_ago);
        } else if (isToday(inputMillis)) {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            String HHmm = sdf.format(new Date(inputMillis));
            result = c.getString(R.string.today_at) + " " + HHmm;
        } else if (isYesterday(inputMillis)) {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            String HHmm = sdf.format(new Date(inputMillis));
            result = c.getString(R.string.yesterday_at) + " " + HHmm;
        } else {
            // Only this branch fixes the ru locale for month names. applyPattern reuses the same
            // formatter for the time part.
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy", new Locale("ru"));
            String ddMMMyy = sdf.format(new Date(inputMillis));
            sdf.applyPattern("HH:mm");
            String HHmm = sdf.format(new Date(inputMillis));
            result = ddMMMyy + " " + c.getString(R.string.at) + " " + HHmm;
        }
        return result;
    }

    /**
     * Returns true when input is no older than period before now: with a 30-minute period, an
     * input 10 minutes ago gives true, and so does any future time.
     */
    public static boolean isWithinPeriod(long input, long period) {
        return input >= new Date().getTime() - period;
    }

    public static boolean isToday(long inputMillis) {
        Calendar input = getCalendar(inputMillis);
        Calendar today = Calendar.getInstance();
        return isSameDay(input, today);
    }

    public static boolean isYesterday(long inputMillis) {
        Calendar input = getCalendar(inputMillis);
        Calendar yesterday = Calendar.getInstance();
        // Subtracting a day with add rolls over month and year, so on the first of a month this
        // compares against the last day of the previous month.
        yesterday.add(Calendar.DATE, -1);
        return isSameDay(input, yesterday);
    }

    /**
     * Compares calendar fields rather than elapsed time, so 23:59 and 00:01 on consecutive days
     * count as different days.
     */
    public static boolean isSameDay(Calendar c1, Calendar c2) {
        return c1.get(Calendar.ERA) == c2.get(Calendar.ERA) &&
                c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) &&
                c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH) &&
                c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH);
    }

    private static Calendar getCalendar(long inputMillis) {
        Calendar input = Calendar.getInstance();
        input.setTime(new Date(inputMillis));
        return input;
    }

    public static Date parse(String dateText) {
        Date parsedDate;
        try {
            // Unparseable text is logged and gives null, so callers must handle a null Date.
            parsedDate = NEW_API_DATE_FORMAT.parse(dateText);
        } catch (ParseException e) {
            logger.e("Cannot parse date: " + dateText, e);
            parsedDate = null;
        }
        return parsedDate;
    }
}
