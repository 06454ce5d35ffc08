/*
 * A RelativeLayout that recognises flings over itself and its children and reports them by
 * direction to a SlideListener. Every event reaching onInterceptTouchEvent passes through the
 * GestureDetector; when SlideGestureListener accepts a fling, the layout takes the rest of the
 * gesture from its children. onTouchEvent feeds the events the layout receives itself, and claims
 * the down event only when a listener is set.
 */
package im.kuaipai.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.belvinor.flying.log.Logger;

import java.lang.ref.WeakReference;

public class SlideRelativeLayout extends RelativeLayout {
    protected static final Logger log = Logger.getInstance(SlideRelativeLayout.class.getName());

    private GestureDetector gestureDetector;
    SlideListener slideListener;

    public SlideRelativeLayout(Context context) {
        super(context);
        initGestureDetector();
    }

    public SlideRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGestureDetector();
    }

    public SlideRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initGestureDetector();
    }

    public void setOnSlideListener(SlideListener listener) {
        this.slideListener = listener;
    }

    private void initGestureDetector() {
        gestureDetector = new GestureDetector(getContext(), new SlideGestureListener(this));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        log.d("[onInterceptTouchEvent]");
        // The detector returns true here only when onFling reports handled, since the other
        // SimpleOnGestureListener callbacks return false.
        if(gestureDetector.onTouchEvent(ev)){
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The down event has already been passed to the detector in onInterceptTouchEvent.
        boolean isDown = event.getActionMasked() == MotionEvent.ACTION_DOWN;
        boolean handled = !isDown && gestureDetector.onTouchEvent(event);
        handled |= super.onTouchEvent(event);
        // Claiming the down event keeps later move and up events coming to this view, and the
        // detector needs them to see a fling.
        return handled || (isDown && slideListener != null);
    }

    /**
     * Reports a fling to the SlideListener by its main direction; without a listener nothing is
     * taken from the children.
     */
    private static class SlideGestureListener extends GestureDetector.SimpleOnGestureListener {
        private final WeakReference<SlideRelativeLayout> mRef;

        SlideGestureListener(SlideRelativeLayout layout) {
            mRef = new WeakReference<>(layout);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            SlideRelativeLayout layout = mRef.get();
            // A null e1 or a missing listener counts as not handled, so the children keep the
            // gesture.
            if (layout == null || layout.slideListener == null || e1 == null || e2 == null) {
                return false;
            }
            float dx = e2.getX() - e1.getX();
            float dy = e2.getY() - e1.getY();
            // The larger displacement picks the axis: for example, dx -120 and dy 30 gives
            // slideLeft, while a tie such as 40 and 40 goes to the vertical pair.
            if (Math.abs(dx) > Math.abs(dy)) {
                return dx < 0 ? layout.slideListener.slideLeft(e1, e2) : layout.slideListener.slideRight(e1, e2);
            }
            return dy < 0 ? layout.slideListener.slideUp(e1, e2) : layout.slideListener.slideDown(e1, e2);
        }
    }

    /**
     * Every method returns false, so only the directions a subclass overrides can count as handled
     * and intercept touches.
     */
    public static class SlideListener {
        public boolean slideLeft(MotionEvent e1, MotionEvent e2) {
            return false;
        }


        public boolean slideRight(MotionEvent e1, MotionEvent e2) {
            return false;
        }


        public boolean slideUp(MotionEvent e1, MotionEvent e2) {
            return false;
        }


        public boolean slideDown(MotionEvent e1, MotionEvent e2) {
            return false;
        }
    }
}
