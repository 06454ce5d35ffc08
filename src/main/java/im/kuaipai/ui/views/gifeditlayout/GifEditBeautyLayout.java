/*
 * Shows a group of three beauty options inflated from a layout resource and exposes the selection
 * as a listener, a reset and an integer level. Every constructor ends in initView, so the group
 * exists before any public method runs. Callers register a RadioGroup listener to react to
 * changes, call reset to return to the default, and read getBeautyLevel when they need the choice
 * as a number.
 */
package im.kuaipai.ui.views.gifeditlayout;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import im.kuaipai.R;

public class GifEditBeautyLayout extends LinearLayout {

    private RadioGroup beautyBtnGroup;

    private RadioButton smoothBtn;
    private RadioButton fairBtn;
    private RadioButton dimBtn;

    public GifEditBeautyLayout(Context context) {
        this(context, null);
    }

    public GifEditBeautyLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GifEditBeautyLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public GifEditBeautyLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    private void initView() {
        inflate(getContext(), R.layout.widget_beauty_filter_layout, this);
        beautyBtnGroup = (RadioGroup) findViewById(R.id.beauty_btn_group);

        smoothBtn = (RadioButton) findViewById(R.id.beauty_smooth);
        fairBtn = (RadioButton) findViewById(R.id.beauty_fair);
        dimBtn = (RadioButton) findViewById(R.id.beauty_dim);

    }

    public void setOnBeautyCheckChangeListener(RadioGroup.OnCheckedChangeListener checkedChangeListener){
        beautyBtnGroup.setOnCheckedChangeListener(checkedChangeListener);
    }

    /**
     * Clearing first makes the following check a real change, so a registered listener is notified
     * even when smooth was already selected.
     */
    public void reset(){
        beautyBtnGroup.clearCheck();
        beautyBtnGroup.check(R.id.beauty_smooth);
    }

    /**
     * Maps the checked button to 0, 1 or 2 in button order (smooth, fair, dim); no selection (id
     * -1) or any other id falls through to the initial 0, the same as smooth.
     */
    public int getBeautyLevel(){
        int checkedId = beautyBtnGroup.getCheckedRadioButtonId();
        int level = 0;
        switch (checkedId){
            case R.id.beauty_smooth:
                level = 0;
                break;
            case R.id.beauty_fair:
                level = 1;
                break;
            case R.id.beauty_dim:
                level = 2;
                break;
        }
        return level;
    }
}
