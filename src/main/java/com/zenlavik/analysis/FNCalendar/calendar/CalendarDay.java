package com.zenlavik.analysis.FNCalendar.calendar;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

/**
 * Immutable day value that can be converted to a {@link Calendar} or a {@link Date}.
 */
public final class CalendarDay implements Serializable {

    private final int day;
    private final int month;
    private final int year;

    private transient Calendar calendar;
    private transient Date date;

    /**
     * Constructs a CalendarDay from day, month and year values
     *
     * @param day   day
     * @param month month
     * @param year  year
     */
    @Deprecated
    public CalendarDay(int day, int month, int year) {
        this.day = day;
        this.month = month;
        this.year = year;
    }

    /**
     * @return a CalendarDay with the specified date. The month uses {@link Calendar}
     * numbering, where January is represented by {@link Calendar#JANUARY}, February by
     * {@link Calendar#FEBRUARY}, and so on.
     */
    public static CalendarDay create(int day, int month, int year) {
        return new CalendarDay(day, month, year);
    }

    /**
     * Creates a CalendarDay for a {@link Date}
     *
     * @param date the date to use
     * @return the corresponding calendar day
     */
    public static CalendarDay fromDate(Date date) {
        if (date == null) {
            return null;
        } else {
            return fromCalendar(CalendarUtils.getInstance(date));
        }
    }

    /**
     * Creates a CalendarDay for a {@link Calendar}
     *
     * @param calendar {@link Calendar} instance to pull time from
     * @return the corresponding CalendarDay
     */
    public static CalendarDay fromCalendar(Calendar calendar) {
        if (calendar == null) {
            return null;
        } else {
            return create(
                    CalendarUtils.getDay(calendar),
                    CalendarUtils.getMonth(calendar),
                    CalendarUtils.getYear(calendar)
            );
        }
    }

    /**
     * @return this CalendarDay in {@link Calendar} form, cached after the first call
     */
    public Calendar getCalendar() {
        if (calendar == null) {
            calendar = CalendarUtils.getInstance();
            applyTo(calendar);
        }
        return calendar;
    }

    /**
     * Applies this CalendarDay to an existing {@link Calendar}
     *
     * @param calendar {@link Calendar} instance to manipulate
     */
    public void applyTo(Calendar calendar) {
        calendar.clear();
        calendar.set(year, month, day);
    }

    /**
     * @return the CalendarDay in Date form, the start of the day (00:00:00)
     */
    public Date getDate() {
        if (date == null) {
            date = getCalendar().getTime();
        }
        return date;
    }

    /**
     * @return the day represented by this CalendarDay
     */
    public int getDay() {
        return day;
    }

    /**
     * @return the month represented by this CalendarDay. The value returned uses
     * {@link Calendar} numbering, where January is represented by {@link Calendar#JANUARY},
     * February by {@link Calendar#FEBRUARY}, and so on.
     */
    public int getMonth() {
        return month;
    }

    /**
     * @return the year represented by this CalendarDay
     */
    public int getYear() {
        return year;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;

        final Class<?> objClass = o.getClass();
        if (CalendarDay.class == objClass) {
            final CalendarDay other = (CalendarDay) o;
            return (day == other.day)
                    && (month == other.month)
                    && (year == other.year);
        }

        return false;
    }

    @Override
    public int hashCode() {
        int result = day;
        result = 31 * result + month;
        result = 31 * result + year;
        return result;
    }

    @Override
    public String toString() {
        return "CalendarDay [" + day + "-" + month + "-" + year + "]";
    }

}
