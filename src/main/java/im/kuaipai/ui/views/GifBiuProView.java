/*
 * Plays an animated frame sequence. The frames come either from one tall bitmap cut into equal
 * horizontal strips (ONE_PIC) or from a list of separate frame bitmaps (NUMBERS_PIC). On attach, a
 * background thread sleeps delayTime and then messages a main-thread Handler that invalidates the
 * view. Each onDraw with downloadFlag 0 draws the current frame into rect and moves curIndex
 * forward or back, so playback bounces between the first and last frames. While downloadFlag is 1
 * or 2, a ValueAnimator drives a growing, fading white circle instead. State is shared with that
 * thread through isRunning, delayTime and mAnimatedHandler, and rect must be filled by onMeasure
 * before anything is drawn.
 */
package im.kuaipai.ui.views;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.belvinor.flying.bitmap.tool.BitmapTool;
import com.belvinor.flying.bitmap.view.GifBiuView;
import com.belvinor.flying.log.Logger;

import im.kuaipai.R;
import im.kuaipai.app.KuaipaiApp;
import im.kuaipai.commons.utils.DisplayUtil;
import im.kuaipai.net.AppDataLayer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 可以显示GIF的BIUVIEW
 */
public class GifBiuProView extends GifBiuView {

    protected final Logger logger = Logger.getInstance(GifBiuProView.class.getSimpleName());

    /**
     * Created lazily in reset and set on the canvas by drawBitmap, so frames scaled into rect get
     * antialiasing and bitmap filtering.
     */
    protected PaintFlagsDrawFilter paintFlagsDrawFilter;

    /**
     * When true and the ratio is square, drawBitmap crops one eighth of the frame width from each
     * side.
     */
    protected boolean isCutEdge = false;

    //是否支持无限长
    private boolean isSupportUnlimitedSize = false;

    //设置比例，如果宽高一样且需要裁边，就裁切左右两边，否则完整显示
    protected int bmpWidth;

    protected int bmpHeight;

    /**
     * Volatile so a write on one thread is seen by the others; here it is only ever reset to
     * false, by clearStatus and recycleTemp.
     */
    protected volatile boolean superLargeBmp;

    //用于加载过程的动画
    private boolean loadingStatus;

    /**
     * Set by createAnimation to rect width / 16, capped at 6dp; the loading circle's radius is
     * three times this value.
     */
    private float circleSpacing;

    private int linBgColor;

    /**
     * Written on each animator tick by GifAnimatorUpdateListener and read by drawLoadingAnim; the
     * scale runs 0 to 1 while alpha falls from 255 to 0.
     */
    private float scaleFloat;

    private int alpha;

    //画笔的颜色
    private int lineColor;

    /**
     * Created lazily in reset; the loading and default branches of onDraw use it, so reset must
     * run before those branches.
     */
    private Paint paint;
    /**
     * Holds the running loading animators so removeAnimation can end them.
     */
    private List<Animator> animatorList = new ArrayList<>();
    private float progress;
    private Thread mAnimatedThread;
    private RectF logoDstRect;
    /**
     * Created in onAttachedToWindow and nulled on detach; justRun exits its loop once it finds
     * this null.
     */
    private Handler mAnimatedHandler;
    // 是否需要显示正在加载
    protected boolean shouldShowLoding;

    public GifBiuProView(Context context) {
        this(context, null);
    }

