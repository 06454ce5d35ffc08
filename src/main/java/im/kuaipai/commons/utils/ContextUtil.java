/*
 * Static holder for the application Context; getAppContext returns null until setAppContext has
 * been called.
 */
package im.kuaipai.commons.utils;

import android.content.Context;

public class ContextUtil {

    private static Context mContext;

    public static void setAppContext(Context context) {
        mContext = context;
    }

    public static Context getAppContext() {
        return mContext;
    }

}
