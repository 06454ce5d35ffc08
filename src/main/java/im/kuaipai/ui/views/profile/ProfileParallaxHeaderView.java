/*
 * A profile header that inflates its layout, exposes the avatar view and can let its children draw
 * below its own bottom edge. setClipY stores an offset and invalidates the view. dispatchDraw then
 * extends the canvas clip by that offset before drawing the children. The offset is saved and
 * restored with the view state so it persists across recreation.
 */
package im.kuaipai.ui.views.profile;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import im.kuaipai.R;

public class ProfileParallaxHeaderView extends RelativeLayout{

    /**
     * This field is public so callers can reach the avatar directly; it is set once in initView.
     */
    public ProfileGifAvatar avatar;
    private float offset;

    public ProfileParallaxHeaderView(Context context){
        this(context, null);
    }

    public ProfileParallaxHeaderView(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }

    public ProfileParallaxHeaderView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        initView();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ProfileParallaxHeaderView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes){
        super(context, attrs, defStyleAttr, defStyleRes);

        initView();
    }

    private void initView(){
        // View.inflate with this view as root attaches the layout's children to this header.
        inflate(getContext(), R.layout.widget_profile_header, this);
        // The cast throws if the user_avatar view in the layout is not a ProfileGifAvatar.
        avatar = (ProfileGifAvatar) findViewById(R.id.user_avatar);
    }

    public void setClipY(float clipY){
        offset = clipY;
        // A redraw is needed because the offset only takes effect in dispatchDraw.
        invalidate();
    }

    public float getClipY(){
        return offset;
    }

    @Override
    protected void dispatchDraw(Canvas canvas){
        // A zero or negative offset leaves the default clip untouched.
        if (offset > 0){
            // Extends the clip downward by offset so content can draw past the bottom. For
            // example, height 300 and offset 40 clip at 340.
            canvas.clipRect(0, 0, getWidth(), getHeight() + offset);
        }
        super.dispatchDraw(canvas);
    }

    @Override
    protected Parcelable onSaveInstanceState(){
        Bundle bundle = new Bundle();
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        bundle.putFloat("offset", offset);
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state){
        if (state instanceof Bundle){
            Bundle bundle = (Bundle) state;
            // The offset defaults to 0 when the key is absent, which turns off the extended clip.
            offset = bundle.getFloat("offset", 0);
            super.onRestoreInstanceState(bundle.getParcelable("instanceState"));
        }else{
            super.onRestoreInstanceState(state);
        }
        // Redraws in both branches so the restored offset is applied.
        invalidate();
    }

    @Override
    public void setClipBounds(Rect clipBounds){
        super.setClipBounds(clipBounds);
    }
}
