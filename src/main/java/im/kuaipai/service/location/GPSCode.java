package im.kuaipai.service.location;

/**
 * Turns decimal degrees into a "deg/1,min/1,millisec/1000," string. The sign is dropped, so the
 * hemisphere comes from latitudeRef or longitudeRef.
 */
public class GPSCode {

    private static StringBuilder sb = new StringBuilder(20);

    public static String latitudeRef(double latitude) {
        return latitude < 0.0d ? "S" : "N";
    }

    public static String longitudeRef(double longitude) {
        return longitude < 0.0d ? "W" : "E";
    }

    /**
     * Example: 39.9042 gives 39 degrees, minutes of about 54.252 truncated to 54, and seconds of
     * about 15.12 times 1000, so the result is about "39/1,54/1,15120/1000,". Synchronized because
     * the static builder is shared.
     */
    public static final synchronized String convert(double coord2) {
        double mod = Math.abs(coord2);
        int degrees = (int) mod;
        double minutesFraction = mod * 60.0 - degrees * 60.0;
        int minutes = (int) minutesFraction;
        int seconds = (int) (1000.0 * (minutesFraction * 60.0 - minutes * 60.0));

        sb.setLength(0);
        sb.append(degrees);
        sb.append("/1,");
        sb.append(minutes);
        sb.append("/1,");
        sb.append(seconds);
        sb.append("/1000,");

        return sb.toString();
    }

}
