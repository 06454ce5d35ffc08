/*
 * Shows the entry screen, reports an activation through the data layer when it is created, and
 * passes each activity result on to the fragment in enter_fragment, if there is one.
 */
package im.kuaipai.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import im.kuaipai.R;
import im.kuaipai.commons.activity.BaseActivity;

public class EnterActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter);
        // Runs on every creation, including recreation after a configuration change.
        getDataLayer().getActiveManager().activeAction();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.enter_fragment);
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
