package im.kuaipai.ui.activity;

import android.os.Bundle;

import im.kuaipai.R;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.ui.fragments.CameraFragment;

/**
 * Shoots a GIF. CameraFragment gets the PARAMS_KEY Bundle as its arguments: KEY_CAMERA_FROM
 * (1 avatar, 2 party) and the party the shot is for.
 */
public class CameraActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        if (savedInstanceState == null) {
            startFragment(R.id.fragment_container, CameraFragment.class, getParams_2());
        }
    }
}
