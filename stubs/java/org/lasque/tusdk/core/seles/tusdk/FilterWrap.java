// Stand-in for TuSDK's FilterWrap: runs the filter of a FilterOption over an image.
package org.lasque.tusdk.core.seles.tusdk;

import android.graphics.Bitmap;

public class FilterWrap {

    private final FilterOption option;

    private FilterWrap(FilterOption option) {
        this.option = option;
    }

    public static FilterWrap creat(FilterOption option) {
        return new FilterWrap(option);
    }

    public Bitmap process(Bitmap image) {
        return option.getFilter().imageByFilteringImage(image);
    }
}
