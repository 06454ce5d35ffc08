// Stand-in for TuSDK's TuSDKSelectiveFilter: sharp inside a circle, its second input (blurred) outside.
package org.lasque.tusdk.core.seles.tusdk.filters.base;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageTwoInputFilter;
import jp.co.cyberagent.android.gpuimage.Rotation;

import org.lasque.tusdk.core.seles.filters.SelesFilter;

/**
 * Keeps the image sharp inside a circle round center and shows its second input (a blurred copy) outside, over
 * a soft edge of width selective; all in 0..1 image units.
 */
public class TuSDKSelectiveFilter extends SelesFilter {

    private static final String SHADER = ""
            + "varying highp vec2 textureCoordinate;\n"
            + "varying highp vec2 textureCoordinate2;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D inputImageTexture2;\n"
            + "uniform highp vec2 center;\n"
            + "uniform highp float radius;\n"
            + "uniform highp float selective;\n"
            + "void main() {\n"
            + "    lowp vec4 sharp = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    lowp vec4 blurred = texture2D(inputImageTexture2, textureCoordinate2);\n"
            + "    highp float outside = smoothstep(radius, radius + selective, distance(textureCoordinate, center));\n"
            + "    gl_FragColor = mix(sharp, blurred, outside);\n"
            + "}";

    private float radius = 0.25f;
    private float selective = 0.1f;
    private PointF center = new PointF(0.5f, 0.5f);

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public void setSelective(float selective) {
        this.selective = selective;
    }

    public void setCenter(PointF center) {
        this.center = center;
    }

    @Override
    protected GPUImageFilter createFilter(Bitmap image) {
        GPUImageTwoInputFilter filter = new GPUImageTwoInputFilter(SHADER) {
            @Override
            public void onInitialized() {
                super.onInitialized();
                setPoint(GLES20.glGetUniformLocation(getProgram(), "center"), center);
                setFloat(GLES20.glGetUniformLocation(getProgram(), "radius"), radius);
                setFloat(GLES20.glGetUniformLocation(getProgram(), "selective"), selective);
            }
        };
        // Read the second input the same way up as the image, which is drawn flipped for reading back.
        filter.setRotation(Rotation.NORMAL, false, true);
        filter.setBitmap(secondInput != null ? secondInput : image);
        return filter;
    }
}
