// Stand-in for TuSDK's TuSdk entry point: keeps the context its filters run with; the filters are ready at once.
package org.lasque.tusdk.core;

import android.content.Context;

import org.lasque.tusdk.core.seles.tusdk.FilterManager;

public class TuSdk {

    public static void init(Context context, String appKey) {
        TuSdkContext.context = context.getApplicationContext();
    }

    public static void checkFilterManager(FilterManager.FilterManagerDelegate delegate) {
        delegate.onFilterManagerInited(new FilterManager());
    }
}
