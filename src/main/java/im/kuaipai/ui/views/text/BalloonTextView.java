/*
 * Draws a TextView's text inside a speech balloon: a filled rounded body with a triangular tail on
 * one side, with the side read from an attribute. onMeasure measures the text, then stores the
 * full canvas size in mWidth and mHeight. To do so it adds the corner radii and tail, or shrinks
 * them when both dimensions are exact. onDraw reads those fields, so it relies on a measure pass
 * having run. It subtracts the tail to get the body size, builds the outline with one of the
 * static path builders, fills it with the border colour, paints the text background inside the
 * radii, then draws each layout line itself.
 */
package im.kuaipai.ui.views.text;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.text.Layout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.belvinor.flying.log.Logger;

import im.kuaipai.R;

public class BalloonTextView extends TextView {
    private static final Logger logger = Logger.getInstance(BalloonTextView.class.getSimpleName());
    // 气泡尾巴的位置
    private static final int POSITION_UP = 0;
    private static final int POSITION_DOWN = 1;
    private static final int POSITION_LEFT = 2;
    private static final int POSITION_RIGHT = 3;
    private Paint mPaint = new Paint();
    private Path mPath;
    // 圆角半径
    private float mXRadius, mYRadius;
    // 气泡的位置d, r, l, u
    private int mPosition;
    // 尾巴的宽度（与气泡边线平行），垂直高度（与气泡边线垂直），边线颜色，文字背景色
    private float mTailWidth, mTailHeight;
    private int mBorderColor, mTextBgColor;
    // 画布的宽和高，包含边线，圆角和尾巴
    private float mWidth, mHeight;

    public BalloonTextView(Context context) {
        this(context, null);
    }

