/*
 * Hosts the settings fragment in the single container. The fragment is added only on a fresh
 * start, so a restored instance keeps the one the system recreated.
 */
package im.kuaipai.ui.activity;

import android.os.Bundle;

import im.kuaipai.R;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.ui.fragments.SettingFragment;

/**
 * The settings screen (SettingFragment).
 */
public class SettingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        if (savedInstanceState == null) {
            startFragment(R.id.fragment_container, SettingFragment.class);
        }
    }
}
