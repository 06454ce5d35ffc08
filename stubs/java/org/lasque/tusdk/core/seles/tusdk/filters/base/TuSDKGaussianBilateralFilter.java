// Stand-in for TuSDK's TuSDKGaussianBilateralFilter: GPUImage's bilateral blur, its samples blurSize pixels apart.
package org.lasque.tusdk.core.seles.tusdk.filters.base;

import android.graphics.Bitmap;

import jp.co.cyberagent.android.gpuimage.GPUImageBilateralFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

import org.lasque.tusdk.core.seles.filters.SelesFilter;

public class TuSDKGaussianBilateralFilter extends SelesFilter {

    private float blurSize = 1f;
    private float distanceNormalizationFactor = 8f;

    public void setBlurSize(float blurSize) {
        this.blurSize = blurSize;
    }

    /**
     * Lower values blur across more of the colour edges; 0 blurs across all of them.
     */
    public void setDistanceNormalizationFactor(float factor) {
        this.distanceNormalizationFactor = factor;
    }

    @Override
    protected GPUImageFilter createFilter(Bitmap image) {
        final float spacing = blurSize > 0f ? blurSize : 1f;
        return new GPUImageBilateralFilter(distanceNormalizationFactor) {
            @Override
            public void onOutputSizeChanged(int width, int height) {
                // The filter steps one texel of this size between samples.
                super.onOutputSizeChanged(Math.max(1, Math.round(width / spacing)),
                        Math.max(1, Math.round(height / spacing)));
            }
        };
    }
}
