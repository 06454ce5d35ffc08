/*
 * Dialog fragment announcing a collected key count, shown both as a formatted message and as two
 * animated digit views. newInstance stores the count in the arguments, and initArgs reads it back.
 * initView finds the views, and afterCreate fills them, the digits after a short delay.
 */
package im.kuaipai.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.widget.TextView;

import im.kuaipai.R;
import im.kuaipai.commons.dialog.BaseDialogFragment;
import im.kuaipai.ui.views.AnimScrollTextView;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * 收集成功提示框
 */
public class CongratulationDialog extends BaseDialogFragment {

    private TextView messageTv;

    private AnimScrollTextView tenDigits;
    private AnimScrollTextView singleDigits;

    /**
     * Count read from the arguments; 0 when the key or the arguments are missing.
     */
    private long mKey;

    public static CongratulationDialog newInstance(long keys) {
        CongratulationDialog dialog = new CongratulationDialog();
        Bundle bundle = new Bundle();
        bundle.putLong("ARGS_KEYS", keys);
        dialog.setArguments(bundle);

        return dialog;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_congratulation;
    }

    @Override
    protected void initArgs() {
        if (getArguments() != null) {
            mKey = getArguments().getLong("ARGS_KEYS", 0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setStyle is called in onCreate, before the dialog is created, so the style applies to
        // it.
        setStyle(STYLE_NO_TITLE, R.style.Theme_Dialog_Default);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void afterCreate(Bundle savedInstanceState) {
        // The 400 ms delay lets the dialog appear before the digits start scrolling; the result is
        // observed on the main thread because it touches views.
        Observable.timer(400, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long tick) {
                        // For a count of 37 the tens view shows "3" and the ones view "7"; for 100
                        // or more, every digit but the last goes into the tens view.
                        tenDigits.setText(String.valueOf(mKey / 10), true);
                        singleDigits.setText(String.valueOf(mKey % 10), true);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {

                    }
                });

        // Uses views found in initView, so afterCreate relies on initView having run first.
        messageTv.setText(getString(R.string.collect_golden_key, mKey));

    }

    @Override
    protected boolean isDialogStyle() {
        return false;
    }

    @Override
    protected void initView() {
        tenDigits = (AnimScrollTextView) mRootView.findViewById(R.id.ten_digits);

        singleDigits = (AnimScrollTextView) mRootView.findViewById(R.id.single_digits);

        messageTv = (TextView) mRootView.findViewById(R.id.message);
    }

    @Override
    protected void bindListener() {

    }
}
