/*
 * Shows app-wide toasts with custom layouts, using static state. One slot holds ordinary messages
 * and one holds a loading indicator, and each new toast replaces the old one rather than stacking.
 * Both paths inflate a layout with the application context from ContextUtil, set the message, then
 * swap that view into a Toast created with empty text. The loading path also spins an image, and
 * hideLoadingToast cancels both that toast and its animation.
 */
package im.kuaipai.commons.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import im.kuaipai.R;

public class ToastUtil {
    public ToastUtil() {
    }

    /**
     * Current message toast. show cancels it before creating the next one, so messages do not
     * queue.
     */
    private static Toast toast;
    /**
     * Current loading toast; it is null after hideLoadingToast.
     */
    private static Toast loadingToast;
    private static RotateAnimation loadingAnim;

    /** 加载中提示语 */
    public static final void showLoadingToast(int strid) {
        Context context = ContextUtil.getAppContext();
        // Loading toasts use the long duration.
        showLoading(context.getString(strid), Toast.LENGTH_LONG);
    }

    /** 加载中提示语 */
    public static final void showLoadingToast() {
        showLoadingToast(R.string.loading);
    }

    private static final Toast showLoading(String msg, int duration) {
        // Any previous loading toast is dismissed first, so at most one is shown.
        hideLoadingToast();
        Context context = ContextUtil.getAppContext();
        LayoutInflater inflate = LayoutInflater.from(context);
        View mToastNormalMsg = null;
        TextView mToastNormalMsgTxt = null;
        ImageView mToastLoadingView = null;

        mToastNormalMsg = inflate.inflate(R.layout.common_toast_loading, null);
        mToastLoadingView = (ImageView) mToastNormalMsg.findViewById(R.id.loading_image);
        mToastNormalMsgTxt = (TextView) mToastNormalMsg.findViewById(R.id.loading_txt);

        mToastNormalMsgTxt.setText(msg);

        loadingToast = Toast.makeText(context, "", duration);
        loadingToast.setGravity(Gravity.CENTER, 0, 0);
        loadingToast.setView(mToastNormalMsg);
        loadingToast.show();

        // Ten full turns about the image centre over 10000 ms with a linear interpolator gives a
        // steady 360 degrees per second.
        loadingAnim = new RotateAnimation(0, 360 * 10f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        loadingAnim.setInterpolator(new LinearInterpolator());
        loadingAnim.setDuration(10000L);
        mToastLoadingView.setAnimation(loadingAnim);

        return loadingToast;
    }

    public static final void hideLoadingToast() {
        if (loadingToast != null) {
            loadingToast.cancel();
        }

        if (loadingAnim != null) {
            loadingAnim.cancel();
        }
        loadingToast = null;
    }

    /** 只是显示普通提示语 */
    public static final void showToast() {
        // An empty message falls through to the unknown network error text.
        showToast("");
    }

    public static final void showToast(String msg) {
        show(com.belvinor.flying.top.util.StringUtil.isEmpty(msg)
                ? ContextUtil.getAppContext().getString(R.string.unknown_net_error) : msg);
    }

    public static final void showToast(int strid) {
        Context context = ContextUtil.getAppContext();
        show(context.getString(strid));
    }

    public static final void hideToast() {
        if (toast != null) {
            toast.cancel();
        }
    }

    private static final void show(String msg) {
        show(msg, Toast.LENGTH_SHORT);
    }

    private static final Toast show(String msg, int duration) {
        Context context = ContextUtil.getAppContext();

        LayoutInflater inflate = LayoutInflater.from(context);
        View mToastNormalMsg = null;
        TextView mToastNormalMsgTxt = null;

        mToastNormalMsg = inflate.inflate(R.layout.common_toast, null);
        mToastNormalMsgTxt = (TextView) mToastNormalMsg.findViewById(R.id.toast_msg_txt);

        mToastNormalMsgTxt.setText(msg);

        // Cancels the previous message so the new one appears at once instead of waiting behind
        // it.
        if(toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(context, "", duration);
        toast.setView(mToastNormalMsg);
        // Anchored at bottom centre and raised by 100 dp, which DisplayUtil converts to pixels.
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, DisplayUtil.dip2px(100f));
        toast.show();
        return toast;
    }

}
