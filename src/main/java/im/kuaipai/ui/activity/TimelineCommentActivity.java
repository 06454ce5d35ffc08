package im.kuaipai.ui.activity;

import android.os.Bundle;

import im.kuaipai.R;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.ui.fragments.TimelineCommentFragment;

/**
 * The comments of one timeline. TimelineCommentFragment reads timelineId, timelineUserId,
 * atUserNick and showSoftInput from the PARAMS_KEY Bundle that the helpers below put.
 */
public class TimelineCommentActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new TimelineCommentFragment()).commit();
        }
    }

    /**
     * The comment button: opens the list with the input focused.
     */
    public static void startActivity(BaseActivity act, String timelineId, String timelineUserId) {
        startActivity(act, timelineId, timelineUserId, null, true);
    }

    /**
     * A reply to atUserNick: the input starts with "@nick ".
     */
    public static void startActivity(BaseActivity act, String timelineId, String timelineUserId, String atUserNick) {
        startActivity(act, timelineId, timelineUserId, atUserNick, false);
    }

    public static void startActivity(BaseActivity act, String timelineId, String timelineUserId, boolean showSoftInput) {
        startActivity(act, timelineId, timelineUserId, null, showSoftInput);
    }

    private static void startActivity(BaseActivity act, String timelineId, String timelineUserId,
                                      String atUserNick, boolean showSoftInput) {
        Bundle b = new Bundle();
        b.putString("timelineId", timelineId);
        b.putString("timelineUserId", timelineUserId);
        b.putString("atUserNick", atUserNick);
        b.putBoolean("showSoftInput", showSoftInput);
        act.startActivity(TimelineCommentActivity.class, b);
    }
}
