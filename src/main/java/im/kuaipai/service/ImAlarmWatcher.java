/*
 * Keeps the IM service running by scheduling AlarmManager broadcasts back to this receiver, which
 * restarts ImService when no live or active instance exists. ImService schedules the repeating
 * alarm when it starts, and the instant alarm when its task is removed. Both start methods build
 * the same intent: this class, the same action and request code 0. AlarmManager therefore treats
 * them as one alarm, and the latest call sets its timing; either stop method cancels it.
 */
package im.kuaipai.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * 从系统级别守护Im服务
 */
public class ImAlarmWatcher extends BroadcastReceiver {

    /**
     * onReceive reacts only to broadcasts whose action equals this value.
     */
    private static final String ACTION_REPEATING_ALARM = "biu.im.ACTION.ALARM.REPEATING";
    private static final String ACTION_INSTANT_ALARM = "biu.im.ACTION.ALARM.REPEATING";
    /**
     * Values are in milliseconds. The repeating alarm first fires 20000 ms after scheduling and
     * then every 20000 ms.
     */
    private static final int REPEATING_ALARM_INTERVAL = 20 * 1000;
    private static final int INSTANT_ALARM_INTERVAL = 10 * 1000;

    public static void startRepeatingAlarm(Context context) {
        context = context.getApplicationContext();
        Intent alarm = new Intent(context, ImAlarmWatcher.class);
        alarm.setAction(ACTION_REPEATING_ALARM);
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            // FLAG_UPDATE_CURRENT reuses a matching PendingIntent, so repeated calls reschedule
            // one alarm instead of adding more.
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, alarm, PendingIntent.FLAG_UPDATE_CURRENT);
            if (pi != null) {
                // ELAPSED_REALTIME_WAKEUP wakes a sleeping device, so the checks continue while
                // the screen is off.
                am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + REPEATING_ALARM_INTERVAL, REPEATING_ALARM_INTERVAL, pi);
            }
        }
    }

    public static void stopRepeatingAlarm(Context context) {
        stopAlarm(context, ACTION_REPEATING_ALARM);
    }

    public static void startInstantAlarm(Context context) {
        Intent alarm = new Intent(context, ImAlarmWatcher.class);
        alarm.setAction(ACTION_REPEATING_ALARM);
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, alarm, PendingIntent.FLAG_UPDATE_CURRENT);
            if (pi != null) {
                long triggerAtTime = SystemClock.elapsedRealtime() + INSTANT_ALARM_INTERVAL;
                // ELAPSED_REALTIME does not wake the device. This alarm first fires 10000 ms from
                // now and then repeats every 10000 ms.
                am.setRepeating(AlarmManager.ELAPSED_REALTIME, triggerAtTime, INSTANT_ALARM_INTERVAL, pi);
            }
        }
    }

    public static void stopInstanceAlarm(Context context) {
        stopAlarm(context, ACTION_REPEATING_ALARM);
    }

    public static void stopAlarm(Context context) {
        stopRepeatingAlarm(context);
        stopInstanceAlarm(context);
    }

    private static void stopAlarm(Context context, String action) {
        context = context.getApplicationContext();
        Intent alarm = new Intent(context, ImAlarmWatcher.class);
        alarm.setAction(action);
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            // Cancellation matches by an equal PendingIntent, so the class, action and request
            // code must equal those used when scheduling.
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, alarm, PendingIntent.FLAG_CANCEL_CURRENT);
            if (pi != null) {
                am.cancel(pi);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_REPEATING_ALARM.equals(action) || ACTION_REPEATING_ALARM.equals(action)) {
            // A null instance means ImService was never created in this process or has been
            // destroyed. In that case, or when Core reports it inactive, the service is started
            // with the alarm-check action.
            if (ImService.getImService() == null || !ImService.getImService().isServiceActive()) {
                ImService.startServiceFromAlarm(context);
            }
        }
    }
}
