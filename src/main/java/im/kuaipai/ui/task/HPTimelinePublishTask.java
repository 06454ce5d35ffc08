/*
 * Publishes a saved party timeline draft off the main thread and reports the outcome only through
 * EventBus and the publish manager's task status, since doInBackground always returns null.
 * doInBackground either reuses the draft's stored media URL or uploads cached image bytes first,
 * then passes the URL to publish. If the task is cancelled midway, the flag fields record how far
 * it got, and onCancelled uses them to post the success, save the uploaded URL, or notify the
 * listener.
 */
package im.kuaipai.ui.task;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.belvinor.flying.log.Logger;
import com.belvinor.live.top.dto.timeline.TimelineDetail;

import de.greenrobot.event.EventBus;

import im.kuaipai.commons.manager.BaseManager;
import im.kuaipai.event.HiPartyEvent;
import im.kuaipai.manager.TimelineManager;
import im.kuaipai.model.HPTimelineDraft;
import im.kuaipai.service.KuaipaiService;

public class HPTimelinePublishTask extends AsyncTask<Void, Integer, TimelineDetail> {

    private final Logger logger = Logger.getInstance(HPTimelinePublishTask.class.getSimpleName());
    /**
     * Callers read and write this through getPublishStatus and setPublishStatus; the task itself
     * reports progress with the manager's setTaskStatus.
     */
    private int mStatus = 0;
    private HPTimelineDraft mDraft;
    /**
     * These flags are set only when a cancellation is noticed. onCancelled checks mPublishSuccess
     * before mUploadSuccess, so a finished publish takes priority over a saved upload.
     */
    private boolean mPublishSuccess = false;
    private boolean mUploadSuccess = false;
    private boolean mCancelled = false;
    private TimelineDetail mTimeline;
    private String mMediaUrl;
    private OnCancelledListener mOnCancelledListener;

    public HPTimelinePublishTask(HPTimelineDraft draft) {
        mDraft = draft;
    }

    @Override
    protected TimelineDetail doInBackground(Void... params) {

        // A draft already marked as published is skipped and nothing is posted.
        if(mDraft!=null && !mDraft.getIsPublishSuccess()) {
            try {
                // A non-empty stored URL skips the upload, for example one that saveMediaUrl saved
                // on an earlier run.
                if(!TextUtils.isEmpty(mDraft.getMediaURL())) {
                    mMediaUrl = mDraft.getMediaURL();
                    publish(mDraft.getMediaURL());
                }else {
                    // If the cache lookup by bitmap key gives null or zero bytes, the task ends
                    // with no event and no status change.
                    byte[] data = KuaipaiService.getHiPartyCache().lookup(mDraft.getBitMapKey());
                    if(data!=null&&data.length>0) {
                        TimelineManager.getInstance().uploadTimelinePicSync(null, data, new BaseManager.CallBack<String>() {

                            @Override
                            public void onSuccess(String url) {
                                // The URL is saved to the draft before publishing so that, if
                                // publishing then fails, a later run can skip the upload.
                                saveMediaUrl(url);
                                publish(url);
                            }

                            @Override
                            public void onFailed(int errNo, String errMsg) {
                                super.onFailed(errNo, errMsg);
                                logger.d("Upload Failed:"+mDraft.getId());
                                HPTimelinePublishManager.getInstance().setTaskStatus(mDraft.getId(), 0);
                                EventBus.getDefault().post(new HiPartyEvent.PublishFailed(mDraft.getId()));
                            }
                        });
                    }
                }
            } catch (Exception e) {
                // Exceptions from the cache lookup, the upload or the publish call are reported
                // the same way as a callback failure: status 0 plus PublishFailed.
                logger.d("Publish Failed:"+mDraft.getId());
                HPTimelinePublishManager.getInstance().setTaskStatus(mDraft.getId(), 0);
                EventBus.getDefault().post(new HiPartyEvent.PublishFailed(mDraft.getId()));
            }
        }
        return null;
    }

