/*
 * Formats distances and addresses between a place and the user's current location. getLocation
 * converts the app's stored location from GCJ-02 to WGS-84 with GeoTool, with latitude at index 0
 * and longitude at 1. The distance helpers use it and treat a zero coordinate as having no
 * location. The other helpers join BiuLocation name fields into display text, parse and print
 * coordinates, and build an Address DTO.
 */
package im.kuaipai.util;

import com.belvinor.flying.gps.tool.GeoTool;
import com.belvinor.flying.log.Logger;
import com.belvinor.flying.top.util.StringUtil;
import com.belvinor.live.top.dto.address.Address;

import im.kuaipai.app.KuaipaiApp;
import im.kuaipai.service.location.BiuLocation;

public class LocationUtil {

    private final static Logger logger = Logger.getInstance(LocationUtil.class.getName());

    public static int getDistanceFromMe(double lng, double lat) {
        double[] wgs84 = getLocation();
        if (wgs84[0] == 0 || wgs84[1] == 0)
            return 0;
        // Index 1 is longitude and index 0 latitude, matching the (lng, lat) order of the first
        // pair.
        return (int) GeoTool.simpleDistance(lng, lat, wgs84[1], wgs84[0]);
    }

    /**
     * Returns "" without a location. Otherwise it gives "离你" (from you) plus whole metres under
     * 3000, or kilometres with one truncated decimal: 3456 gives 3.4公里, 5020 gives 5公里.
     */
    public static String getDisTextFromMe(double lng, double lat) {
        StringBuilder address = new StringBuilder();
        double[] wgs84 = getLocation();
        if (wgs84[0] == 0 || wgs84[1] == 0)
            return "";
        int dis = (int) GeoTool.simpleDistance(lng, lat, wgs84[1], wgs84[0]);
        address.append("离你");

        if (dis < 3000) {
            address.append(dis + "米");
        } else if (dis >= 3000) {
            int kilometer = dis / 1000;
            int mod = (dis - kilometer * 1000) / 100;
            if (mod == 0) {
                address.append(kilometer);
            } else {
                address.append(kilometer);
                address.append(".");
                address.append(mod);
            }
            address.append("公里");
        }
        return address.toString();
    }

    /**
     * With both locations, it gives an optional distance in the same metre and kilometre format
     * followed by "/", then the province only when it differs from mine, then city, district and
     * street. With only loc, it gives province, city and district, with no distance. Without loc,
     * it gives an empty string.
     */
    public static String getConversionGeoInfo(BiuLocation loc, BiuLocation myLoc, boolean withDistance) {
        StringBuilder address = new StringBuilder();

        if (myLoc != null && loc != null) {
            if (withDistance) {
                int distance = (int) GeoTool
                        .simpleDistance(loc.getLongitude(), loc.getLatitude(),
                                myLoc.getLongitude(), myLoc.getLatitude());
                if (distance < 3000) {
                    address.append(distance + "米");
                } else if (distance >= 3000) {
                    int kilometer = distance / 1000;
                    int mod = (distance - kilometer * 1000) / 100;
                    if (mod == 0) {
                        address.append(kilometer);
                    } else {
                        address.append(kilometer);
                        address.append(".");
                        address.append(mod);
                    }
                    address.append("公里");
                }
                address.append("/");
            }

            if (loc.getProvinceName() != null && !loc.getProvinceName().equals(myLoc.getProvinceName())) {
                address.append(StringUtil.trimToEmpty(loc.getProvinceName()));
            }
            address.append(StringUtil.trimToEmpty(loc.getCityName()));
            address.append(StringUtil.trimToEmpty(loc.getDistrictName()));
            address.append(StringUtil.trimToEmpty(loc.getStreetName()));

        } else if (loc != null) {
            address.append(StringUtil.trimToEmpty(loc.getProvinceName()));
            address.append(StringUtil.trimToEmpty(loc.getCityName()));
            address.append(StringUtil.trimToEmpty(loc.getDistrictName()));
        }
        return address.toString();
    }

    /**
     * Joins province and city with a full-width comma; missing names become empty, and a null loc
     * gives null.
     */
    public static String getAddress(BiuLocation loc) {
        String address = null;
        if (loc != null) {
            StringBuilder buf = new StringBuilder();
            buf.append(StringUtil.trimToEmpty(loc.getProvinceName()));
            buf.append("，").append(StringUtil.trimToEmpty(loc.getCityName()));
            address = buf.toString();
        }
        return address;
    }

    /**
     * Builds the same province，city text as getAddress.
     */
    public static String getProvinceAndCity(BiuLocation loc) {
        String address = null;
        if (loc != null) {
            StringBuilder buf = new StringBuilder();
            buf.append(StringUtil.trimToEmpty(loc.getProvinceName()));
            buf.append("，").append(StringUtil.trimToEmpty(loc.getCityName()));
            address = buf.toString();
        }
        return address;

    }

    /**
     * Blank or unparseable text gives 0, the same value the distance helpers read as having no
     * location.
     */
    public static double transToDouble(String latorlng) {
        double result = 0;
        if (!StringUtil.isBlank(latorlng)) {
            try {
                result = Double.valueOf(latorlng);
            } catch (Exception e) {
            }
        }
        return result;
    }

    public static String transToStr(double latorlng) {
        return latorlng + "";
    }

    /**
     * Without a stored location the array stays {0, 0}.
     */
    public static double[] getLocation() {
        BiuLocation bloc = KuaipaiApp.instance().getLocation();
        double[] result = new double[2];
        if (bloc != null) {
            result = GeoTool.gcj2wgs(bloc.getLatitude(), bloc.getLongitude());
        }
        return result;
    }

    /**
     * Always returns a new Address; with a null location its fields keep their defaults.
     * Coordinates are converted to WGS-84, while the city name is copied as is.
     */
    public static Address locationToAddress(BiuLocation location) {
        final Address address = new Address();
        if (location != null) {

            final double[] loc = GeoTool.gcj2wgs(location.getLatitude(), location.getLongitude());
            address.setLat(loc[0]);
            address.setLng(loc[1]);
            address.setCity(location.getCityName());
            logger.d("[locationToAddress]lat=" + address.getLat() + ",lng=" + address.getLng() + ",city=" + location.getCityName());
        }
        return address;
    }
}
