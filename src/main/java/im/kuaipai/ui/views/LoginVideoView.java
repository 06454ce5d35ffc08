package im.kuaipai.ui.views;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * Full-screen background video: it always takes the size its parent offers, whatever the video's
 * aspect ratio. A clip that cannot be played (or holds no picture) leaves the view blank instead
 * of showing the platform's error dialog.
 */
public class LoginVideoView extends VideoView {

    public LoginVideoView(Context context) {
        this(context, null);
    }

    public LoginVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoginVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                return true;
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
    }
}
