/*
 * Inflates a bar with cancel and complete image buttons and a title text. The host can attach
 * click handlers, set the title from a string or a string resource id, and toggle whether complete
 * responds. init runs from both base-class constructors, and the shorter constructors pass through
 * the three-argument one, so it runs once per instance before any setter is used.
 */
package im.kuaipai.ui.views.gifeditlayout;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.kuaipai.R;

/**
 * desc:GifEdit操作卷标条
 */
public class GifEditTabbarLayout extends RelativeLayout{
    private ImageView cancelBtn;
    private ImageView completeBtn;

    private TextView operationTitleTv;

    public GifEditTabbarLayout(Context context){
        this(context, null, 0);
    }

    public GifEditTabbarLayout(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }

    public GifEditTabbarLayout(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public GifEditTabbarLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes){
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init(){
        // The lookups below depend on the inflated layout holding these ids. With attachToRoot
        // true, those views sit directly under this RelativeLayout.
        LayoutInflater.from(getContext()).inflate(R.layout.widget_gif_edit_tabbar_layout, this, true);
        cancelBtn = (ImageView) findViewById(R.id.cancel_button);
        completeBtn = (ImageView) findViewById(R.id.complete_button);

        operationTitleTv = (TextView) findViewById(R.id.title);
    }

    public void setOnCancelBtnClickListener(OnClickListener listener){
        cancelBtn.setOnClickListener(listener);
    }

    public void setOnCompleteBtnClickListener(OnClickListener listener){
        completeBtn.setOnClickListener(listener);
    }

    public void setOperationTitle(String title){
        operationTitleTv.setText(title);
    }

    /**
     * Here titleRes is a string resource id, which TextView.setText(int) resolves.
     */
    public void setOperationTitle(int titleRes){
        operationTitleTv.setText(titleRes);
    }

    /**
     * Only clickability changes here; unlike the sticker layout's helper, the button's opacity is
     * left as it is.
     */
    public void setCompleteBtnClickable(boolean clickable){
        completeBtn.setClickable(clickable);
    }
}
