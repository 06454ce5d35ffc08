/*
 * Provides the bottom tool bar of the GIF editor as seven TextView buttons inflated from a layout
 * resource. Callers attach one click listener per button through the matching setter; the view
 * forwards them and keeps no state of its own. The stabilize button has two looks, switched by
 * setStabilizeEnable and setStabilizeDisable. These change its text color, label and top icon
 * together. The view does not remember which state is shown, so the caller must track it and call
 * the matching method.
 */
package im.kuaipai.ui.views.gifeditlayout;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.kuaipai.R;

public class GifEditLayout extends LinearLayout {

    private TextView stabilizeBtn;
    private TextView beautyBtn;
    private TextView filterBtn;
    private TextView enhanceBtn;
    private TextView stickerBtn;
    private TextView maskBtn;
    private TextView sliceBtn;

    public GifEditLayout(Context context) {
        this(context, null, 0);
    }

    public GifEditLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GifEditLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public GifEditLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    private void initView() {
        // Attaching to this means the layout's views become children of this LinearLayout, so the
        // findViewById calls below search them.
        LayoutInflater.from(getContext()).inflate(R.layout.widget_gif_edit_layout, this, true);
        stabilizeBtn = (TextView) findViewById(R.id.stabilize_btn);
        beautyBtn = (TextView) findViewById(R.id.beauty_btn);
        filterBtn = (TextView) findViewById(R.id.filter_btn);
        enhanceBtn = (TextView) findViewById(R.id.enhance_btn);
        stickerBtn = (TextView) findViewById(R.id.sticker_btn);
        maskBtn = (TextView) findViewById(R.id.mask_btn);
        sliceBtn = (TextView) findViewById(R.id.slice_btn);
    }

    public void setOnStabilizeBtnClickListener(OnClickListener clickListener) {
        stabilizeBtn.setOnClickListener(clickListener);
    }

    public void setOnBeautyBtnClickListener(OnClickListener clickListener) {
        beautyBtn.setOnClickListener(clickListener);
    }

    public void setOnFilterBtnClickListener(OnClickListener clickListener) {
        filterBtn.setOnClickListener(clickListener);
    }

    public void setOnEnhanceBtnClickListener(OnClickListener clickListener) {
        enhanceBtn.setOnClickListener(clickListener);
    }

    public void setOnStickerBtnClickListener(OnClickListener clickListener) {
        stickerBtn.setOnClickListener(clickListener);
    }

    public void setOnMaskBtnClickListener(OnClickListener clickListener) {
        maskBtn.setOnClickListener(clickListener);
    }

    public void setOnSliceBtnClickListener(OnClickListener clickListener) {
        sliceBtn.setOnClickListener(clickListener);
    }

    /**
     * Shows the on state: opaque white text, the on label and the on icon above the text.
     */
    public void setStabilizeEnable() {
        stabilizeBtn.setTextColor(Color.WHITE);
        stabilizeBtn.setText(R.string.stabilize_on);
        Drawable drawable = getResources().getDrawable(R.drawable.stabilize_on_icon);
        // setCompoundDrawables and its relative form draw with the bounds already set on the
        // drawable; without this the icon would have empty bounds and not appear.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        // The relative setter exists from API 17 and maps start and end for right-to-left layouts;
        // since only the top slot is used, both branches place the icon the same way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            stabilizeBtn.setCompoundDrawablesRelative(null, drawable, null, null);
        } else {
            stabilizeBtn.setCompoundDrawables(null, drawable, null, null);
        }
    }

    public void setStabilizeDisable() {
        // ARGB with alpha 0x40, about a quarter opaque white, so the label looks dimmed next to
        // the white on state.
        stabilizeBtn.setTextColor(Color.parseColor("#40ffffff"));
        stabilizeBtn.setText(R.string.stabilize_off);
        Drawable drawable = getResources().getDrawable(R.drawable.stabilize_off_icon);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            stabilizeBtn.setCompoundDrawablesRelative(null, drawable, null, null);
        } else {
            stabilizeBtn.setCompoundDrawables(null, drawable, null, null);
        }
    }

}
