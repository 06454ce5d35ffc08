// Stand-in for TuSDK's TuSDKApertureFilter: a chain of filters from the initial ones to the terminal one.
package org.lasque.tusdk.core.seles.tusdk.filters.blurs;

import android.graphics.Bitmap;

import org.lasque.tusdk.core.seles.filters.SelesFilter;
import org.lasque.tusdk.core.seles.sources.SelesOutInput;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A chain of filters run in the order added, from initial filters to the terminal one.
 */
public class TuSDKApertureFilter implements SelesOutInput {

    private final List<SelesFilter> filters = new ArrayList<SelesFilter>();
    private List<SelesFilter> initialFilters = new ArrayList<SelesFilter>();
    private SelesFilter terminalFilter;

    public void addFilter(SelesFilter filter) {
        filters.add(filter);
    }

    public void setInitialFilters(SelesFilter... initial) {
        initialFilters = Arrays.asList(initial);
    }

    public void setTerminalFilter(SelesFilter terminal) {
        terminalFilter = terminal;
    }

    /**
     * Each initial filter reads the image, any other the output of the filter before it; the terminal
     * filter's output is the result.
     */
    @Override
    public Bitmap imageByFilteringImage(Bitmap image) {
        Bitmap last = image;
        for (SelesFilter filter : filters) {
            last = filter.imageByFilteringImage(initialFilters.contains(filter) ? image : last);
            if (filter == terminalFilter) {
                break;
            }
        }
        return last;
    }
}
