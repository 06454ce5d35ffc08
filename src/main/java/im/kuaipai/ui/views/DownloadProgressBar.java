/*
 * Draws a rounded download button for one background-music list entry. Its fill and label depend
 * on a single progress value, and download events from EventBus keep that value current. While
 * attached, the view is registered on the default bus and handles only events whose id equals
 * bindId, so setBindId must be given the entry's id for any event to match. Each event ends in
 * setProgress, which stores the value, redraws from any thread and sets clickability. onDraw then
 * picks the fill and label by range: below 0, 0 to 100, or above 100.
 */
package im.kuaipai.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import de.greenrobot.event.EventBus;

import im.kuaipai.R;
import im.kuaipai.commons.utils.DisplayUtil;
import im.kuaipai.event.PartyEvent;

/**
 * Description:显示音乐列表中项目的背景
 * 当progress == -1时，显示下载按钮；
 * 当progress == 101时，显示下载完成；
 * 当progress 在0到100时，显示圆角矩形进度
 */
public class DownloadProgressBar extends View {

    /**
     * Measured size, captured once in onMeasure and used for the progress width.
     */
    private int width;
    private int height;
    /**
     * Starts at -1, the download-button state.
     */
    private int progress;
    private int bgColor;
    private int downloadingTextColor;//显示下载文案的颜色
    /**
     * Label colour used once progress is above 100.
     */
    private int downloadedTetColor;

    private Paint paint;

    /**
     * Full-size rounded area; leftRect is its filled part, and only its right edge changes per
     * draw.
     */
    private RectF roundRect;
    private RectF leftRect;

    /**
     * Id that incoming download events are matched against with equals.
     */
    private String bindId;


    private static final int TEXT_SIZE = DisplayUtil.sp2px(16);
    private static final int CORNER_RADIUS = DisplayUtil.dip2px(3);
    /**
     * Applied only while the progress rectangles are drawn, then cleared.
     */
    private static final PorterDuffXfermode porterDuffXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER);

    public DownloadProgressBar(Context context) {
        this(context, null);
    }

    public DownloadProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DownloadProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        bgColor = getResources().getColor(R.color.base_cyan);
        downloadingTextColor = Color.BLACK;
        downloadedTetColor = getResources().getColor(R.color.white_alpha_normal);
        paint = new Paint();
        progress = -1;
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Size and rectangles are set only while width or height is still 0, so later measure
        // passes with a new size keep the first one. onDraw uses the rectangles, so a measure pass
        // must come before the first draw.
        if (width == 0 || height == 0) {
            width = MeasureSpec.getSize(widthMeasureSpec);
            height = MeasureSpec.getSize(heightMeasureSpec);
            roundRect = new RectF(0, 0, width, height);
            leftRect = new RectF(0, 0, 0, height);
        }
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setAntiAlias(true);
        //step 1.draw background bright area which represents for progress
        //progress <0,draw appropriate background color
        if (progress < 0) {
            paint.setColor(bgColor);
            canvas.drawRoundRect(roundRect, CORNER_RADIUS, CORNER_RADIUS, paint);
        }
        //progress 0~100 draw porterduf effect
        else if (progress >= 0 && progress <= 100) {
            // In-progress state: the whole cyan shape first, then a white rounded bar over the
            // completed fraction.
            paint.setXfermode(porterDuffXfermode);
            paint.setColor(bgColor);
            canvas.drawRoundRect(roundRect, CORNER_RADIUS, CORNER_RADIUS, paint);
            paint.setColor(Color.WHITE);
            // Integer arithmetic: width 300 and progress 45 give 13500 / 100 = 135 px of white.
            leftRect.right = width * progress / 100;
            canvas.drawRoundRect(leftRect, CORNER_RADIUS, CORNER_RADIUS, paint);
            paint.setXfermode(null);
        }
        //progress >100 draw transparent background color
        else {
            //transparent
            paint.setColor(Color.TRANSPARENT);
            // A transparent paint over the default compositing leaves the canvas unchanged, so a
            // finished entry shows no fill.
            canvas.drawRoundRect(roundRect, 0, 0, paint);
        }

        //step2.draw inner text
        //decorate text
        paint.setTextSize(TEXT_SIZE);
        // The baseline centres the font's top-to-bottom box vertically; top is negative and bottom
        // positive. With height 100, top -40 and bottom 10, the text box is 50 tall, (100 - 50) /
        // 2 = 25, and 25 - (-40) = 65.
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        //calculate font baseline

        int baseLine = (int) (roundRect.top + (roundRect.bottom - roundRect.top - fontMetrics.bottom + fontMetrics.top) / 2 - fontMetrics.top);
        // Centre alignment makes x the middle of the text, so centerX places the label in the
        // middle.
        paint.setTextAlign(Paint.Align.CENTER);
        //>100 means it has been downloaded already
        if (progress > 100) {
            paint.setColor(downloadedTetColor);
            canvas.drawText("已下载", (int) roundRect.centerX(), baseLine, paint);
        } else if (progress < 0) {
            paint.setColor(downloadingTextColor);
            canvas.drawText("下载", (int) roundRect.centerX(), baseLine, paint);
        } else {
            paint.setColor(downloadingTextColor);
            canvas.drawText(progress + "%", (int) roundRect.centerX(), baseLine, paint);
        }


    }

    public int getProgress() {
        return progress;
    }

    /**
     * Must be called with -1, 0 to 100, or 101 to get the states described above.
     */
    public synchronized void setProgress(int progress) {
        this.progress = progress;
        // Off the main thread postInvalidate is used, because invalidate is for the UI thread
        // only.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            postInvalidate();
        } else {
            invalidate();
        }
        // Only a negative value leaves the view clickable, so taps start a download only from the
        // button state.
        if (progress >= 0) {
            //downloading and ready status should disable click event
            this.setClickable(false);
        } else {
            this.setClickable(true);
        }

    }

    public String getBindId() {
        return bindId;
    }

    public void setBindId(String bindId) {
        this.bindId = bindId;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration while attached is paired with unregistering on detach, so a detached row
        // receives no events.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    /**
     * A finished download for this id moves to 101, the downloaded state.
     */
    public void onEventMainThread(PartyEvent.DownloadBgmFinish event) {
        if (event.getBiuMusic() != null && !TextUtils.isEmpty(event.getBiuMusic().getId()) && event.getBiuMusic().getId().equals(getBindId())) {
            setProgress(101);
        }
    }

    /**
     * The event's progress is passed through unchanged.
     */
    public void onEventMainThread(PartyEvent.DownloadBgmProgress event) {
        if (event != null && !TextUtils.isEmpty(event.id) && event.id.equals(getBindId())) {
            setProgress(event.progress);
        }
    }

    /**
     * Deleting this id's music returns the view to -1, the clickable download button.
     */
    public void onEventMainThread(PartyEvent.BgmDeleteEvent event) {
        if (event != null && !TextUtils.isEmpty(event.bgmId) && event.bgmId.equals(getBindId())) {
            setProgress(-1);
        }
    }


}
