/*
 * Posts and cancels the app's push-message notification through the system NotificationManager of
 * the app context. showCommonMsg throttles with two static fields shared by every call, builds the
 * notification from the message's APNS payload, and posts it under id 1. Its content intent is a
 * PendingIntent over the activity stack that makeIntentStack builds.
 */
package im.kuaipai.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.belvinor.flying.im.lib.msg.ApnsMsg;
import com.belvinor.live.top.im.NotificationMessage;

import im.kuaipai.R;
import im.kuaipai.app.settings.PreferenceUtils;
import im.kuaipai.commons.utils.ContextUtil;
import im.kuaipai.ui.activity.MainActivity;
import im.kuaipai.ui.activity.NotifyActivity;
import im.kuaipai.ui.activity.NotifyCatalogActivity;
import im.kuaipai.ui.fragments.NotifyCatalogFragment;
import im.kuaipai.ui.fragments.YouFragment;

public class NotifyUtil {
    /**
     * Throttle state: how many notifications the current window has posted, and when the last one
     * was posted, in epoch milliseconds.
     */
    private static long notifyCount, lastNotifyTime;
    private static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static void cancel(int notifyId) {
        Context context = ContextUtil.getAppContext();
        NotificationManager manager = getNotificationManager(context);
        manager.cancel(notifyId);
    }

    public static void cancelAll() {
        Context context = ContextUtil.getAppContext();
        NotificationManager manager = getNotificationManager(context);
        // Cancels id 1, the id showCommonMsg posts under.
        manager.cancel(1);
    }

    public static void showCommonMsg(NotificationMessage msg) {
        // At most three notifications go out before a five-minute pause, measured from the last
        // one posted. Posts at 0, 1 and 2 minutes bring the count to 3; a call at 3 minutes
        // returns here; a call at 8 minutes resets the count and posts.
        long time = System.currentTimeMillis() - lastNotifyTime;
        if (time < 5 * 60 * 1000 && notifyCount >= 3) return;
        if (notifyCount >= 3) {
            notifyCount = 0;
        }
        // The count and time are updated before the payload check, so a message without an APNS
        // payload still uses up one of the three.
        lastNotifyTime = System.currentTimeMillis();
        notifyCount++;
        Context context = ContextUtil.getAppContext();
        ApnsMsg notifyMsg = msg.getApns();
        if (notifyMsg == null) return;
        Intent it = new Intent(context, MainActivity.class);
        it.putExtra("PARAMS_KEY", NotifyCatalogFragment.class.getName());
        // A tap launches all three intents from makeIntentStack. FLAG_CANCEL_CURRENT replaces any
        // earlier pending intent with request code 0, so the extras are always current.
        PendingIntent pendingIntent = PendingIntent.getActivities(context, 0,
                makeIntentStack(context, notifyMsg), PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat
                .Builder(context)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.app_logo_icon)
                .setLights(Color.GREEN, 300, 1000)
                .setContentIntent(pendingIntent)
                .setLargeIcon(((BitmapDrawable) context.getResources().getDrawable(R.drawable.app_logo_icon)).getBitmap())
                .setContentTitle(
                        TextUtils.isEmpty(notifyMsg.getTitle()) ? context.getString(R.string.app_name) : notifyMsg.getTitle()
                ).setContentText(
                        notifyMsg.getContent()
                );
        Notification notification = builder.build();
        NotificationManager manager = getNotificationManager(context);
        if (PreferenceUtils.isSoundOpen()) {
            // The sound is set on the built notification rather than the builder, and only when
            // the sound preference is on.
            notification.sound = Uri.parse("android.resource://" + context.getPackageName()
                    + "/" + R.raw.notificationsound);
        }
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        manager.notify(1, notification);
    }

    private static Intent[] makeIntentStack(Context context, ApnsMsg notifyMsg) {
        // The category comes from the subType param, or from notificationType when subType is
        // missing, not numeric or parses to -1. parseInt on a missing value throws
        // NumberFormatException, which leaves -1.
        int cate = -1;
        if (notifyMsg.getParams() != null) {
            try {
                cate = Integer.parseInt((String) notifyMsg.getParams().get("subType"));
            } catch (NumberFormatException ignored) {
            }
            if (cate == -1) {
                try {
                    cate = Integer.parseInt((String) notifyMsg.getParams().get("notificationType"));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        // Back stack, bottom to top: the main screen restarted as a new task on the YouFragment
        // page, then the notification catalog, then the notification detail, which shows first;
        // back steps down through them.
        Intent[] stack = new Intent[3];

        stack[0] = Intent.makeRestartActivityTask(new ComponentName(context, MainActivity.class));
        stack[0].putExtra("PARAMS_KEY", YouFragment.class.getName());

        stack[1] = new Intent(context, NotifyCatalogActivity.class);

        stack[2] = new Intent(context, NotifyActivity.class);
        // Without a category, the detail screen gets "10".
        stack[2].putExtra("PARAMS_KEY", cate == -1 ? String.valueOf(10) : String.valueOf(cate));

        return stack;
    }
}
