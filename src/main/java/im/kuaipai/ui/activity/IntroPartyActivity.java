/*
 * Plays a bundled intro video across the whole display. Playback starts on creation, pauses in
 * onPause with its position saved, and resumes from that position in onResume. When the video ends
 * it stays on the last frame and shows the action layout; tapping the video toggles that layout.
 * Replay restarts from zero and hides the layout, and next closes the screen.
 */
package im.kuaipai.ui.activity;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import im.kuaipai.R;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.commons.utils.ClickUtil;
import im.kuaipai.commons.utils.DisplayUtil;
import im.kuaipai.ui.views.LoginVideoView;

public class IntroPartyActivity extends BaseActivity {

    private LoginVideoView loginVideoView;

    private View actionLayout;

    private TextView replayBtn;

    private TextView nextBtn;

    /**
     * Playback position saved in onPause and used by onResume to continue where the video stopped.
     */
    private int stopPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_party_mp4);
        initView();
        bindListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        logger.e("resume " + loginVideoView.isPlaying());
        // Seeks and restarts only when the video is not already playing, as when returning after
        // onPause.
        if (loginVideoView != null && !loginVideoView.isPlaying()) {
            loginVideoView.seekTo(stopPosition);
            loginVideoView.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (loginVideoView != null) {
            loginVideoView.pause();
            // Read after pausing, so the saved position is where playback actually stopped.
            stopPosition=loginVideoView.getCurrentPosition();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loginVideoView != null) {
            // After release the field is set to null, so the null checks in onResume and onPause
            // skip it.
            loginVideoView.suspend();
            loginVideoView.stopPlayback();
            loginVideoView = null;
        }
    }

    private void initView() {
        actionLayout = (View) findViewById(R.id.action_layout);
        replayBtn = (TextView) findViewById(R.id.replay);
        nextBtn = (TextView) findViewById(R.id.next);
        loginVideoView = (LoginVideoView) findViewById(R.id.video);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) loginVideoView.getLayoutParams();
        // The view is stretched to the full display width and height, whatever the video's own
        // aspect ratio.
        layoutParams.width = DisplayUtil.getDisplayWidth();
        layoutParams.height = DisplayUtil.getDisplayHeight();
        loginVideoView.setLayoutParams(layoutParams);
        bindVideoData();
    }

    private void bindVideoData() {
        // android.resource URI that points at the raw resource inside this app's package.
        Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.hi_party);
        loginVideoView.setVideoURI(uri);
        loginVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                actionLayout.setVisibility(View.VISIBLE);
                // Seeking to the duration leaves the last frame showing behind the action buttons.
                mp.seekTo(mp.getDuration());
            }
        });
        loginVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The layout toggles only on ACTION_UP, so one tap flips it once.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    int status = actionLayout.getVisibility();
                    actionLayout.setVisibility(status == View.VISIBLE ? View.GONE : View.VISIBLE);
                }
                // Returning true consumes every touch on the video view, so no other touch
                // handling runs for it.
                return true;
            }
        });
        loginVideoView.start();
    }

    private void bindListener() {
        replayBtn.setOnClickListener(ClickUtil.onClickListenerWrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginVideoView.seekTo(0);
                loginVideoView.start();
                // The action layout is hidden during replay and shows again when playback
                // completes.
                actionLayout.setVisibility(View.GONE);
            }
        }));
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
