/*
 * Holds back a task until the host activity exists. onActivityCreated posts pendingTask to this
 * fragment's Handler and marks the activity as created. onPause removes that post if it is still
 * queued.
 */
package im.kuaipai.ui.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.belvinor.flying.log.Logger;

import im.kuaipai.commons.fragment.BaseFragment;

public class BaseNestedFragment extends BaseFragment {
    private final Logger logger = Logger.getInstance(BaseNestedFragment.class.getSimpleName());

    private FragmentStatePagerAdapter pagerAdapter = null;
    // posted once the activity has been created
    private Runnable pendingTask;
    private final Handler handler = new Handler();
    private boolean isActivityCreated = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (this.pendingTask != null) {
            // Posted rather than run directly, so it runs after onActivityCreated returns.
            this.handler.post(this.pendingTask);
        }
        this.isActivityCreated = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops the post if it has not run by the time the fragment pauses.
        this.handler.removeCallbacks(pendingTask);
    }

}
