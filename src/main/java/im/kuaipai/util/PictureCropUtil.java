/*
 * Computes crop rectangles, as {x, y, width, height} in bitmap pixels, that always span the full
 * bitmap width. getCutRect scales a view rectangle into the bitmap. getRect snaps the width to a
 * known resolution, then getDefault builds a back-camera square or clamps the given rectangle to
 * the image.
 */
package im.kuaipai.util;

import android.view.Gravity;

import com.belvinor.flying.log.Logger;

public class PictureCropUtil {
	private static Logger logger = Logger.getInstance(PictureCropUtil.class.getName());
	
	/**
	 * @return need cut rect = new int[]{x,y,width,height}
	 */
	public static int[] getCutRect(int bitmapWidth, int bitmapHeight, boolean isFrontCamera, int gravity, int x, int y, int width, int height){
		logger.d("[getCutRect]bitmapWidth="+bitmapWidth+",bitmapHeight="+bitmapHeight+",isFrontCamera="+isFrontCamera
				+",gravity="+gravity+",x="+x+",y="+y+",width="+width+",height="+height);
		int[] result = null;
		int cutWidth=0;
		int cutHeight=0;
		int cutX=0;
		int cutY=0;
		
		// The height scales by bitmapWidth/width: 1080, 540 and 720 give 1440. TOP with y 100
		// gives 200; BOTTOM with height 1920 gives 480. A width of zero throws
		// ArithmeticException.
		cutHeight = bitmapWidth*height/width;
		cutWidth = bitmapWidth;
		cutX = 0;
		
		if (gravity==Gravity.TOP) {
			cutY = bitmapWidth*y/width;	
		}else if(gravity==Gravity.BOTTOM){
			cutY = bitmapHeight-cutHeight;
		}else {
			throw new IllegalArgumentException("[getCutRect]gravity must be Gravity.TOP ro Gravity.BOTTOM");
		}
		result = new int[]{cutX, cutY, cutWidth, cutHeight};
		if (result!=null) {
			logger.d("[getCutRect]result is,x="+cutX+",y="+cutY+",width="+cutWidth+",height="+cutHeight);
		}
		return result;
		
	}

	public static int[] getRect(int bs_width, int bs_height, boolean isfrontCamera, boolean scaleType, int rectX, int rectY, int width, int height) {
		// 解决分辨率多个区间
		bs_width = rectify(bs_width);
		// Height goes first to match getDefault's parameter order.
		return getDefault(bs_height, bs_width, isfrontCamera, scaleType, rectX, rectY, width, height);
	}

	private static int rectify(int bs_width) {
		int new_bs_width = bs_width;
		int tolerance = 20;
		
		// A width within 19 px snaps to a listed value, and the first match wins: 1932 becomes
		// 1920, not 1944, while 1100 is left as is.
		if (Math.abs(bs_width - 240) < tolerance) {
			new_bs_width = 240;
		} else if (Math.abs(bs_width - 480) < tolerance) {
			new_bs_width = 480;
		} else if (Math.abs(bs_width - 768) < tolerance) {
			new_bs_width = 768;
		} else if (Math.abs(bs_width - 960) < tolerance) {
			new_bs_width = 960;
		} else if (Math.abs(bs_width - 1080) < tolerance) {
			new_bs_width = 1080;
		} else if (Math.abs(bs_width - 1200) < tolerance) {
			new_bs_width = 1200;
		} else if (Math.abs(bs_width - 1536) < tolerance) {
			new_bs_width = 1536;
		} else if (Math.abs(bs_width - 1920) < tolerance) {
			new_bs_width = 1920;
		} else if (Math.abs(bs_width - 1944) < tolerance) {
			new_bs_width = 1944;
		}
		return new_bs_width;
	}

	private static int[] getDefault(int bs_height, int bs_width, boolean isfrontCamera, boolean scaleType,
			int rectX, int rectY, int rectWidth, int rectHeight) {
		int[] rect_default = null;
		if (scaleType && !isfrontCamera) {
			// 后置摄像头：取正方形区域，上边距为高宽差的三分之一
			int y = (bs_height - bs_width) / 3;
			rect_default = new int[] { 0, y, bs_width, bs_width };
		} else {
			// With height 1920, y 1000 and rect height 1080, the sum 2080 is too large, so the
			// rectangle is bottom-aligned at y 840.
			if ((rectY + rectHeight) > bs_height) {// 如果相机调整后的y和长度值比实际的图片值大，取到图片的边界值
				if (rectHeight > bs_height) {
					rect_default = new int[] { 0, 0, bs_width, bs_height };
				} else {
					rect_default = new int[] { 0, (bs_height - rectHeight), bs_width, rectHeight };
				}

			} else {
				rect_default = new int[] { 0, rectY, bs_width, rectHeight };
			}
		}
		return rect_default;
	}
}
