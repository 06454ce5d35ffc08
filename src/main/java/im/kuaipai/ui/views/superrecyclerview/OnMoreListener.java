/*
 * Callback that receives item counts and the last visible position when more items are requested.
 */
package im.kuaipai.ui.views.superrecyclerview;

public interface OnMoreListener {
    public void onMoreAsked(int overallItemsCount, int itemsBeforeMore, int maxLastVisiblePosition);
}
