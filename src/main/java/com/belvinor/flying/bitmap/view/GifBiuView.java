/*
 * Abstract ImageView base that holds shared playback state for showing one bitmap or a list of
 * them (SrcType): a delay, a current index, a step sign, a running flag and a download flag. It
 * declares the setters, getters, drawing and play-control methods that each subclass must
 * implement. All three constructors funnel into the three-argument one, which calls reset().
 */
package com.belvinor.flying.bitmap.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public abstract class GifBiuView extends ImageView {
	public enum SrcType{
		ONE_PIC, NUMBERS_PIC
	}

	protected SrcType picType;// 源显示类型  包括单张图片  和多张图片
	
	protected Rect rect;
	protected long delayTime;// 单位毫秒
	protected int bmSize;// GIF图片的时候 有效  表示当前有多少图片
	protected volatile boolean isRunning;// 控制何时进行图片播放
	protected volatile List<Bitmap> bitmapList = new ArrayList<Bitmap>();
	protected volatile Bitmap srcBitmap;// 同步可见
	protected volatile int curIndex = 0;// 当前显示图片的下标
	protected volatile int op = 1;// 用于动画显示时加减的标识
	protected Handler mHandler;
	protected volatile short downloadFlag = -1;// 是否下载成功flag
	
	public GifBiuView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// reset() runs the subclass override before the subclass's own field initializers, so it
		// may rely only on fields declared here, such as the already created bitmapList.
		reset();
	}
	
	public GifBiuView(Context context){
		this(context, null);
	}
	
	public GifBiuView(Context context, AttributeSet attrs){
		this(context, attrs, 0);
	}
	
	public abstract void setSrcBitmaps(List<Bitmap> bitmapList);
	
	public abstract void setSrcBimtaps(Bitmap...bitmaps);

	public abstract void setSize(int size);

	public abstract void setDelayTime(long delayTime);

	public abstract int getSize();

	public abstract long getDelayTime();

	public abstract Bitmap getSrcBitmap();

	public abstract void drawBitmap(Canvas canvas);

	public abstract void pausePlay();

	public abstract void stopPlay();

	public abstract void reset();

	public abstract void showProgress(float progress);

	public abstract Bitmap getHeaderBitmap();

	public abstract SrcType getSrcType();
}
