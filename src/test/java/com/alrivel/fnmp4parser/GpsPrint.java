/*
 * Command-line tool that prints a video's GPS points. main hands its arguments to the nested Print
 * test through a system property joined by newlines, and runs that test with JUnitCore so it
 * executes inside Robolectric. It prints any failure traces and exits 0 on success or 1 otherwise.
 */
package com.alrivel.fnmp4parser;

import com.alrivel.fnmp4parser.gpsparser.FNGpsParserManager;
import com.alrivel.fnmp4parser.model.GpsParserData;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Prints the GPS points of a video: GpsPrint VIDEO [NMEA]. Not a test: it runs in Robolectric
 * because the iCatch reader logs through android.util.Log.
 */
public class GpsPrint {

    public static void main(String[] args) {
        // A system property holds one string, so the arguments are joined with newlines and split
        // again in print.
        System.setProperty("gpsprint.args", String.join("\n", args));
        Result result = JUnitCore.runClasses(Print.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(application = android.app.Application.class)
    public static class Print {
        @Test
        public void print() {
            String[] args = System.getProperty("gpsprint.args").split("\n");
            // The second argument, an NMEA file, is optional; without it null is passed.
            File nmea = args.length > 1 ? new File(args[1]) : null;
            ArrayList<GpsParserData> points = new FNGpsParserManager().getGpsData(new File(args[0]), nmea);
            // The manager returns null when it finds no GPS data at all.
            if (points == null) {
                System.out.println("no GPS data");
                return;
            }
            for (GpsParserData p : points) {
                // Locale.US keeps a dot as the decimal mark; the time is epoch milliseconds shown
                // as a UTC instant.
                System.out.println(String.format(Locale.US, "%s lat %.6f lon %.6f speed %.2f m/s",
                        Instant.ofEpochMilli(p.getTime()), p.getLatitude(), p.getLongitude(), p.getSpeed()));
            }
        }
    }
}
