package im.kuaipai.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import im.kuaipai.R;

/**
 * Panel with rotate and frame-edit buttons. Both buttons are looked up once at construction, so
 * the listener setters can be called any time after that.
 */
public class CameraAdvanceLayout extends FrameLayout {
    // The Context the view is running in, through which it can access the current theme, resources, etc.
    private Context context;
    private LinearLayout rotateButton;
    private LinearLayout frameEditButton;
    
    /** Simple constructor to use when creating a view from code. */
    public CameraAdvanceLayout(Context context) {
        this(context, null);
    }
    
    /** The attributes XML file describes which attributes can be set in XML. */
    public CameraAdvanceLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /** The attribute set can specify a style from a theme attribute or style resource */
    public CameraAdvanceLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.context = context;
        
        inflate(context, R.layout.widget_camera_advance_layout, this);
        
        rotateButton = (LinearLayout) findViewById(R.id.rotate_button);
        frameEditButton = (LinearLayout) findViewById(R.id.frame_edit_button);
    }
    
    /**
     * Replaces any listener set before.
     */
    public void setRotateButtonClickListener(View.OnClickListener listener) {
        rotateButton.setOnClickListener(listener);
    }
    
    public void setFrameEditButtonClickListener(View.OnClickListener listener) {
        frameEditButton.setOnClickListener(listener);
    }
}
