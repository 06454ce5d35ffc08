/*
 * Shows a number picker inside an alert dialog and reports the chosen number through the listener
 * inherited from the base fragment. newInstance stores the maximum and starting value as fragment
 * arguments, initArgs copies them into fields, and onCreateDialog builds the picker and dialog
 * from those fields. While the user scrolls, onValueChange keeps mNowValue current, and the
 * confirm button hands that value on.
 */
package im.kuaipai.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.widget.NumberPicker;

import im.kuaipai.R;
import im.kuaipai.commons.dialog.BaseDialogFragment;
import im.kuaipai.ui.views.MaterialNumberPicker;

public class PickerDialog extends BaseDialogFragment implements NumberPicker.OnValueChangeListener{

    /**
     * Upper bound of the picker range; the lower bound is fixed at 0.
     */
    private int mMaxValue;
    private int mInitValue;
    /**
     * Value the confirm button reports; it starts equal to mInitValue, so confirming without
     * scrolling returns the starting value.
     */
    private int mNowValue;

    public static PickerDialog newInstance(int max, int value) {
        PickerDialog dialog = new PickerDialog();
        Bundle args = new Bundle();
        args.putInt("ARGS_MAX", max);
        args.putInt("ARGS_INIT", value);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected int getLayoutId() {
        return 0;
    }

    @Override
    protected void initArgs() {
        // Without arguments all three fields keep their default of 0, giving a picker whose only
        // value is 0.
        if(getArguments() != null) {
            mMaxValue = getArguments().getInt("ARGS_MAX");
            mInitValue = getArguments().getInt("ARGS_INIT");
            mNowValue = mInitValue;
        }
    }

    @Override
    protected void afterCreate(Bundle savedInstanceState) {

    }

    @Override
    protected void initView() {

    }

    @Override
    protected void bindListener() {
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The range is 0 to mMaxValue and the wheel wraps, so with a maximum of 10, scrolling past
        // 10 lands on 0.
        MaterialNumberPicker numberPicker = new MaterialNumberPicker.Builder(getContext())
                .minValue(0)
                .maxValue(mMaxValue)
                .defaultValue(mInitValue)
                .backgroundColor(Color.WHITE)
                .textColor(Color.BLACK)
                .textSize(getResources().getDimension(R.dimen.font_size_subhead))
                .enableFocusability(false)
                .wrapSelectorWheel(true)
                .build();

        // Without this listener mNowValue would stay at the initial value whatever the user picks.
        numberPicker.setOnValueChangedListener(this);

        return  new AlertDialog.Builder(getContext(), R.style.PickerStyle)
                            .setTitle(R.string.hiparty_create_key_require)
                            .setView(numberPicker,
                                    getResources().getDimensionPixelOffset(R.dimen.margin_big),
                                    getResources().getDimensionPixelOffset(R.dimen.margin_big),
                                    getResources().getDimensionPixelOffset(R.dimen.margin_big),
                                    getResources().getDimensionPixelOffset(R.dimen.margin_big))
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if(mListener != null) {
                                        // Example: with max 10 and init 3, the user scrolls to 5
                                        // and taps confirm, so 5 is passed on; nothing is reported
                                        // when mListener is null.
                                        mListener.onDialogPositiveClick(PickerDialog.this, mNowValue);
                                    }
                                }
                            })
                            .create();
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        mNowValue = newVal;
    }

    @Override
    protected boolean isDialogStyle() {
        return true;
    }

}
