/*
 * Hosts an ExploreGifListFragment in party mode under a header whose back icon finishes the
 * activity, and opens it on the tab given by KEY_TAB in the launch bundle.
 */
package im.kuaipai.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;

import com.belvinor.flying.log.Logger;

import im.kuaipai.R;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.ui.fragments.ExploreGifListFragment;

public class RecommendPartyActivity extends BaseActivity {
    private final Logger logger = Logger.getInstance(RecommendPartyActivity.class.getName());
    private ExploreGifListFragment mFragment;
    private int mInitTab = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, which Android enforces.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_recommend_party);

        initHeader(R.string.explore_recommend, R.drawable.titlebar_back_icon, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }, 0, null);

        if (getParams_2() != null) {
            mInitTab = getParams_2().getInt("KEY_TAB", 0);
        }
        FragmentManager fm = getSupportFragmentManager();
        mFragment = (ExploreGifListFragment) fm.findFragmentById(R.id.container);
        // A fragment already in the container, as after the activity is recreated, is kept instead
        // of adding a second one.
        if (mFragment != null) {
            return;
        }
        FragmentTransaction ft = fm.beginTransaction();
        mFragment = new ExploreGifListFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("KEY_IS_PARTY", true);
        // Tab 0 is left out of the arguments, so in that case the fragment receives no KEY_TAB at
        // all.
        if (mInitTab != 0) {
            bundle.putInt("KEY_TAB", mInitTab);
        }
        mFragment.setArguments(bundle);
        ft.add(R.id.container, mFragment).commit();
    }
}
