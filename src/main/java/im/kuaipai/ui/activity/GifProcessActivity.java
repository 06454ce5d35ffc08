package im.kuaipai.ui.activity;

import android.os.Bundle;
import android.view.KeyEvent;

import im.kuaipai.R;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.ui.fragments.GifProcessFragment;

/**
 * Edits a shot or a gallery GIF. GifProcessFragment reads KEY_CAMERA_FROM, KEY_IS_FROM_CAMERA,
 * KEY_RAW_GIF_KEY and KEY_INDEX from the PARAMS_KEY Bundle.
 */
public class GifProcessActivity extends BaseActivity {

    private GifProcessFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        mFragment = (GifProcessFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (mFragment == null) {
            mFragment = new GifProcessFragment();
            mFragment.setArguments(getParams_2());
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, mFragment).commit();
        }
    }

    /**
     * Back closes an open edit panel or asks before leaving; the fragment decides.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            mFragment.onBackKeyDown();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
