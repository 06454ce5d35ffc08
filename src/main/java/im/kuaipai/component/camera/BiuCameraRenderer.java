/*
 * Gives the camera a texture to draw into and paints each camera frame on screen. onSurfaceCreated
 * runs on the GL thread. It builds an external texture and the shader program, wraps the texture
 * in a SurfaceTexture and hands that to the observer. After that, each frame the camera delivers
 * calls onFrameAvailable, which asks the view for one draw. onDrawFrame then latches that frame
 * and draws it as a full-screen quad. The GL-thread callbacks share textureId, program and
 * surfaceTexture. isFrontCamera is written through init and read at every draw. setObserver must
 * be called before the surface is created, or the first SurfaceTexture reaches nobody.
 */
package im.kuaipai.component.camera;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the camera preview of a BiuCameraView. It makes an external (OES) texture and a
 * SurfaceTexture on it, hands the SurfaceTexture to the observer, which points the camera at it,
 * and draws each new frame on request; the front camera's frames are mirrored.
 */
public class BiuCameraRenderer implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {

    /**
     * Each x is multiplied by uMirror, which is 1 or -1. With -1 the corner at x=-1 moves to x=1,
     * so the whole picture flips left to right. Texture coordinates go through the
     * SurfaceTexture's matrix, which carries the frame's orientation and crop.
     */
    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTexCoord;\n" +
            "uniform mat4 uTexMatrix;\n" +
            "uniform float uMirror;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "  gl_Position = vec4(aPosition.x * uMirror, aPosition.yzw);\n" +
            "  vTexCoord = (uTexMatrix * aTexCoord).xy;\n" +
            "}\n";

    /**
     * The extension line must come first. A samplerExternalOES is needed to read an external
     * texture, because a plain sampler2D cannot sample one.
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "  gl_FragColor = texture2D(sTexture, vTexCoord);\n" +
            "}\n";

    /**
     * The four corners of clip space as (x, y) pairs in triangle-strip order: bottom-left,
     * bottom-right, top-left, top-right. They make two triangles that cover the whole surface.
     */
    private static final float[] VERTICES = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    /**
     * Texture corners in the same order as VERTICES, so pair n of one array belongs to pair n of
     * the other.
     */
    private static final float[] TEX_COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    private final BiuCameraView view;
    /**
     * The buffers are direct and in native byte order because glVertexAttribPointer reads them as
     * native memory.
     */
    private final FloatBuffer vertexBuffer = floatBuffer(VERTICES);
    private final FloatBuffer texCoordBuffer = floatBuffer(TEX_COORDS);
    /**
     * Overwritten by getTransformMatrix on every draw.
     */
    private final float[] texMatrix = new float[16];

    private Observer observer;
    private SurfaceTexture surfaceTexture;
    private int textureId;
    private int program;
    /**
     * Volatile because init may run on another thread while onDrawFrame reads the flag on the GL
     * thread.
     */
    private volatile boolean isFrontCamera;

    public BiuCameraRenderer(BiuCameraView view) {
        this.view = view;
    }

    /**
     * Only stores the mirror flag; the next onDrawFrame picks it up.
     */
    public void init(boolean isFrontCamera) {
        this.isFrontCamera = isFrontCamera;
    }

    public void setObserver(Observer observer) {
        this.observer = observer;
    }

    /**
     * Called on the GL thread each time an EGL context is created, including after a lost context.
     * Old texture and program names are then invalid, so everything is built again.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        // Linear filtering and clamped edges. External textures have no mipmaps, so the min filter
        // must not be a mipmap mode.
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // The result is 0 if a shader fails to compile or link; onDrawFrame then draws only black.
        program = createProgram();

        // The previous SurfaceTexture belongs to a texture of the old context, so it is released
        // before it is replaced.
        if (surfaceTexture != null) {
            surfaceTexture.release();
        }
        surfaceTexture = new SurfaceTexture(textureId);
        surfaceTexture.setOnFrameAvailableListener(this);
        // The observer gets the new SurfaceTexture on every context creation, so the camera can be
        // pointed at it again.
        if (observer != null) {
            observer.onSurfaceTextureCreated(surfaceTexture);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // The viewport follows the surface size. The observer gets the same SurfaceTexture again
        // so it can react to the new size.
        GLES20.glViewport(0, 0, width, height);
        if (observer != null) {
            observer.onSurfaceTextureChanged(surfaceTexture);
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // The clear comes first, so the screen is black while no texture or program exists.
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (surfaceTexture == null || program == 0) {
            return;
        }
        // updateTexImage latches the newest camera frame and needs the GL context current, as it
        // is in onDrawFrame. The matrix is read after it because the matrix belongs to the latched
        // frame.
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(texMatrix);

        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sTexture"), 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix, 0);
        // -1 mirrors the front camera's picture; 1 leaves the back camera's picture as it is.
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uMirror"), isFrontCamera ? -1f : 1f);

        int position = GLES20.glGetAttribLocation(program, "aPosition");
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);

        // Four strip vertices make the two triangles of the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        // The attribute arrays are turned off again so their state does not carry into other
        // drawing on this context.
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // The view renders only when dirty, so each camera frame asks for one draw.
        view.requestRender();
    }

    /**
     * Returns 0 when either shader fails or the link fails; the caller treats 0 as "no program".
     */
    private static int createProgram() {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
        if (vertexShader == 0 || fragmentShader == 0) {
            return 0;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        if (linked[0] == 0) {
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    /**
     * Returns 0 and deletes the shader when it fails to compile.
     */
    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    /**
     * Four bytes per float, so 8 floats take 32 bytes. The position is reset to 0 after put so GL
     * reads from the first value.
     */
    private static FloatBuffer floatBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    /**
     * Both callbacks come from onSurfaceCreated and onSurfaceChanged, so they run on the GL
     * thread.
     */
    public interface Observer {
        void onSurfaceTextureCreated(SurfaceTexture surfaceTexture);

        void onSurfaceTextureChanged(SurfaceTexture surfaceTexture);
    }
}
