/*
 * Chooses the header title from the string param: "1" favor, "2" new comments, "3" new friends,
 * "4" notice, "10" new task, "8" new party notice. Any other value, or an empty or null param,
 * sets no header.
 */
package im.kuaipai.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;

import com.belvinor.flying.log.Logger;

import im.kuaipai.R;
import im.kuaipai.commons.activity.BaseActivity;

public class NotifyActivity extends BaseActivity {
	
	protected final Logger logger = Logger.getInstance(NotifyActivity.class.getName());

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_notify);
        
        String type = getStringParam();
        if(!TextUtils.isEmpty(type)){
        	// The comparison is exact string equality, so "01" or " 1" match no case.
        	if(String.valueOf(1).equals(type)){
        		initHeader(R.string.favor);
        	}else if(String.valueOf(2).equals(type)){
        		initHeader(R.string.new_comments);
        	}else if(String.valueOf(3).equals(type)){
        		initHeader(R.string.new_friends);
        	}else if(String.valueOf(4).equals(type)){
        		initHeader(R.string.notice);
        	}else if(String.valueOf(10).equals(type)){
        		initHeader(R.string.new_task);
        	}else if(String.valueOf(8).equals(type)){
        		initHeader(R.string.new_party_notice);
        	}
        }
    }
}
