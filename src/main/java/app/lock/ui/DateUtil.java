/*
 * Gives the current local day in several forms: an eight-digit yyyyMMdd number, the epoch
 * millisecond of today's midnight, epoch seconds for today at 21:00 and 21:30, and a formatted
 * date string that falls back to a localized weekday label. Every method reads the clock and the
 * default time zone again on each call, so results change across midnight and when the device zone
 * changes.
 */
package app.lock.ui;

import android.content.Context;

import com.brivanix.applock.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtil {
    /**
     * The digits run year, month, day, so a later day gives a larger number and plain integer
     * comparison orders days; Locale.ENGLISH keeps the digits ASCII for parseInt, and 0 is
     * returned only if parsing fails.
     */
    public static int getTodayDateNumber() {
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
        String dateString = formatter.format(date);
        int day = 0;

        try {
            day = Integer.parseInt(dateString);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return day;
    }

    /**
     * Zeroes every field below the day in the default zone, which gives local midnight at the
     * start of today.
     */
    public static long getTodayStartMillis() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * The millisecond field is zeroed too, so dividing by 1000 is exact; the result is today's
     * 21:00 even after that time has passed.
     */
    public static long getNinePmSeconds() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 21);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis() / 1000;
    }

    public static long getNinePmThirtySeconds() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 21);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 30);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis() / 1000;
    }

    /**
     * An invalid pattern makes the SimpleDateFormat constructor throw, and so does a null pattern;
     * either case falls back to the weekday label, which is the only use of context.
     */
    public static String formatDate(String pattern, Context context) {
        Date date = new Date();
        SimpleDateFormat dateFormat;
        try {
            dateFormat = new SimpleDateFormat(pattern);
            return dateFormat.format(date);
        } catch (Exception e) {
            return getWeekdayLabel(context);
        }
    }

    /**
     * DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so 1 maps to week_7 and 2 (Monday)
     * maps to week_1; the label always ends with a comma.
     */
    public static String getWeekdayLabel(Context context) {
        Calendar cal = Calendar.getInstance();
        String year = String.valueOf(cal.get(Calendar.YEAR));
        String month = String.valueOf(cal.get(Calendar.MONTH) + 1);
        String day = String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
        String week = String.valueOf(cal.get(Calendar.DAY_OF_WEEK));
        String res = "";
        if ("1".equals(week)) {
            res = context.getString(R.string.week_7);
        } else if ("2".equals(week)) {
            res = context.getString(R.string.week_1);
        } else if ("3".equals(week)) {
            res = context.getString(R.string.week_2);
        } else if ("4".equals(week)) {
            res = context.getString(R.string.week_3);
        } else if ("5".equals(week)) {
            res = context.getString(R.string.week_4);
        } else if ("6".equals(week)) {
            res = context.getString(R.string.week_5);
        } else if ("7".equals(week)) {
            res = context.getString(R.string.week_6);
        }
        res += ",";

        return res;
    }
}
