/*
 * Builds a titleless dialog with one tappable row per action name, each wired to the listener at
 * the same index. The title row is hidden when the title is null or empty. Tapping a wired row
 * runs its listener and then dismisses the dialog. The static show method constructs and shows the
 * dialog in one call.
 */
package im.kuaipai.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.kuaipai.R;

public class ActionDialog extends Dialog {

    private String[] actionNames;
    private View.OnClickListener[] clickListeners;
    private String title;

    public static void show(Context context, String title,  String[] actionNames, View.OnClickListener[] clickListeners) {
        new ActionDialog(context, title, actionNames, clickListeners).show();
    }

    public ActionDialog(Context context, String title, String[] actionNames, View.OnClickListener[] clickListeners) {
        super(context, R.style.action_dialog);
        this.title = title;
        this.actionNames = actionNames;
        this.clickListeners = clickListeners;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before any content is set, so it comes first in onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_action);
        LinearLayout topLayout = (LinearLayout) findViewById(R.id.top_layout);
        TextView dialogTitle = (TextView)findViewById(R.id.dialog_title);
        if(TextUtils.isEmpty(title)){
            dialogTitle.setVisibility(View.GONE);
        }else{
            dialogTitle.setVisibility(View.VISIBLE);
            dialogTitle.setText(title);
        }

        // 将功能项加入到弹框中
        if (actionNames != null) {
            for (int i = 0; i < actionNames.length; i++) {
                // Rows are inflated without attaching and then added to topLayout, so they get the
                // parent's layout params and appear in array order.
                View actionItem = getLayoutInflater().inflate(R.layout.dialog_action_item, topLayout, false);
                topLayout.addView(actionItem);
                TextView actionName = (TextView) actionItem.findViewById(R.id.action_name);
                actionName.setText(actionNames[i]);

                // 绑定事件
                if(i<clickListeners.length){
                    final View.OnClickListener clickListener = clickListeners[i];
                    actionName.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(clickListener != null){
                                clickListener.onClick(v);
                            }
                            // Dismiss runs after the listener, so the listener runs while the
                            // dialog is still showing.
                            ActionDialog.this.dismiss();
                        }
                    });
                }

                // 最后一项没有分隔线
                if (i == actionNames.length - 1){
                    actionItem.findViewById(R.id.action_separator).setVisibility(View.GONE);
                }
            }
        }

        // 点击周边关闭
        this.setCanceledOnTouchOutside(true);

        // A back press also cancels, alongside the outside-touch rule set above.
        this.setCancelable(true);
    }
}
