/*
 * Lets the first child be dragged past either end and springs it back. onInterceptTouchEvent
 * watches each gesture from its down event and takes it over only once the finger has moved beyond
 * the touch slop toward an enabled end that the content can no longer scroll. onTouchEvent then
 * moves the child with translationY and, on release, animates it back to zero. mDownY is shared by
 * both handlers and is reset at the takeover, so the offset is counted from that point. setState
 * sends the listener every offset and each change of state.
 */
package im.kuaipai.ui.views.profile;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import im.kuaipai.ui.views.superrecyclerview.SuperRecyclerView;

/**
 * Wraps one scrolling child and lets it be pulled past its top (header) or bottom (footer) end,
 * with half the finger's movement; on release it springs back. Each end can be switched on and
 * off. A BounceListener, if set, hears the offset and the state.
 */
public class BounceScroller extends FrameLayout {

    public enum State {
        /** Resting, not pulled. */
        STATE_FIT_CONTENT,
        /** Pulled past an end, following the finger. */
        STATE_SHOW,
        /** Released, springing back. */
        STATE_BOUNCE
    }

    /**
     * Length of the spring-back animation in milliseconds, passed to setDuration.
     */
    private static final long BOUNCE_DURATION = 200;

    private boolean mHeaderEnabled = true;
    private boolean mFooterEnabled = true;
    private State mState = State.STATE_FIT_CONTENT;
    private BounceListener mListener;
    /**
     * Touch slop in pixels for this display; movement up to this distance never starts a pull.
     */
    private final int mTouchSlop;
    /**
     * Start of the current drag, written by both handlers; each MOVE offset is measured from it.
     */
    private float mDownY;

    public BounceScroller(Context context) {
        this(context, null);
    }

    public BounceScroller(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BounceScroller(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public BounceScroller enableHeader(boolean enable) {
        mHeaderEnabled = enable;
        return this;
    }

    public BounceScroller enableFooter(boolean enable) {
        mFooterEnabled = enable;
        return this;
    }

    public void setListener(BounceListener listener) {
        mListener = listener;
    }

    private View getContent() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    /**
     * Whether the content can still scroll that way (negative is up); for a SuperRecyclerView its
     * inner list decides.
     */
    private boolean canContentScroll(int direction) {
        View content = getContent();
        // The inner RecyclerView is the view whose scroll position matters, so it is asked instead
        // of its FrameLayout wrapper.
        if (content instanceof SuperRecyclerView) {
            content = ((SuperRecyclerView) content).getRecyclerView();
        }
        // With no child this returns false, which canPull reads as already being at the end.
        return content != null && content.canScrollVertically(direction);
    }

    private boolean canPull(float dy) {
        // Positive dy is a downward finger move, which opens the header only when the content
        // cannot scroll further up; negative dy opens the footer only when it cannot scroll
        // further down.
        return (dy > 0 && mHeaderEnabled && !canContentScroll(-1))
                || (dy < 0 && mFooterEnabled && !canContentScroll(1));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - mDownY;
                if (Math.abs(dy) > mTouchSlop && canPull(dy)) {
                    // Re-basing here makes the first handled MOVE start at offset 0, so the child
                    // does not jump by the slop distance.
                    mDownY = ev.getY();
                    return true;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        View content = getContent();
        if (content == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = event.getY();
                // Claims a gesture whose down event no child took, so the following MOVE events
                // come here.
                return true;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - mDownY;
                // Only the enabled end may be pulled open.
                if ((dy > 0 && !mHeaderEnabled) || (dy < 0 && !mFooterEnabled)) {
                    dy = 0;
                }
                // Half the finger's travel: a finger 120 px below the start gives translationY 60.
                // The sign follows dy, so moving back past the start point moves the child the
                // other way.
                int offset = (int) (dy / 2);
                content.setTranslationY(offset);
                setState(State.STATE_SHOW, offset);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Reports the release at the offset the finger left, such as 60, before the
                // animation starts.
                setState(State.STATE_BOUNCE, (int) content.getTranslationY());
                // The end action reports FIT_CONTENT with offset 0 once the child is back in
                // place.
                content.animate().translationY(0).setDuration(BOUNCE_DURATION).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        setState(State.STATE_FIT_CONTENT, 0);
                    }
                }).start();
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void setState(State state, int offset) {
        // Any non-zero offset counts as over the edge, in either direction.
        boolean overEdge = offset != 0;
        if (mListener != null) {
            mListener.onOffset(overEdge, offset);
        }
        // onState fires only on a change, so a run of STATE_SHOW moves is reported once, while
        // onOffset above hears each of them.
        if (state != mState) {
            mState = state;
            if (mListener != null) {
                mListener.onState(overEdge, state);
            }
        }
    }
}
