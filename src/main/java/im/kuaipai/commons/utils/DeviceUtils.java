/*
 * Identifies phone models by exact or prefix matches on Build.MODEL.
 */
package im.kuaipai.commons.utils;

import android.os.Build;

/**
 * Description below 该类主要提供常见的Utils工具类,方便统一处理设备差异
 */
public class DeviceUtils {

    /**
     * 判断是否是魅族M9手机
     */
    public static boolean isMeizuM9Phone() {
        String model = Build.MODEL;
        if (model != null && model.equals("M9")) {
            return true;
        }
        return false;
    }

    public static boolean isMISeries() {
        String model = Build.MODEL;
        // The prefix includes a space, so a model "MI 4" matches while "MIX" does not.
        if (model != null && model.startsWith("MI ")) {
            return true;
        }
        return false;
    }

}
