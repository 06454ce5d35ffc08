/*
 * Shows timelines for one topic tag in a grid, paging by timestamp through the list and adapters
 * provided by BaseGifFragment, and builds a share dialog for the topic. onCreateView reads the tag
 * with every '#' removed and an optional cover URL, starts loadTopic, then defers to the base view
 * creation. loadData clears the active adapter when mTimeStamp is 1 or less, appends each
 * non-empty page to the adapter chosen by mType, remembers the first timeline seen and moves
 * mTimeStamp to the response's max timestamp. showShareWindow acts only after both the topic and a
 * first timeline exist. It builds a ShareMessage with a cover bitmap on a background thread, then
 * shows a ShareDialog.
 */
package im.kuaipai.ui.fragments;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.belvinor.flying.log.Logger;
import com.belvinor.live.top.dto.timeline.Timeline;
import com.belvinor.live.top.dto.timeline.TimelineResponse;
import com.belvinor.live.top.dto.topic.Topic;

import im.kuaipai.R;
import im.kuaipai.commons.utils.DisplayUtil;
import im.kuaipai.component.share.ShareMessage;
import im.kuaipai.ui.dialog.ShareDialog;
import im.kuaipai.ui.views.GridSpacingItemDecoration;
import im.kuaipai.util.PhotoUtil;

import java.util.Arrays;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * tag 详情
 */
public class TagFragment extends BaseGifFragment {

    private final Logger logger = Logger.getInstance(TagFragment.class.getSimpleName());

    /**
     * Set from the first non-empty page and never cleared, so a refresh keeps the timeline from
     * the earliest load.
     */
    private Timeline firstTimeline;

    private Topic topic;

    private String mCoverUrl;

    private String mTopic;//话题标题


