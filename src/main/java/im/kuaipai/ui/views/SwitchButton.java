/*
 * A two-state switch drawn from an inflated layout: tapping the button area flips the state,
 * animates the ball and runs the background's TransitionDrawable. It implements Checkable, and it
 * reports every setChecked call to an optional listener, including calls that do not change the
 * value.
 */
package im.kuaipai.ui.views;

import android.content.Context;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Checkable;
import android.widget.RelativeLayout;

import com.belvinor.flying.log.Logger;

import im.kuaipai.R;

public class SwitchButton extends RelativeLayout implements Checkable{

    private final Logger logger = Logger.getInstance(SwitchButton.class.getSimpleName());

    public interface OnSwitchChangeListener{
        public void onSwitchChanged(SwitchButton switchButton, boolean isChecked);
    }

    /**
     * The current checked state, changed only through setChecked and toggle.
     */
    private boolean mIsChecked ;
    /**
     * Records whether the background transition was last run forward, so that unchecking reverses
     * it only after a forward run.
     */
    private boolean mTransitionOn;
    private View mImage;
    private RelativeLayout mButtonLayout;

    private OnSwitchChangeListener mChangeListener;

    public void setOnSwitchChangeListener(OnSwitchChangeListener listener){
        mChangeListener = listener;
    }

    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwitchButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The click target is the inner button layout, not this view; its background must be a
     * TransitionDrawable because changeState casts it.
     */
    private void init(){
        inflate(getContext(), R.layout.widget_switch, this);
        mImage = findViewById(R.id.ball);
        mButtonLayout = (RelativeLayout) findViewById(R.id.button);
        mButtonLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });
    }

    @Override
    public boolean isChecked() {
        return mIsChecked;
    }

    /**
     * The listener is called before the field changes. On a direct call, isChecked() inside the
     * listener still returns the old value; when reached from toggle, the field has already
     * flipped.
     */
    @Override
    public void setChecked(boolean checked) {
        if(mChangeListener != null){
            mChangeListener.onSwitchChanged(this, checked);
        }

        mIsChecked = checked;
        changeState();
    }

    /**
     * Flips the field first, then passes the new value through setChecked so the listener and the
     * animation run.
     */
    @Override
    public void toggle() {
        mIsChecked = !mIsChecked;
        setChecked(mIsChecked);
    }

    /**
     * Checking plays the on animation and runs the background transition forward over 300 ms.
     * Unchecking plays the off animation and reverses the transition only if it was run forward
     * before.
     */
    private void changeState(){
        TransitionDrawable transition = (TransitionDrawable) mButtonLayout.getBackground();
        if(mIsChecked ){
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_switch_on);
            // fillAfter keeps the ball at the animation's end position, since the animation does
            // not move the view itself.
            animation.setFillAfter(true);
            mImage.startAnimation(animation);
            transition.startTransition(300);
            mTransitionOn = true;
        }else {
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_switch_off);
            animation.setFillAfter(true);
            mImage.startAnimation(animation);
            // Skipped when the switch starts unchecked, so the first uncheck does not reverse a
            // transition that was never started.
            if(mTransitionOn){
                transition.reverseTransition(300);
            }
            mTransitionOn = false;
        }
    }
}
