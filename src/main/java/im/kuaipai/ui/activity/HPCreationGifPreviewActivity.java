/*
 * Hosts an HPCreationGifPreviewFragment and gives it the bundle from getParams_2 as its arguments.
 */
package im.kuaipai.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

import im.kuaipai.R;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.ui.fragments.HPCreationGifPreviewFragment;

public class HPCreationGifPreviewActivity extends BaseActivity{
    
    private Bundle args;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_hiparty_creation_gif_preview);
        // args stays null when getParams_2 returns null, and the fragment then gets null
        // arguments.
        if (getParams_2() != null) {
            args = getParams_2();
        }
        
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        HPCreationGifPreviewFragment gifPreviewFragment = new HPCreationGifPreviewFragment();
        gifPreviewFragment.setArguments(args);
        // A fragment is built every time but added only on first creation; after recreation the
        // fragment restored by the framework stays and the new one is discarded.
        if (savedInstanceState == null) {
            ft.add(R.id.fragment_container, gifPreviewFragment).commit();
        }
    }
}
