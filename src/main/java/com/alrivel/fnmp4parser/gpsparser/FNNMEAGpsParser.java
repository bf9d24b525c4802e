/*
 * Collects GPS points from a separate NMEA text log that goes with a video. getGpsData first
 * checks that one of the log's first three lines starts with a known NMEA prefix. It then gathers
 * every line beginning "$GPRMC," and feeds each one to a BasicNMEAParser built around the handler
 * field. Points are not returned by the parser: the handler's onRMC callback appends them to the
 * shared gpsData field, which getGpsData clears beforehand and returns afterwards, or null when it
 * is empty.
 */
package com.alrivel.fnmp4parser.gpsparser;

import com.alrivel.fnmp4parser.model.GpsParserData;
import com.alrivel.fnmp4parser.nmea.basic.BasicNMEAHandler;
import com.alrivel.fnmp4parser.nmea.basic.BasicNMEAParser;
import com.alrivel.fnmp4parser.utils.SpeedUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Set;

public class FNNMEAGpsParser extends FNGpsParser {
    private File videoFile;
    private File nmeaFile;
    /**
     * This list is shared between getGpsData and the anonymous handler. onRMC is the only code
     * shown that adds to it, so it is filled as a side effect of parsing.
     */
    private ArrayList<GpsParserData> gpsData = new ArrayList<>();

    public FNNMEAGpsParser(File videoFile, File nmeaFile) {
        this.videoFile = videoFile;
        this.nmeaFile = nmeaFile;
    }

    /**
     * Reads the whole file and keeps only lines starting with "$GPRMC,", so other sentence types
     * never reach the parser. Read errors are printed, and whatever was collected before the error
     * is kept.
     */
    private ArrayList<String> readRmcLines(File nmeaFile) {
        ArrayList<String> rmcLines = new ArrayList<>();
        if (nmeaFile.exists()) {
            FileInputStream fis = null;
            BufferedReader reader = null;

            try {
                fis = new FileInputStream(nmeaFile);
                reader = new BufferedReader(new InputStreamReader(fis));

                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.startsWith("$GPRMC,")) {
                        rmcLines.add(line);
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (reader != null) {
                        reader.close();
                    }

                    if (fis != null) {
                        fis.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Returns null rather than an empty list when the file is missing or has no RMC line;
        // getGpsData checks for null before parsing.
        return rmcLines.size() == 0 ? null : rmcLines;
    }

    /**
     * Every sentence goes through the same parser and handler. The method's own result is just the
     * field, or null if nothing was added.
     */
    private ArrayList<GpsParserData> parseRmcSentences(ArrayList<String> rmcSentences) {
        BasicNMEAParser parser = new BasicNMEAParser(handler);
        for (String sentence : rmcSentences) {
            parser.parse(sentence);
        }
        return gpsData.size() == 0 ? null : gpsData;
    }

    private boolean isNmeaSentence(String line) {
        // The prefixes include the trailing comma, so "$GPRMC" with nothing after it does not
        // match. A null line yields false.
        if (line != null && (line.startsWith("$GPPWR,")
                || line.startsWith("$GNGST,")
                || line.startsWith("$GPGST,")
                || line.startsWith("$GLGSV,")
                || line.startsWith("$GNGSV,")
                || line.startsWith("$BDGSV,")
                || line.startsWith("$GPZDA,")
                || line.startsWith("$GPGSA,")
                || line.startsWith("$GNVTG,")
                || line.startsWith("$GPVTG,")
                || line.startsWith("$GNGSA,")
                || line.startsWith("$GPNTR,")
                || line.startsWith("$GNGGA,")
                || line.startsWith("$GPGGA,")
                || line.startsWith("$GPRMC,")
                || line.startsWith("$GPGSV,")
                || line.startsWith("$BDGSA,")
                || line.startsWith("$GSENSOR,")
        )) {
            return true;
        }
        return false;
    }

    private boolean hasNmeaHeader(File file) {
        boolean iS = false;
        if (file.exists()) {
            FileInputStream fis = null;
            BufferedReader reader = null;

            try {
                fis = new FileInputStream(file);
                reader = new BufferedReader(new InputStreamReader(fis));
                String line;
                int i = 0;
                // readLine runs before the counter test, so a fourth line is read but never
                // checked. When the first three lines are not NMEA, i reaches 3 and the loop ends.
                while ((line = reader.readLine()) != null && i < 3) {
                    if (isNmeaSentence(line)) {
                        iS = true;
                        break;
                    }
                    i++;
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (reader != null) {
                        reader.close();
                    }

                    if (fis != null) {
                        fis.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return iS;
    }

    @Override
    public ArrayList<GpsParserData> getGpsData() {
        ArrayList<GpsParserData> gpsData = null;
        if (nmeaFile != null && nmeaFile.exists()) {

            if (hasNmeaHeader(nmeaFile)) {
                // Clearing first keeps points from an earlier call from being returned again
                // alongside the new ones.
                this.gpsData.clear();
                ArrayList<String> rmcSentences = readRmcLines(nmeaFile);
                if (rmcSentences != null) {
                    // The return value is not used; the result is read back from the field below.
                    parseRmcSentences(rmcSentences);
                }
            }

            gpsData = this.gpsData.size() == 0 ? null : this.gpsData;
        }
        return gpsData;
    }

    /***************************************************************
     * BasicNMEAHandler
     **************************************************************/

    BasicNMEAHandler handler = new BasicNMEAHandler() {

        @Override
        public void onStart() { }

        @Override
        public void onFinished() { }

        @Override
        public void onException(Exception e) { }

        @Override
        public void onBadChecksum(int expected, int actual) { }

        @Override
        public void onGGA(long time, double lat, double lng, float altitude, BasicNMEAHandler.FixQuality fix, int satellites, float hDop) { }

        // Converts kph with SpeedUtils.conversionSpeedkmhToms and passes lng before lat. Heading
        // is fixed at -1 and trueCourse is not stored. The timestamp argument is the sum of time
        // and date, and both file paths are attached to each point.
        @Override
        public void onRMC(long time, long date, double lat, double lng, float kph, float trueCourse) {
            float ms = SpeedUtils.conversionSpeedkmhToms(kph);
            gpsData.add(new GpsParserData(lng, lat, -1, ms, time + date, videoFile.getAbsolutePath(), nmeaFile.getAbsolutePath()));
        }

        @Override
        public void onGSA(BasicNMEAHandler.FixType type, Set<Integer> PRNs, float pdop, float hDop, float vDop) { }

        @Override
        public void onGSV(int sentenceIndex, int totalSentences, int satellitesInView, float elevation , float azimuth, int signalNoise) { }

        @Override
        public void onUnrecognized(String sentence) { }
    };
}
