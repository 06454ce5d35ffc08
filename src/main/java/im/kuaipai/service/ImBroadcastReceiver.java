/*
 * Starts ImService with its start action on any non-null broadcast, whatever its action, which
 * also schedules the repeating alarm.
 */
package im.kuaipai.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ImBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "ImBroadcastReceiver";
    private static final boolean DEBUG = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            ImService.start(context);
        }

    }
}
