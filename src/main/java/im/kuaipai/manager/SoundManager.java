/*
 * Plays short sounds on the music stream through one shared SoundPool, gated by a user preference.
 * The constructor records the stream volumes and ringer mode, then preloads a focus sample and a
 * record-start/stop sample. playFocusSound and playBiuSound play those preloaded samples.
 * playSound loads any other raw resource on first use and caches its sample ID in soundMap.
 * release frees the pool and clears the singleton, so the next getInstance builds a new pool and
 * reloads both samples.
 */
package im.kuaipai.manager;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.support.v4.util.ArrayMap;

import im.kuaipai.R;
import im.kuaipai.app.KuaipaiApp;
import im.kuaipai.app.settings.PreferenceUtils;
import im.kuaipai.commons.utils.DeviceUtils;


public class SoundManager implements SoundPool.OnLoadCompleteListener {

    private Context mContext;

    //聚焦，开始录制，结束录制
    private SoundPool mSoundPlayer;
    private int mFocusSoundIndex;//聚焦
    private int mBiuSoundIndex;// 开始录制和结束录制

    private AudioManager mAudioManager;

    private int mMaxVolumn;// 最大音量
    private int mOriginalVolumn;//用户原生状态的音量
    private boolean mHasAdjustVolumn = false;
    private int mCurrentRingerMode;//当前的铃声模式

    private static SoundManager instance;

    private SoundManager(Context context) {
        mContext = context;
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        init();
    }

    public void init() {
        mMaxVolumn = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        mOriginalVolumn = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        mCurrentRingerMode = mAudioManager.getRingerMode();
        // maxStreams is 1, so one sample sounds at a time. When a new play would exceed that,
        // SoundPool stops one stream based on priority.
        mSoundPlayer = new SoundPool(1, AudioManager.STREAM_MUSIC, 100);
        // load returns at once with a sample ID. A play issued before loading finishes produces no
        // sound.
        mFocusSoundIndex = mSoundPlayer.load(mContext, R.raw.camera_focus, 0);
        mBiuSoundIndex = mSoundPlayer.load(mContext, R.raw.biu, 0);
    }

    public static SoundManager getInstance() {
        if (instance == null) {
            instance = new SoundManager(KuaipaiApp.instance());
        }
        return instance;
    }


    /**
     * Maps a raw resource ID to its SoundPool sample ID. It is filled only after a load completes.
     */
    private ArrayMap<Integer, Integer> soundMap = new ArrayMap<>();

    /**
     * 播放指定资源的音频
     *
     * @param audioResId 音频资源
     */
    public void playSound(final int audioResId) {
        // A resource ID of 0 is treated as "no sound", and the preference check comes before any
        // loading.
        if (0 == audioResId || !isSoundOpen()) {
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            return;
        }
        Integer soundId = soundMap.get(audioResId);
        if (soundId != null) {
            // A cached resource plays at once at near-full volume, priority 1, no loop and normal
            // rate.
            mSoundPlayer.play(soundId, 0.99f, 0.99f, 1, 0, 1);
        } else {
            mSoundPlayer.load(mContext, audioResId, 0);
            // SoundPool keeps one completion listener, so each uncached call replaces the one
            // before. Until its load completes, repeated calls for the same resource load it
            // again.
            mSoundPlayer.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    soundMap.put(audioResId, sampleId);
                    mSoundPlayer.play(sampleId, 0.99f, 0.99f, 1, 0, 1);
                }
            });
        }

    }

    /**
     * 播放聚焦音
     */
    public void playFocusSound() {
        if (!isSoundOpen() || Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            return;
        }

        // Both branches issue the same play call, so the device and ringer-mode test doesn't
        // change what is heard.
        if (DeviceUtils.isMISeries() && mCurrentRingerMode == AudioManager.RINGER_MODE_NORMAL) {
            mSoundPlayer.play(mFocusSoundIndex, 0.99f, 0.99f, 1, 0, 1);
        } else {
            mSoundPlayer.play(mFocusSoundIndex, 0.99f, 0.99f, 1, 0, 1);
        }

    }

    /**
     * 播放开始录制和结束录制音
     */
    public void playBiuSound() {
        if (!isSoundOpen() || Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            return;
        }

        if (DeviceUtils.isMISeries() && mCurrentRingerMode == AudioManager.RINGER_MODE_NORMAL) {
            // Priority 0 here against 1 for the focus sound, so with a single stream the focus
            // sound ranks higher.
            mSoundPlayer.play(mBiuSoundIndex, 0.99f, 0.99f, 0, 0, 1);
        } else {
            mSoundPlayer.play(mBiuSoundIndex, 0.99f, 0.99f, 0, 0, 1);
        }

    }

    public void release() {
        if (null != mSoundPlayer) {
            mSoundPlayer.release();
            mSoundPlayer = null;
        }

        // Clearing instance makes the next getInstance construct a new manager instead of
        // returning this released one.
        instance = null;
    }

    @Override
    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
    }


    private boolean isSoundOpen() {
        // Reads the preference on every call, so a change takes effect at the next play without
        // reinitialising.
        return PreferenceUtils.isSoundOpen();
    }
}
