/*
 * Picks a device-specific FNGpsParser and returns its track points. Callers either name a
 * FNGpsParserType or pass only files, in which case each type is tried in turn until one yields
 * data. Every call builds a fresh parser, and null means no data.
 */
package com.alrivel.fnmp4parser.gpsparser;

import com.alrivel.fnmp4parser.model.GpsParserData;

import java.io.File;
import java.util.ArrayList;

public class FNGpsParserManager {

    /**
     * Declaration order is the probing order used by getGpsData(File, File), so reordering or
     * adding constants changes which parser wins.
     */
    public enum FNGpsParserType {
        TYPE_NMEA,
        TYPE_AMBA,
        TYPE_DOD_96650,
        TYPE_DOD_96660,
        TYPE_NOVATEK_96650,
        TYPE_NOVATEK_96660,
        TYPE_ICATCH_V35M
    }

    /**
     * A null type matches no branch and yields null.
     */
    private FNGpsParser createParser(FNGpsParserType parserType, File file, File gpsFile) {

        if(parserType == FNGpsParserType.TYPE_NMEA){
            return new FNNMEAGpsParser(file,gpsFile);
        }
        else if(parserType == FNGpsParserType.TYPE_AMBA){
            return new FNAMBAGpsParser(file);
        }
        else if(parserType == FNGpsParserType.TYPE_DOD_96650){
            return new FNDOD96650GpsParser(file);
        }
        else if(parserType == FNGpsParserType.TYPE_DOD_96660){
            return new FNDOD96660GpsParser(file);
        }
        else if(parserType == FNGpsParserType.TYPE_NOVATEK_96650){
            return new FNNOVATEK96650GpsParser(file);
        }
        else if(parserType == FNGpsParserType.TYPE_NOVATEK_96660){
            return new FNNOVATEK96660GpsParser(file);
        }
        else if(parserType == FNGpsParserType.TYPE_ICATCH_V35M){
            return new FNICATCHV35MGpsParser(file);
        }
        else{
            return null;
        }
    }

    /*----------- get gps parser data   ------------------*/
    public ArrayList<GpsParserData> getGpsData(FNGpsParserType parserType, File file) {
        return getGpsData(parserType, file, null);
    }

    public ArrayList<GpsParserData> getGpsData(FNGpsParserType parserType, File file, File gpsFile) {
        // Only the NMEA type skips the existence check on file; it is also the only parser given
        // gpsFile.
        if(parserType != FNGpsParserType.TYPE_NMEA){
            if(file==null||!file.exists()){
                return null;
            }
        }
        FNGpsParser parser = createParser(parserType,file,gpsFile);
        ArrayList<GpsParserData> data = parser!=null?parser.getGpsData():null;
        return data;
    }

    public ArrayList<GpsParserData> getGpsData(File file) {
        return getGpsData(file, null);
    }


    public ArrayList<GpsParserData> getGpsData(File file,File gpsFile) {
        // Returns the first non-null result; a file that no parser reads costs a pass through all
        // seven types.
        for(int i = 0;i < FNGpsParserType.values().length;i++){
            ArrayList<GpsParserData> data  = this.getGpsData(FNGpsParserType.values()[i], file,gpsFile);
            if(data != null){
                return data;
            }
        }
        return null;
    }

}
