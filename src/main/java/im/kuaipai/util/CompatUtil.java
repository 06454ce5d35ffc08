/*
 * Two unrelated device probes. getNetworkType reads the active network from ConnectivityManager.
 * getMaxTextureSize sets up a temporary EGL display, a GLES 2 context and a pbuffer, makes them
 * current just long enough to query GLES20, then tears them down.
 */
package im.kuaipai.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

public class CompatUtil {

    public static final int NETWORK_NONE = -1;
    public static final int NETWORK_MOBILE = 0;
    public static final int NETWORK_WIFI = 1;

    /**
     * 1 on Wi-Fi, 0 on any other connected network (mobile data), -1 without a connection.
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated the same as having no active network.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NETWORK_NONE;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? NETWORK_WIFI : NETWORK_MOBILE;
    }

    /**
     * GL_MAX_TEXTURE_SIZE from a throwaway GLES 2 context; 2048 when no context can be made.
     */
    public static int getMaxTextureSize() {
        // This default is what the method returns from every path where the GL query is never
        // reached or yields nothing usable.
        int maxSize = 2048;
        EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (display == null || display == EGL14.EGL_NO_DISPLAY) {
            return maxSize;
        }
        int[] version = new int[2];
        // eglInitialize writes the EGL major version into version[0] and the minor into
        // version[1]. When it fails, the method returns before the try, so eglTerminate is never
        // called on a display that was not initialized.
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
            return maxSize;
        }
        try {
            // No window exists, so the config must support both GLES 2 rendering and pbuffer
            // surfaces.
            int[] configAttribs = {EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE};
            EGLConfig[] configs = new EGLConfig[1];
            int[] numConfigs = new int[1];
            // Only one config is requested. A zero count means no config matched, and the default
            // is kept.
            if (!EGL14.eglChooseConfig(display, configAttribs, 0, configs, 0, 1, numConfigs, 0)
                    || numConfigs[0] == 0 || configs[0] == null) {
                return maxSize;
            }
            EGLContext context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                    new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
            // A 1x1 pbuffer is enough, because glGetIntegerv needs a current context and a context
            // needs a surface to be made current.
            EGLSurface surface = EGL14.eglCreatePbufferSurface(display, configs[0],
                    new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
            if (context != null && surface != null && EGL14.eglMakeCurrent(display, surface, surface, context)) {
                int[] size = new int[1];
                GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, size, 0);
                // If the query fails, size[0] stays at its initial 0, so the check keeps 2048.
                if (size[0] > 0) {
                    maxSize = size[0];
                }
                // The context is released from this thread before the surface and context are
                // destroyed below.
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            }
            if (surface != null) {
                EGL14.eglDestroySurface(display, surface);
            }
            if (context != null) {
                EGL14.eglDestroyContext(display, context);
            }
        } finally {
            // The finally block also terminates the display when the method returns early because
            // no config matched.
            EGL14.eglTerminate(display);
        }
        return maxSize;
    }
}
