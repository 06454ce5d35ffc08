// Stand-in for the support RenderScript context (not served): plain Java, so there is nothing to set up or wait for.
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {

    public static RenderScript create(Context context) {
        return new RenderScript();
    }

    public void finish() {
    }

    public void destroy() {
    }
}
