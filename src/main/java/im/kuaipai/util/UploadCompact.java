/*
 * Keeps the timeline drafts waiting to be posted and runs each one's upload. putDraftIn() records
 * a draft by id in mTaskStack and in mTaskSequence, the list of ids not yet started. startUpload()
 * takes the id off that list, reads the draft's image bytes from the draft disk cache, adds EXIF
 * tags, uploads the image, publishes the post and deletes the draft from the user database. On
 * success the draft leaves both collections, PublishSuccess is posted and the image may be shared
 * to WeChat and Weibo; any failure posts PublishFail.
 */
package im.kuaipai.util;

import android.graphics.Bitmap;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.belvinor.flying.bitmap.core.DiskCache;
import com.belvinor.flying.bitmap.tool.BitmapTool;
import com.belvinor.flying.exif.ExifInterface;
import com.belvinor.flying.exif.ExifTag;
import com.belvinor.live.top.dto.timeline.TimelineDetail;

import de.greenrobot.event.EventBus;

import im.kuaipai.R;
import im.kuaipai.commons.utils.ContextUtil;
import im.kuaipai.component.gifencoder.GifEncoderHelper;
import im.kuaipai.component.share.ShareApiService;
import im.kuaipai.component.share.ShareMessage;
import im.kuaipai.component.weibo.WeiboService;
import im.kuaipai.event.TimelineEvent;
import im.kuaipai.helper.TimelneShareHelper;
import im.kuaipai.model.TimelineDraft;
import im.kuaipai.net.AppDataLayer;
import im.kuaipai.net.body.ProgressRequestBody;
import im.kuaipai.service.KuaipaiService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class UploadCompact {
    /**
     * volatile lets the double-checked locking in getInstance() hand other threads a fully built
     * instance.
     */
    private volatile static UploadCompact mInstance;
    /**
     * Drafts by id. An entry stays in place through the upload and is removed only by
     * deleteTask(), which a successful publish calls.
     */
    private final ArrayMap<String,TimelineDraft> mTaskStack;
    /**
     * Ids queued but not yet started. putDraftIn() with the same id twice adds it twice while the
     * map keeps one draft, and remove(Object) takes out one copy, so immediatelyPublish() stays
     * true after that upload starts.
     */
    private final List<String> mTaskSequence;

    private UploadCompact() {
        mTaskStack = new ArrayMap<>();
        mTaskSequence = new ArrayList<>();
    }

    public static UploadCompact getInstance() {
        if(mInstance==null) {
            synchronized(UploadCompact.class) {
                if(mInstance==null) {
                    mInstance = new UploadCompact();
                }
            }
        }
        return mInstance;
    }

    public void putDraftIn(@NonNull TimelineDraft timelineDraft) {
        mTaskStack.put(timelineDraft.getId(),timelineDraft);
        mTaskSequence.add(timelineDraft.getId());
    }

    /**
     * True only for a non-empty id that was put in and whose upload has not been started.
     */
    public boolean immediatelyPublish(String draftId) {
        return !TextUtils.isEmpty(draftId) && mTaskSequence.contains(draftId);
    }

    /**
     * Returns null for an id that was never put in or has already been deleted.
     */
    public TimelineDraft getDraftById(@NonNull String draftId) {
        return mTaskStack.get(draftId);
    }

    /**
     * Returns null when KuaipaiService has no draft cache or the key is not found; lookup errors
     * surface as IOException.
     */
    private byte[] readDataFromCache(long key) throws IOException {
        byte[] localCache = null;
        DiskCache draftCache = KuaipaiService.getDraftCache();
        if(draftCache!=null) {
            localCache = draftCache.lookup(key);
        }
        return localCache;
    }

    public void deleteTask(String draftId) {
        mTaskSequence.remove(draftId);
        mTaskStack.remove(draftId);
    }

    public void startUpload(String draftId, final ProgressRequestBody.UploadListener uploadListener, Subscriber<TimelineDetail> subscriber) {
        startUpload(mTaskStack.get(draftId),uploadListener, subscriber);
    }

    public void startUpload(TimelineDraft draft, final ProgressRequestBody.UploadListener uploadListener, Subscriber<TimelineDetail> subscriber) {
        // Removed first, so immediatelyPublish() turns false as soon as the upload starts, whether
        // or not it succeeds; the map entry stays until success.
        mTaskSequence.remove(draft.getId());
        Observable
                .defer(new Func0<Observable<byte[]>>() {
                    @Override
                    public Observable<byte[]> call() {
                        byte[] data = null;
                        try {
                            data = readDataFromCache(draft.getBitMapKey());
                            if(data!=null && data.length >0) {
                                return Observable.just(data);
                            }
                        } catch (IOException e) {
                            return Observable.error(e);
                        }
                        return Observable.error(new IOException("disk cache is unreadable"));
                    }
                })
                .subscribeOn(Schedulers.io())
                .flatMap(new Func1<byte[], Observable<byte[]>>() {
                    @Override
                    public Observable<byte[]> call(byte[] bytes) {
                        Observable<byte[]> withExif;
                        try {
                           // An EXIF failure becomes onError instead of an exception thrown out of
                           // the flatMap.
                           withExif = Observable.just(writeExif(bytes));
                        } catch (IOException e) {
                            withExif = Observable.error(e);
                        }
                        return withExif;
                    }
                })
                .flatMap(new Func1<byte[], Observable<String>>() {
                    @Override
                    public Observable<String> call(byte[] bytes) {
                        //图片上传
                        return AppDataLayer.getInstance()
                                           .getResourceManager()
                                           .uploadTimelinePicAction(bytes, draft.getId(), uploadListener);
                    }
                })
                .flatMap(new Func1<String, Observable<TimelineDetail>>() {
                    @Override
                    public Observable<TimelineDetail> call(String s) {
                        // 发送动态
                        String[] stickerTopicIds;
                        // The draft stores stickerTopicIds as a JSON array string, which is parsed
                        // back into String[] for the publish call.
                        stickerTopicIds = JSON.parseObject(draft.getStickerTopicIds(), String[].class);
                        return AppDataLayer.getInstance()
                                           .getTimelineManager()
                                           .publishAction(s, 1, draft.getContent(), draft.getAddress(), draft.getFrameCount(), draft.getAtUsers(), draft.getFrameWidth(), draft.getFrameHeight(), stickerTopicIds);
                    }
                })
                .observeOn(Schedulers.io())
                .doOnNext(new Action1<TimelineDetail>() {
                    @Override
                    public void call(TimelineDetail timelineDetail) {
                        // The local draft row is deleted on an io thread after the publish
                        // succeeds and before the main-thread steps run.
                        KuaipaiService.getInstance()
                                      .getFlyingUserDB()
                                      .delete(draft);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Action1<TimelineDetail>() {
                    @Override
                    public void call(TimelineDetail timelineDetail) {
                        //清除正在上传的动态
                        deleteTask(draft.getId());
                        EventBus.getDefault()
                                .post(new TimelineEvent.PublishSuccess(timelineDetail, draft.getId()));
                        if(draft.isWeiboShare()|| draft.isWechatShare()) {
                            doShare (draft, timelineDetail);
                        }
                    }
                })
                .doOnUnsubscribe(new Action0() {
                    @Override
                    public void call() {
                    }
                })
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // 广播失败
                        EventBus.getDefault()
                                .post(new TimelineEvent.PublishFail(draft.getId()));
                    }
                }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    /**
     * Reads the same cached bytes again and decodes them to a Bitmap for the shares. With no
     * subscribeOn, the read runs on the calling thread, which in startUpload() is the main thread.
     * Errors end in the empty onError, so a failed read shares nothing.
     */
    private void doShare(TimelineDraft timelineDraft, TimelineDetail result) {
        Observable
                .defer(new Func0<Observable<byte[]>>() {
                    @Override
                    public Observable<byte[]> call() {
                        byte[] data = null;
                        try {
                            data = readDataFromCache(timelineDraft.getBitMapKey());
                            if(data!=null && data.length >0) {
                                return Observable.just(data);
                            }
                        } catch (IOException e) {
                            return Observable.error(e);
                        }
                        return Observable.error(new IOException("disk cache is unreadable"));
                    }
                })
                .map(new Func1<byte[], Bitmap>() {
                    @Override
                    public Bitmap call(byte[] bytes) {
                        return BitmapTool.bytes2Bitmap(bytes);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Bitmap>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(Bitmap bitmap) {
                        // When both flags are set, both shares run, WeChat first.
                        if(timelineDraft.isWechatShare()) {
                            wxShare(bitmap,timelineDraft, result);
                        }
                        if(timelineDraft.isWeiboShare()) {
                            weiboShare(bitmap,timelineDraft, result);
                        }
                    }
                });
    }

    /**
     * Builds the GIF on an io thread and posts to Weibo on the main thread; a failed GIF build
     * reaches the empty error action, and nothing is posted.
     */
    private void weiboShare(final Bitmap resultBitmap, final TimelineDraft timelineDraft, final TimelineDetail result) {
        Observable
                .defer(new Func0<Observable<byte[]>>() {
                    @Override
                    public Observable<byte[]> call() {
                        byte[] data = generateGifData(resultBitmap,timelineDraft.getFrameCount());
                        if(data != null && data.length >0) {
                            return Observable.just(data);
                        }
                        return Observable.error(new IOException("disk cache unreadable"));
                    }
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<byte[]>() {
                    @Override
                    public void call(byte[] bytes) {
                        String text = timelineDraft.getContent();
                        String weiboText = ContextUtil.getAppContext().getString(R.string.share_timeline_weibo, text);
                        weiboText += " "+result.getShareurl();
                        // Cuts the content by how far the trimmed text exceeds 140 characters. At
                        // 170 trimmed characters the overflow is 30, so a 150-character content
                        // keeps its first 120. Math.max holds the cut at zero when the overflow is
                        // larger than the content.
                        if(TextUtils.getTrimmedLength(weiboText)>140) {
                            // cut the overflow off the content
                            int keepLength = Math.max(0, text.length() - (TextUtils.getTrimmedLength(weiboText) - 140));
                            text = timelineDraft.getContent().substring(0, keepLength);
                            weiboText = ContextUtil.getAppContext().getString(R.string.share_timeline_weibo, text);
                            weiboText += " "+result.getShareurl();
                        }
                        WeiboService.getInstance().publish(weiboText, bytes, null, null, null);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                    }
                });
    }

    private void wxShare(Bitmap resultBitmap, TimelineDraft timelineDraft, TimelineDetail result) {
        String desc = ContextUtil.getAppContext().getString(R.string.share_timeline, result.getText());
        // The cover is the top 1/frameCount of the image: a 480x1920 image with 4 frames gives a
        // 480x480 cover.
        Bitmap coverBitmap = Bitmap.createBitmap(resultBitmap, 0, 0, resultBitmap.getWidth(), resultBitmap.getHeight() / timelineDraft.getFrameCount(), null, true);
        ShareMessage message = new ShareMessage(null,desc,null,result.getShareurl(),coverBitmap,true);
        // The description formatted from result.getText() in the constructor is replaced here by
        // the draft's own content.
        message.desc = timelineDraft.getContent();
        message.frames = timelineDraft.getFrameCount();
        message.width = timelineDraft.getFrameWidth();
        message.height = timelineDraft.getFrameHeight();
        ShareApiService
                .getInstance()
                .shareWithFriendsCircle(message);
    }

    /**
     * Splits resultBitmap into frames with BitmapUtils.stripBitmap, scales them, watermarks them
     * with the KuaipaiService name and encodes a GIF using the app manager's frame interval cast
     * to int. Returns null when the split gives null, and recycles only the split frames
     * afterwards.
     */
    private byte[] generateGifData(Bitmap resultBitmap,int frames) {
        byte[] gifBytes;
        List<Bitmap> gifFrames = BitmapUtils.stripBitmap(resultBitmap,frames);
        if(gifFrames == null) {
            gifBytes = null;
        } else {
            List<Bitmap> watermarkedFrames = TimelneShareHelper.addWatermark(TimelneShareHelper.scaledBitmapList(gifFrames),KuaipaiService.getInstance().getName());
            gifBytes = GifEncoderHelper.encodeBiuGif(watermarkedFrames, (int) AppDataLayer.getInstance().getAppManager().getGifInterval());
            BitmapUtils.recycle(gifFrames);
        }
        return gifBytes;
    }

    private byte[] writeExif(byte[] data) throws IOException {
        ExifInterface exifInterface = new ExifInterface();
        Collection<ExifTag> tags = new ArrayList<>();
        tags.add(exifInterface.buildTag(ExifInterface.TAG_MAKE, "Biu Android 3.8.7"));
        tags.add(exifInterface.buildTag(ExifInterface.TAG_MODEL, Build.BRAND+" "+Build.MODEL));
        tags.add(exifInterface.buildTag(ExifInterface.TAG_COPYRIGHT, "Example Corp"));
        tags.add(exifInterface.buildTag(ExifInterface.TAG_SOFTWARE, "android "+ Build.VERSION.RELEASE));
        exifInterface.setTags(tags);
        ByteArrayOutputStream outputStream  = new ByteArrayOutputStream();
        exifInterface.writeExif(data,outputStream);
        return   outputStream.toByteArray();
    }
}
