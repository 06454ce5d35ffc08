package im.kuaipai.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    public static final String YYYYMMDD_FORMAT = "yyyy-MM-dd";

    /**
     * A compact stamp that is safe inside a file name, e.g. "20160312_142305".
     */
    public static String format(Date date) {
        return format(date, "yyyyMMdd_HHmmss");
    }

    public static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /**
     * Month, day and 24-hour time, e.g. "03月12日 14:23".
     */
    public static String formatMDHM(Date date) {
        return format(date, "MM月dd日 HH:mm");
    }
}
