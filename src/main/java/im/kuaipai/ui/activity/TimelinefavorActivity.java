/*
 * Hosts the list of users who liked a timeline. startActivity puts the timeline id under
 * PARAMS_KEY as a plain String extra rather than a Bundle. The fragment is added once, on a fresh
 * start.
 */
package im.kuaipai.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import im.kuaipai.R;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.ui.fragments.TimelineFavorFragment;

/**
 * The users who liked one timeline. TimelineFavorFragment reads the timeline id as the String
 * param.
 */
public class TimelinefavorActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new TimelineFavorFragment()).commit();
        }
    }

    public static void startActivity(BaseActivity act, String timelineId) {
        Intent intent = new Intent(act, TimelinefavorActivity.class);
        intent.putExtra(PARAMS_KEY, timelineId);
        act.startActivity(intent);
    }
}
