package im.kuaipai.ui.activity;

import android.os.Bundle;

import im.kuaipai.R;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.ui.fragments.PartyTimelineEditFragment;

/**
 * Edits a GIF shot for a party (KEY_PARTY_ID in the PARAMS_KEY Bundle). The fragment sets the result
 * that CameraFragment gets for request 24577.
 */
public class PartyTimelineEditActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        if (savedInstanceState == null) {
            startFragment(R.id.fragment_container, PartyTimelineEditFragment.class, getParams_2());
        }
    }
}
