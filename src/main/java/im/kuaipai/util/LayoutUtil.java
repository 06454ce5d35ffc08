/*
 * Sizes views to a width:height ratio within a given box, and tests whether screen coordinates
 * fall inside a view.
 */
package im.kuaipai.util;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import im.kuaipai.ui.views.UnlimitedSizeLayout;

public class LayoutUtil {
    /**
     * Compares how many whole ratio units fit each way. The result keeps one box dimension and
     * grows the other, so it covers the box instead of fitting inside it. In 1080x1080 with 4:3,
     * factor_w 270 < factor_h 360, so width becomes 1440 and marginLeft -180, centring the
     * overflow; with 3:4, height becomes 1440 with no margin. Equal factors keep the box size. The
     * parent gets the same size, plus the left margin when its params are Relative or Linear
     * layout params.
     */
    public static void setLayoutByRatio(View videoView, UnlimitedSizeLayout.LayoutParams videoViewLayoutParams, UnlimitedSizeLayout parent, ViewGroup.LayoutParams layoutParams, int ratioWidth, int ratioHeight, int width, int height) {
        if (videoView == null
                || videoViewLayoutParams == null
                || parent == null
                || layoutParams == null
                || ratioWidth <= 0
                || ratioHeight <= 0
                || width <= 0 || height <= 0) return;

        int maxWidth = width;
        int maxHeight = height;

        int adjustedW = maxWidth;
        int adjustedH = maxHeight;
        int marginLeft = 0;
        int factor_w = maxWidth / ratioWidth;
        int factor_h = maxHeight / ratioHeight;
        if (factor_w > factor_h) {
            adjustedH = adjustedW * ratioHeight / ratioWidth;
        } else if (factor_w < factor_h) {
            adjustedW = adjustedH * ratioWidth / ratioHeight;
            marginLeft = (maxWidth - adjustedW) / 2;
        }


        videoViewLayoutParams.width = adjustedW;
        videoViewLayoutParams.height = adjustedH;
        videoViewLayoutParams.y = 0;
        videoViewLayoutParams.x = 0;
        videoView.setLayoutParams(videoViewLayoutParams);

        layoutParams.width = adjustedW;
        layoutParams.height = adjustedH;
        if (layoutParams instanceof RelativeLayout.LayoutParams) {
            ((RelativeLayout.LayoutParams) layoutParams).setMargins(marginLeft, 0, 0, 0);
        }
        if (layoutParams instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) layoutParams).setMargins(marginLeft, 0, 0, 0);
        }

        parent.setLayoutParams(layoutParams);
    }

    /**
     * Applies the same sizing rule as the overload above, but only to the view's existing layout
     * params; no margin or parent is touched, and the view must already have layout params.
     */
    public static void setLayoutByRatio(View videoView, int ratioWidth, int ratioHeight, int width, int height) {
        if (videoView == null
                || ratioWidth <= 0
                || ratioHeight <= 0
                || width <= 0 || height <= 0) return;

        int maxWidth = width;
        int maxHeight = height;

        int adjustedW = maxWidth;
        int adjustedH = maxHeight;
        int marginLeft = 0;
        int factor_w = maxWidth / ratioWidth;
        int factor_h = maxHeight / ratioHeight;
        if (factor_w > factor_h) {
            adjustedH = adjustedW * ratioHeight / ratioWidth;
        } else if (factor_w < factor_h) {
            adjustedW = adjustedH * ratioWidth / ratioHeight;
            marginLeft = (maxWidth - adjustedW) / 2;
        }


        ViewGroup.LayoutParams videoViewLayoutParams = videoView.getLayoutParams();
        videoViewLayoutParams.width = adjustedW;
        videoViewLayoutParams.height = adjustedH;
        videoView.setLayoutParams(videoViewLayoutParams);
    }

    /**
     * x and y are truncated to int and compared with the view's on-screen rectangle, so they must
     * be screen coordinates, not view-relative ones.
     */
    public static boolean isInView(View view, float x, float y) {
        boolean inView = false;
        if (view != null) {
            Rect rect = getViewRect(view);
            if (rect != null) {
                inView = rect.contains((int) x, (int) y);
            }
        }
        return inView;
    }

    /**
     * Uses the measured size, so a view not yet measured yields an empty rectangle at its screen
     * position; a null view gives null.
     */
    public static Rect getViewRect(View view) {
        Rect rect = null;
        if (view != null) {
            int[] startLoc = new int[2];
            view.getLocationOnScreen(startLoc);
            int width = view.getMeasuredWidth();
            int height = view.getMeasuredHeight();
            rect = new Rect(startLoc[0], startLoc[1], startLoc[0] + width, startLoc[1] + height);
        }
        return rect;
    }
}
