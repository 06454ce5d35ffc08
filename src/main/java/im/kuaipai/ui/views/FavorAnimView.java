/*
 * Like/unlike icon for a timeline item, with a bounce animation. A tap (ACTION_UP) calls
 * startAnim, which uses mSemaphore as a busy flag to ignore taps while a request or animation is
 * running. It then calls unfavour or favour according to the timeline's current favoured state.
 * Those send the request through the timeline manager and, on success, start the matching animator
 * and flip the timeline's flag; on error they only clear the busy flag. Each animator swaps the
 * icon near its largest scale, posts a like or unlike TimelineEvent when it starts, and clears the
 * busy flag and notifies the listener when it ends. setTimeline must be called before taps can do
 * anything.
 */
package im.kuaipai.ui.views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.belvinor.flying.log.Logger;
import com.belvinor.live.top.dto.timeline.Timeline;

import de.greenrobot.event.EventBus;

import im.kuaipai.R;
import im.kuaipai.event.TimelineEvent;
import im.kuaipai.net.AppDataLayer;
import im.kuaipai.util.SchedulersCompat;

import rx.functions.Action1;

public class FavorAnimView extends ImageView {

    private final Logger logger = Logger.getInstance(FavorAnimView.class.getSimpleName());

    private ValueAnimator mFavorAnimator;
    private ValueAnimator mUnfavorAnimator;
    private Context mContext;
    private OnAnimationFinishListener mListener;
    /**
     * Busy flag: set by startAnim, cleared by an animator ending or by a failed request.
     */
    private boolean mSemaphore;
    private Timeline mTimeline;
    /**
     * Drawable ids for the liked and unliked states, picked by initRes from mIconSize.
     */
    private int mOnIcon, mOffIcon, mIconSize;


    public interface OnAnimationFinishListener {
        void onFinish();
    }

    public FavorAnimView(Context context) {
        this(context, null);
    }

    public FavorAnimView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FavorAnimView(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FavorAnimView);
        int attrNum = a.getIndexCount();
        for (int i = 0; i < attrNum; i++) {
            int attr = a.getIndex(i);
            // The icon size is read by initRes: 0 small, 1 normal, 2 big.
            switch (attr) {
                // icon size attribute
                case R.styleable.FavorAnimView_favorIconSize:
                    // If the attribute is absent, mIconSize keeps its default 0, which selects the
                    // small pair.
                    mIconSize = a.getInt(R.styleable.FavorAnimView_favorIconSize, 0);
                    break;
            }
        }
        a.recycle();

        mContext = context;
        // Runs after the attribute loop because initRes reads mIconSize.
        initRes();
        setAnimator();
    }

    private void setAnimator() {
        if (mFavorAnimator == null) {
            // Keyframes 1.0, 0.5, 1.5, 1.0 over 300 ms: the icon shrinks, overshoots, then
            // settles.
            mFavorAnimator = ObjectAnimator.ofFloat(1.0f, 0.5f, 1.5f, 1.0f).setDuration(300);
            mFavorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // The animated value is read back by parsing its string form.
                    float val = Float.valueOf(animation.getAnimatedValue().toString());
                    setScaleX(val);
                    setScaleY(val);

                    // The icon changes on frames where the scale is within 0.1 of the 1.5 peak, so
                    // the swap happens while the view is enlarged.
                    if (Math.abs(val - 1.5f) < 0.1f) {
                        setImageResource(mOnIcon);
                    }
                }
            });
            mFavorAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // Tells other views that this timeline id was liked.
                    EventBus.getDefault().post(new TimelineEvent.TimelineLike(mTimeline.getTimelineId()));
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Clearing the flag here is what lets the next tap through.
                    mSemaphore = false;
                    if (mListener != null)
                        mListener.onFinish();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }

        if (mUnfavorAnimator == null) {
            // Same bounce as the like animation, but it swaps to the unliked icon and posts an
            // unlike event.
            mUnfavorAnimator = ValueAnimator.ofFloat(1.0f, 0.5f, 1.5f, 1.0f).setDuration(300);
            mUnfavorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float val = Float.valueOf(animation.getAnimatedValue().toString());
                    setScaleX(val);
                    setScaleY(val);

                    if (Math.abs(val - 1.5f) < 0.1f) {
                        setImageResource(mOffIcon);
                    }
                }
            });
            mUnfavorAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    EventBus.getDefault().post(new TimelineEvent.TimelineUnlike(mTimeline.getTimelineId()));
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Ends the busy period for unliking, just as the like animator does.
                    mSemaphore = false;
                    if (mListener != null)
                        mListener.onFinish();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }
    }

    private void initRes() {
        if (isInEditMode()) {
            return;
        }

        // In the layout editor this method returns before any id is set. An mIconSize value other
        // than 0, 1 or 2 leaves both ids at 0.
        if (mOffIcon == 0 || mOnIcon == 0) {
            switch (mIconSize) {
                case 0:
                    mOffIcon = R.drawable.timeline_like_small_normal;
                    mOnIcon = R.drawable.timeline_like_small_highlight;
                    break;

                case 1:
                    mOffIcon = R.drawable.timeline_like_normal_icon;
                    mOnIcon = R.drawable.timeline_like_highlight_icon;
                    break;

                case 2:
                    mOffIcon = R.drawable.favorite_off_icon_big;
                    mOnIcon = R.drawable.favorite_on_icon_big;
                    break;

            }
        }
    }

    public void setTimeline(Timeline timeline) {
        mTimeline = timeline;
        // The timeline must be non-null; the icon shown follows its current favoured state.
        setImageResource(mTimeline.isFavoured() ? mOnIcon : mOffIcon);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true for every action, including ACTION_DOWN, makes the view receive the rest
        // of the gesture, so the ACTION_UP that triggers the toggle arrives.
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                startAnim();
                break;
        }

        return true;
    }

    /**
     * Returns at once while busy; otherwise it marks the view busy and picks the action from the
     * current favoured state.
     */
    public void startAnim() {
        if (mSemaphore)
            return;
        mSemaphore = true;

        if (mTimeline == null)
            return;

        if (mTimeline.isFavoured()) {
            unfavour();
        } else {
            favour();
        }
    }

    public void setAnimationFinishListener(OnAnimationFinishListener listener) {
        mListener = listener;
    }

    /**
     * The animation and the local favoured flag change only after the request reports success. On
     * error the icon and state stay as they were and only the busy flag is cleared.
     */
    public void favour() {
        if (mTimeline == null || mTimeline.isFavoured())
            return;

        AppDataLayer.getInstance().getTimelineManager()
                .favourAction(mTimeline.getTimelineId())
                .compose(SchedulersCompat.<Boolean>applyIoSchedulers())
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean aBoolean) {
                        mFavorAnimator.start();
                        mTimeline.setFavoured(true);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        mSemaphore = false;
                    }
                });
    }

    /**
     * Mirror of favour: on success it plays the unlike animation and clears the favoured flag.
     */
    public void unfavour() {
        if (mTimeline == null || !mTimeline.isFavoured())
            return;

        AppDataLayer.getInstance().getTimelineManager()
                .unfavourAction(mTimeline.getTimelineId())
                .compose(SchedulersCompat.<Boolean>applyIoSchedulers())
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean aBoolean) {
                        mUnfavorAnimator.start();
                        mTimeline.setFavoured(false);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        mSemaphore = false;
                    }
                });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Dropping the listener on detach keeps a later animation end from calling back into the
        // owner.
        mListener = null;
    }
}
