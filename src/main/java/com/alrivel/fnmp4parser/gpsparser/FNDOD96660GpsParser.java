/*
 * Decodes binary GPS records stored in a gps box under moov. getGpsData reads that box through the
 * MP4 parser, using the path "/moov/gps " with its trailing space and the second argument as
 * given. parseRecords walks each returned block that mentions freeGPS and decodes every "$S"
 * record. Its fixed big-endian fields become degrees, metres, m/s and a Unix time. A missing file,
 * an empty box result or no records gives null.
 */
package com.alrivel.fnmp4parser.gpsparser;

import com.alrivel.fnmp4parser.model.GpsParserData;
import com.alrivel.fnmp4parser.parser.FNMP4Parser;
import com.alrivel.fnmp4parser.utils.ByteUtils;
import com.alrivel.fnmp4parser.utils.SpeedUtils;
import com.alrivel.fnmp4parser.utils.TimeUtils;

import java.io.File;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;

/**
 *  DOD-96660 chip  device
 *
 */
public class FNDOD96660GpsParser extends FNGpsParser {
    private FNMP4Parser parser = new FNMP4Parser();
    private File file;

    public FNDOD96660GpsParser(File file) {
        this.file = file;
    }

    @Override
    public ArrayList<GpsParserData> getGpsData() {
        if(file==null||!file.exists()){
            return null;
        }
        parser.setDataSource(file);
        ArrayList<byte[]> data = parser.getBox("/moov/gps ", 16);
        if(data==null||data.size()==0){
            return null;
        }
        ArrayList<GpsParserData> gpsData = parseRecords(data);
        return gpsData;
    }

    private ArrayList<GpsParserData> parseRecords(ArrayList<byte[]> dataSet) {

        ArrayList<GpsParserData> data = new ArrayList<>();
        for (int i = 0; i < dataSet.size(); i++) {
            String matchStr = new String(dataSet.get(i), 0, dataSet.get(i).length);
            // Blocks lacking the freeGPS text contribute nothing; one block may hold many records.
            if (matchStr.contains("freeGPS")) {
                for (int j = 0; j < dataSet.get(i).length; j++) {
                    String str = new String(dataSet.get(i), j, 1);
                    if (str.equals("$") && j + 1 < dataSet.get(i).length && new String(dataSet.get(i), j + 1, 1).equals("S")) {
                        // A record is the 24 bytes from the '$'. Relative offsets: 2-3 speed, 4-5
                        // altitude, 6-7 year, 8 month, 9 day, 10 hour, 11 minute, 12-13 seconds,
                        // 15-18 latitude, 19-22 longitude.
                        byte[] matchBytes = Arrays.copyOfRange(dataSet.get(i), j, j + 24);

                        int longitutdeValue = ByteUtils.bytesToInt(matchBytes, 19, 4, ByteOrder.BIG_ENDIAN);
                        // Divided by 10^7: a raw 225431234 yields 22.5431234 degrees.
                        double longitutdeDoubleValue = ((double) longitutdeValue / 10000000);

                        int latitudeValue = ByteUtils.bytesToInt(matchBytes, 15, 4, ByteOrder.BIG_ENDIAN);
                        double latitudeDoubleValue = ((double) latitudeValue / 10000000);

                        int altitudeValue = ByteUtils.bytesToInt(matchBytes, 4, 2, ByteOrder.BIG_ENDIAN);
                        // Hundredths of a unit, so 980 becomes 9.8.
                        float altitudefloatValue = altitudeValue / 100.0F;

                        int speedValue = ByteUtils.bytesToInt(matchBytes, 2, 2, ByteOrder.BIG_ENDIAN);
                        float speedFloatValue = SpeedUtils.conversionSpeedcmsToms(speedValue);

                        int yearValue = ByteUtils.bytesToInt(matchBytes, 6, 2, ByteOrder.BIG_ENDIAN);
                        int monthValue = ByteUtils.bytesToInt(matchBytes, 8, 1, ByteOrder.BIG_ENDIAN);
                        int dayValue = ByteUtils.bytesToInt(matchBytes, 9, 1, ByteOrder.BIG_ENDIAN);
                        int hourValue = ByteUtils.bytesToInt(matchBytes, 10, 1, ByteOrder.BIG_ENDIAN);
                        int minuteValue = ByteUtils.bytesToInt(matchBytes, 11, 1, ByteOrder.BIG_ENDIAN);
                        int secondValue = ByteUtils.bytesToInt(matchBytes, 12, 2, ByteOrder.BIG_ENDIAN);

                        // Single-digit parts stay unpadded; the seconds field holds tenths and
                        // integer division drops the remainder, e.g. 597 gives 59.
                        String dateStr = yearValue + "-" + monthValue + "-" + dayValue + " " + hourValue + ":" + minuteValue + ":" + (secondValue / 10);

                        long unixFormatValue = TimeUtils.conversionTimeToUnix(dateStr);
                        data.add(new GpsParserData(longitutdeDoubleValue, latitudeDoubleValue, altitudefloatValue, speedFloatValue, unixFormatValue,file.getAbsolutePath()));
                    }
                }
            }
        }
        // An empty result becomes null, matching the other parsers.
        return data.size() == 0 ? null : data;
    }
}
