package com.alrivel.fnmp4parser.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * GPS times are UTC. Every conversion gives milliseconds since 1970, or 0 when the text does not
 * parse.
 */
public class TimeUtils {

    /** "ddMMyy" (NMEA date) to "yyyy-MM-dd". */
    public static String utcToDate(String ddMMyy) {
        return "20" + ddMMyy.substring(4, 6) + "-" + ddMMyy.substring(2, 4) + "-" + ddMMyy.substring(0, 2);
    }

    /** "HHmmss[.ss]" (NMEA time) to "HH:mm:ss"; the fraction is dropped. */
    public static String utcToTime(String HHmmss) {
        return HHmmss.substring(0, 2) + ":" + HHmmss.substring(2, 4) + ":" + HHmmss.substring(4, 6);
    }

    /** "y-M-d H:m:s", padded or not. */
    public static long conversionTimeToUnix(String dateTime) {
        return parse("yyyy-MM-dd HH:mm:ss", dateTime);
    }

    /** "yyyyMMddHHmmss". */
    public static long convertDateTimeToUnix(String dateTime) {
        return parse("yyyyMMddHHmmss", dateTime);
    }

    private static long parse(String pattern, String text) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(text).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }
}
