/*
 * Formats a past timestamp as a short Chinese label for lists. It chooses by elapsed milliseconds
 * first, then by calendar day in the default time zone.
 */
package unnamed;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** Times shown in lists. */
public class DateTimeUtil {

    /**
     * The time (millis) relative to now: "刚刚" within a minute, "N分钟前" within an hour, "N小时前"
     * the same day, "昨天 HH:mm" the day before, else "MM-dd" this year or "yyyy-MM-dd".
     */
    public static String formatRelativeTime(long millis) {
        long now = System.currentTimeMillis();
        long diff = now - millis;
        // A negative diff, from a future time, also gives "刚刚".
        if (diff < 60 * 1000L) {
            return "刚刚";
        }
        if (diff < 60 * 60 * 1000L) {
            // Integer division floors the value, so 150000 ms gives "2分钟前".
            return diff / (60 * 1000L) + "分钟前";
        }
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(millis);
        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(now);
        if (sameDay(then, today)) {
            // This is reached only once diff is at least an hour; the hours are floored, so 3h59m
            // gives "3小时前".
            return diff / (60 * 60 * 1000L) + "小时前";
        }
        int thisYear = today.get(Calendar.YEAR);
        // The year is taken before stepping back a day, because on 1 January this step moves today
        // into the previous year.
        today.add(Calendar.DAY_OF_YEAR, -1);
        if (sameDay(then, today)) {
            return "昨天 " + new SimpleDateFormat("HH:mm", Locale.CHINA).format(new Date(millis));
        }
        String pattern = then.get(Calendar.YEAR) == thisYear ? "MM-dd" : "yyyy-MM-dd";
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(millis));
    }

    private static boolean sameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
