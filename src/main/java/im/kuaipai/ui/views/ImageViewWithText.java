/*
 * A RelativeLayout that inflates widget_imageview_with_text and forwards image and text settings
 * to its inner ImageView and TextView.
 */
package im.kuaipai.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.kuaipai.R;

public class ImageViewWithText extends RelativeLayout {
    
    private ImageView imageView;
    private TextView textView;

    
    public ImageViewWithText(Context context) {
        this(context, null);
    }
    
    public ImageViewWithText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageViewWithText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // This must run before any setter, since the inner view fields stay null until inflation.
        initViews();
    }
        
    private void initViews() {
        inflate(getContext(), R.layout.widget_imageview_with_text, this);
        imageView = (ImageView) findViewById(R.id.image_view);
        textView = (TextView) findViewById(R.id.text_view);
    }
    
    public void setText(String text) {
        textView.setText(text);
    }
    
    /**
     * resid is a string resource id, unlike the String overload, which sets the text exactly as
     * given.
     */
    public void setText(int resid) {
        textView.setText(resid);
    }

    
    public void setSrcImage(int resId) {
        imageView.setImageResource(resId);
    }
    
    /**
     * The value is in scaled pixels, so 14 gives 14sp and follows the user's font scale.
     */
    public void setTextSize(int sp) {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    }
    
    public void setTextColor(int color) {
        textView.setTextColor(color);
    }
}
