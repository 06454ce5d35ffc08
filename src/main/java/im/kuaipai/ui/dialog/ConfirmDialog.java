/*
 * Shows an icon, a description and a single acknowledge button, sized as fractions of the screen
 * rather than by the layout alone. Everything is built in onCreate from the icon resource, text
 * and callback given to the constructor. The button dismisses the dialog and then notifies the
 * callback. Touching outside does not close it.
 */
package im.kuaipai.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.kuaipai.R;
import im.kuaipai.commons.utils.DisplayUtil;

public class ConfirmDialog extends Dialog {
    private ImageView iconImageView;
    private TextView descTextView;
    private Button knownButton;
    private LinearLayout confirmDialog;
    private int iconResId;
    private String desc;
    private CallBack callback;

    /**
     * Notified once the acknowledge button has dismissed the dialog.
     */
    public interface CallBack{
        public void onKnownClick();
    }

    public ConfirmDialog(Context context, int iconResId, String desc, CallBack callBack) {
        super(context);
        this.iconResId = iconResId;
        this.desc = desc;
        this.callback = callBack;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature is requested after super.onCreate but still before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.confirm_dialog);
        this.setCanceledOnTouchOutside(false);
        iconImageView = (ImageView)findViewById(R.id.confirm_dialog_icon);

        descTextView = (TextView) findViewById(R.id.confirm_dialog_description);

        confirmDialog = (LinearLayout) findViewById(R.id.confirm_dialog);

        RelativeLayout iconContainer = (RelativeLayout) findViewById(R.id.icon_container);

        int width = DisplayUtil.getDisplayWidth();
        int height = DisplayUtil.getDisplayHeight();

        // On a 1080x1920 display the dialog is 771 by 768 pixels, the float results being
        // truncated by the int casts.
        int dialogWidth = (int) (width * 5.0f / 7.0f);
        int dialogHeight = (int) (height * 2.0f / 5.0f);

        // This and the casts below assume the layout's nesting: confirm_dialog inside a
        // RelativeLayout, and the text and icon container inside LinearLayouts.
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(dialogWidth, dialogHeight);
        confirmDialog.setLayoutParams(rlp);

        // The text margin scales with screen width and is used on all four sides; 1080 pixels
        // gives 92.
        int textMarginTop = (int) (width * 3.0f / 35.0f);
        int textMarginLeft = textMarginTop;
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)descTextView.getLayoutParams();
        lp.setMargins(textMarginLeft, textMarginTop, textMarginLeft, textMarginTop);
        descTextView.setLayoutParams(lp);

        LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams)iconContainer.getLayoutParams();
        lp1.width = dialogWidth;
        // The icon band takes 5/13 of the dialog height, 295 pixels for a 768-pixel dialog.
        lp1.height = (int) (dialogHeight * 5.0f / 13.0f);
        iconContainer.setLayoutParams(lp1);

        iconImageView.setImageResource(iconResId);
        descTextView.setText(desc);
        knownButton = (Button) findViewById(R.id.confirm_dialog_known);

        knownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismiss comes before the callback, so the callback runs with this dialog already
                // closing.
                ConfirmDialog.this.dismiss();
                if (callback != null){
                    callback.onKnownClick();
                }
            }
        });
    }

}
