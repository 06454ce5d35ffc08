/*
 * Shows a single InviteFragment in the container under a header with a back button that finishes
 * the activity. The no-title window feature is requested before setContentView, because the window
 * feature has to be set before the content is attached.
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
import im.kuaipai.commons.utils.HeaderUtil;
import im.kuaipai.ui.fragments.InviteFragment;

public class InviteActivity extends BaseActivity{
	private final static Logger logger = Logger.getInstance(InviteActivity.class.getName());
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_invite);
        
        // The fragment is added only on a fresh start. After recreation the fragment manager
        // restores the earlier instance, so adding again would stack a second fragment in the
        // container.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            InviteFragment fragment = new InviteFragment();
            ft.add(R.id.container, fragment).commit();
        }
        
        initHeader(R.string.invite_friend, R.drawable.titlebar_back_icon, new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		finish();
        	}
        }, 0,null);
        HeaderUtil.showHeader(this);
    }
}
