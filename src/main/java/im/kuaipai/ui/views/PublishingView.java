/*
 * Runs the upload of one TimelineDraft and shows its state: the thumbnail from the draft disk
 * cache, a progress percentage, and retry and cancel/delete buttons. setTimelineDraft stores the
 * draft, loads the thumbnail and can start publishing at once. publishStart subscribes to
 * UploadCompact. That subscription's onStart starts a timer that raises a made-up percentage, and
 * its result or error leads to publishSuccess or publishFail, both of which stop the timer.
 * publishCancel unsubscribes and rebinds the cancel button to delete the draft.
 */
package im.kuaipai.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvinor.flying.bitmap.core.DiskCache;
import com.belvinor.flying.bitmap.tool.BitmapTool;
import com.belvinor.flying.log.Logger;
import com.belvinor.live.top.dto.timeline.TimelineDetail;

import im.kuaipai.R;
import im.kuaipai.model.TimelineDraft;
import im.kuaipai.service.KuaipaiService;
import im.kuaipai.util.SchedulersCompat;
import im.kuaipai.util.UploadCompact;

import java.io.IOException;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func0;

public class PublishingView extends RelativeLayout {
    private final Logger logger = Logger.getInstance(PublishingView.class.getSimpleName());
    protected GifBiuProView timelinePic;

    protected TextView publishText;
    protected TextView rePublishButton;
    private TextView cancelButton;

    private TimelineDraft timelineDraft;
    private Subscriber<Bitmap> loadThumbnailBmp;
    private Subscriber<TimelineDetail> publishSubscriber;
    /**
     * Created only by startTimer. The success, fail and cancel paths call unsubscribe on it.
     */
    private Subscriber<Long> tickTok;
    private Random justRandom = new Random();

    public PublishingView(Context context) {
        this(context, null);
    }

    public PublishingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PublishingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    protected void initView() {
        inflate(getContext(), R.layout.widget_publish, this);
        timelinePic = (GifBiuProView) findViewById(R.id.timeline_pic);
        publishText = (TextView) findViewById(R.id.publish_text);
        rePublishButton = (TextView) findViewById(R.id.re_publish_button);
        cancelButton = (TextView) findViewById(R.id.cancel_button);

        rePublishButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                publishStart();
            }
        });
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                publishCancel();
            }
        });
    }


    public void setTimelineDraft(TimelineDraft timelineDraft) {
        this.timelineDraft = timelineDraft;
        setTimelineBitmap();
        // UploadCompact decides per draft id whether publishing begins without a tap on the retry
        // button.
        if (UploadCompact.getInstance().immediatelyPublish(timelineDraft.getId())) {
            publishStart();
        }
    }

    public void setTimelineBitmap() {
        loadThumbnailBmp = new Subscriber<Bitmap>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(Bitmap bitmap) {
                // Frame count and frame size come from the stored draft and are applied before the
                // bitmap.
                timelinePic.setSize(timelineDraft.getFrameCount());
                timelinePic.setRatio(timelineDraft.getFrameWidth(), timelineDraft.getFrameHeight());
                timelinePic.setImageBitmap(bitmap);
            }
        };

        // defer keeps the cache read lazy, so it runs on the schedulers from applyIoSchedulers
        // when subscribed. A missing cache, null or empty bytes, or an IOException yields an empty
        // stream, so onNext never fires and the picture is left as it was.
        Observable.defer(new Func0<Observable<Bitmap>>() {
            @Override
            public Observable<Bitmap> call() {
                DiskCache diskCache = KuaipaiService.getDraftCache();

                if (diskCache != null) {
                    try {
                        byte[] image = diskCache.lookup(timelineDraft.getThumbnailKey());

                        if (image != null && image.length > 0) {
                            return Observable.just(BitmapTool.bytes2Bitmap(image));
                        }
                    } catch (IOException e) {
                    }
                }
                return Observable.empty();
            }
        }).compose(SchedulersCompat.<Bitmap>applyIoSchedulers()).subscribe(loadThumbnailBmp);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops a late thumbnail result from reaching a detached view. The upload and timer
        // subscriptions are not touched here.
        if (loadThumbnailBmp != null) {
            loadThumbnailBmp.unsubscribe();
        }
        super.onDetachedFromWindow();
    }

    public void publishStart() {
        logger.d("[publishStart]");
        // Without a draft or its id, nothing starts and the UI is unchanged.
        if (timelineDraft == null
                || TextUtils.isEmpty(timelineDraft.getId())) return;
        publishSubscriber = new Subscriber<TimelineDetail>() {
            @Override
            public void onStart() {
                // Rx calls onStart when the subscription begins, before any result, so the fake
                // progress runs while the upload is pending.
                startTimer();
            }

            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                publishFail();
            }

            @Override
            public void onNext(TimelineDetail timelineDetail) {
                publishSuccess();
            }
        };
        UploadCompact.getInstance().startUpload(timelineDraft, null, publishSubscriber);

        // The UI is reset after the upload is requested. The cancel button is rebound to
        // publishCancel, undoing the delete binding an earlier cancel may have set.
        publishText.setText(getContext().getString(R.string.publishing_msg, "0%"));
        rePublishButton.setVisibility(View.GONE);
        cancelButton.setText(R.string.cancel);
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                publishCancel();
            }
        });
    }

    public void publishSuccess() {
        // The timer is stopped first so a pending tick cannot overwrite the 100% text.
        tickTok.unsubscribe();
        publishText.setText(getContext().getString(R.string.publishing_msg, "100%"));
    }

    public void publishFail() {
        logger.d("[publishFail]");
        // Stops the ticking, shows the failure text and exposes the retry button relabelled for
        // republishing.
        tickTok.unsubscribe();
        publishText.setText(getContext().getString(R.string.publish_fail));
        rePublishButton.setText(R.string.re_publish);
        rePublishButton.setVisibility(View.VISIBLE);
    }

    public void publishCancel() {
        logger.d("[publishCancel]");
        // Dropping the subscriber discards any later upload result. The timer is stopped only
        // inside this check.
        if (publishSubscriber != null) {
            publishSubscriber.unsubscribe();
            tickTok.unsubscribe();
        }

        // After a cancel, the next tap on this button deletes the draft, until publishStart
        // rebinds it.
        cancelButton.setText(R.string.delete);
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                publishDelete();
            }
        });

        rePublishButton.setVisibility(View.VISIBLE);
        publishText.setText("");
    }

    public void publishDelete() {
        // Removes the draft record from the user database; this view's widgets are left as they
        // are.
        KuaipaiService.getInstance().getFlyingUserDB().delete(timelineDraft);
    }

    private void startTimer() {
        tickTok = new Subscriber<Long>() {
            // Held per subscriber, so each startTimer call counts again from 0.
            int percentage = 0;

            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(Long aLong) {
                logger.e("what " + percentage);
                // nextInt(2) is 0 or 1, so each tick adds 1 or 2. Reaching the 99 cap takes 50 to
                // 99 ticks, which is 25 to 49.5 seconds at 500 ms a tick, so only publishSuccess
                // shows 100%.
                percentage += justRandom.nextInt(2) + 1;
                if (percentage >= 99) {
                    percentage = 99;
                }

                publishText.setText(getContext().getString(R.string.publishing_msg, percentage + "%"));
            }
        };
        // Ticks are delivered on the Android main thread, so setText in onNext runs on the UI
        // thread.
        Observable.interval(500, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread()).subscribe(tickTok);
    }
}
