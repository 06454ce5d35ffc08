// Stand-in for TuSDK's filter base class (SelesFilter): a filter done by a GPUImage filter.
package org.lasque.tusdk.core.seles.filters;

import android.graphics.Bitmap;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

import org.lasque.tusdk.core.TuSdkContext;
import org.lasque.tusdk.core.seles.sources.SelesOutInput;

/**
 * Each filter is a GPUImage filter run over the image; its output may feed the second input of a target filter.
 */
public abstract class SelesFilter implements SelesOutInput {

    private SelesFilter target;
    /** What another filter's output gave this filter's second input, or null. */
    protected Bitmap secondInput;

    /**
     * The GPUImage filter that does this filter's work on image.
     */
    protected abstract GPUImageFilter createFilter(Bitmap image);

    /**
     * Only a target's second input (location 1) is fed; its first input is the image it is run on.
     */
    public void addTarget(SelesFilter target, int location) {
        this.target = target;
    }

    @Override
    public Bitmap imageByFilteringImage(Bitmap image) {
        GPUImage gpuImage = new GPUImage(TuSdkContext.context());
        gpuImage.setFilter(createFilter(image));
        Bitmap result = gpuImage.getBitmapWithFilterApplied(image);
        if (target != null) {
            target.secondInput = result;
        }
        return result;
    }
}
