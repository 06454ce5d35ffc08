// Stand-in for TuSDK's FilterManager: told to its delegate once the filters are ready.
package org.lasque.tusdk.core.seles.tusdk;

public class FilterManager {

    public interface FilterManagerDelegate {
        void onFilterManagerInited(FilterManager manager);
    }
}
