/*
 * Compound view that shows a bitmap inside a framed container with a text label over it. The
 * three-argument constructor, which the other two chain to, inflates the layout into this view and
 * caches the child views. setImageBitmap then resizes the container so the bitmap's longer side
 * equals the height_large dimension. setBorderWidth switches the container background between
 * white and transparent.
 */
package im.kuaipai.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.kuaipai.R;

public class FilterDemoView extends RelativeLayout {
    private ImageView imageView;

    private TextView textView;
    private RelativeLayout imageViewLayout;

    public FilterDemoView(Context context) {
        this(context, null);
    }

    public FilterDemoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FilterDemoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Inflating with this as root attaches the children, so the findViewById lookups below
        // succeed.
        inflate(context, R.layout.widget_filter_demo, this);

        imageViewLayout = (RelativeLayout) findViewById(R.id.image_view_layout);
        imageView = (ImageView) findViewById(R.id.image_view);
        textView = (TextView) findViewById(R.id.text_view);
    }

    /**
     * Values run from 0 (invisible) to 1 (opaque).
     */
    public void setTextAlph(float alph) {
        textView.setAlpha(alph);
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    public void setTextColor(int color) {
        textView.setTextColor(color);
    }

    public void setImageBitmap(Bitmap bitmap) {
        // A null bitmap is ignored, and the previous image and size stay.
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            final int height = getContext().getResources().getDimensionPixelSize(R.dimen.height_large);
            int bitWidth = bitmap.getWidth();
            int bitHeight = bitmap.getHeight();

            // fit the longer side of the bitmap to the maximum length, keeping the aspect ratio
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageViewLayout
                    .getLayoutParams();
            // With height 300 and a 200x400 bitmap, the width is 300*200/400 = 150 and the height
            // 300; multiplying before dividing keeps precision under integer division.
            if (bitWidth < bitHeight) {
                params.width = (height * bitWidth) / bitHeight;
                params.height = height;
            } else {
                // Square and landscape bitmaps land here, so a 400x200 bitmap gives width 300 and
                // height 150.
                params.width = height;
                params.height = (height * bitHeight) / bitWidth;
            }
            // Re-setting the params makes the container lay out again at the new size.
            imageViewLayout.setLayoutParams(params);
        }
    }

    // the imageBorder background
    public void setBorderWidth(int borderWidth) {
        // reset the border
        if (borderWidth > 0) {
            imageViewLayout.setBackgroundColor(getResources().getColor(R.color.white));
        } else {
            imageViewLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
        }
    }
}
