/*
 * Downloads one background track at a time per music id. downloadBgm claims the id in the shared
 * downloading set, fetches the file on an io thread, and streams it to disk in save, which posts
 * progress events. It then stores a BiuMusic row and delivers the result on the main thread, where
 * the id is released and the finish or failure event and callback fire. The music id ties together
 * the set entry, the file name, the database row and every event.
 */
package im.kuaipai.manager;

import com.belvinor.live.top.dto.party.Music;

import de.greenrobot.event.EventBus;

import im.kuaipai.commons.manager.BaseManager;
import im.kuaipai.event.PartyEvent;
import im.kuaipai.model.BiuMusic;
import im.kuaipai.net.AppDataLayer;
import im.kuaipai.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import okhttp3.ResponseBody;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Downloads background music into the music cache dir. Progress goes out as
 * PartyEvent.DownloadBgmProgress (0-100, -1 on failure) under the music id; at the end the track is
 * saved to the user database as a BiuMusic and PartyEvent.DownloadBgmFinish is posted.
 */
public class DownloadManager extends BaseManager {

    /**
     * Double-checked singleton. Volatile so another thread never sees a half-built instance.
     */
    private static volatile DownloadManager instance;
    /**
     * Ids in flight. They are added on the calling thread and removed on the main thread, hence
     * the synchronized set.
     */
    private final Set<String> downloading = Collections.synchronizedSet(new HashSet<String>());

    public static DownloadManager getInstance() {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManager();
                }
            }
        }
        return instance;
    }

    /**
     * A second call for a track that is still downloading is ignored.
     */
    public void downloadBgm(final Music music, final String classify, final CallBack<BiuMusic> callBack) {
        final String id = music.getMusicId();
        // add returns false when the id is already present, which is how a repeat call is dropped.
        if (!downloading.add(id)) {
            return;
        }
        // subscribeOn(io) puts the request, the file write and the database write off the main
        // thread.
        AppDataLayer.getInstance().getDownloadManager().downloadFileRequest(music.getSongId())
                .subscribeOn(Schedulers.io())
                .map(new Func1<ResponseBody, BiuMusic>() {
                    @Override
                    public BiuMusic call(ResponseBody body) {
                        // The file is named by the music id, so downloading the same track again
                        // overwrites it.
                        File file = new File(FileUtil.getBgmCacheDir(), id);
                        try {
                            // On an IOException the partial file is deleted. The error is rethrown
                            // unchecked so the map ends in onError.
                            save(body, file, id);
                        } catch (IOException e) {
                            file.delete();
                            throw new RuntimeException(e);
                        }
                        BiuMusic biuMusic = new BiuMusic();
                        biuMusic.setId(id);
                        // id and musicId both get the music id, so the row key equals the music
                        // id.
                        biuMusic.setMusicId(id);
                        biuMusic.setName(music.getName());
                        biuMusic.setDesc(music.getDesc());
                        biuMusic.setSongId(music.getSongId());
                        biuMusic.setSort(music.getSort());
                        biuMusic.setSourceType(music.getSourceType());
                        biuMusic.setClassify(classify);
                        // true marks a track that is downloaded but not picked yet; time records
                        // when the download ended.
                        biuMusic.setState(true);
                        biuMusic.setTime(System.currentTimeMillis());
                        // saveOrUpdate replaces any row with the same id, so a re-download
                        // refreshes the stored track.
                        getUserDB().saveOrUpdate(biuMusic);
                        return biuMusic;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<BiuMusic>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Failure releases the id so the track can be retried, posts progress -1,
                        // and reports code -99 with the exception message.
                        logger.e("[downloadBgm]" + id, e);
                        downloading.remove(id);
                        EventBus.getDefault().post(new PartyEvent.DownloadBgmProgress(id, -1));
                        if (callBack != null) {
                            callBack.onFailed(-99, e.getMessage());
                        }
                    }

                    @Override
                    public void onNext(BiuMusic biuMusic) {
                        // The id is released before the finish event, so a handler may start the
                        // same download again.
                        downloading.remove(id);
                        EventBus.getDefault().post(new PartyEvent.DownloadBgmFinish(biuMusic));
                        if (callBack != null) {
                            callBack.onSuccess(biuMusic);
                        }
                    }
                });
    }

    /**
     * Runs on the io thread, so progress events are posted from there.
     */
    private void save(ResponseBody body, File file, String id) throws IOException {
        // contentLength is -1 when the server gives no length; every progress is then 0.
        long total = body.contentLength();
        InputStream in = body.byteStream();
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            long done = 0;
            int lastProgress = -1;
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                done += read;
                // The percentage is computed in long arithmetic. With total 1000000: done 8192
                // gives 0, and done 512000 gives 51. An event goes out only when the percent
                // changes, so at most 101 per download.
                int progress = total > 0 ? (int) (done * 100 / total) : 0;
                if (progress != lastProgress) {
                    lastProgress = progress;
                    EventBus.getDefault().post(new PartyEvent.DownloadBgmProgress(id, progress));
                }
            }
        } finally {
            // The finally block closes the file and the response body even when reading or writing
            // throws.
            out.close();
            body.close();
        }
    }
}
