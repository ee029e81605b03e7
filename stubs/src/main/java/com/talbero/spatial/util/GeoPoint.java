package com.talbero.spatial.util;

import java.io.Serializable;

/** Stand-in for the host platform's geodetic point (latitude and longitude in degrees): only what this module calls. */
public class GeoPoint implements Serializable {

    private final double _latitude;
    private final double _longitude;

    /** Creates the point at the given latitude and longitude. */
    public GeoPoint(final double inLatitude, final double inLongitude) {
        _latitude = inLatitude;
        _longitude = inLongitude;
    }

    /** @return the latitude */
    public double getLatitude() {
        return _latitude;
    }

    /** @return the longitude */
    public double getLongitude() {
        return _longitude;
    }

    @Override
    public String toString() {
        return "(" + _latitude + ", " + _longitude + ")";
    }
}
