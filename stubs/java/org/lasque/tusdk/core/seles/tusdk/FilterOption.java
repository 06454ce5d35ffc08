// Stand-in for TuSDK's FilterOption: a filter named by code and tuned by args, done with GPUImage filters.
package org.lasque.tusdk.core.seles.tusdk;

import android.graphics.Bitmap;

import jp.co.cyberagent.android.gpuimage.GPUImageBilateralFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageColorMatrixFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageHueFilter;

import org.lasque.tusdk.core.seles.filters.SelesFilter;
import org.lasque.tusdk.core.seles.sources.SelesOutInput;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * A filter named by code and tuned by args, done with GPUImage filters: each named look is a colour matrix
 * (mono, sepia, warm or cool), mixed in by "mixied" (0..1); "hue" (0..1 of a turn) turns the hue and
 * "smoothing" (0..1) smooths the skin.
 */
public class FilterOption {

    // Colour matrices, one row of (r, g, b, a) weights per output channel.
    private static final float[] MONO = {0.299f, 0.587f, 0.114f, 0f, 0.299f, 0.587f, 0.114f, 0f,
            0.299f, 0.587f, 0.114f, 0f, 0f, 0f, 0f, 1f};
    private static final float[] SEPIA = {0.393f, 0.769f, 0.189f, 0f, 0.349f, 0.686f, 0.168f, 0f,
            0.272f, 0.534f, 0.131f, 0f, 0f, 0f, 0f, 1f};
    private static final float[] WARM = {1.1f, 0f, 0f, 0f, 0f, 1.02f, 0f, 0f, 0f, 0f, 0.85f, 0f, 0f, 0f, 0f, 1f};
    private static final float[] COOL = {0.9f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1.1f, 0f, 0f, 0f, 0f, 1f};
    private static final Map<String, float[]> LOOKS = new HashMap<String, float[]>();

    static {
        for (String code : new String[]{"Noir", "SkinNoir"}) {
            LOOKS.put(code, MONO);
        }
        for (String code : new String[]{"Nostalgic", "Vintage", "Harmony"}) {
            LOOKS.put(code, SEPIA);
        }
        for (String code : new String[]{"Lightup", "Cheerful", "SkinSugar", "Abao", "Summersunshine", "Newborn"}) {
            LOOKS.put(code, WARM);
        }
        for (String code : new String[]{"Clear", "Relaxed", "Artistic", "Morning", "Freshmorning"}) {
            LOOKS.put(code, COOL);
        }
    }

    public String code;
    public long id;
    public boolean canDefinition;
    public boolean isInternal;
    public ArrayList<String> internalTextures;
    public Hashtable<String, String> args;

    public SelesOutInput getFilter() {
        final Hashtable<String, String> values = args != null ? args : new Hashtable<String, String>();
        final float[] look = code != null ? LOOKS.get(code) : null;
        return new SelesFilter() {
            @Override
            protected GPUImageFilter createFilter(Bitmap image) {
                GPUImageFilterGroup group = new GPUImageFilterGroup();
                float smoothing = number(values, "smoothing", 0f);
                if (smoothing > 0f) {
                    group.addFilter(new GPUImageBilateralFilter(1f + 7f * (1f - smoothing)));
                }
                if (values.containsKey("hue")) {
                    group.addFilter(new GPUImageHueFilter(360f * number(values, "hue", 0f)));
                }
                if (look != null) {
                    group.addFilter(new GPUImageColorMatrixFilter(number(values, "mixied", 1f), look));
                }
                if (group.getFilters().isEmpty()) {
                    group.addFilter(new GPUImageFilter());
                }
                return group;
            }
        };
    }

    private static float number(Hashtable<String, String> values, String key, float fallback) {
        try {
            return values.containsKey(key) ? Float.parseFloat(values.get(key)) : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
