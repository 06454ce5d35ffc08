package im.kuaipai.ui.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import com.belvinor.flying.log.Logger;

import java.lang.reflect.Field;

/**
 * ViewPager whose page-change scrolls last scrollFactor times as long as usual. ViewPager has no
 * setter for its Scroller, so it is swapped in through its private mScroller field; if that fails
 * the pager keeps its own speed.
 */
public class CustomDurationViewPager extends ViewPager {
    private static final Logger logger = Logger.getInstance(CustomDurationViewPager.class.getSimpleName());

    private ScrollerCustomDuration mScroller;

    public CustomDurationViewPager(Context context) {
        this(context, null);
    }

    public CustomDurationViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            Field interpolator = ViewPager.class.getDeclaredField("sInterpolator");
            interpolator.setAccessible(true);
            mScroller = new ScrollerCustomDuration(getContext(), (Interpolator) interpolator.get(null));
            scroller.set(this, mScroller);
        } catch (Exception e) {
            logger.e("cannot replace the scroller", e);
        }
    }

    public void setScrollFactor(double scrollFactor) {
        if (mScroller != null) {
            mScroller.scrollFactor = scrollFactor;
        }
    }

    private static class ScrollerCustomDuration extends Scroller {
        double scrollFactor = 1;

        ScrollerCustomDuration(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, (int) (duration * scrollFactor));
        }
    }
}
