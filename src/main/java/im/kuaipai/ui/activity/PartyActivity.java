package im.kuaipai.ui.activity;

import android.os.Bundle;

import im.kuaipai.R;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.ui.fragments.explore.PartyFragment;

/**
 * An album page from Explore: PartyFragment reads KEY_PARTY_ID and KEY_PARTY_NAME from the PARAMS_KEY Bundle.
 */
public class PartyActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        if (savedInstanceState == null) {
            startFragment(R.id.fragment_container, PartyFragment.class, getParams_2());
        }
    }
}