    private void saveMediaUrl(String mediaUrl) {
        if(!TextUtils.isEmpty(mediaUrl)) {
            mMediaUrl = mediaUrl;
            mDraft.setMediaURL(mediaUrl);
            HPTimelinePublishManager.getInstance().updateDraft(mDraft);
        }
    }

    private void publish(final String mediaUrl) {
        // After a cancellation the URL is only remembered, with mUploadSuccess set, so that
        // onCancelled writes it to the draft instead of publishing.
        if(isCancelled()) {
            mUploadSuccess = true;
            mCancelled = true;
            mMediaUrl = mediaUrl;
        }else {
            // An empty URL publishes nothing and posts no event.
            if(!TextUtils.isEmpty(mediaUrl)) {
                TimelineManager.getInstance().publishPartyTimelineSync(
                        mediaUrl, 1, mDraft.getAddress(),
                        mDraft.getFrameCount(), mDraft.getFrameWidth(),
                        mDraft.getFrameHeight(), null, mDraft.getPartyId(),
                        new BaseManager.CallBack<TimelineDetail>() {

                            @Override
                            public void onSuccess(TimelineDetail timeline) {
                                // If the task is cancelled during publishing, the returned
                                // timeline is kept so that onCancelled can still post the success;
                                // no status is set here in that case.
                                if(isCancelled()) {
                                    mUploadSuccess = true;
                                    mPublishSuccess = true;
                                    mCancelled = true;
                                    mMediaUrl = mediaUrl;
                                    mTimeline = timeline;
                                }else {
                                    // A null timeline still counts as success: the status becomes
                                    // 3 but no PublishSuccess event is posted.
                                    if(timeline!=null) {
                                        EventBus.getDefault().post(new HiPartyEvent.PublishSuccess(timeline, mDraft.getId()));
                                    }
                                    logger.d("Publish Success:"+mDraft.getId());
                                    HPTimelinePublishManager.getInstance().setTaskStatus(mDraft.getId(), 3);
                                }
                            }

                            @Override
                            public void onFailed(int errNo, String errMsg) {
                                super.onFailed(errNo, errMsg);
                                logger.d("Publish Failed:"+mDraft.getId());
                                HPTimelinePublishManager.getInstance().setTaskStatus(mDraft.getId(), 0);
                                EventBus.getDefault().post(new HiPartyEvent.PublishFailed(mDraft.getId()));
                            }
                        });
            }
        }
    }

    @Override
    protected void onCancelled() {
        // Without a listener, a cancelled task posts and saves nothing, even if the upload or the
        // publish finished.
        if(mOnCancelledListener!=null) {
            if(mPublishSuccess) {
                if(mTimeline!=null) {
                    EventBus.getDefault().post(new HiPartyEvent.PublishSuccess(mTimeline, mDraft.getId()));
                }
            }else if(mUploadSuccess) {
                mDraft.setMediaURL(mMediaUrl);
                HPTimelinePublishManager.getInstance().updateDraft(mDraft);
            }else {
                mOnCancelledListener.onCancelled();
            }
        }
    }

    @Override
    protected void onPostExecute(TimelineDetail result) {
    }

    public int getPublishStatus() {
        return mStatus;
    }

    public void setPublishStatus(int status) {
        mStatus = status;
    }

    public String getPartyId() {
        return mDraft!=null? mDraft.getPartyId() : null;
    }

    public HPTimelineDraft getDraft() {
        return mDraft;
    }

    public void setDraft(HPTimelineDraft draft) {
        this.mDraft = draft;
    }

    public boolean getPublishSuccess() {
        return mPublishSuccess;
    }

    public boolean getUploadSuccess() {
        return mUploadSuccess;
    }

    public void setOnCancelledListener(OnCancelledListener listener) {
        mOnCancelledListener = listener;
    }

    public interface OnCancelledListener{
        public void onCancelled();
    }
}
