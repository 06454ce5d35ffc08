/*
 * Android service hosting the IM core. Intents sent by start, stop and startServiceFromAlarm reach
 * onStartCommand, which starts up or shuts down Core. The static instance, set in onCreate and
 * cleared in onDestroy, lets ImAlarmWatcher see whether the service is alive. Starting schedules
 * the repeating alarm. Removing the task while an account is logged in schedules the instant
 * alarm, so the service is brought back.
 */
package im.kuaipai.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

public class ImService extends Service{

    private static final String ACTION_START  = "action_start_im";
    private static final String ACTION_STOP = "action_stop_im";
    private static final String ALARM_CHECK_ACTION = "alarm_check_action";

    private static ImService mImService;

    public static ImService getImService() {
        return mImService;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mImService = this;
        // The service enters the foreground, with an empty notification, only below API 18.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN_MR2)
            startForeground(-1213, new Notification());
    }

    public static Intent getServiceIntent(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, ImService.class);
        return intent;
    }

    public static void startServiceFromAlarm(Context context) {
        Intent startIm = new Intent(context, ImService.class);
        startIm.setAction(ALARM_CHECK_ACTION);
        context.startService(startIm);
    }

    public static void start(Context context)
    {
        Intent startIm = new Intent(context, ImService.class);
        startIm.setAction(ACTION_START);
        context.startService(startIm);
    }

    public static void stop(Context context)
    {
        Intent stopIm = new Intent(context, ImService.class);
        stopIm.setAction(ACTION_STOP);
        // Stopping goes through startService, so the stop intent reaches onStartCommand even if
        // the service must first be created.
        context.startService(stopIm);
    }
    
    public IBinder onBind(Intent intent) {
        return Core.getInstance().bind();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void onTaskRemoved(Intent rootIntent) {
        // 监测进程是否被杀
        if (KuaipaiService.getInstance().getAccount() != null) {
            ImAlarmWatcher.startInstantAlarm(this);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action =intent.getAction();
            if (ACTION_START.equals(action)) {
                Core.getInstance().startup();
                ImAlarmWatcher.startRepeatingAlarm(this);
            } else if (ACTION_STOP.equals(action)) {
                Core.getInstance().shutDown();
                KuaipaiService.getInstance().clearAccount();
                stopSelf();
            } else if (ALARM_CHECK_ACTION.equals(action)) {
                Core.getInstance().startup();
            }
        } else {
            // A null intent arrives when the system recreates the sticky service after its process
            // was killed, so Core is started again.
            Core.getInstance().startup();
        }
        // START_STICKY asks the system to recreate the service after it is killed, delivering a
        // null intent.
        return START_STICKY;
    }

    public boolean isServiceActive() {
        return Core.getInstance().isServiceActive();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Core.getInstance().shutDown();
        mImService = null;
    }
}
