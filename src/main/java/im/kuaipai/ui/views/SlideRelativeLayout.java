package im.kuaipai.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.belvinor.flying.log.Logger;

/**
 * RelativeLayout that watches touches for slide gestures and reports them to a SlideListener.
 */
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
        // Once the detector reports a gesture, the touch is taken from the children. The rest of
        // that gesture then goes to this view.
        if(gestureDetector.onTouchEvent(ev)){
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Every direction returns false by default, so a listener overrides only the directions it
     * handles.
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
