/*
 * Base type whose getGpsData each device parser overrides to return track points.
 */
package com.alrivel.fnmp4parser.gpsparser;

import com.alrivel.fnmp4parser.model.GpsParserData;

import java.util.ArrayList;

public abstract class FNGpsParser {

    public abstract ArrayList<GpsParserData> getGpsData();

}
