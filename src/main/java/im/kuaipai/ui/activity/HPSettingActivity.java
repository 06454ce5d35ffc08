/*
 * Hosts the party settings screen by adding an HPSettingFragment to the container, passing the
 * launch params bundle unchanged as its arguments. The header's back icon closes the activity.
 */
package im.kuaipai.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;

import im.kuaipai.R;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.ui.fragments.HPSettingFragment;

public class HPSettingActivity extends BaseActivity {

    private Bundle args;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_hiparty_setting);
        if (getParams_2() != null) {
            // args stays null without params, so the fragment then gets null arguments.
            args = getParams_2();
        }
        // Added only on first creation; after re-creation the fragment manager restores the
        // existing fragment, and adding again would stack a second one.
        if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            HPSettingFragment hpsFragment = new HPSettingFragment();
            hpsFragment.setArguments(args);
            ft.add(R.id.container, hpsFragment).commit();
        }
        initHeader(R.string.hiparty_setting_title, R.drawable.titlebar_back_icon, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }, 0, null);
    }
}
