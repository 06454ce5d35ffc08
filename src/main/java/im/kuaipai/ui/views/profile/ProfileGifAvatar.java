/*
 * A GifBiuProView for the profile avatar that makes detachment a no-op and offers its own stop
 * routine.
 */
package im.kuaipai.ui.views.profile;

import android.content.Context;
import android.util.AttributeSet;

import im.kuaipai.ui.views.GifBiuProView;

public class ProfileGifAvatar extends GifBiuProView{
    public ProfileGifAvatar(Context context){
        this(context, null);
    }

    public ProfileGifAvatar(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }

    public ProfileGifAvatar(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void detached(){
    }

    public void customizeStopPlay(){
        // recycleTemp runs only for super-large content, and isRunning is cleared only when
        // mHandler exists. clearStatus always runs at the end.
        if (isSuperLarge()){
            recycleTemp();
        }
        if (mHandler != null){
            isRunning = false;
        }
        clearStatus();
    }
}
