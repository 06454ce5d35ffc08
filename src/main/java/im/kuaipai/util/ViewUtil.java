package im.kuaipai.util;

import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.view.Gravity;

public class ViewUtil {
	/**
	 * Vertical black gradient from top (y = 0) to bottom (y = height). percent shifts alpha
	 * between the ends: at 0 the top gets alpha argument 10 and the bottom 90, at 50 both get 50,
	 * at 100 the top gets 90 and the bottom 10.
	 */
	public static Drawable getLinearGradient(final int percent) {
		// The shader is built in resize so it spans the drawable's current height each time its
		// bounds change.
		ShapeDrawable.ShaderFactory sf = new ShapeDrawable.ShaderFactory() {
			@Override
			public Shader resize(int width, int height) {
				return new LinearGradient(0, 0, 0, height,
						ColorUtil.getColorWithAlpha(0xff000000,
								10 + (int) (percent * 0.8)),
						ColorUtil.getColorWithAlpha(0xff000000,
								90 - (int) (percent * 0.8)), Shader.TileMode.REPEAT);
			}
		};

		PaintDrawable pd = new PaintDrawable();
		pd.setShape(new RectShape());
		pd.setShaderFactory(sf);

		return pd;
	}


	/**
	 * 
	 * @param start 底部透明度
	 * @param end  顶部透明度
	 */
	
	public static Drawable getLinearGradient(final int color,
			final int start, final int end) {
		// The top of the gradient takes end and the bottom takes start, as the parameter notes
		// say.
		ShapeDrawable.ShaderFactory sf = new ShapeDrawable.ShaderFactory() {
			@Override
			public Shader resize(int width, int height) {

				
				return new LinearGradient(0, 0, 0, height,
						ColorUtil.getColorWithAlpha(color,
								end),
						ColorUtil.getColorWithAlpha(color,
								start), Shader.TileMode.REPEAT);
			}
		};

		PaintDrawable pd = new PaintDrawable();
		pd.setShape(new RectShape());
		pd.setShaderFactory(sf);

		return pd;
	}

	 /**
     * Make a scrim gradient whose alpha follows a cubic curve.
     *
     * @param baseColor Color at the peak point of the gradient.
     * @param numStops Number of linear gradient points used to approximate the curve (at least 2).
     * @param gravity Gravity of the gradient; its horizontal and vertical parts set the direction.
     * @return Drawable with the gradient.
     */
    public static Drawable makeCubicGradientScrimDrawable(int baseColor, int numStops,
            int gravity) {
        // At least two stops, so numStops - 1 below is never zero.
        numStops = Math.max(numStops, 2);
        PaintDrawable paintDrawable = new PaintDrawable();
        paintDrawable.setShape(new RectShape());

        final int[] stopColors = new int[numStops];

        int red = Color.red(baseColor);
        int green = Color.green(baseColor);
        int blue = Color.blue(baseColor);
        int alpha = Color.alpha(baseColor);

        for (int i = 0; i < numStops; i++) {
            // Opacity rises along a cubic curve from the first to the last stop.
            float x = i * 1f / (numStops - 1);
            // With 3 stops, x is 0, 0.5 and 1, so opacity is 0, 0.125 and 1 times the base alpha.
            float opacity = constrain(0, 1, (float) Math.pow(x, 3));

            stopColors[i] = Color.argb((int) (alpha * opacity), red, green, blue);
        }

        // Calculate gradient start and end locations based on gravity given.
        float x0 = 0, y0 = 0, x1 = 0, y1 = 0;
        // The last stop, at full base alpha, lands on the gravity side: LEFT runs the gradient
        // from x = 1 to x = 0. An axis with no matching gravity keeps 0 at both ends, so the
        // gradient does not vary along it.
        switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.LEFT:
                x0 = 1;
                x1 = 0;
                break;
            case Gravity.RIGHT:
                x0 = 0;
                x1 = 1;
                break;
        }
        switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.TOP:
                y0 = 1;
                y1 = 0;
                break;
            case Gravity.BOTTOM:
                y0 = 0;
                y1 = 1;
                break;
        }
        final float startX = x0, startY = y0, endX = x1, endY = y1;

        paintDrawable.setShaderFactory(new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                return new LinearGradient(
                        startX * width,
                        startY * height,
                        endX * width,
                        endY * height,
                        stopColors,
                        null /* positions equally distributed */,
                        Shader.TileMode.CLAMP);
            }
        });

        return paintDrawable;
    }

	private static float constrain(float min, float max, float v) {
		return v < min ? min : (v > max ? max : v);
	}
	
	public static int getHeight(int mWidth, int mBitmapWidth,int mBitmapHeight) {
		
		// If either dimension is zero, both become 1, so the result is just mWidth.
		if (mBitmapWidth == 0 || mBitmapHeight == 0) {
			mBitmapHeight = 1;
			mBitmapWidth = 1;
		}
		// Width 300 for a 400x200 bitmap gives 300 * 200 / 400 = 150. Integer division truncates.
		return mWidth * mBitmapHeight / mBitmapWidth;
	}

}
