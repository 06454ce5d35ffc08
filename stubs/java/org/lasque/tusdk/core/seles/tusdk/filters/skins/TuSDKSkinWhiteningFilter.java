// Stand-in for TuSDK's TuSDKSkinWhiteningFilter: skin smoothing, whitening and warmth as a GPUImage group.
package org.lasque.tusdk.core.seles.tusdk.filters.skins;

import android.graphics.Bitmap;

import jp.co.cyberagent.android.gpuimage.GPUImageBilateralFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageWhiteBalanceFilter;

import org.lasque.tusdk.core.seles.filters.SelesFilter;

/**
 * A GPUImage group that smooths (bilateral blur), whitens (brightness) and warms the skin (white balance at
 * skinColor kelvin; 5000 is neutral).
 */
public class TuSDKSkinWhiteningFilter extends SelesFilter {

    private float smoothing;
    private float whitening;
    private float skinColor = 5000f;

    /** 0..1 */
    public void setSmoothing(float smoothing) {
        this.smoothing = Math.min(Math.max(smoothing, 0f), 1f);
    }

    /** 0..1 */
    public void setWhitening(float whitening) {
        this.whitening = whitening;
    }

    public void setSkinColor(float skinColor) {
        this.skinColor = skinColor;
    }

    @Override
    protected GPUImageFilter createFilter(Bitmap image) {
        GPUImageFilterGroup group = new GPUImageFilterGroup();
        group.addFilter(new GPUImageBilateralFilter(1f + 7f * (1f - smoothing)));
        group.addFilter(new GPUImageBrightnessFilter(0.2f * whitening));
        group.addFilter(new GPUImageWhiteBalanceFilter(skinColor, 0f));
        return group;
    }
}
