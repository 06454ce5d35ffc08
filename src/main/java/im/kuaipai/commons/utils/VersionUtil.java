package im.kuaipai.commons.utils;

import android.content.Context;

import com.belvinor.flying.system.tool.PackageTool;

/**
 * App version name and dotted version comparison.
 */
public class VersionUtil {

    public static String getAppVersion(Context context) {
        return PackageTool.getCurrentAppVersionName(context);
    }

    /**
     * Compares dotted versions part by part as numbers: below 0 when a is older than b, 0 when
     * equal, above 0 when newer. A missing part counts as 0; a null version is the oldest.
     */
    public static int compareVersion(String a, String b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        String[] pa = a.trim().split("\\.");
        String[] pb = b.trim().split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int va = i < pa.length ? parse(pa[i]) : 0;
            int vb = i < pb.length ? parse(pb[i]) : 0;
            if (va != vb) {
                return va < vb ? -1 : 1;
            }
        }
        return 0;
    }

    private static int parse(String part) {
        int value = 0;
        for (int i = 0; i < part.length() && Character.isDigit(part.charAt(i)); i++) {
            value = value * 10 + (part.charAt(i) - '0');
        }
        return value;
    }
}
