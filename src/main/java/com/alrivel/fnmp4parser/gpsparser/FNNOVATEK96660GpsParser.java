/*
 * Extracts GPS points from a box inside a video file's metadata. getGpsData reads entries of the
 * "/moov/gps " box through FNMP4Parser.getBox and hands them to parseFreeGpsSamples. That method
 * keeps entries containing "freeGPS" and picks one of two layouts by checking for an 'A' byte. It
 * then decodes fixed little-endian fields into coordinates, heading, speed and a Unix time, and
 * returns null when nothing was decoded.
 */
package com.alrivel.fnmp4parser.gpsparser;

import com.alrivel.fnmp4parser.model.GpsParserData;
import com.alrivel.fnmp4parser.parser.FNMP4Parser;
import com.alrivel.fnmp4parser.utils.ByteUtils;
import com.alrivel.fnmp4parser.utils.CoordinatesUtils;
import com.alrivel.fnmp4parser.utils.SpeedUtils;
import com.alrivel.fnmp4parser.utils.TimeUtils;

import java.io.File;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;

public class FNNOVATEK96660GpsParser extends FNGpsParser {
    private File videoFile;
    private FNMP4Parser mp4Parser = new FNMP4Parser();

    public FNNOVATEK96660GpsParser(File videoFile) {
        this.videoFile = videoFile;
    }

    /**
     * An entry is skipped, adding no point, if it lacks "freeGPS" or has no 'A' marker at either
     * tested offset.
     */
    private ArrayList<GpsParserData> parseFreeGpsSamples(ArrayList<byte[]> freeGpsSamples) {
        ArrayList<GpsParserData> gpsData = new ArrayList<>();
        for (int j = 0; j < freeGpsSamples.size(); j++) {
            String freeGps = new String(freeGpsSamples.get(j), 0, freeGpsSamples.get(j).length);
            if (freeGps.contains("freeGPS")) {
                byte[] gps = null;
                // In both layouts the marker sits at offset 24 of the copied payload: 72 - 48 = 24
                // and 40 - 16 = 24. So every field offset below applies to either copy. The longer
                // layout is tried first, and the length check guards its index.
                if (freeGpsSamples.get(j).length > 72 && freeGpsSamples.get(j)[72] == 65) {// A
                    gps = Arrays.copyOfRange(freeGpsSamples.get(j), 48, freeGpsSamples.get(j).length);
                } else if (freeGpsSamples.get(j)[40] == 65){// A
                    gps = Arrays.copyOfRange(freeGpsSamples.get(j), 16, freeGpsSamples.get(j).length);
                } else {
                    continue;
                }

                // Payload offsets: hour, minute and second at 0, 4 and 8; year, month and day at
                // 12, 16 and 20; latitude at 28, longitude at 32, speed at 36 and heading at 40.
                float lonfloat = ByteUtils.bytesToFloat(gps, 32, 4, ByteOrder.LITTLE_ENDIAN);
                float latfloat = ByteUtils.bytesToFloat(gps, 28, 4, ByteOrder.LITTLE_ENDIAN);

                // Degree-minute split two digits before the decimal point, with the rest taken as
                // minutes. For example, 2503.25 becomes 25 degrees and 3.25 minutes.
                String lon = String.valueOf(lonfloat);
                String lat = String.valueOf(latfloat);
                // The split is clamped to 0 when the point is fewer than two characters in. So
                // "0.0" gives 0 degrees through the else branch and 0.0 minutes.
                int lonSplit = Math.max(0, lon.indexOf('.') - 2);
                int latSplit = Math.max(0, lat.indexOf('.') - 2);

                double lonValue, lonminText, latValue, latminText;
                if (!lon.substring(0, lonSplit).equals("")) {
                    lonValue = Double.parseDouble(lon.substring(0, lonSplit));
                } else {
                    lonValue = 0.0;
                }
                if (!lon.substring(lonSplit, lon.length()).equals("")) {
                    lonminText = Double.parseDouble(lon.substring(lonSplit, lon.length()));
                } else {
                    lonminText = 0.0;
                }
                if (!lat.substring(0, latSplit).equals("")) {
                    latValue = Double.parseDouble(lat.substring(0, latSplit));
                } else {
                    latValue = 0.0;
                }
                if (!lat.substring(latSplit, lat.length()).equals("")) {
                    latminText = Double.parseDouble(lat.substring(latSplit, lat.length()));
                } else {
                    latminText = 0.0;
                }

                // Degrees and minutes are passed with 0 as the third argument.
                double longitude = CoordinatesUtils.SexagesimalConversionToLonlat(lonValue, lonminText, 0);
                double latitude = CoordinatesUtils.SexagesimalConversionToLonlat(latValue, latminText, 0);

                float heading = ByteUtils.bytesToFloat(gps, 40, 4, ByteOrder.LITTLE_ENDIAN);

                float speed = ByteUtils.bytesToFloat(gps, 36, 4, ByteOrder.LITTLE_ENDIAN);
                // The raw value goes through conversionSpeedknotToms before it is stored.
                speed = SpeedUtils.conversionSpeedknotToms(speed);

                // The year is stored as an offset from 2000. The unpadded string built below, such
                // as "2023-5-7 9:3:1", is what TimeUtils.conversionTimeToUnix receives.
                int year = ByteUtils.bytesToInt(gps, 12, 4, ByteOrder.LITTLE_ENDIAN) + 2000;
                int mon = ByteUtils.bytesToInt(gps, 16, 4, ByteOrder.LITTLE_ENDIAN);
                int day = ByteUtils.bytesToInt(gps, 20, 4, ByteOrder.LITTLE_ENDIAN);
                int hour = ByteUtils.bytesToInt(gps, 0, 4, ByteOrder.LITTLE_ENDIAN);
                int min = ByteUtils.bytesToInt(gps, 4, 4, ByteOrder.LITTLE_ENDIAN);
                int sec = ByteUtils.bytesToInt(gps, 8, 4, ByteOrder.LITTLE_ENDIAN);
                String dateTime = year + "-" + mon + "-" + day + " " + hour + ":" + min + ":" + sec;
                long unixTime = TimeUtils.conversionTimeToUnix(dateTime);

                gpsData.add(new GpsParserData(longitude, latitude, heading, speed, unixTime, videoFile.getAbsolutePath()));
            }
        }
        return gpsData.size() == 0 ? null : gpsData;
    }

    @Override
    public ArrayList<GpsParserData> getGpsData() {
        ArrayList<GpsParserData> gpsData = null;
        if (videoFile != null && videoFile.exists()) {
            mp4Parser.setDataSource(videoFile);
            // The trailing space in "gps " is part of the four-character box name.
            ArrayList<byte[]> AudioSamples = mp4Parser.getBox("/moov/gps ", 16);

            if (AudioSamples != null && AudioSamples.size() != 0) {
                gpsData = parseFreeGpsSamples(AudioSamples);
            }
        }
        return gpsData;
    }
}
