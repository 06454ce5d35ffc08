/*
 * Plays one audio stream at a time through a MediaPlayer that is created on first use, sending
 * each URL through the app's caching proxy. playMusic resets the player and prepares it
 * asynchronously. onPrepared then starts playback only if playing is still true, so a pauseMusic
 * that arrives mid-preparation keeps it silent. playing records what the caller asked for and
 * prepared records whether the player can start; resumeMusic starts only when both hold. quitMusic
 * releases the player, and the next playMusic builds a new one.
 */
package im.kuaipai.manager;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.danikula.videocache.HttpProxyCacheServer;
import com.belvinor.flying.log.Logger;

import im.kuaipai.app.KuaipaiApp;
import im.kuaipai.commons.utils.ContextUtil;

public class MediaManager implements MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
    private static volatile MediaManager instance;
    private MediaPlayer mediaPlayer;
    private boolean playing = false;
    /** True once the async prepare has finished for the current source. */
    private boolean prepared = false;

    private static Logger logger = Logger.getInstance(MediaManager.class.getSimpleName());

    private MediaManager() {

    }

    public static MediaManager getInstance() {
        if (null == instance) {
            instance = new MediaManager();
        }
        return instance;
    }

    /**
     * If construction throws, mediaPlayer stays null, and the later call to reset in playMusic
     * fails inside that method's catch.
     */
    private void initMediaPlayer() {

        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnPreparedListener(this);
        } catch (Exception e) {
            logger.e("initMediaPlayer", e);
        }
    }


    public void playMusic(String url) {
        playMusic(url, false);
    }

    public void playMusic(String url, boolean looping) {
        if (mediaPlayer == null) {
            initMediaPlayer();
        }

        try {
            HttpProxyCacheServer proxy = KuaipaiApp.getProxy(ContextUtil.getAppContext());
            // The proxy URL replaces the remote one, so the player reads through the local cache
            // server.
            String actuallyUrl = proxy.getProxyUrl(url);
            // reset returns the player to the idle state, so setDataSource is allowed even while
            // an earlier track plays. Clearing prepared keeps resumeMusic from starting before the
            // new source is ready.
            mediaPlayer.reset();
            prepared = false;
            mediaPlayer.setLooping(looping);
            mediaPlayer.setDataSource(actuallyUrl);
            mediaPlayer.prepareAsync();
            // Set before preparation finishes, because onPrepared reads it to decide whether to
            // start.
            playing = true;
        } catch (Exception e) {
            logger.e("play error", e);
        }
    }

    public void pauseMusic() {
        if (mediaPlayer != null) {
            playing = false;
            // While the source is still preparing, isPlaying is false and nothing is paused.
            // Clearing playing above is what stops onPrepared from starting it.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }
    }

    public void resumeMusic() {
        if (mediaPlayer != null) {
            playing = true;
            if (prepared) {
                mediaPlayer.start();
            }
        }
    }

    public void stopMusic() {
        if (mediaPlayer != null) {
            // After stop, the player can't start again until it is prepared again, so prepared is
            // cleared and only a new playMusic restarts sound.
            mediaPlayer.stop();
            playing = false;
            prepared = false;
        }
    }

    public void quitMusic() {
        if (mediaPlayer != null) {
            playing = false;
            mediaPlayer.stop();
            mediaPlayer.release();
            // Dropping the reference makes the next playMusic build a fresh player through
            // initMediaPlayer.
            mediaPlayer = null;
        }
    }


    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // A pause that came before preparation finished leaves playing false, so the track stays
        // ready but silent until resumeMusic.
        if(playing){
            mp.start();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        //如果发生错误 重新进行播放
        mp.start();
        return false;
    }




}
