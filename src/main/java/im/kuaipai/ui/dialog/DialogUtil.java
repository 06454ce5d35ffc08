/*
 * Static helpers that build and immediately show the app's standard dialogs. They cover
 * confirmations, an update prompt, an avatar source picker, a loading spinner and a location
 * permission notice. Most use the support AlertDialog builder, with a confirm button wired to the
 * caller's listener and a cancel button that just closes. Only showLoadingDialog returns its
 * dialog, so the caller can dismiss it when the work ends.
 */
package im.kuaipai.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnKeyListener;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.belvinor.live.top.dto.app.VersionInfo;

import im.kuaipai.R;
import im.kuaipai.commons.utils.IntentUtil;

public class DialogUtil {

    /**
     * The caller's listener is attached only to the positive button; cancel closes with no
     * callback.
     */
    public static void showLogoutConfirmDialog(Context context, OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.confirm_dialog_style)
                .setPositiveButton(R.string.confirm, listener)
                .setNegativeButton(R.string.cancel, null)
                .setMessage(R.string.setting_logout_confirm);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public static void showUpdateConfirmDialog(Context context, final VersionInfo info) {
        // One listener serves both buttons and checks which one was pressed; only the positive
        // button starts the download, and the negative one just lets the dialog close.
        OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE)
                    IntentUtil.startDownload(info.getDownloadUrl(), null);
            }
        };
        // info must be non-null, since its description is read here and its URL later in the
        // listener.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setPositiveButton(R.string.confirm, listener)
                .setNegativeButton(R.string.cancel, listener)
                .setMessage(info.getUpdateDesc());
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public static void showAvatarSelectDlg(Context context, OnClickListener listener) {
        // Items come from the icon_change string array; the listener gets the tapped item's index
        // as which.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setItems(context.getResources().getStringArray(R.array.icon_change), listener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public static void showRemoveContactDlg(Activity context, String targetName, OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(context.getString(R.string.contact_remove_confirm_msg, targetName))
                .setPositiveButton(R.string.confirm, listener)
                .setNegativeButton(R.string.cancel, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public static void showCopyBiuIdDlg(Activity context, OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(context.getString(R.string.copy_biu_id))
                .setPositiveButton(R.string.copy, listener)
                .setNegativeButton(R.string.cancel, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public static void showModifyBiuIdDlg(Activity context, OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(context.getString(R.string.modify_biu_id))
                .setPositiveButton(R.string.modify, listener)
                .setNegativeButton(R.string.cancel, null);
        AlertDialog dialog = builder.create();
        // Asks for the soft keyboard to show along with the dialog; this is set on the window
        // before show.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    public static void showUnFollowDlg(Context context, OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(R.string.unfollow_alert_msg)
                .setPositiveButton(R.string.confirm, listener)
                .setNegativeButton(R.string.cancel, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public static void showDeleteTimeLineDlg(Context context, OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(R.string.delete_timeline_confirm)
                .setPositiveButton(R.string.confirm, listener)
                .setNegativeButton(R.string.cancel, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public static void showCommonConfirmDlg(Context context, String confirmMessage
            , OnClickListener listener,OnClickListener cancelListener ) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.confirm_dialog_style)
                .setMessage(confirmMessage)
                .setPositiveButton(R.string.confirm, listener)
                .setNegativeButton(R.string.cancel,cancelListener);
        // Outside touches and the default back handling no longer close it; the key listener below
        // lets the back key dismiss without calling cancelListener.
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();
        dialog.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                // Returning true consumes the back event; other keys return false and keep their
                // default handling.
                if (keyCode == KeyEvent.KEYCODE_BACK){
                    dialog.dismiss();
                    return true;
                }
                return false;
            }
        });
        dialog.show();
    }

    public static void showCommonConfirmDlg(Context context, int confirmMessageRid
            , OnClickListener listener, OnClickListener cancelListener) {
        String confirmMessage = "";
        // Ids at or above this value are looked up as strings; smaller values skip the lookup and
        // the initial message is passed on.
        if(confirmMessageRid>=0x1000000){
            confirmMessage = context.getString(confirmMessageRid);
        }

        showCommonConfirmDlg(context,confirmMessage,listener,cancelListener);
    }

    public static Dialog showLoadingDialog(Context context, DialogInterface.OnCancelListener listener) {
        Dialog dialog = new Dialog(context, R.style.loading_dialog);
        dialog.setContentView(R.layout.widget_loading_view);
        // A back press cancels the spinner and calls the listener, but outside touches do not
        // close it.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(listener);
        dialog.show();
        return dialog;
    }

    public static void showLocationPermissionDialog(Context context, ConfirmDialog.CallBack callBack) {
        // Shows the location icon and permission text; the callback runs after the user
        // acknowledges.
        ConfirmDialog confirmDialog = new ConfirmDialog(context, R.drawable.authorize_location_icon,
                context.getResources().getString(R.string.info_permission_location), callBack);
        confirmDialog.show();
    }
}
