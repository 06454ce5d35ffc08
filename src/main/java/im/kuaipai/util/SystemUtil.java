/*
 * Mutes or unmutes seven AudioManager streams together through setStreamMute. A null context does
 * nothing.
 */
package im.kuaipai.util;

import android.content.Context;
import android.media.AudioManager;

import com.belvinor.flying.log.Logger;

public class SystemUtil {
    private static Logger logger = Logger.getInstance(SystemUtil.class.getName());

    public static void setMuteAll(Context context, boolean mute) {
        if (context != null){
            int[] mStreamTypes = {
                    AudioManager.STREAM_ALARM,
                    AudioManager.STREAM_DTMF,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.STREAM_NOTIFICATION,
                    AudioManager.STREAM_RING,
                    AudioManager.STREAM_SYSTEM,
                    AudioManager.STREAM_VOICE_CALL
            };

            for (int i : mStreamTypes) {
                // Each stream has its own try, so a failure on one is logged and the remaining
                // streams are still set.
                try {
                    AudioManager audioManager = ((AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE));
                    audioManager.setStreamMute(i, mute);
                } catch (Exception e) {
                    logger.e("Failed to disable sound", e);
                }

            }
        }
    }

}