    public GifBiuProView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Unless in edit mode, the constructor loads delayTime from the app manager's GIF interval,
     * which sets how long justRun sleeps between frames.
     */
    public GifBiuProView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        try {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.GifBiuProView);
            // The loading pulse defaults to on, and a failure leaves it false.
            shouldShowLoding = array.getBoolean(R.styleable.GifBiuProView_gifShowLoading, true);
            array.recycle();
        } catch (Exception e) {
            logger.e("typed array error");
        }

        if (isInEditMode()) {
            return;
        }
        delayTime = AppDataLayer.getInstance().getAppManager().getGifInterval();
    }

    public boolean isDrawRunning() {
        return isRunning;
    }

    /**
     * Does nothing; frames keep advancing while the view is attached.
     */
    @Override
    @Deprecated
    public void pausePlay() {
    }

    /**
     * Removes the background, then resets all frame state, leaving the view in its loading state
     * (downloadFlag 2). The ticking thread is not stopped.
     */
    @Override
    public void stopPlay() {
        detached();
        clearStatus();
    }

    /**
     * 按帧高度把竖长图切成多帧
     */
    protected void spiltBitmap(Bitmap sourceBitmap) {
        // The frame count bmSize must already be set. Each strip is sourceHeight / bmSize tall,
        // using integer division. For example, 1000px split into 3 gives strips at 0, 333 and 666,
        // and the last bottom row is dropped.
        List<Bitmap> tempList = new ArrayList<>();
        int width = sourceBitmap.getWidth();
        if (bmpWidth == 0 || bmpHeight == 0) {
            bmpHeight = 1;
            bmpWidth = 1;
        }
        int everyHeight = sourceBitmap.getHeight() / bmSize;
        for (int i = 0; i < bmSize; i++) {
            if (((i + 1) * everyHeight) > sourceBitmap.getHeight()) {
                continue;
            }
            // A null matrix with the filter flag creates a new bitmap holding just that strip.
            tempList.add(Bitmap.createBitmap(sourceBitmap, 0, i * everyHeight, width, everyHeight, null, true));
        }

        //send & recycle old list
        List<Bitmap> oldBitmapList = new ArrayList<>();
        oldBitmapList.addAll(bitmapList);
        setSrcBitmaps(tempList);
        // Old frames are recycled only when the new list is non-empty and the old list held more
        // than one frame.
        if (tempList.size() > 0 && oldBitmapList.size() > 1) {
            for (Bitmap bitmap : oldBitmapList) {
                BitmapTool.recycle(bitmap);
            }
        }
    }


    @Override
    public synchronized void setSrcBitmaps(@NonNull List<Bitmap> bitmaps) {
        // An empty list is ignored and the current frames stay. Otherwise the list replaces the
        // frames, switches to list mode and sets downloadFlag 0, so the next onDraw plays them.
        if (bitmaps.size() == 0) {
            return;
        }
        bitmapList.clear();
        bitmapList.addAll(bitmaps);
        bmSize = bitmaps.size();
        picType = SrcType.NUMBERS_PIC;
        downloadFlag = 0;
        invalidate();
    }

    @Override
    public void setSrcBimtaps(@NonNull Bitmap... bitmaps) {
        // Null entries are skipped, so bmSize counts only non-null bitmaps. If every entry is
        // null, bmSize becomes 0 and drawBitmap then draws nothing and never advances.
        if (bitmaps.length == 0) {
            return;
        }
        bitmapList.clear();
        for (Bitmap bitmap : bitmaps) {
            if (bitmap != null) {
                bitmapList.add(bitmap);
            }
        }
        bmSize = bitmapList.size();
        picType = SrcType.NUMBERS_PIC;
        downloadFlag = 0;
        invalidate();
    }

    @Override
    public Bitmap getSrcBitmap() {
        return srcBitmap;
    }

    @Override
    public void setImageBitmap(@NonNull Bitmap bitmap) {
        // The frame count is derived only if none was set. It is height * ratioW / width / ratioH;
        // for example, 300x1200 with ratio 4:3 gives 4800 / 300 = 16, then 16 / 3 = 5 frames.
        // Without a ratio, a tall image uses height / width and a wide one uses 1.
        if (bmSize == 0) {
            if (bmpWidth != 0 && bmpHeight != 0) {
                bmSize = bitmap.getHeight() * bmpWidth / bitmap.getWidth() / bmpHeight;
            } else if (bitmap.getHeight() >= bitmap.getWidth()) {
                bmSize = bitmap.getHeight() / bitmap.getWidth();
            } else {
                bmSize = 1;
            }
        }
        //超过纹理上限时改用软件绘制
        if (bitmap.getHeight() > KuaipaiApp.mTextureSize) {
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
        picType = SrcType.ONE_PIC;
        srcBitmap = bitmap;
        downloadFlag = 0;
        invalidate();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Only Glide bitmap drawables go through the frame logic; others go to the parent. Glide
        // wraps a square bitmap for a square view in a SquaringDrawable, whose current drawable
        // is the bitmap one.
        if (drawable != null && drawable.getCurrent() instanceof GlideBitmapDrawable) {
            setImageBitmap(((GlideBitmapDrawable) drawable.getCurrent()).getBitmap());
        } else {
            super.setImageDrawable(drawable);
        }
    }

    public List<Bitmap> getBitmapList() {
        // Returns the live bitmapList itself when it has frames. Otherwise it cuts srcBitmap into
        // bmSize new strips, returns an empty list when bmSize is 0, and returns null when there
        // is no source at all.
        List<Bitmap> tempList = null;
        if (bitmapList != null && bitmapList.size() > 0) {
            tempList = bitmapList;
        } else if (srcBitmap != null) {
            tempList = new ArrayList<>();
            if (bmpWidth == 0 || bmpHeight == 0) {
                bmpHeight = 1;
                bmpWidth = 1;
            }
            int everyHeight = srcBitmap.getHeight() / Math.max(bmSize, 1);
            for (int i = 0; i < bmSize; i++) {
                tempList.add(Bitmap.createBitmap(srcBitmap, 0, i * everyHeight,
                        srcBitmap.getWidth(), everyHeight));
            }
        }
        return tempList;
    }

    @Override
    public Bitmap getHeaderBitmap() {
        // srcBitmap takes precedence: its top strip is returned as a new bitmap, and Math.max
        // guards against a zero frame count.
        if (srcBitmap != null) {
            return Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight() / Math.max(bmSize, 1));
        } else if (bitmapList != null && bitmapList.size() > 0) {
            return bitmapList.get(0);
        } else {
            return null;
        }
    }

    public void setRatio(int width, int height) {
        // If either side is zero, the ratio becomes 1:1. The ratio feeds the frame count in
        // setImageBitmap and the square check for edge cropping in drawBitmap.
        if (width == 0 || height == 0) {
            height = width = 1;
        }
        this.bmpWidth = width;
        this.bmpHeight = height;
    }

    public void setIsCutEdge(boolean isCutEdge) {
        this.isCutEdge = isCutEdge;
    }

    @Override
    public int getSize() {
        return bmSize;
    }

    @Override
    public void setSize(int size) {
        bmSize = size;
    }

    @Override
    public SrcType getSrcType() {
        return picType;
    }

    @Override
    public long getDelayTime() {
        return delayTime;
    }

    @Override
    public void setDelayTime(long delayTime) {
        this.delayTime = delayTime;
    }

    @Override
    public void reset() {
        // Fills in the paint, draw filter and colours only where they are still unset, then starts
        // a new thread that runs justRun for as long as isRunning stays true.
        if (paint == null) {
            paint = new Paint();
            paint.setAntiAlias(true);
        }
        if (paintFlagsDrawFilter == null) {
            paintFlagsDrawFilter = new PaintFlagsDrawFilter(0,
                    Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        }
        if (lineColor == 0) {
            lineColor = Color.parseColor("#ffffff");
        }

        if (linBgColor == 0) {
            linBgColor = Color.parseColor("#8d8d8d");
        }
        setWillNotDraw(false);
        mAnimatedThread = new Thread(new AnimatedRunnable(this));
        mAnimatedThread.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // rect is the destination for every frame and the centre for the loading circle.
        // logoDstRect is a centred square one fifth of the width; for example, 500x500 gives
        // 200..300 on both axes.
        if (!isSupportUnlimitedSize) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            if (rect == null) {
                rect = new Rect();
            }
            rect.left = 0;
            rect.top = 0;
            rect.right = width;
            rect.bottom = height;

            if (logoDstRect == null) {
                logoDstRect = new RectF();
            }
            logoDstRect.left = width * 2f / 5;
            logoDstRect.top = height / 2f - width / 10f;
            logoDstRect.right = width * 3 / 5;
            logoDstRect.bottom = height / 2f + width / 10f;
        }
    }

    @Override
    public void drawBitmap(Canvas canvas) {
        if (canvas == null) {
            return;
        }

        // Returning early here also skips the frame advance at the end, so playback pauses while
        // loading or hidden.
        if (downloadFlag != 0) {
            return;
        }

        if (getVisibility() != View.VISIBLE) {
            return;
        }
        //设置抗锯齿和位图过滤
        canvas.setDrawFilter(paintFlagsDrawFilter);
        //如果类型没有设置就先按一张图的方法
        if (picType == null) {
            picType = SrcType.ONE_PIC;
        }
        // Wraps curIndex into range; with no frames, the raw index is kept.
        int newIndex = bmSize == 0 ? curIndex : curIndex % bmSize;

        switch (picType) {
            case ONE_PIC:
                if (srcBitmap != null && !srcBitmap.isRecycled() && bmSize > 0) {
                    Rect newRect = null;
                    int left = 0;
                    int right = srcBitmap.getWidth();
                    // For example, an 800px-wide frame becomes left 100 and right 700, keeping the
                    // middle three quarters.
                    if (bmpWidth == bmpHeight && isCutEdge) {
                        left = srcBitmap.getWidth() >> 3;
                        right = left * 7;
                    }
                    if (bmSize == 1) {
                        newRect = new Rect(left, 0, right, srcBitmap.getHeight());
                        canvas.drawBitmap(srcBitmap, newRect, rect, null);
                    } else {
                        try {
                            // Each frame is one strip; for example, frame 2 of 4 in a 1200px image
                            // covers rows 600..900.
                            int h = srcBitmap.getHeight() / bmSize;
                            newRect = new Rect(left, newIndex * h, right, (newIndex + 1) * h);
                            canvas.drawBitmap(srcBitmap, newRect, rect, null);
                        } catch (Exception e) {
                        }
                    }
                }
                break;
            case NUMBERS_PIC:
                if (bitmapList != null && bitmapList.size() > 0) {
                    //check first one
                    if (!bitmapList.get(0).isRecycled()) {
                        Rect newRect = null;

                        int left = 0;
                        int right = bitmapList.get(0).getWidth();
                        if (bmpWidth == bmpHeight && isCutEdge) {
                            left = bitmapList.get(0).getWidth() >> 3;
                            right = left * 7;
                        }
                        if (bmSize == 1) {
                            if (bitmapList.get(0) != null && !bitmapList.get(0).isRecycled()) {
                                newRect = new Rect(left, 0,
                                        right, bitmapList.get(0).getHeight());
                                canvas.drawBitmap(bitmapList.get(0), newRect, rect, null);
                            }
                        } else {
                            if (newIndex < bitmapList.size() && bitmapList.get(newIndex) != null
                                    && !bitmapList.get(newIndex).isRecycled()) {
                                newRect = new Rect(left, 0, right, bitmapList.get(newIndex).getHeight());
                                canvas.drawBitmap(bitmapList.get(newIndex), newRect, rect, null);
                            }
                        }

                    }
                }
                break;
        }

        //如果大小是0就不执行下面的代码
        if (bmSize == 0) {
            return;
        }

        // Playback bounces between the ends. With 4 frames and op 1 starting at 0, curIndex goes
        // 0, 1, 2, 3, 2, 1, 0, 1, reversing op at each end.
        if (curIndex >= bmSize - 1) {
            op = -1;
        }
        if (curIndex <= 0) {
            op = 1;
        }
        curIndex += op;

    }

    /**
     * Inner class so it can write the outer view's scale and alpha; postInvalidate lets the redraw
     * be requested from any thread.
     */
    private class GifAnimatorUpdateListener implements ValueAnimator.AnimatorUpdateListener {

        private WeakReference<View> weakReference;

        public GifAnimatorUpdateListener(View view) {
            weakReference = new WeakReference<>(view);
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            scaleFloat = (float) animation.getAnimatedValue();
            // For example, an animated value of 0.25 gives scale 0.25 and alpha 255 - 63 = 192.
            alpha = 255 - (int) (255 * (float) animation.getAnimatedValue());
            if (weakReference != null && weakReference.get() != null) {
                weakReference.get().postInvalidate();
            }
        }
    }


    private void createAnimation() {

        // Reads rect, so onMeasure must have run first.
        circleSpacing = rect.width() / 16f;
        if (circleSpacing > DisplayUtil.dip2px(6f)) {
            circleSpacing = DisplayUtil.dip2px(6f);
        }

        //先执行移除
        removeAnimation(true);

        ValueAnimator scaleAnimator = ValueAnimator.ofFloat(0, 1);
        scaleAnimator.setDuration(1000);
        scaleAnimator.setRepeatCount(ValueAnimator.INFINITE);
        scaleAnimator.addUpdateListener(new GifAnimatorUpdateListener(this));
        scaleAnimator.start();
        animatorList.add(scaleAnimator);
    }

    private void removeAnimation(boolean force) {
        // Animators are ended only when a loading period is active or when forced, but
        // loadingStatus is always cleared, so the next loading frame builds a fresh animator.
        if ((loadingStatus || force) && animatorList != null && animatorList.size() > 0) {
            for (Animator animator : animatorList) {
                if (animator != null) {
                    animator.end();
                }
            }
            animatorList.clear();
        }
        loadingStatus = false;
    }

    private void drawLoadingAnim(Canvas canvas) {
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(alpha);
        // The canvas is scaled about the view centre, so the circle grows outward from the middle
        // up to a radius of three circle spacings.
        canvas.scale(scaleFloat, scaleFloat, rect.width() / 2, rect.height() / 2);
        canvas.drawCircle(rect.width() / 2, rect.height() / 2, circleSpacing * 3, paint);
    }

    @Override
    public void showProgress(float progress) {
    }


    @Override
    protected void onDraw(Canvas canvas) {
        //0-可以显示图片，1和2-显示加载动画
        switch (downloadFlag) {
            case -1:
                removeAnimation(false);
                super.onDraw(canvas);
                break;
            case 0:
                removeAnimation(false);
                drawBitmap(canvas);
                break;
            case 1:
            case 2:
                // The animator is created once per loading period. The circle is still drawn when
                // loading display is off; scaleFloat then stays at 0 until an animator has run, so
                // nothing shows.
                if (shouldShowLoding && !loadingStatus) {
                    createAnimation();
                    loadingStatus = true;
                }
                drawLoadingAnim(canvas);
                break;
            default:
                removeAnimation(false);
                paint.setColor(Color.parseColor("#14191e"));
                canvas.drawRect(rect, paint);
        }
    }

    private void justRun() {
        // Runs on the background thread. Each tick sleeps delayTime and then messages the handler,
        // which invalidates on the main thread and drives drawBitmap and the frame advance.
        // Exceptions, including interrupts, are logged and the loop continues.
        while (isRunning) {
            try {
                Thread.sleep(delayTime);
                if (mAnimatedHandler == null) {
                    return;
                }
                mAnimatedHandler.sendEmptyMessage(0);
            } catch (Exception e) {
                logger.e("justRun error");
            }
        }
    }


    /**
     * 清除状态，设置成为空闲状态
     */
    public void clearStatus() {
        // downloadFlag 2 makes onDraw show the loading pulse. Zeroing bmSize and the ratio makes
        // the next setImageBitmap derive the frame count from scratch.
        srcBitmap = null;
        if (bitmapList != null) {
            bitmapList.clear();
        }
        picType = SrcType.ONE_PIC;
        progress = 0;
        downloadFlag = 2;
        bmSize = 0;
        curIndex = 0;
        op = 1;
        bmpWidth = 0;
        bmpHeight = 0;
        superLargeBmp = false;
        invalidate();
    }

    public boolean isSuperLarge() {
        return superLargeBmp;
    }

    public void recycleTemp() {
        // Only empties the list; the bitmaps themselves are not recycled here.
        if (bitmapList != null && bitmapList.size() > 0) {
            bitmapList.clear();
        }
        superLargeBmp = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Ends the animators and drops the handler, so the ticking thread exits at its next
        // wake-up, before isRunning is also cleared.
        removeAnimation(true);

        if (mAnimatedHandler != null) {
            mAnimatedHandler.removeMessages(0);
            mAnimatedHandler = null;
        }
        detached();
        isRunning = false;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The handler is created before the thread starts, so the first tick does not find it null
        // and exit. A new thread is started only if none is alive.
        mAnimatedHandler = new AnimatedHandler(this);
        isRunning = true;
        if (mAnimatedThread == null || !mAnimatedThread.isAlive()) {
            mAnimatedThread = new Thread(new AnimatedRunnable(this));
            mAnimatedThread.start();
        }
    }

    /**
     * Created on the main thread in onAttachedToWindow, so it is bound to that thread's Looper.
     * The weak reference lets the view be collected.
     */
    private static class AnimatedHandler extends Handler {

        private final WeakReference<View> mWeakReference;

        public AnimatedHandler(View view) {
            mWeakReference = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            if (mWeakReference.get() != null) {
                mWeakReference.get().invalidate();
            }
        }
    }

    private static class AnimatedRunnable implements Runnable {

        /**
         * The weak reference is checked once; after that, justRun runs as an instance method and
         * keeps the view reachable for the whole loop.
         */
        private final WeakReference<GifBiuProView> mWeakReference;

        public AnimatedRunnable(GifBiuProView view) {
            mWeakReference = new WeakReference<>(view);
        }

        @Override
        public void run() {
            if (mWeakReference.get() != null) {
                mWeakReference.get().justRun();
            }
        }
    }

    public void detached() {
        // 释放背景资源
        setBackgroundDrawable(null);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        bundle.putInt("bmSize", bmSize);
        bundle.putFloat("progress", progress);
        bundle.putInt("bmpWidth", bmpWidth);
        bundle.putInt("bmpHeight", bmpHeight);
        bundle.putInt("curIndex", curIndex);
        bundle.putInt("op", op);
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            bmSize = bundle.getInt("bmSize");
            progress = bundle.getFloat("progress");
            bmpWidth = bundle.getInt("bmpWidth");
            bmpHeight = bundle.getInt("bmpHeight");
            curIndex = bundle.getInt("curIndex");
            op = bundle.getInt("op");
            // The parent's state is unwrapped before it is handed on, because super expects its
            // own Parcelable.
            state = bundle.getParcelable("instanceState");
        }
        super.onRestoreInstanceState(state);
    }
}
