/*
 * Parses one NMEA sentence per call: it strips the "$", checks the XOR checksum when a "*" is
 * present, splits the fields and passes RMC sentences to parseRMC, which converts time, date,
 * position and speed before calling onRMC. Each call is framed by onStart and onFinished, and a
 * parse error goes to onException instead of being thrown.
 */
package com.alrivel.fnmp4parser.nmea.basic;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Reads one NMEA sentence at a time and reports it to the handler. RMC sentences with an active
 * fix are reported through onRMC; any other sentence through onUnrecognized.
 */
public class BasicNMEAParser {
    private static final float KNOT_TO_KPH = 1.852f;

    private final BasicNMEAHandler handler;

    public BasicNMEAParser(BasicNMEAHandler handler) {
        this.handler = handler;
    }

    public void parse(String sentence) {
        handler.onStart();
        try {
            String body = sentence.trim();
            if (body.startsWith("$")) {
                body = body.substring(1);
            }
            int star = body.indexOf('*');
            if (star >= 0) {
                // The two hex digits after "*" are the expected checksum; the actual one is the
                // XOR of every character between "$" and "*".
                int expected = Integer.parseInt(body.substring(star + 1, star + 3), 16);
                body = body.substring(0, star);
                int actual = 0;
                for (int i = 0; i < body.length(); i++) {
                    actual ^= body.charAt(i);
                }
                if (expected != actual) {
                    handler.onBadChecksum(expected, actual);
                    return;
                }
            }
            String[] fields = body.split(",", -1);
            // The five letters are a two-letter talker prefix and the type, so "GPRMC" and "GNRMC"
            // both match.
            if (fields[0].length() == 5 && fields[0].endsWith("RMC")) {
                parseRMC(fields);
            } else {
                handler.onUnrecognized(sentence);
            }
        } catch (Exception e) {
            handler.onException(e);
        } finally {
            handler.onFinished();
        }
    }

    // RMC,hhmmss.ss,A,ddmm.mm,N,dddmm.mm,E,knots,course,ddmmyy,...
    private void parseRMC(String[] fields) {
        // Any status other than "A" is dropped silently: neither onRMC nor onUnrecognized is
        // called.
        if (!"A".equals(fields[2])) {
            return;
        }
        long time = parseTime(fields[1]);
        long date = parseDate(fields[9]);
        double lat = parseDegrees(fields[3], fields[4]);
        double lng = parseDegrees(fields[5], fields[6]);
        float kph = fields[7].isEmpty() ? 0 : Float.parseFloat(fields[7]) * KNOT_TO_KPH;
        float course = fields[8].isEmpty() ? 0 : Float.parseFloat(fields[8]);
        handler.onRMC(time, date, lat, lng, kph, course);
    }

    private static double parseDegrees(String value, String hemisphere) {
        double ddmm = Double.parseDouble(value);
        // Values come as ddmm.mm: 4807.038 gives 48 degrees and 7.038 minutes, so 48 + 7.038 / 60
        // = 48.1173.
        int degrees = (int) (ddmm / 100);
        double result = degrees + (ddmm - degrees * 100) / 60;
        return "S".equals(hemisphere) || "W".equals(hemisphere) ? -result : result;
    }

    private static long parseTime(String hhmmss) {
        int hours = Integer.parseInt(hhmmss.substring(0, 2));
        int minutes = Integer.parseInt(hhmmss.substring(2, 4));
        double seconds = Double.parseDouble(hhmmss.substring(4));
        // "123519.50" gives (12 * 3600 + 35 * 60) * 1000 + 19500 = 45319500 ms after midnight.
        return (hours * 3600L + minutes * 60L) * 1000L + Math.round(seconds * 1000);
    }

    private static long parseDate(String ddmmyy) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.clear();
        // The two-digit year is read as 20yy, and one is taken from the month because Calendar
        // months start at 0.
        calendar.set(2000 + Integer.parseInt(ddmmyy.substring(4, 6)),
                Integer.parseInt(ddmmyy.substring(2, 4)) - 1,
                Integer.parseInt(ddmmyy.substring(0, 2)));
        return calendar.getTimeInMillis();
    }
}