    public BalloonTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BalloonTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mPaint.setAntiAlias(true);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BalloonTextView, defStyle, 0);
        
        // Attributes are read by index in the styleable array; the defaults passed here are raw
        // pixel values, not dp.
        mXRadius = a.getDimensionPixelSize(0, 12);
        mYRadius = a.getDimensionPixelSize(1, 12);
        mTailWidth = a.getDimensionPixelSize(4, 24);
        mTailHeight = a.getDimensionPixelSize(5, 12);
        
        mPosition = parsePosition(a.getString(6));
        mBorderColor = a.getColor(3, Color.CYAN);
        // Falls back to the border colour read just above, so the balloon is one solid colour
        // unless a background colour is given; the border colour must be read first.
        mTextBgColor = a.getColor(2, mBorderColor);

        a.recycle();
    }
    
    /**
     * Builds a balloon whose tail points left. The body spans x tailHeight to width + tailHeight,
     * so the path is tailHeight wider than the box; x positions come from width, matching onDraw's
     * box at 0, 0. Trace for 100 by 60, radii 12, tail 12 by 24: x1 76, y1 36, y2 6. Start (100,
     * 60), round to (112, 48), up to (112, 12), round to (100, 0), left to (24, 0), round to (12,
     * 12), down to (12, 18), tail apex (0, 30), back to (12, 42), down to (12, 48), round to (24,
     * 60), close.
     */
    public static Path getRightBalloon(float left, float top, float right, float bottom,
            float xRadius, float yRadius, float tailHeight, float tailWidth, boolean conformToOriginalPost) {
        Path p = new Path();
        if (xRadius < 0) {
            xRadius = 0;
        }
        if (yRadius < 0) {
            yRadius = 0;
        }
        float width = right - left, height = bottom - top;
        // A zero or inverted box yields an empty path, so nothing is drawn for it.
        if (width <= 0 || height <= 0) return p;
        if (tailWidth > width) tailWidth = width;
        // The tail runs along the height here, so yRadius shrinks until both corners and the tail
        // fit: height 40 with tailWidth 24 gives yRadius 8.
        if (yRadius * 2 + tailWidth > height) {
            yRadius = (height - tailWidth) / 2;
        }
        if (xRadius > width / 2) {
            xRadius = width / 2;
        }
        float x1 = width - 2 * xRadius;
        float y1 = height - 2 * yRadius;
        float x2 = (x1 - tailWidth) / 2;
        float fullX2 = (width - tailWidth) / 2;
        float fullY2 = (height - tailWidth) / 2;
        float y2 = (y1 - tailWidth) / 2;
        p.moveTo(width - xRadius + tailHeight, bottom);
        p.rQuadTo(xRadius, 0, xRadius, -yRadius);
        p.rLineTo(0, -y1);
        p.rQuadTo(0, -yRadius, -xRadius, -yRadius);
        p.rLineTo(-x1, 0);
        // True squares off both corners on the tail side and centres the tail on the full height
        // (fullY2); false keeps them rounded and centres the tail on the straight part (y2).
        if (conformToOriginalPost) {
            p.rLineTo(-xRadius, 0);
            p.rLineTo(0, fullY2);
            p.rLineTo(-tailHeight, tailWidth/2);
            p.rLineTo(tailHeight, tailWidth/2);
            p.rLineTo(0, fullY2);
            p.rLineTo(xRadius, 0);
        } else {
            p.rQuadTo(-xRadius, 0, -xRadius, yRadius);
            p.rLineTo(0, y2);
            p.rLineTo(-tailHeight, tailWidth/2);
            p.rLineTo(tailHeight, tailWidth/2);
            p.rLineTo(0, y2);
            p.rQuadTo(0, yRadius, xRadius, yRadius);
        }
        p.rLineTo(x1, 0);
        p.close();
        return p;
    }
    
    /**
     * Mirror of getRightBalloon. The body fills x 0 to width and the tail sticks out tailHeight
     * past the right edge, halfway down, so the path is width + tailHeight wide. With
     * conformToOriginalPost true, the right-hand corners are square and the tail is centred on
     * fullY2.
     */
    public static Path getLeftBalloon(float left, float top, float right, float bottom,
            float xRadius, float yRadius, float tailHeight, float tailWidth, boolean conformToOriginalPost) {
        Path p = new Path();
        if (xRadius < 0) {
            xRadius = 0;
        }
        if (yRadius < 0) {
            yRadius = 0;
        }
        float width = right - left, height = bottom - top;
        if (width <= 0 || height <= 0) return p;
        if (tailWidth > width) tailWidth = width;
        if (yRadius * 2 + tailWidth > height) {
            yRadius = (height - tailWidth) / 2;
        }
        if (xRadius > width / 2) {
            xRadius = width / 2;
        }
        float x1 = width - 2 * xRadius;
        float y1 = height - 2 * yRadius;
        float x2 = (x1 - tailWidth) / 2;
        float fullX2 = (width - tailWidth) / 2;
        float fullY2 = (height - tailWidth) / 2;
        float y2 = (y1 - tailWidth) / 2;
        p.moveTo(xRadius, top);
        p.rQuadTo(-xRadius, 0, -xRadius, yRadius);
        p.rLineTo(0, y1);
        p.rQuadTo(0, yRadius, xRadius, yRadius);
        p.rLineTo(x1, 0);
        if (conformToOriginalPost) {
            p.rLineTo(xRadius, 0);
            p.rLineTo(0, -fullY2);
            p.rLineTo(tailHeight, -tailWidth/2);
            p.rLineTo(-tailHeight, -tailWidth/2);
            p.rLineTo(0, -fullY2);
            p.rLineTo(-xRadius, 0);
        } else {
            p.rQuadTo(xRadius, 0, xRadius, -yRadius);
            p.rLineTo(0, -y2);
            p.rLineTo(tailHeight, -tailWidth/2);
            p.rLineTo(-tailHeight, -tailWidth/2);
            p.rLineTo(0, -y2);
            p.rQuadTo(0, -yRadius, -xRadius, -yRadius);
        }
        p.rLineTo(-x1, 0);
        p.close();
        return p;
    }
    
    /**
     * Builds a balloon whose tail points up. The body is moved down to y tailHeight through height
     * + tailHeight, and the apex sits at y 0, centred. For 100 by 60, radii 12, tail 12 by 24: x1
     * 76, y1 36, x2 26. The top edge runs from (12, 12) to (38, 12), up to (50, 0), down to (62,
     * 12) and on to (88, 12).
     */
    public static Path getDownBalloon(float left, float top, float right, float bottom,
            float xRadius, float yRadius, float tailHeight, float tailWidth, boolean conformToOriginalPost) {
        Path p = new Path();
        if (xRadius < 0) {
            xRadius = 0;
        }
        if (yRadius < 0) {
            yRadius = 0;
        }
        float width = right - left, height = bottom - top;
        if (width <= 0 || height <= 0) return p;
        if (tailWidth > width) tailWidth = width;
        // The tail runs along the width here, so xRadius shrinks until both corners and the tail
        // fit across it; yRadius is only capped at half the height.
        if (xRadius * 2 + tailWidth > width) {
            xRadius = (width - tailWidth) / 2;
        }
        if (yRadius > height / 2) {
            yRadius = height / 2;
        }
        float x1 = width - 2 * xRadius;
        float y1 = height - 2 * yRadius;
        float x2 = (x1 - tailWidth) / 2;
        float fullX2 = (width - tailWidth) / 2;
        // Starts on the right edge where the bottom-right curve begins, once the body has been
        // moved down by tailHeight.
        p.moveTo(right, bottom + tailHeight - yRadius);
        p.rQuadTo(0, yRadius, -xRadius, yRadius);
        p.rLineTo(-x1, 0);
        p.rQuadTo(-xRadius, 0, -xRadius, -yRadius);
        p.rLineTo(0, -y1);
        // True squares the two top corners and centres the tail on the full width (fullX2); false
        // rounds them and centres it on the straight edge (x2).
        if (conformToOriginalPost) {
            p.rLineTo(0, -yRadius);
            p.rLineTo(fullX2, 0);
            p.rLineTo(tailWidth/2, -tailHeight);
            p.rLineTo(tailWidth/2, tailHeight);
            p.rLineTo(fullX2, 0);
            p.rLineTo(0, yRadius);
        } else {
            p.rQuadTo(0, -yRadius, xRadius, -yRadius);
            p.rLineTo(x2, 0);
            p.rLineTo(tailWidth/2, -tailHeight);
            p.rLineTo(tailWidth/2, tailHeight);
            p.rLineTo(x2, 0);
            p.rQuadTo(xRadius, 0, xRadius, yRadius);
        }
        p.rLineTo(0, y1);
        p.close();
        return p;
    }

    /**
     * Builds a balloon whose tail points down. The body fills y 0 to height and the apex lies
     * tailHeight below the bottom edge, so for the same 100 by 60 example the bottom edge goes
     * (38, 60), apex (50, 72), (62, 60).
     */
    public static Path getUpBalloon(float left, float top, float right, float bottom,
            float xRadius, float yRadius, float tailHeight, float tailWidth, boolean conformToOriginalPost) {
        Path p = new Path();
        if (xRadius < 0) {
            xRadius = 0;
        }
        if (yRadius < 0) {
            yRadius = 0;
        }
        float width = right - left, height = bottom - top;
        if (width <= 0 || height <= 0) return p;
        if (tailWidth > width) tailWidth = width;
        if (xRadius * 2 + tailWidth > width) {
            xRadius = (width - tailWidth) / 2;
        }
        if (yRadius > height / 2) {
            yRadius = height / 2;
        }
        float x1 = width - 2 * xRadius;
        float y1 = height - 2 * yRadius;
        float x2 = (x1 - tailWidth) / 2;
        float fullX2 = (width - tailWidth) / 2;
        p.moveTo(right, top + yRadius);
        p.rQuadTo(0, -yRadius, -xRadius, -yRadius);
        p.rLineTo(-x1, 0);
        p.rQuadTo(-xRadius, 0, -xRadius, yRadius);
        p.rLineTo(0, y1);
        if (conformToOriginalPost) {
            p.rLineTo(0, yRadius);
            p.rLineTo(fullX2, 0);
            p.rLineTo(tailWidth/2, tailHeight);
            p.rLineTo(tailWidth/2, -tailHeight);
            p.rLineTo(fullX2, 0);
            p.rLineTo(0, -yRadius);
        } else {
            p.rQuadTo(0, yRadius, xRadius, yRadius);
            p.rLineTo(x2, 0);
            p.rLineTo(tailWidth/2, tailHeight);
            p.rLineTo(tailWidth/2, -tailHeight);
            p.rLineTo(x2, 0);
            p.rQuadTo(xRadius, 0, xRadius, -yRadius);
        }
        p.rLineTo(0, -y1);
        p.close();
        return p;
    }
    
    public static Path getRoundedRect(float left, float top, float right, float bottom,
            float xRadius, float yRadius, boolean conformToOriginalPost) {
        Path p = new Path();
        if (xRadius < 0) {
            xRadius = 0;
        }
        if (yRadius < 0) {
            yRadius = 0;
        }
        float width = right - left, height = bottom - top;
        if (xRadius > width / 2) {
            xRadius = width / 2;
        }
        if (yRadius > height / 2) {
            yRadius = height / 2;
        }
        float x1 = width - 2 * xRadius;
        float y1 = height - 2 * yRadius;
        p.moveTo(right, top + yRadius);
        p.rQuadTo(0, -yRadius, -xRadius, -yRadius);
        p.rLineTo(-x1, 0);
        p.rQuadTo(-xRadius, 0, -xRadius, yRadius);
        p.rLineTo(0, y1);
        // True squares off only the two bottom corners.
        if (conformToOriginalPost) {
            p.rLineTo(0, yRadius);
            p.rLineTo(width, 0);
            p.rLineTo(0, -yRadius);
        } else {
            p.rQuadTo(0, yRadius, xRadius, yRadius);
            p.rLineTo(x1, 0);
            p.rQuadTo(xRadius, 0, xRadius, -yRadius);
        }
        p.rLineTo(0, -y1);
        p.close();
        return p;
    }

    /**
     * super.onDraw is never called, so the TextView's own text drawing is replaced by what is
     * painted here.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        /** 绘制气泡 */
        // 计算气泡和容纳文字矩形的宽高
        float rectW = 0, rectH = 0;
        // The tail takes tailHeight from the axis it sticks out along, which leaves the body box
        // the path builders expect: LEFT in a 116 by 54 view gives a 104 by 54 body.
        switch (mPosition) {
        case POSITION_LEFT:
        case POSITION_RIGHT:
            rectW = mWidth - mTailHeight;
            rectH = mHeight;
            break;
        case POSITION_UP:
        case POSITION_DOWN:
            rectW = mWidth;
            rectH = mHeight - mTailHeight;
            break;
        }
        // 获取气泡的外形轮廓
        switch (mPosition) {
        case POSITION_LEFT:
            mPath = getLeftBalloon(0, 0, rectW, rectH, mXRadius, mYRadius,
                    mTailHeight, mTailWidth, false);
            break;
        case POSITION_RIGHT:
            mPath = getRightBalloon(0, 0, rectW, rectH, mXRadius, mYRadius,
                    mTailHeight, mTailWidth, false);
            break;
        case POSITION_UP:
            mPath = getUpBalloon(0, 0, rectW, rectH, mXRadius, mYRadius,
                    mTailHeight, mTailWidth, false);
            break;
        case POSITION_DOWN:
            mPath = getDownBalloon(0, 0, rectW, rectH, mXRadius, mYRadius,
                    mTailHeight, mTailWidth, false);
            break;
        }
        // 绘制气泡轮廓
        mPaint.setColor(mBorderColor);
        // Paint keeps its default fill style, so the whole outline, tail included, is filled with
        // the border colour.
        canvas.drawPath(mPath, mPaint);
        // 涂上文字背景
        mPaint.setColor(mTextBgColor);
        // The background rectangle is the body inset by both radii, shifted by tailHeight where
        // the body follows the tail (RIGHT along x, DOWN along y). The corners and tail keep the
        // border colour around it.
        float textBgX = 0, textBgY = 0;
        switch (mPosition) {
        case POSITION_LEFT:
            textBgX = mXRadius;
            textBgY = mYRadius;
            break;
        case POSITION_RIGHT:
            textBgX = mTailHeight + mXRadius;
            textBgY = mYRadius;
            break;
        case POSITION_UP:
            textBgX = mXRadius;
            textBgY = mYRadius;
            break;
        case POSITION_DOWN:
            textBgX = mXRadius;
            textBgY = mYRadius + mTailHeight;
            break;
        }
        canvas.drawRect(textBgX, textBgY, textBgX + rectW - 2 * mXRadius,
                textBgY + rectH - 2 * mYRadius, mPaint);
        /** 将文字绘制进去 */
        mPaint.setColor(getCurrentTextColor());
        mPaint.setTextSize(getTextSize());
        String text = getText().toString();
        Layout layout = getLayout();
        float textWidth = 0;
        for (int i = 0; i < layout.getLineCount(); i++) {
            textWidth = Math.max(textWidth, layout.getLineWidth(i));
        }
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        // Block height is one line's descent-to-ascent span plus the distance from the first to
        // the last baseline; for a single line it is just the font height.
        float textHeight = fm.descent - fm.ascent + layout.getLineBaseline(layout.getLineCount() - 1)
                - layout.getLineBaseline(0); // 注：ascent是负数，descent是正数
        float textX = 0, textY = 0;
        // 获取绘制文字的基准点坐标
        switch (mPosition) {
        case POSITION_LEFT:
        case POSITION_UP:
            textX = mXRadius;
            textY = mYRadius;
            break;
        case POSITION_RIGHT:
            textX = mTailHeight + mXRadius;
            textY = mYRadius;
            break;
        case POSITION_DOWN:
            textX = mXRadius;
            textY = mTailHeight + mYRadius;
            break;
        }
        // Gravity.apply positions the textWidth by textHeight block inside the content area (body
        // minus both radii and the padding) and writes the result to outRect. A 50 by 20 block
        // with CENTER gravity in a 76 by 36 area gives left 13, top 8.
        Rect outRect = new Rect();
        Gravity.apply(getGravity(), (int)textWidth, (int)textHeight,
                new Rect(0, 0, (int)(rectW - 2 * mXRadius - getPaddingLeft() - getPaddingRight()),
                (int)(rectH - 2 * mYRadius - getPaddingTop() - getPaddingBottom())), outRect);
        textX += outRect.left + getPaddingLeft();
        // Subtracting the negative ascent moves from the block's top to the first baseline, which
        // drawText expects as its y.
        textY += outRect.top + getPaddingTop() - fm.ascent;
        // 将文字绘制到矩形内
        for (int i = 0; i < layout.getLineCount(); i++) {
            // Each line is drawn from its own character range at its baseline offset from the
            // first line; getLineVisibleEnd leaves out trailing whitespace.
            canvas.drawText(text, layout.getLineStart(i), layout.getLineVisibleEnd(i), textX,
                    textY + layout.getLineBaseline(i) - layout.getLineBaseline(0), mPaint);
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int MAX_TEXT_WIDTH = 1080;
        final int MAX_TEXT_HEIGHT = 1920;
        // The first pass, capped at 1080x1920 AT_MOST, gives the text's own size nW by nH; the
        // second pass uses the parent's specs, with an AT_MOST width narrowed by the decorations.
        int nWMS = MeasureSpec.makeMeasureSpec(MAX_TEXT_WIDTH, MeasureSpec.AT_MOST);
        int nHMS = MeasureSpec.makeMeasureSpec(MAX_TEXT_HEIGHT, MeasureSpec.AT_MOST);
        super.onMeasure(nWMS, nHMS);
        int nW = getMeasuredWidth(), nH = getMeasuredHeight();
        // With an AT_MOST width the text gets the parent's limit minus the decorations, so that
        // the balloon still fits. A limit of 500 with radii 12 and a LEFT tail of 12 gives 464.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
            float decoW = 2 * mXRadius + ((mPosition == POSITION_LEFT || mPosition == POSITION_RIGHT) ? mTailHeight : 0);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(Math.max(0,
                    MeasureSpec.getSize(widthMeasureSpec) - (int) Math.ceil(decoW)), MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth(), height = getMeasuredHeight();
        // With both sizes fixed, the view keeps them and shrinks the decorations instead. The
        // smaller radii and tail are written back to the fields, so later measure and draw passes
        // start from them.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY && MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            switch (mPosition) {
            case POSITION_LEFT:
            case POSITION_RIGHT:
                mWidth = width;
                mHeight = height;
                if (mYRadius * 2 + nH > height) {
                    mYRadius = Math.max(0, (height - nH) / 2.0f);
                }
                // Two x radii and one tail share the spare width in equal thirds: width 200 with
                // nW 170 sets both to 10.
                if (mXRadius * 2 + nW + mTailHeight > width) {
                    mXRadius = (mTailHeight = Math.max(0, (width - nW) / 3.0f));
                }
                break;
            case POSITION_UP:
            case POSITION_DOWN:
                mWidth = width;
                mHeight = height;
                if (mXRadius * 2 + nW > width) {
                    mXRadius = Math.max(0, (width - nW) / 2.0f);
                }
                if (mYRadius * 2 + nH + mTailHeight > height) {
                    mYRadius = (mTailHeight = Math.max(0, (height - nH) / 3.0f));
                }
                break;
            }
        } else if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
            switch (mPosition) {
            case POSITION_LEFT:
            case POSITION_RIGHT:
                mWidth = width;
                mHeight = height + 2 * mYRadius;
                break;
            case POSITION_UP:
            case POSITION_DOWN:
                mWidth = width;
                mHeight = height + 2 * mYRadius + mTailHeight;
                break;
            }
        } else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            switch (mPosition) {
            case POSITION_LEFT:
            case POSITION_RIGHT:
                mWidth = width + mTailHeight + 2 * mXRadius;
                mHeight = height;
                break;
            case POSITION_UP:
            case POSITION_DOWN:
                mWidth = width + 2 * mXRadius;
                mHeight = height;
                break;
            }
        } else {
            switch (mPosition) {
            case POSITION_LEFT:
            case POSITION_RIGHT:
                mWidth = width + mTailHeight + 2 * mXRadius;
                mHeight = height + 2 * mYRadius;
                break;
            case POSITION_UP:
            case POSITION_DOWN:
                mWidth = width + 2 * mXRadius;
                mHeight = height + mTailHeight + 2 * mYRadius;
                break;
            }
        }
        setMeasuredDimension((int)mWidth, (int)mHeight);
    }

    /**
     * Matches up, down, left or right regardless of case; null, empty or any other string gives
     * POSITION_UP, because ret starts at 0.
     */
    private int parsePosition(String position) {
        int ret = 0;
        if (TextUtils.isEmpty(position) || "up".equals(position.toLowerCase())) {
            ret = POSITION_UP;
        } else if ("down".equals(position.toLowerCase())) {
            ret = POSITION_DOWN;
        } else if ("left".equals(position.toLowerCase())) {
            ret = POSITION_LEFT;
        } else if ("right".equals(position.toLowerCase())) {
            ret = POSITION_RIGHT;
        }
        return ret;
    }

}
