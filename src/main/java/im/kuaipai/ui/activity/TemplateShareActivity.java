package im.kuaipai.ui.activity;

import android.os.Bundle;
import android.view.View;

import im.kuaipai.R;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.component.share.ShareMessage;
import im.kuaipai.ui.fragments.CameraProcessFragment;
import im.kuaipai.ui.views.ShareView;

/**
 * Shares the spliced picture that CameraProcessFragment leaves in its static resultBitmap.
 */
public class TemplateShareActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_dialog);
        ShareView shareView = (ShareView) findViewById(R.id.share_view);
        shareView.setIsPopWindow(true);
        shareView.setActivity(this);
        ShareMessage message = new ShareMessage(getString(R.string.app_name), "", "",
                CameraProcessFragment.resultBitmap, false);
        // A picture with no page behind it: the view keeps "save" (of pic) and drops wallpaper
        // and print, as for a QR card.
        message.qrcodeBmp = true;
        shareView.setShareMessage(message);
        shareView.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
