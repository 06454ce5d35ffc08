/*
 * SelectDialog variant that only swaps in holo-themed layouts for the dialog and for each item.
 */
package im.kuaipai.ui.dialog;

import android.content.Context;

import im.kuaipai.R;

/**
 * dialog是有holo风格主题的
 */
public class HoloSelectDialog<T> extends SelectDialog<T> {


    public HoloSelectDialog(Context context) {
        super(context);
    }

    @Override
    protected int getLayoutItemId() {
        return R.layout.widget_select_holo_item;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.widget_select_holo_dialog;
    }
}
