/*
 * Thin wrappers over java.util.Calendar in the default time zone; getMonth is zero-based like
 * Calendar.MONTH, so January gives 0, and getDay is the day of the month.
 */
package com.zenlavik.analysis.FNCalendar.calendar;

import java.util.Calendar;
import java.util.Date;

public class CalendarUtils {

    public static Calendar getInstance() {
        return Calendar.getInstance();
    }

    public static Calendar getInstance(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    public static int getYear(Calendar calendar) {
        return calendar.get(Calendar.YEAR);
    }

    public static int getMonth(Calendar calendar) {
        return calendar.get(Calendar.MONTH);
    }

    public static int getDay(Calendar calendar) {
        return calendar.get(Calendar.DATE);
    }
}
