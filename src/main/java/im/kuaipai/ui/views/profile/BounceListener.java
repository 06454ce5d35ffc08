/*
 * A callback pair that reports a BounceScroller.State or an integer offset, each with an
 * isOverEdge flag.
 */
package im.kuaipai.ui.views.profile;

public interface BounceListener {
    void onState(boolean isOverEdge, BounceScroller.State state);
    void onOffset(boolean isOverEdge, int offset);
}
