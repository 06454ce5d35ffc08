/*
 * Builds a row of four text buttons (forward, backward, reset and add) from an inflated layout and
 * lets a host attach click handlers to them. Every constructor ends in initView, so the child
 * references are ready once construction returns, and each setter after that just forwards to one
 * child. The clickability setters share one helper that pairs clickability with opacity, so a
 * disabled button also looks dimmed.
 */
package im.kuaipai.ui.views.gifeditlayout;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.kuaipai.R;

public class GifEditStickerLayout extends LinearLayout{
    /**
     * Child references are filled once by initView, and the listener setters dereference them
     * directly.
     */
    private TextView forwardBtn;
    private TextView backwardBtn;
    private TextView resetBtn;
    private TextView addBtn;

    public GifEditStickerLayout(Context context){
        this(context, null, 0);
    }

    public GifEditStickerLayout(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }

    public GifEditStickerLayout(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        initView();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public GifEditStickerLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes){
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    private void initView(){
        // Inflating with attachToRoot true makes the layout's children children of this
        // LinearLayout, so findViewById on this view can reach them.
        LayoutInflater.from(getContext()).inflate(R.layout.widget_sticker_edit_layout, this, true);
        forwardBtn = (TextView) findViewById(R.id.sticker_edit_forward);
        backwardBtn = (TextView) findViewById(R.id.sticker_edit_backward);
        resetBtn = (TextView) findViewById(R.id.sticker_edit_reset);
        addBtn = (TextView) findViewById(R.id.sticker_edit_add);
    }


    public void setOnForwardClickListener(OnClickListener listener){
        forwardBtn.setOnClickListener(listener);
    }

    public void setOnBackwardClickListener(OnClickListener listener){
        backwardBtn.setOnClickListener(listener);
    }

    public void setOnResetClickListener(OnClickListener listener){
        resetBtn.setOnClickListener(listener);
    }

    public void setOnAddClickListener(OnClickListener listener){
        addBtn.setOnClickListener(listener);
    }

    public void setClickableForwardBtn(boolean clickable){
        setClickable(forwardBtn, clickable);
    }

    public void setClickableBackwardBtn(boolean clickable){
        setClickable(backwardBtn, clickable);
    }

    public void setClickableResetBtn(boolean clickable){
        setClickable(resetBtn, clickable);
    }

    /**
     * This two-argument overload is separate from View.setClickable(boolean) and acts on a child
     * rather than on this layout. A null child is skipped.
     */
    private void setClickable(View view, boolean clickable){
        if (view != null){
            view.setClickable(clickable);
            // A clickable button gets full opacity and a disabled one gets half, so passing false
            // sets alpha to 0.5.
            if (clickable){
                view.setAlpha(1.0f);
            }else{
                view.setAlpha(0.5f);
            }
        }
    }


}
