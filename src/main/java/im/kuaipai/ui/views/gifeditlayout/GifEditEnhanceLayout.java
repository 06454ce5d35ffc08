/*
 * Shows a horizontally scrolling strip of seven adjustment radio buttons inflated from a layout
 * resource. It has no listener setter or level getter; callers wire and read the group and buttons
 * through public fields. reset clears the selection.
 */
package im.kuaipai.ui.views.gifeditlayout;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import im.kuaipai.R;

public class GifEditEnhanceLayout extends HorizontalScrollView {

    /**
     * Public and set once during construction by initView; callers attach listeners or read the
     * checked id here directly.
     */
    public RadioGroup enhanceGroup;
    public RadioButton brightBtn;
    public RadioButton contrastBtn;
    public RadioButton saturationBtn;
    public RadioButton exposureBtn;
    public RadioButton warmBtn;
    public RadioButton sharpBtn;
    public RadioButton blurBtn;

    public GifEditEnhanceLayout(Context context) {
        this(context, null);
    }

    public GifEditEnhanceLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GifEditEnhanceLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public GifEditEnhanceLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    private void initView() {
        inflate(getContext(), R.layout.widget_gif_enhance_layout, this);
        enhanceGroup = (RadioGroup) findViewById(R.id.enhance_group);
        brightBtn = (RadioButton) findViewById(R.id.enhance_brightness);
        contrastBtn = (RadioButton) findViewById(R.id.enhance_contrast);
        saturationBtn = (RadioButton) findViewById(R.id.enhance_saturation);
        exposureBtn = (RadioButton) findViewById(R.id.enhance_exposure);
        warmBtn = (RadioButton) findViewById(R.id.enhance_warm);
        sharpBtn = (RadioButton) findViewById(R.id.enhance_sharp);
        blurBtn = (RadioButton) findViewById(R.id.enhance_blur);
    }

    /**
     * Unlike the beauty layout, no default is re-checked, so afterwards getCheckedRadioButtonId
     * returns -1.
     */
    public void reset(){
        enhanceGroup.clearCheck();
    }
}
