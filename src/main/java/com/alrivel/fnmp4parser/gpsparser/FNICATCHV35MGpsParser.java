/*
 * Converts GPS fixes that FNiCatchParser reads from the end of a video file into GpsParserData.
 * getGpsData checks the file, fetches the fixes, logs their count and hands them to parseRecords.
 * parseRecords turns km/h speeds into m/s and date-time values into Unix timestamps. A missing
 * file or no fixes gives null.
 */
package com.alrivel.fnmp4parser.gpsparser;

import android.util.Log;

import com.alrivel.fnmp4parser.model.GpsParserData;
import com.alrivel.fnmp4parser.parser.FNiCatchParser;
import com.alrivel.fnmp4parser.utils.SpeedUtils;
import com.alrivel.fnmp4parser.utils.TimeUtils;

import java.io.File;
import java.util.ArrayList;

public class FNICATCHV35MGpsParser extends FNGpsParser {
    private static final String TAG = FNICATCHV35MGpsParser.class.getSimpleName();

    private FNiCatchParser parser = new FNiCatchParser();
    private File file;

    public FNICATCHV35MGpsParser(File file) {
        this.file = file;
    }

    @Override
    public ArrayList<GpsParserData> getGpsData() {
        if(file==null||!file.exists()){
            return null;
        }
        ArrayList<FNiCatchParser.GpsInfo> gpsInfos = parser.getFromVideoEnd(file);
        if(gpsInfos==null||gpsInfos.size()==0){
            return null;
        }

        Log.d(TAG, "Gps data count = " + gpsInfos.size());

        return parseRecords(gpsInfos);
    }

    private ArrayList<GpsParserData> parseRecords(ArrayList<FNiCatchParser.GpsInfo> listGpsInfos) {

        ArrayList<GpsParserData> data = new ArrayList<>();
        for (FNiCatchParser.GpsInfo gpsInfo : listGpsInfos) {
            double longitude = gpsInfo.longitude;
            double lattitude = gpsInfo.latitude;
            float speed = SpeedUtils.conversionSpeedkmhToms(gpsInfo.speed);
            long timestamp = TimeUtils.convertDateTimeToUnix(gpsInfo.gpsTime);

            // Coordinates pass through unchanged and altitude is set to -1.
            data.add(new GpsParserData(longitude, lattitude, -1f, speed, timestamp, file.getAbsolutePath()));
        }
        return data.size() == 0 ? null : data;
    }
}
