/*
 * Shows a NewbieFragment under a header titled with the explore course string, whose back button
 * finishes the activity. The fragment receives the bundle from getParams_2 as its arguments when
 * it is first created.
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
import im.kuaipai.ui.fragments.explore.NewbieFragment;

public class NewbieActivity extends BaseActivity{
	private final Logger logger = Logger.getInstance(NewbieActivity.class.getName());
	private NewbieFragment mFragment;
	private Bundle args;
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView attaches the layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_newbie);
        initFragment();
        initHeader(R.string.explore_course, R.drawable.titlebar_back_icon, new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		finish();
        	}
        }, 0,null);
    }

	private void initFragment() {
		args = getParams_2();
		// Reuse the fragment restored into the container; add a fresh one only when none exists.
		FragmentManager fm = getSupportFragmentManager();
		mFragment = (NewbieFragment) fm.findFragmentById(R.id.fragment_container);
		if(mFragment == null){
	        FragmentTransaction ft = fm.beginTransaction();
	        mFragment = new NewbieFragment();
	        // With no params the fragment is added without arguments; a restored fragment keeps
	        // the arguments it was restored with.
	        if(args != null){
	        	mFragment.setArguments(args);
	        }
	        ft.add(R.id.fragment_container,mFragment).commit();
        }
	}
}
