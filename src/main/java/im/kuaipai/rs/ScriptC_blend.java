package im.kuaipai.rs;

import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;

/**
 * The app's blend script, in plain Java: each kernel combines an input pixel with the pixel at the
 * same place in gBlend (the same size as the input) and writes the output pixel. The blend layer's
 * alpha says how much of the blended colour replaces the input; the input keeps its alpha.
 */
public class ScriptC_blend {

    private Allocation gBlend;

    public ScriptC_blend(RenderScript rs) {
    }

    /** Frees the script; the plain Java kernels hold nothing native. */
    public void destroy() {
    }

    public void set_gBlend(Allocation blend) {
        gBlend = blend;
    }

    /**
     * Overlay: dark input channels multiply with the blend, light ones screen with it.
     */
    public void forEach_overlay(Allocation in, Allocation out) {
        forEach(in, out, true);
    }

    /**
     * Difference: the absolute difference of the input and blend channels.
     */
    public void forEach_difference(Allocation in, Allocation out) {
        forEach(in, out, false);
    }

    private void forEach(Allocation in, Allocation out, boolean overlay) {
        int[] src = in.getPixels();
        int[] blend = gBlend.getPixels();
        int[] dst = out.getPixels();
        for (int i = 0; i < src.length; i++) {
            int s = src[i];
            int b = blend[i];
            int alpha = b >>> 24;
            int result = s & 0xff000000;
            for (int shift = 0; shift <= 16; shift += 8) {
                int base = (s >> shift) & 0xff;
                int layer = (b >> shift) & 0xff;
                int mixed = overlay
                        ? (base < 128 ? 2 * base * layer / 255 : 255 - 2 * (255 - base) * (255 - layer) / 255)
                        : Math.abs(base - layer);
                result |= ((base * (255 - alpha) + mixed * alpha) / 255) << shift;
            }
            dst[i] = result;
        }
    }
}