    @Override
    protected Observable<TimelineResponse> getDataObservable() {
        // Requests up to 20 timelines for mTopic starting at the mTimeStamp cursor.
        return getDataLayer().getTimelineManager().topicTimelinesRequest(mTopic, mTimeStamp, 20);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null) {
            // A missing tag defaults to "#", which becomes "" after stripping. For example
            // "#travel#" becomes "travel".
            mTopic = getArguments().getString("tag", "#");
            if(mTopic != null) {
                mTopic = mTopic.replaceAll("#", "");
            }
            mCoverUrl = getArguments().getString("KEY_COVER_URL", "");
        }
        // The topic request starts before the view exists and runs alongside the timeline load.
        // Unlike loadData, it is not composed with bindToLifecycle.
        loadTopic();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void loadData() {
        getDataObservable()
                .compose(this.<TimelineResponse>bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .filter(new Func1<TimelineResponse, Boolean>() {
                    @Override
                    public Boolean call(TimelineResponse response) {
                        return response != null;
                    }
                })
                .subscribe(new Action1<TimelineResponse>() {
                    @Override
                    public void call(TimelineResponse timelineResponse) {
                        // A cursor of 1 or less marks the first page: the refresh spinner stops
                        // and the active adapter is cleared before new rows are added. mType 127
                        // selects mLargeDataAdapter and 255 selects mDataAdapter; any other value
                        // leaves both untouched.
                        if(mTimeStamp <= 1) {
                            mListView.getSwipeToRefresh().setRefreshing(false);
                            switch (mType){
                                case 127:
                                    mLargeDataAdapter.clear();
                                    break;
                                case 255:
                                    mDataAdapter.clear();
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (timelineResponse.getTimelines() != null && timelineResponse.getTimelines().length > 0) {
                            List<Timeline> list = Arrays.asList(timelineResponse.getTimelines());
                            switch (mType){
                                case 127:
                                    mLargeDataAdapter.addList(list);
                                    break;
                                case 255:
                                    mDataAdapter.addList(list);
                                    break;
                                default:
                                    break;
                            }
                            setFirstTimeline(list);
                            // The cursor advances only on a non-empty page, so an empty response
                            // leaves mTimeStamp unchanged and the next load asks from the same
                            // point.
                            mTimeStamp = timelineResponse.getMaxTimestamp();
                        }
                        mListView.hideMoreProgress();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // On error the cursor is unchanged. The spinner is stopped only for a
                        // first-page load, while the more-progress indicator is hidden in every
                        // case.
                        if(mTimeStamp <= 1) {
                            mListView.getSwipeToRefresh().setRefreshing(false);
                        }
                        mListView.hideMoreProgress();
                    }
                });

    }

    private void setFirstTimeline(List<Timeline> list){
        if(firstTimeline == null){
            firstTimeline = list.get(0);
        }
    }

    private void loadTopic() {

        getDataLayer().getTopicManager().topicRequest(mTopic)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Topic>() {

                    @Override
                    public void call(Topic t) {
                        topic = t;
                    }
                }, new Action1<Throwable>() {

                    @Override
                    public void call(Throwable throwable) {
                        // The topic stays unset, so showShareWindow does nothing.
                    }
                });
    }

    @Override
    protected void setAdapterType() {
        // Grid spacing uses 6dp converted to pixels, with 2, true and false as the other
        // arguments.
        mListView.addItemDecoration(new GridSpacingItemDecoration(2, DisplayUtil.dip2px(6), true, false));

        // mDataAdapter gets list type 127, while mType is set to 255 so that loadData routes every
        // page into mDataAdapter.
        mDataAdapter.setListType(127);
        mType = 255;
    }

    public void showShareWindow() {

        // If the topic request failed or no timeline has loaded yet, the call does nothing.
        if (null != topic && null != firstTimeline) {
            new AsyncTask<Void, Void, ShareMessage>() {

                @Override
                protected ShareMessage doInBackground(Void... params) {

                    String descri = topic.getTopic();

                    String shareUrl = topic.getShareUrl();
                    String mediaUrl = mCoverUrl;
                    String coverUrl;
                    // The cover passed in through the arguments is preferred and resized to width
                    // 180. Without one, the cover comes from the first timeline's media URL, size
                    // and frame count.
                    if(!TextUtils.isEmpty(mediaUrl)){
                        coverUrl = PhotoUtil.getPicByWidth(mediaUrl,180);
                    }else{
                        coverUrl = PhotoUtil.getLittleFirstPic(firstTimeline.getMediaurl(),
                                firstTimeline.getWidth(),
                                firstTimeline.getHeight(),
                                firstTimeline.getFrames());
                    }
                    Bitmap bitmap = null;
                    // The blocking Glide get() is acceptable here because doInBackground runs on
                    // the thread pool. Any failure leaves bitmap null, and the share is still
                    // built from the URLs.
                    try {
                        // Integer.MIN_VALUE requests the original size
                        bitmap = Glide.with(TagFragment.this).load(coverUrl).asBitmap().into(
                                Integer.MIN_VALUE,
                                Integer.MIN_VALUE).get();
                    } catch (Exception e) {
                    }
                    ShareMessage shareMessage = new ShareMessage(
                            getString(R.string.share_gif),
                            descri,
                            descri,
                            shareUrl,
                            bitmap,
                            coverUrl, false);
                    shareMessage.setMediaUrl(coverUrl);
                    if (bitmap != null) {
                        // Dimensions are filled only from a loaded bitmap; otherwise they keep
                        // whatever ShareMessage sets by default.
                        shareMessage.width = bitmap.getWidth();
                        shareMessage.height = bitmap.getHeight();
                    }
                    // Topic shares always use one frame and are marked with setIsTopic.
                    shareMessage.frames = 1;
                    shareMessage.setIsTopic(true);
                    return shareMessage;
                }

                @Override
                protected void onPostExecute(final ShareMessage shareMessage) {

                    ShareDialog dialog = new ShareDialog(getBaseActivity(), R.style.select_dialog, shareMessage);
                    dialog.getWindow().setGravity(Gravity.BOTTOM); //此处可以设置dialog显示的位置
                    dialog.setCanceledOnTouchOutside(true); //设置dialog外部是否可以点击
                    dialog.show();
                }

            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }
    }
}
