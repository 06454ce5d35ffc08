/*
 * Callbacks for a confirmed single tap, a downward fling and a long press on an image.
 */
package im.kuaipai.ui.views;

public interface ImageGestureListener {
    public void onImageGestureSingleTapConfirmed();

    public void onImageGestureFlingDown();

    public void onImageGestureLongPress();
}
