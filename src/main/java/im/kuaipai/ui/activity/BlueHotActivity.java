/*
 * Hosts a LatestListFragment from the layout and lets the title bar's right button switch it
 * between two display modes. mMode holds the mode last passed to switchMode, starting at true, and
 * also picks the button icon: the big-view icon for true and the small-view icon for false.
 */
package im.kuaipai.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.belvinor.flying.log.Logger;

import im.kuaipai.R;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.ui.fragments.LatestListFragment;

public class BlueHotActivity extends BaseActivity {
    private final Logger logger = Logger.getInstance(BlueHotActivity.class.getName());

    private LatestListFragment mFragment;
    /**
     * Must match the fragment's mode; it is flipped only in the right-button handler, immediately
     * after switchMode.
     */
    private boolean mMode = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blue_hot);
        mFragment = (LatestListFragment) getSupportFragmentManager().findFragmentById(R.id.data_list);
        if (mFragment != null) {
            mFragment.switchMode(true);
        }

        initHeader(R.string.explore_blue_hot, R.drawable.titlebar_back_icon, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }, R.drawable.titlebar_bigview_icon, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the fragment is not in the layout, nothing changes, including the icon.
                if (mFragment != null) {
                    mFragment.switchMode(!mMode);
                    mMode = !mMode;
                    // Looks up the icon inside the clicked header view; the instanceof check turns
                    // a missing or non-image child into a no-op.
                    View result = v.findViewById(R.id.header_right_btn_icon);
                    if (result instanceof ImageView) {
                        if (mMode) {
                            ((ImageView) result).setImageResource(R.drawable.titlebar_bigview_icon);
                        } else {
                            ((ImageView) result).setImageResource(R.drawable.titlebar_smallview_icon);
                        }
                    }
                }
            }
        });
    }
}
