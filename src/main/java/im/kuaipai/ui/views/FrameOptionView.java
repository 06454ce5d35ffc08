/*
 * Selectable thumbnail tile for one frame, inflated from widget_frame_option. It shows a bitmap
 * scaled to fit a square of the height_large dimension. Tapping the root layout flips between
 * checked (white background, check icon visible) and unchecked (black background, icon gone), then
 * reports the new state to OnOptionListener. setIsChecked applies a state without calling the
 * listener. The checked look is not applied in the constructor, so the tile shows the layout's own
 * look until the first tap or setIsChecked.
 */
package im.kuaipai.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import im.kuaipai.R;

public class FrameOptionView extends RelativeLayout {

    private RelativeLayout rootLayout;
    private ImageView frameView;
    private ImageView frameCheckedIcon;
    /**
     * Starts true, so the first tap unchecks the tile.
     */
    private boolean isChecked = true;

    private OnOptionListener onOptionListener;

    public interface OnOptionListener {
        public void onChanged(FrameOptionView frameOptionView, boolean isChecked);
    }

    public FrameOptionView(Context context) {
        this(context, null);
    }

    public FrameOptionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FrameOptionView(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        inflate(context, R.layout.widget_frame_option, this);
        rootLayout = (RelativeLayout) findViewById(R.id.root_layout);
        frameView = (ImageView) findViewById(R.id.frame_view);
        frameCheckedIcon = (ImageView) findViewById(R.id.frame_checked_icon);

        rootLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // State flips before the visuals and the listener call, so the listener receives
                // the new value.
                isChecked = !isChecked;
                if (isChecked) {
                    checked();
                } else {
                    unChecked();
                }

                if (onOptionListener != null)
                    onOptionListener.onChanged(FrameOptionView.this, isChecked);
            }
        });
    }


    /**
     * Fits the bitmap so its longer side equals maxLength, keeping the aspect ratio, with integer
     * division. For maxLength 200, a 300×600 bitmap gives width 200 * 300 / 600 = 100 and height
     * 200. A square takes the else branch and becomes 200×200. A null bitmap changes nothing.
     */
    public void setFrameBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            frameView.setImageBitmap(bitmap);

            int maxLength = getContext().getResources().getDimensionPixelSize(R.dimen.height_large);

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            RelativeLayout.LayoutParams lp = (LayoutParams) rootLayout.getLayoutParams();
            if (width < height) {
                lp.width = maxLength * width / height;
                lp.height = maxLength;
            } else {
                lp.width = maxLength;
                lp.height = maxLength * height / width;
            }
            rootLayout.setLayoutParams(lp);
        }
    }

    public boolean isChecked() {
        return isChecked;
    }

    /**
     * Updates state and visuals without notifying the listener.
     */
    public void setIsChecked(boolean isChecked) {
        this.isChecked = isChecked;
        if (isChecked) {
            checked();
        } else {
            unChecked();
        }
    }

    public void setOnOptionListener(OnOptionListener onOptionListener) {
        this.onOptionListener = onOptionListener;
    }

    private void checked() {
        rootLayout.setBackgroundResource(R.color.white);
        frameCheckedIcon.setVisibility(View.VISIBLE);
    }

    private void unChecked() {
        rootLayout.setBackgroundResource(R.color.black);
        frameCheckedIcon.setVisibility(View.GONE);
    }
}
