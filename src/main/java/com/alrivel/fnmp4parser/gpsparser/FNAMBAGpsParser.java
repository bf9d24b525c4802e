/*
 * Reads GPS track points from a file whose text track holds NMEA RMC sentences. getGpsData has the
 * MP4 parser extract text samples and picks the sample list whose first entry contains P$GPRMC.
 * parseRecords then turns each entry of that list into a GpsParserData with decimal coordinates, a
 * Unix time, speed in m/s and the file path. A missing file, no text samples, no matching list or
 * no parsed entries all give null.
 */
package com.alrivel.fnmp4parser.gpsparser;

import com.alrivel.fnmp4parser.model.GpsParserData;
import com.alrivel.fnmp4parser.parser.FNMP4Parser;
import com.alrivel.fnmp4parser.utils.CoordinatesUtils;
import com.alrivel.fnmp4parser.utils.SpeedUtils;
import com.alrivel.fnmp4parser.utils.TimeUtils;

import java.io.File;
import java.util.ArrayList;

public class FNAMBAGpsParser extends FNGpsParser {
    private FNMP4Parser parser = new FNMP4Parser();
    private File file;

    public FNAMBAGpsParser(File file) {
        this.file = file;
    }

    @Override
    public ArrayList<GpsParserData> getGpsData() {
        if(file==null||!file.exists()){
            return null;
        }
        parser.setDataSource(file);
        ArrayList<ArrayList<byte[]>> result = parser.getText();
        if(result==null||result.size()==0){
            return null;
        }
        ArrayList<byte[]> data = findGpsRecord(result);
        if(data==null){
            return null;
        }
        ArrayList<GpsParserData> gpsData = parseRecords(data);
        return gpsData;
    }

    //find the gps info record
    private ArrayList<byte[]> findGpsRecord(ArrayList<ArrayList<byte[]>> dataDataSet) {
        for (int i = 0; i < dataDataSet.size(); i++) {
            // Only the first entry of each list is tested, and the first matching list wins; bytes
            // are decoded with the platform default charset.
            if (dataDataSet.get(i).size() > 0 && (new String(dataDataSet.get(i).get(0), 0, dataDataSet.get(i).get(0).length)).contains("P$GPRMC")) {
                return dataDataSet.get(i);
            }
        }
        return null;
    }

    //1.Convert longitude and latitude format 2.Convert the date and time format 3.Convert speed format
    private ArrayList<GpsParserData> parseRecords(ArrayList<byte[]> gpsDataSet) {
        ArrayList<GpsParserData> data = new ArrayList<>();
        for (int i = 0; i < gpsDataSet.size(); i++) {
            String value = new String(gpsDataSet.get(i), 0, gpsDataSet.get(i).length);
            // Comma fields follow the RMC layout: 1 time, 3 latitude, 5 longitude, 7 speed in
            // knots, 9 date.
            String gpsArray[] = value.split(",");

            // Longitude is dddmm.mmmm and latitude is ddmm.mmmm, so "11354.2000" splits into 113
            // degrees and 54.2 minutes and "2232.5000" into 22 and 32.5; an empty minutes part
            // counts as 0.
            String longitudeValue = gpsArray[5];
            String latitudeValue = gpsArray[3];

            // 1.Convert longitude and latitude format
            double longitudeDegreeValue = longitudeValue.substring(0, 3).equals("") ? 0 : Double.parseDouble(longitudeValue.substring(0, 3));
            double longitudeMinuteValue = longitudeValue.substring(3, longitudeValue.length()).equals("") ? 0 : Double.parseDouble(longitudeValue.substring(3, longitudeValue.length()));
            double latitudeDegreeValue = latitudeValue.substring(0, 2).equals("") ? 0 : Double.parseDouble(latitudeValue.substring(0, 2));
            double latitudeMinuteValue = latitudeValue.substring(2, latitudeValue.length()).equals("") ? 0 : Double.parseDouble(latitudeValue.substring(2, latitudeValue.length()));

            // Degrees and minutes go to the converter with zero seconds.
            double longitudesecondValue = CoordinatesUtils.SexagesimalConversionToLonlat(longitudeDegreeValue, longitudeMinuteValue, 0);
            double latitudesecondValue = CoordinatesUtils.SexagesimalConversionToLonlat(latitudeDegreeValue, latitudeMinuteValue, 0);

            // 2.Converts the date and time format
            String dateValue = TimeUtils.utcToDate(gpsArray[9]);
            String timeValue = TimeUtils.utcToTime(gpsArray[1]);
            // Date and time strings are joined with a space before conversion to a Unix time.
            long unixFormatValue = TimeUtils.conversionTimeToUnix(dateValue + " " + timeValue);

            // 3.Convert speed format
            float toMeterSecondValue = SpeedUtils.conversionSpeedknotToms(Float.parseFloat(gpsArray[7]));

            // Altitude is always -1 for this format.
            data.add(new GpsParserData(longitudesecondValue, latitudesecondValue, -1f, toMeterSecondValue, unixFormatValue,file.getAbsolutePath()));
        }
        // Null rather than an empty list keeps the manager probing other parser types.
        return data.size() == 0 ? null : data;
    }
}
