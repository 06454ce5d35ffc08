/*
 * Formats a timestamp relative to the current clock for display, choosing the format by the
 * absolute gap: under a minute, under an hour, under 24 hours, or longer.
 */
package im.kuaipai.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {

    public static String computeTimeDiff(long srcTime, boolean showSpecificTime) {
        return computeTimeDiff(srcTime, showSpecificTime, false);
    }

    /**
     * Gaps are absolute, so a future time is treated like a past one. "One day" is a rolling 24
     * hours, not the calendar day: a post from 23:00 yesterday seen at 09:00 still shows a clock
     * time.
     */
    public static String computeTimeDiff(long srcTime, boolean showSpecificTime, boolean is24Hour) {
        long current = System.currentTimeMillis();
        if(isInOneDay(srcTime, current)) {
            if(isInOneHour(srcTime, current)) {
                if(isCloseEnough(srcTime, current)) {
                    return "刚刚";
                } else {
                    // Whole minutes, rounded down: a 150,000 ms gap gives "2分钟前" (2 minutes ago).
                    return Math.abs(current - srcTime)/(60*1000) + "分钟前";
                }
            } else {
                // The 12-hour "hh:mm" carries no AM/PM marker, so 15:30 shows as 03:30.
                return is24Hour ? new SimpleDateFormat("HH:mm",  Locale.getDefault()).format(new Date(srcTime)) :
                        new SimpleDateFormat("hh:mm",  Locale.getDefault()).format(new Date(srcTime));
            }
        } else if (!showSpecificTime) {
            return new SimpleDateFormat("MM月dd日",  Locale.getDefault()).format(new Date(srcTime));
        } else {
            return DateUtil.formatMDHM(new Date(srcTime));
        }
    }

    private static boolean isCloseEnough(long srcTime, long current) {
        return Math.abs(srcTime-current) < 60*1000;
    }

    private static boolean isInOneHour(long srcTime, long current) {
        return Math.abs(srcTime - current) < 60 * 60 * 1000;
    }

    private static boolean isInOneDay(long srcTime, long current) {
        return Math.abs(srcTime - current) < 24 * 60 * 60 * 1000;
    }
}
