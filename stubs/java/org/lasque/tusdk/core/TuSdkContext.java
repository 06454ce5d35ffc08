// Stand-in for TuSDK's TuSdkContext: the context given to TuSdk.init, and strings looked up by name in it.
package org.lasque.tusdk.core;

import android.content.Context;

public class TuSdkContext {

    static Context context;

    public static Context context() {
        return context;
    }

    /**
     * The app's string resource named key, or key itself when there is none.
     */
    public static String getString(String key) {
        if (context == null) {
            return key;
        }
        int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
        return id == 0 ? key : context.getString(id);
    }
}
