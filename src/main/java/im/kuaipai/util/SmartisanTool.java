/*
 * Checks Build.BRAND against one brand string, and Build.MODEL against two model codes, ignoring
 * case.
 */
package im.kuaipai.util;

import android.os.Build;
import android.text.TextUtils;

public class SmartisanTool {

    public static boolean isSmartisan(){
        return Build.BRAND.equalsIgnoreCase("Smartisan");
    }

    public static boolean isSmartisanT1(){
        String model = Build.MODEL;
        // An empty model is rejected before the brand and model comparisons.
        return !TextUtils.isEmpty(model) && isSmartisan()&&model.equalsIgnoreCase("SM701");
    }
    public static boolean isSmartisanJG(){
        String model = Build.MODEL;
        return !TextUtils.isEmpty(model) && isSmartisan()&&model.equalsIgnoreCase("YQ601");
    }
}
