/*
 * Extracts binary GPS records that follow a freeGPS marker near the end of the audio data.
 * getGpsData asks the MP4 parser for those blocks using the fixed arguments shown. parseRecords
 * then scans each block for "$S" records and decodes big-endian fields into degrees, metres, m/s
 * and a Unix time. A missing file, no blocks or no records gives null.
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

public class FNDOD96650GpsParser extends FNGpsParser {

    private FNMP4Parser parser = new FNMP4Parser();
    private File file;

    public FNDOD96650GpsParser(File file) {
        this.file = file;
    }

    @Override
    public ArrayList<GpsParserData> getGpsData() {
        if(file==null||!file.exists()){
            return null;
        }
        parser.setDataSource(file);
        ArrayList<byte[]> data = parser.getFromAudioEnd(65540, 373, "freeGPS");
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
            // Blocks without the freeGPS text are skipped; inside a block every "$S" pair starts a
            // record, so one block can yield several points.
            if (matchStr.contains("freeGPS")) {
                for (int j = 0; j < dataSet.get(i).length; j++) {
                    String str = new String(dataSet.get(i), j, 1);
                    if (str.equals("$") && j + 1 < dataSet.get(i).length && new String(dataSet.get(i), j + 1, 1).equals("S")) {
                        // Offsets below count from the '$': 2-3 speed, 4-5 altitude, 6-7 year, 8
                        // month, 9 day, 10 hour, 11 minute, 12-13 seconds, 15-18 latitude, 19-22
                        // longitude.
                        byte[] matchBytes = Arrays.copyOfRange(dataSet.get(i), j, j + 24);

                        int longitutdeValue = ByteUtils.bytesToInt(matchBytes, 19, 4, ByteOrder.BIG_ENDIAN);
                        // Scaled by 10^7, so a raw 1135420000 becomes 113.542 degrees.
                        double longitutdeDoubleValue = ((double) longitutdeValue / 10000000);

                        int latitudeValue = ByteUtils.bytesToInt(matchBytes, 15, 4, ByteOrder.BIG_ENDIAN);
                        double latitudeDoubleValue = ((double) latitudeValue / 10000000);

                        int altitudeValue = ByteUtils.bytesToInt(matchBytes, 4, 2, ByteOrder.BIG_ENDIAN);
                        // Stored in hundredths, so a raw 1250 gives 12.5.
                        float altitudefloatValue = altitudeValue / 100.0F;

                        int speedValue = ByteUtils.bytesToInt(matchBytes, 2, 2, ByteOrder.BIG_ENDIAN);
                        float speedFloatValue = SpeedUtils.conversionSpeedcmsToms(speedValue);

                        int yearValue = ByteUtils.bytesToInt(matchBytes, 6, 2, ByteOrder.BIG_ENDIAN);
                        int monthValue = ByteUtils.bytesToInt(matchBytes, 8, 1, ByteOrder.BIG_ENDIAN);
                        int dayValue = ByteUtils.bytesToInt(matchBytes, 9, 1, ByteOrder.BIG_ENDIAN);
                        int hourValue = ByteUtils.bytesToInt(matchBytes, 10, 1, ByteOrder.BIG_ENDIAN);
                        int minuteValue = ByteUtils.bytesToInt(matchBytes, 11, 1, ByteOrder.BIG_ENDIAN);
                        int secondValue = ByteUtils.bytesToInt(matchBytes, 12, 2, ByteOrder.BIG_ENDIAN);

                        // Fields are not zero-padded, so month 3 appears as "-3-". Seconds use
                        // integer division by 10, so a raw 235 gives 23.
                        String dateStr = yearValue + "-" + monthValue + "-" + dayValue + " " + hourValue + ":" + minuteValue + ":" + (secondValue / 10);

                        long unixFormatValue = TimeUtils.conversionTimeToUnix(dateStr);
                        data.add(new GpsParserData(longitutdeDoubleValue, latitudeDoubleValue, altitudefloatValue, speedFloatValue, unixFormatValue,file.getAbsolutePath()));
                    }
                }
            }
        }
        // Null when no "$S" record was found in any block.
        return data.size() == 0 ? null : data;
    }
}
