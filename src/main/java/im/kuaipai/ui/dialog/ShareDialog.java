/*
 * Dialog that hosts a ShareView for the given message, spanning the full display width and as tall
 * as the view measures, with a custom window animation. The view's cancel action closes the
 * dialog.
 */
package im.kuaipai.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.belvinor.flying.common.tool.DisplayTool;

import im.kuaipai.R;
import im.kuaipai.component.share.ShareMessage;
import im.kuaipai.ui.views.ShareView;

public class ShareDialog extends Dialog{

    private Activity activity;
    private ShareView shareView;
    private ShareMessage shareMessage;

    public ShareDialog(Activity activity, int theme, ShareMessage shareMessage) {
        super(activity,theme);
        this.activity = activity;
        this.shareMessage = shareMessage;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since Android rejects window features requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.share_dialog);
        shareView = (ShareView) findViewById(R.id.share_view);
        shareView.setIsPopWindow(true);
        shareView.setActivity(activity);
        shareView.setShareMessage(shareMessage);
        shareView.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareDialog.this.dismiss();
            }
        });
        // Both specs 0 mean UNSPECIFIED, so the view reports its natural height, which then sizes
        // the window.
        shareView.measure(0,0);
        Window dialogWindow = getWindow();
        dialogWindow.setLayout(DisplayTool.getDisplayWidth(getContext()), shareView.getMeasuredHeight());
        dialogWindow.setWindowAnimations(R.style.AnimationPreview);
    }


}
