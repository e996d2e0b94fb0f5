/*
 * Reads date parts and does date arithmetic through Calendar, in the default time zone.
 */
package util;

import java.util.Calendar;
import java.util.Date;

public class DateTool {
    private static Calendar calendar(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c;
    }

    public int getYear(Date date) {
        return calendar(date).get(Calendar.YEAR);
    }

    /** 1 to 12. */
    public int getMonth(Date date) {
        return calendar(date).get(Calendar.MONTH) + 1;
    }

    public int getDayOfMonth(Date date) {
        return calendar(date).get(Calendar.DAY_OF_MONTH);
    }

    public Date createDate(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        // clear() resets every field, so the date falls at midnight instead of carrying the
        // current time.
        c.clear();
        // Calendar months start at 0, hence month - 1. The lenient default rolls values over, so
        // month 13 gives January of the next year.
        c.set(year, month - 1, day);
        return c.getTime();
    }

    /** n days or months ("day" or "month") after date. */
    public Date nextDate(Date date, int n, String unit) {
        Calendar c = calendar(date);
        // Any unit other than "month" counts as days. Adding one month to January 31 lands on the
        // last day of February.
        c.add(unit.equals("month") ? Calendar.MONTH : Calendar.DAY_OF_MONTH, n);
        return c.getTime();
    }
}
