/*
 * Pure static coordinate math, with no shared state. gcj2wgs computes a latitude and longitude
 * offset from two polynomial-and-sine series, scales those offsets into degrees and subtracts
 * them, while positions outside a fixed box are passed through unchanged. simpleDistance applies
 * the haversine formula on a sphere of radius EARTH_RADIUS.
 */
package com.belvinor.flying.gps.tool;

/**
 * Coordinate helpers: the GCJ-02 to WGS-84 conversion used for positions read in China, and a
 * great-circle distance.
 */
public class GeoTool {

    /**
     * A and EE appear in gcj2wgs as the radius and the squared eccentricity in the curvature terms
     * that scale the offsets into degrees.
     */
    private static final double A = 6378245.0;
    private static final double EE = 0.00669342162296594323;
    private static final double EARTH_RADIUS = 6371000.0;

    /**
     * Converts a GCJ-02 position to WGS-84 and returns {lat, lng}. Positions outside China are
     * returned unchanged.
     */
    public static double[] gcj2wgs(double lat, double lng) {
        if (outOfChina(lat, lng)) {
            return new double[]{lat, lng};
        }
        // Both series take the position relative to longitude 105 and latitude 35, and they are
        // evaluated at the given position itself.
        double dLat = transformLat(lng - 105.0, lat - 35.0);
        double dLng = transformLng(lng - 105.0, lat - 35.0);
        double radLat = lat / 180.0 * Math.PI;
        double magic = Math.sin(radLat);
        magic = 1 - EE * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        // Divides by the length of one degree along the meridian at this latitude, which depends
        // on sin(lat) through magic.
        dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
        // Divides by the length of one degree along the parallel, which shrinks with cos(lat).
        dLng = (dLng * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new double[]{lat - dLat, lng - dLng};
    }

    /**
     * Distance in metres between two points, each given longitude first.
     */
    public static double simpleDistance(double lng1, double lat1, double lng2, double lat2) {
        double radLat1 = Math.toRadians(lat1);
        double radLat2 = Math.toRadians(lat2);
        double sinLat = Math.sin((radLat2 - radLat1) / 2);
        double sinLng = Math.sin(Math.toRadians(lng2 - lng1) / 2);
        double h = sinLat * sinLat + Math.cos(radLat1) * Math.cos(radLat2) * sinLng * sinLng;
        // The clamp keeps rounding from pushing the asin argument above 1, where it would return
        // NaN. Two points one degree of latitude apart on one meridian give about 111195 m.
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }

    private static boolean outOfChina(double lat, double lng) {
        // A plain rectangle, for example lng 0, lat 51 is outside and comes back unchanged;
        // anything inside the box is shifted even near its edges.
        return lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271;
    }

    /**
     * Here x and y are the offsets from 105 degrees longitude and 35 degrees latitude that gcj2wgs
     * passes in.
     */
    private static double transformLat(double x, double y) {
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    private static double transformLng(double x, double y) {
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        return ret;
    }
}
