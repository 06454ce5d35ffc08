/*
 * Hosts a VerifiedUserFragment under a title bar whose back icon finishes the activity. The
 * parameters passed to the activity are handed to the fragment as its arguments. If the container
 * already holds a fragment, for example one restored by the fragment manager, initFragment adds
 * nothing.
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
import im.kuaipai.ui.fragments.explore.VerifiedUserFragment;

public class VerifiedUserActivity extends BaseActivity {

    private final Logger logger = Logger.getInstance(VerifiedUserActivity.class
            .getName());
    private Bundle args;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_verified_user);

        args = getParams_2();
        initFragment();
        initHeader(R.string.explore_verify,
                R.drawable.titlebar_back_icon, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }, 0, null);
    }

    private void initFragment() {
        FragmentManager fm = getSupportFragmentManager();
        // Prevents stacking a second fragment over one that already fills the container.
        if (fm.findFragmentById(R.id.fragment_container) != null) {
            return;
        }
        FragmentTransaction ft = fm.beginTransaction();

        VerifiedUserFragment verifiedUserFragment = new VerifiedUserFragment();
        // Null parameters leave the fragment with no arguments set.
        if (args != null) {
            verifiedUserFragment.setArguments(args);
        }

        ft.add(R.id.fragment_container, verifiedUserFragment).commit();
    }
}
