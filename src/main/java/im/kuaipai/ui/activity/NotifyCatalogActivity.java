/*
 * Shows the notification catalog layout, with a back button that gets a ripple background and
 * finishes the activity when clicked.
 */
package im.kuaipai.ui.activity;

import android.os.Bundle;
import android.view.View;

import im.kuaipai.R;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.util.RippleUtil;

public class NotifyCatalogActivity extends BaseActivity {

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catalog_notify);
        
        View backBtn = findViewById(R.id.back_btn);
        RippleUtil.setRippleBackground(backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
    }
}
