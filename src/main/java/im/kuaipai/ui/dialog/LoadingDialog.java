/*
 * Shows a single shared, non-cancelable loading dialog through static calls, all of which funnel
 * into startLoading(Context, String, OnCancelListener). Each show posts a 30-second timeout on a
 * static Handler that calls stopLoading. A repeat start while the dialog is showing only updates
 * the text and restarts that timeout. stopLoading, dismiss and cancel remove the pending timeout,
 * and dismiss also clears the static field so the next start builds a new dialog.
 */
package im.kuaipai.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.TextView;

import im.kuaipai.R;
import im.kuaipai.commons.activity.ActivityManager;

public class LoadingDialog extends Dialog {
    private static LoadingDialog instance;
    private static Handler mHandler = new Handler();
    /**
     * One shared Runnable, so removeCallbacks in stopLoading, dismiss and cancel can drop the
     * pending timeout by reference.
     */
    private static Runnable timeOutTask = new Runnable() {
        @Override
        public void run() {
            stopLoading();
        }
    };
    public LoadingDialog(Context context, int theme) {
        super(context, theme);
    }

    private TextView textView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // textView stays null until onCreate runs on the first show(), which is why startLoading
        // sets the text only after show().
        textView = (TextView) findViewById(R.id.info);
    }
    public void setText(int resId) {
        // Calls made before the dialog is shown, or after stopLoading, are ignored rather than
        // failing on a null view.
        if (instance == null || textView == null) {
            return;
        }
        textView.setText(resId);
    }
    public void setText(String text) {
        if (instance == null || textView == null) {
            return;
        }
        textView.setText(text);
    }
    public static LoadingDialog startLoading() {
        return startLoading(null, "", null);
    }
    public static LoadingDialog startLoading(Context context) {
        return startLoading(context, "", null);
    }
    public static LoadingDialog startLoading(Context context, int resId) {
        return startLoading(context, resId, null);
    }
    public static LoadingDialog startLoading(Context context, int resId, OnCancelListener onCancelListener) {
        // A resId of zero or less means no text. Otherwise the context must be non-null, because
        // getString is called on it even though the other overloads accept a null context.
        String text = resId <= 0 ? "" : context.getString(resId);
        return startLoading(context, text, onCancelListener);
    }
    public static LoadingDialog startLoading(Context context, String text) {
        return startLoading(context, text, null);
    }
    public static LoadingDialog startLoading(Context context, String text, OnCancelListener onCancelListener) {
        // There are three cases. With no dialog, one is created. With a showing dialog, only the
        // text and timer change. With an existing hidden dialog, the same object falls through and
        // is set up and shown again.
        if (instance == null) {
            // 未调用过该方法或已调用过stopLoading
            if (context != null) {
                instance = new LoadingDialog(context, R.style.loading_dialog);
            } else {
                // With no context and no current activity there is nothing to attach to, so
                // callers can get null.
                if (ActivityManager.getInstance().currentActivity() == null) {
                    return null;
                }
                instance = new LoadingDialog(ActivityManager.getInstance().currentActivity(), R.style.loading_dialog);
            }
        } else {
            // 调用过该方法并未调用stopLoading
            if (instance.isShowing()) {
                // Empty text keeps the current message, so a repeated start with "" does not blank
                // it.
                if (!TextUtils.isEmpty(text)) {
                    instance.setText(text);
                }
                // Removing before posting leaves one pending timeout: a start at 0 s followed by
                // another at 20 s closes the dialog at 50 s, not at 30 s.
                mHandler.removeCallbacks(timeOutTask);
                mHandler.postDelayed(timeOutTask, 30000);
                return instance;
            }
        }
        // The layout must be set before show() so that onCreate finds R.id.info.
        instance.setContentView(R.layout.widget_loading_view);
        instance.setOnCancelListener(onCancelListener);
        instance.setCanceledOnTouchOutside(false);
        // Neither back presses nor outside touches close it, so onCancelListener fires only on a
        // direct cancel() call.
        instance.setCancelable(false);
        instance.show();
        if (!TextUtils.isEmpty(text)) {
            instance.setText(text);
        }
        mHandler.postDelayed(timeOutTask, 30000);
        return instance;
    }

    public static void stopLoading() {
        if (instance != null) {
            mHandler.removeCallbacks(timeOutTask);
            instance.dismiss();
            instance = null;
        }
    }

    /**
     * Drops the timeout and clears the static instance if it is this dialog, so the next
     * startLoading creates a new dialog.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if (instance == this) {
            instance = null;
        }
        if(mHandler != null && timeOutTask != null){
            mHandler.removeCallbacks(timeOutTask);
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        if(mHandler != null && timeOutTask != null){
            mHandler.removeCallbacks(timeOutTask);
        }
    }
}
