/*
 * Shows a full-screen preview of the image named by the shared static config and lets the user
 * drag and pinch a hint border over it. Tapping the set button writes the border's on-screen
 * rectangle into that config, stores the config as JSON in preferences, and then either finishes
 * (when this app's live wallpaper service is already active) or opens the system live-wallpaper
 * screen. The config is read in onCreate to size and load the preview, and changed later in the
 * click handler; if it is null, nothing loads and the button only closes the screen. The touch
 * listener keeps gesture state in its own fields across events, so its DOWN, POINTER_DOWN and MOVE
 * handling depend on each other's saved points.
 */
package im.kuaipai.ui.activity;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;

import im.kuaipai.R;
import im.kuaipai.app.settings.PreferenceUtils;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.commons.utils.DisplayUtil;
import im.kuaipai.service.livewallpaper.BiuLiveWallpaper;
import im.kuaipai.service.livewallpaper.BiuLiveWallpaperConfig;
import im.kuaipai.ui.views.BiuWallpaperPreview;
import im.kuaipai.ui.views.GifBiuProView;

public class WallpaperPreviewActivity extends BaseActivity{
    /**
     * Converted from 160dp to pixels once, when the class loads; pinch-shrinking never takes the
     * border's smaller side below this.
     */
    private static final int MIN_SIZE = DisplayUtil.dip2px(160);
    /**
     * Static and public, so it is set from outside before this screen opens and outlives any one
     * instance; every use here checks it for null first.
     */
    public static BiuLiveWallpaperConfig mBiuWallpaperConfig;
    private BiuWallpaperPreview mWallpaperPreview;
    private TextView mSet;
    /**
     * Assigned in onCreate only after the click listener is registered; the null check in the
     * handler covers a click that comes before that.
     */
    private RelativeLayout mHintBorder;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_wallpaper_preview);

        mWallpaperPreview = (BiuWallpaperPreview) findViewById(R.id.awp_wallpaper_preview);
        mWallpaperPreview.setIsCutEdge(true);
        // Uses the display width and height, the same values the hint border is given below, so
        // the preview and border share the screen's shape.
        mWallpaperPreview.setRatio(DisplayUtil.getDisplayWidth(), DisplayUtil.getDisplayHeight());

        if(mBiuWallpaperConfig != null) {
            mWallpaperPreview.setSize(mBiuWallpaperConfig.getFrames());
            if(!TextUtils.isEmpty(mBiuWallpaperConfig.getUrl())) {
                // SIZE_ORIGINAL stops Glide from downsampling the image to the view's measured
                // size.
                Glide.with(this).load(mBiuWallpaperConfig.getUrl())
                        .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                        .into(mWallpaperPreview);
            }
        }

        mSet = (TextView) findViewById(R.id.awp_set);
        mSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a config and a non-empty URL nothing is saved or launched, and control
                // drops through to the final finish.
                if(mBiuWallpaperConfig != null && !TextUtils.isEmpty(mBiuWallpaperConfig.getUrl())) {

                    if(mHintBorder != null) {
                        // Dragging moves the border by translation, not by layout, so the visible
                        // rectangle is layout bounds plus translation; e.g. left 0, right 540,
                        // translationX 120 gives stored left 120, right 660, with the fraction
                        // truncated by the int cast.
                        int tX = (int) mHintBorder.getTranslationX();
                        int tY = (int) mHintBorder.getTranslationY();

                        mBiuWallpaperConfig.setLeft(mHintBorder.getLeft() + tX);
                        mBiuWallpaperConfig.setTop(mHintBorder.getTop() + tY);
                        mBiuWallpaperConfig.setRight(mHintBorder.getRight() + tX);
                        mBiuWallpaperConfig.setBottom(mHintBorder.getBottom() + tY);
                    }


                    // Serialized only after the bounds are written, so the stored JSON holds the
                    // new rectangle.
                    String configJSON = JSON.toJSONString(mBiuWallpaperConfig);
                    PreferenceUtils.setBiuWallpaperConfig(configJSON);

                    WallpaperInfo info = WallpaperManager.getInstance(WallpaperPreviewActivity.this).getWallpaperInfo();
                    // Matches package and service class name case-insensitively; when the active
                    // wallpaper is already this service there is nothing to launch.
                    if (info != null
                            && info.getPackageName().equalsIgnoreCase(getApplicationContext().getPackageName())
                            && info.getServiceName().equalsIgnoreCase(BiuLiveWallpaper.class.getCanonicalName())) {
                        /* 已是当前动态壁纸，直接关闭 */
                        finish();
                        // Returns so the shared finish at the end of the handler is not called a
                        // second time.
                        return;
                    } else {
                        /* 调起wallpaper setting*/
                        Intent i = new Intent();
                        // Above API 15 the change-live-wallpaper action with the component extra
                        // opens this service's wallpaper directly; older versions get the general
                        // chooser instead.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                            i.setAction(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                            String packageName = BiuLiveWallpaper.class.getPackage().getName();
                            String className = BiuLiveWallpaper.class.getCanonicalName();
                            ComponentName componentName = new ComponentName(WallpaperPreviewActivity.this, BiuLiveWallpaper.class);
                            i.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, componentName);
                        } else {
                            i.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
                        }
                        // The activity finishes right after this, so no result is handled here.
                        startActivityForResult(i,0);
                    }

                }
                WallpaperPreviewActivity.this.finish();
            }
        });

        /* 提示边框及移动 */
        mHintBorder = (RelativeLayout) findViewById(R.id.awp_hint_border);
        mHintBorder.setOnTouchListener(mHintBorderTouchListener);

        // The border starts at full display size, and pinching only shrinks or grows it from
        // there; params are created if the layout supplied none.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)mHintBorder.getLayoutParams();
        if(lp == null) {
            lp = new RelativeLayout.LayoutParams(
                    DisplayUtil.getDisplayWidth(),
                    DisplayUtil.getDisplayHeight());
        } else {
            lp.width = DisplayUtil.getDisplayWidth();
            lp.height = DisplayUtil.getDisplayHeight();
        }

        mHintBorder.setLayoutParams(lp);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void startActivity(@Nullable Class activity) {
        super.startActivity(activity);
        WallpaperPreviewActivity.this.overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    @Override
    public void finish() {
        // Every close of this screen, including both paths in the click handler, goes through here
        // and gets the bottom-out exit animation.
        super.finish();
        WallpaperPreviewActivity.this.overridePendingTransition(0, R.anim.bottom_out);
    }

    /**
     * 提示边框的触控事件，实现：
     *  1. 移动
     *  2. 两指缩放
     */
    private View.OnTouchListener mHintBorderTouchListener = new View.OnTouchListener() {
        // Set when a second pointer goes down and cleared when one of exactly two lifts or the
        // gesture is cancelled; while true, MOVE also rescales.
        private boolean isTwoFinger = false;
        /* 初始相对坐标点 */
        private PointF oldP1; // 相对于视图左上角的坐标
        private PointF oldP2;
        /* 初始绝对坐标点 */
        private PointF abs_OldP1; // 相对于屏幕的坐标
        private PointF abs_OldP2;
        /* 当前旋转角度 */
        private float cur_rotation;
        /* 初始缩放尺寸 */
        private float init_scale_x;
        private float init_scale_y;
        /* 初始两个触控点间距离 */
        private double init_distance;

        // When pointer index 0 lifts, the remaining finger becomes index 0, so the next MOVE
        // resets abs_OldP1 to the raw position to avoid a jump.
        private boolean primaryPointerUp = false;

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            RelativeLayout hintBorder = mHintBorder;

            int screenWidth = DisplayUtil.getDisplayWidth();
            int screenHeight = DisplayUtil.getDisplayHeight();

            int[] location = new int[] {-1, -1};
            // The view's top-left on screen; getAbsPoint offsets local touch points by it.
            v.getLocationOnScreen(location);
            PointF pOrigin = new PointF(location[0], location[1]); // 视图在屏幕上的位置
            float rawX = event.getRawX(); // 绝对坐标点X
            float rawY = event.getRawY(); // 绝对坐标点Y
            PointF p1 = new PointF(event.getX(0), event.getY(0)); // 相对坐标点

            int left = v.getLeft();
            int top = v.getTop();
            int right = v.getRight();
            int bottom = v.getBottom();
            float translationX = v.getTranslationX();
            float translationY = v.getTranslationY();
            float vX = v.getX();
            float vY = v.getY();
            float rotation = v.getRotation();
            logger.d("onTouch: "
                    + "x:" + rawX
                    + " y:" + rawY
                    + " left:" + left
                    + " top:" + top
                    + " right:" + right
                    + " bottom:" + bottom
                    + " tX:" + translationX
                    + " tY:" + translationY
                    + " vX:" + vX
                    + " vY:" + vY);

            /* 更新 */
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:

                    // Starts the drag from the raw screen position of the first finger.
                    abs_OldP1 = new PointF(rawX, rawY);
                    oldP1 = p1;
                    init_scale_x = hintBorder.getScaleX();
                    init_scale_y = hintBorder.getScaleY();
                    cur_rotation = rotation;

                    break;
                case MotionEvent.ACTION_CANCEL:
                    isTwoFinger = false;
                    primaryPointerUp = false;
                    break;
                case MotionEvent.ACTION_UP:
                    GifBiuProView gifBiuProView = (GifBiuProView) v.findViewById(R.id.sev_sticker);

                    break;
                case MotionEvent.ACTION_POINTER_UP:

                    // Only the two-to-one transition ends the pinch; a lift while three fingers
                    // are down leaves the state alone.
                    if(isTwoFinger && event.getPointerCount() == 2) {
                        isTwoFinger = false;
                        if(event.getActionIndex() == 0) {
                            primaryPointerUp = true;
                        }
                    }
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:

                    // A third finger is ignored, because the pinch starts only when exactly two
                    // pointers are down and none is in progress.
                    if (!isTwoFinger && event.getPointerCount() == 2) {
                        isTwoFinger = true;
                        oldP1 = new PointF(event.getX(0), event.getY(0));
                        oldP2 = new PointF(event.getX(1), event.getY(1));
                        abs_OldP1 = getAbsPoint(oldP1, pOrigin, rotation);
                        abs_OldP2 = getAbsPoint(oldP2, pOrigin, rotation);
                        init_distance = distance(abs_OldP1, abs_OldP2);
                        // The pivot is placed at the midpoint of the two fingers in view
                        // coordinates, so scaling centres between them.
                        v.setPivotX(mid(oldP1, oldP2).x);
                        v.setPivotY(mid(oldP1, oldP2).y);
                    }
                    break;

                case MotionEvent.ACTION_MOVE:

                    if (primaryPointerUp) {
                        abs_OldP1 = new PointF(rawX, rawY);
                        primaryPointerUp = false;
                    }

                    // Local point of pointer index 0 turned into screen coordinates, taking the
                    // view's rotation into account.
                    PointF abs_P1 = getAbsPoint(p1, pOrigin, rotation); // first touch point
                    PointF delta = delta(abs_OldP1, abs_P1);
                    // Single-finger drag moves the border by translation only; its size stays the
                    // same.
                    if (!isTwoFinger) {
                        float tX = translationX + delta.x;
                        float tY = translationY + delta.y;
                        // Keeps the whole border on screen: translation lies in [0, screen -
                        // size]; e.g. screen width 1080 and width 540 allow tX 0 to 540. The
                        // fraction is kept.
                        tX = Math.min(Math.max(tX, 0), screenWidth - right + left);
                        tY = Math.min(Math.max(tY, 0), screenHeight - bottom + top);
                        v.setTranslationX(tX);
                        v.setTranslationY(tY);
                    }

                    if (isTwoFinger) {
                        logger.d("Two finger");
                        // A MOVE can arrive with fewer than two pointers before POINTER_UP clears
                        // the flag; indexing pointer 1 then would fail.
                        if (event.getPointerCount() < 2) {
                            break;
                        }
                        PointF p2 = new PointF(event.getX(1), event.getY(1));
                        PointF abs_P2 = getAbsPoint(p2, pOrigin, rotation);
                        PointF pMid = mid(abs_P1, abs_P2);
                        PointF pOldMid = mid(abs_OldP1, abs_OldP2);

                        logger.d("P1:" + p1 + " P2:" + p2);
                        logger.d("aP1:" + abs_P1 + " aP2:" + abs_P2);
                        logger.d("rawX:" + rawX + " rawY:" + rawY);
                        logger.d("pM:" + pMid + " pOM:" + pOldMid);

                        // 旋转
                        double deltaDegree = Math.toDegrees( // 转为角度
                                getIntersectAngel( // 获取夹角
                                        new PointF(abs_OldP1.x - pOldMid.x, abs_OldP1.y - pOldMid.y), // oldP1相对oldPMid的坐标
                                        new PointF(abs_P1.x - pMid.x, abs_P1.y - pMid.y), // P1 与 PMid 的坐标
                                        new PointF(0, 0))); // 以pMid为参考原点
                        logger.d(" rotation:" + rotation + " deltaDegree:" + deltaDegree);
                        float f = (float)(rotation + deltaDegree); // 当前图层旋转角度


                        // 缩放
                        RelativeLayout.LayoutParams ulp = (RelativeLayout.LayoutParams)v.getLayoutParams();
                        double distance = distance(p1, p2);
                        // Two fingers at the same point give zero here, and dividing by it would
                        // make scale infinite or NaN.
                        if(init_distance == 0) {
                            break;
                        }
                        logger.d(" pivotX:" + v.getPivotX() +
                                " pivotY:" + v.getPivotY());
                        // Ratio of current to previous finger spread, e.g. 330 px now over 300 px
                        // before gives 1.1.
                        double scale = (distance / init_distance);
                        // Once either side is at the minimum, further shrinking is refused, though
                        // growing still works.
                        if(scale < 1 && (ulp.width <= MIN_SIZE || ulp.height <= MIN_SIZE)) {
                            break;
                        }
                        // 使缩放的参考点，在中点处
                        v.setPivotX((float)(v.getPivotX() * scale));
                        v.setPivotY((float)(v.getPivotY() * scale));

                        int width = (int)(ulp.width * scale);
                        int height = (int)(ulp.height * scale);
                        // When shrinking, the smaller side is held at or above MIN_SIZE and the
                        // other side follows the old aspect ratio; e.g. 1080x1920 at scale 0.1
                        // with MIN_SIZE 480 gives width 480 and height 480/1080*1920 = 853.
                        if(scale < 1) {
                            if(ulp.width < ulp.height) {
                                width = Math.max(width, MIN_SIZE);
                                height = (int) ((float)(width) / ulp.width* ulp.height);
                            } else {
                                height = Math.max(height, MIN_SIZE);
                                width = (int)((float)(height) / ulp.height* ulp.width);
                            }
                        }

                        int l = clamp((int) (left + translationX), 0, screenWidth);
                        int t = clamp((int) (top + translationY), 0, screenHeight);
                        // Keeps the right and bottom edges on screen; e.g. screen width 1080 and
                        // translationX 200 allow a width of at most 880.
                        width = clamp(width, 0, (int) (screenWidth - translationX ));
                        height = clamp(height, 0, (int) (screenHeight - translationY));

                        ulp.width = width;
                        ulp.height = height;
                        v.setLayoutParams(ulp);

                        double rMid = distance(new PointF(0, 0), mid(p1, p2));
                        double rMidOld = distance(new PointF(0, 0), mid(oldP1, oldP2));

                        PointF newMid = new PointF(
                                (float)(Math.abs(cosP(pMid)) * rMid * (1 - scale)),
                                (float)(Math.abs(sinP(pMid)) * rMid * (1 - scale)));


                        // Saved so the next MOVE measures from this event rather than from the
                        // gesture's start.
                        abs_OldP2.set(abs_P2);
                        init_distance = distance;
                    }

                    abs_OldP1.set(abs_P1);
                    // Updated in place, so the objects made on DOWN or POINTER_DOWN are reused for
                    // the rest of the gesture.
                    oldP1.set(p1);

                    break;

            }
            return true;
        }

        // tools

        private PointF getAbsPoint(PointF relativePoint, PointF relatedPoint, double rotation) {
            double rad = getIntersectAngel(new PointF(1, 0), relativePoint, new PointF(0, 0)); // relativePoint相对X轴的夹角
            double radRotation = Math.toRadians(rotation);
            double r = Math.sqrt(Math.pow(relativePoint.x, 2) + Math.pow(relativePoint.y, 2));
            return new PointF(
                    (float)( // cos(Ra+Rr) = cos(Ra)cos(Rr) - sin(Ra)sin(Rr)
                            ((Math.cos(rad)*Math.cos(radRotation) - Math.sin(rad)*Math.sin(radRotation)) * r + relatedPoint.x)),  // X = r*cos(Ra+Rr)+Px
                    (float)( // sin(Ra+Rr) = sin(Ra)cos(Rr) + cos(Ra)sin(Rr)
                            ((Math.sin(rad)*Math.cos(radRotation) + Math.cos(rad)*Math.sin(radRotation)) * r + relatedPoint.y)));// Y = r*sin(Ra+Rr)+Py
        }

        private double distance(PointF start, PointF end) {
            return Math.sqrt(Math.pow(end.x - start.x, 2) + Math.pow(end.y - start.y, 2));
        }

        private PointF delta(PointF start, PointF end) {
            return new PointF(end.x - start.x, end.y - start.y);
        }

        private PointF mid(PointF start, PointF end) {
            return new PointF((start.x + end.x) / 2, (start.y + end.y)/2);
        }

        // Sine of the vector's angle from the x-axis; a zero-length vector gives 0 rather than
        // dividing by zero.
        private double sinP(PointF p) {
            double length = Math.sqrt(Math.pow(p.x, 2) + Math.pow(p.y, 2));
            return length == 0 ? 0 : p.y / length;
        }

        // Cosine of the vector's angle from the x-axis; a zero-length vector gives 0.
        private double cosP(PointF p) {
            double length = Math.sqrt(Math.pow(p.x, 2) + Math.pow(p.y, 2));
            return length == 0 ? 0 : p.x / length;
        }

        // Signed angle in radians from start to end around center: acos of the law-of-cosines
        // value gives the size in [0, π], and the sign of the cross term sin(B−A) gives the
        // direction. E.g. start (1,0), end (0,1), center (0,0): cosC = (1+1−2)/2 = 0, acos = π/2,
        // sinC = 1, so the result is +π/2.
        private double getIntersectAngel(PointF start, PointF end, PointF center) {

            double x_a = (start.x - center.x);
            double y_a = (start.y - center.y);
            double r_a = Math.sqrt(Math.pow(x_a, 2) + Math.pow(y_a, 2));
            double sinA = y_a / r_a;
            double cosA = x_a / r_a;

            double x_b = (end.x - center.x);
            double y_b = (end.y - center.y);
            double r_b = Math.sqrt(Math.pow(x_b, 2) + Math.pow(y_b, 2));
            double sinB = y_b / r_b;
            double cosB = x_b / r_b;

            double cosC = (Math.pow(r_a, 2) + Math.pow(r_b, 2) - ( Math.pow(x_a-x_b, 2) + Math.pow(y_a-y_b, 2) )) / (2 * r_a * r_b);
            cosC = Math.acos(cosC);
            // sin(B−A) by the subtraction formula; only its sign is used, and it is positive when
            // end lies counter-clockwise from start in these axes.
            double sinC = sinB * cosA - cosB * sinA;
            double cosCC = cosB * cosA + sinB * sinA;

            logger.d("cosC:" + cosC + " sinC:" + sinC + " cosC:" + cosCC);

            return cosC * Math.signum(sinC);
        }

        // Checks max before min, so if min exceeds max the result is max; e.g. clamp(1200, 0,
        // 1080) is 1080 and clamp(−5, 0, 1080) is 0.
        private int clamp(int x, int min, int max) {
            if(x > max) {
                return max;
            }
            if(x < min) {
                return min;
            }
            return x;
        }
    };
}
