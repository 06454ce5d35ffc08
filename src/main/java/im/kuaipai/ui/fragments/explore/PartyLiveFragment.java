/*
 * Displays one party item, either a published Timeline loaded by URL or a local HPTimelineDraft
 * whose frames come from a cache. The content is scaled to fill the screen inside a 3:4 box, with
 * the author's nick and a publish-status item laid over it. The factory methods store the source
 * in the arguments. onCreateView reads them, builds the views once and registers with EventBus,
 * and onViewStateRestored then calls initData to fill in the content. Whether the nick and publish
 * item are visible depends on mHideUserInfo, the two always-hide flags and EventBus events, and
 * onDestroy unregisters from EventBus.
 */
package im.kuaipai.ui.fragments.explore;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.belvinor.flying.log.Logger;
import com.belvinor.live.top.dto.timeline.Timeline;

import de.greenrobot.event.EventBus;

import im.kuaipai.R;
import im.kuaipai.commons.fragment.BaseFragment;
import im.kuaipai.commons.utils.AnalyseUtil;
import im.kuaipai.commons.utils.ClickUtil;
import im.kuaipai.commons.utils.DisplayUtil;
import im.kuaipai.event.HiPartyEvent;
import im.kuaipai.event.PartyEvent;
import im.kuaipai.glide.transform.BlurTransformation;
import im.kuaipai.model.HPTimelineDraft;
import im.kuaipai.service.KuaipaiService;
import im.kuaipai.ui.activity.ProfileActivity;
import im.kuaipai.ui.task.HPTimelinePublishManager;
import im.kuaipai.ui.views.GifBiuProView;
import im.kuaipai.ui.views.PartyTimelinePublishItem;
import im.kuaipai.ui.views.UnlimitedSizeLayout;
import im.kuaipai.util.PhotoUtil;

public class PartyLiveFragment extends BaseFragment {
    private final Logger logger = Logger.getInstance(PartyLiveFragment.class.getName());

    private View mFragmentView;
    private GifBiuProView mGifView;
    private Timeline mTimeline;
    private String mTimelineId;
    private TextView mNick;
    private PartyTimelinePublishItem mPublishItem;
    private UnlimitedSizeLayout mGifContainer;
    private HPTimelineDraft mDraft;
    /**
     * Defaults to hidden; initArgs overwrites it from KEY_HIDE_USER_INFO, which also defaults to
     * true.
     */
    private boolean mHideUserInfo = true;

    /**
     * Timeline variant that keeps user info hidden.
     */
    public static PartyLiveFragment newInstance(Timeline timeline) {
        return newInstance(timeline, true);
    }

    public static PartyLiveFragment newInstance(Timeline timeline, boolean isHideUserInfo) {
        PartyLiveFragment fragment = new PartyLiveFragment();
        Bundle bundle = new Bundle();
        // These argument keys must match the ones read in initArgs.
        bundle.putSerializable("KEY_TIMELINE", timeline);
        bundle.putBoolean("KEY_HIDE_USER_INFO", isHideUserInfo);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Draft variant: KEY_TIMELINE is absent, so mTimeline stays null, and initData shows the
     * draft.
     */
    public static PartyLiveFragment newInstance(HPTimelineDraft draft, boolean isHideUserInfo) {
        PartyLiveFragment fragment = new PartyLiveFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("KEY_PARTY_DRAFT", draft);
        bundle.putBoolean("KEY_HIDE_USER_INFO", isHideUserInfo);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logger.d("onCreateView:");
        // The view is inflated, sized and registered only once, so EventBus registration pairs
        // with the single unregister in onDestroy.
        if (mFragmentView == null) {
            mFragmentView = inflater.inflate(R.layout.item_live_pager, container, false);
            initArgs();
            logger.d("  onCreateView:draft:" + ((mDraft == null) ? "" : mDraft.getId() + " f:" + mDraft.getFrameCount()));
            logger.d("  onCreateView:timeline:" + ((mTimeline == null) ? "" : mTimeline.getMediaurl() + " f:" + mTimeline.getFrames()));
            initView(mFragmentView);
            EventBus.getDefault().register(this);
        }
        return mFragmentView;
    }

    /**
     * Set through setAlwaysHide; when true, showUserInfo returns without showing anything.
     */
    private boolean mAlwaysHide = false;
    /**
     * Becomes true once the draft is known to be published, and then keeps the publish item from
     * reappearing in showUserInfo.
     */
    private boolean mAlwaysHidePublishItem = false;

    private void initView(View view) {
        mGifView = (GifBiuProView) view.findViewById(R.id.gif_view);
        mNick = (TextView) view.findViewById(R.id.nick);
        mGifContainer = (UnlimitedSizeLayout) view.findViewById(R.id.item_container);
        mPublishItem = (PartyTimelinePublishItem) view.findViewById(R.id.publish_item);

        int displayWidth = DisplayUtil.getDisplayWidth();
        int displayHeight = DisplayUtil.getDisplayHeight();
        // With a navigation bar present, the raw screen size is used so the box also covers the
        // area behind the bar.
        if (DisplayUtil.hasNaviBar(getBaseActivity())) {
            displayWidth = DisplayUtil.getRawWidth(getBaseActivity());
            displayHeight = DisplayUtil.getRawHeight(getBaseActivity());
        }
        int orgWidth = displayWidth;
        int orgHeight = displayHeight;
        int gap = 0;
        // fit the container to a 3:4 ratio
        if (displayWidth * 4 > displayHeight * 3) {
            // Screen wider than 3:4, e.g. 1200x1200: 4800 > 3600, so the height grows to 1600, the
            // width stays and gap stays 0.
            displayHeight = displayWidth * 4 / 3;
        } else if (displayWidth * 4 < displayHeight * 3) {
            // Screen taller than 3:4, e.g. 1080x1920: 4320 < 5760, so the width grows to 1920*3/4
            // = 1440 and gap = (1080-1440)/2 = -180. The box only ever grows in one dimension, so
            // gap is zero or negative.
            displayWidth = displayHeight * 3 / 4;
            gap = (orgWidth - displayWidth) / 2;
        }

        RelativeLayout.LayoutParams displayParams = (RelativeLayout.LayoutParams) mGifContainer
                .getLayoutParams();
        displayParams.width = displayWidth;
        displayParams.height = displayHeight;
        mGifContainer.setLayoutParams(displayParams);

        UnlimitedSizeLayout.LayoutParams gifParams = (UnlimitedSizeLayout.LayoutParams) mGifView
                .getLayoutParams();
        gifParams.y = 0;
        gifParams.x = 0;
        // The gif view is laid out at 3/4 of the box and then scaled back up. For 1080x1920 the
        // box is 1440x1920, the view 1080x1440 and realRate 1920/1440 ≈ 1.33, which brings it to
        // 1440x1920.
        gifParams.width = displayWidth * 3 / 4;
        gifParams.height = displayHeight * 3 / 4;
        mGifView.setLayoutParams(gifParams);

        // A pivot of (0,0) makes the scale grow the view right and down from its top-left corner,
        // so the x/y of 0 set above stays put.
        mGifView.setPivotX(0);
        mGifView.setPivotY(0);
        float realRate = (float) orgHeight / gifParams.height;
        mGifView.setScaleX(realRate);
        mGifView.setScaleY(realRate);

        RelativeLayout.LayoutParams nickParams = (RelativeLayout.LayoutParams) mNick
                .getLayoutParams();
        int marginNormal = getResources().getDimensionPixelSize(R.dimen.margin_normal);
        // The nick's left margin is shifted by -gap, which is 180 px further right in the
        // 1080x1920 example, plus the normal margin. The publish item gets the same horizontal
        // offset.
        nickParams.setMargins(-gap + marginNormal, 0, 0, marginNormal);
        mNick.setLayoutParams(nickParams);

        mPublishItem.setHorizontalMargin(-gap);

        // Applies the initial visibility from the arguments. The nick has no text yet, so
        // showUserInfo leaves it hidden until setDetail fills it.
        if (mHideUserInfo) {
            hideUserInfo();
        } else {
            showUserInfo();
        }

    }


    /**
     * Without arguments every field keeps its default: no timeline, no draft, user info hidden.
     */
    private void initArgs() {
        if (getArguments() != null) {
            mTimeline = (Timeline) getArguments().getSerializable("KEY_TIMELINE");
            if (mTimeline != null) {
                mTimelineId = mTimeline.getTimelineId();
            }
            mHideUserInfo = getArguments().getBoolean("KEY_HIDE_USER_INFO", true);
            mDraft = (HPTimelineDraft)getArguments().getSerializable("KEY_PARTY_DRAFT");
        }
    }

    /**
     * Null checks allow this to be called before initView has found the views.
     */
    public void hideUserInfo() {
        if (mNick != null) {
            mNick.setVisibility(View.GONE);
        }
        if (mPublishItem != null) {
            mPublishItem.setVisibility(View.GONE);
        }
    }

    public void showUserInfo() {
        if (mAlwaysHide) {
            return;
        }
        // The nick is only shown once setDetail has given it text.
        if (mNick != null && !TextUtils.isEmpty(mNick.getText())) {
            mNick.setVisibility(View.VISIBLE);
        }
        // The publish item is shown only if it is not locked hidden and the publish manager still
        // holds a draft for the item's draft id.
        if (!mAlwaysHidePublishItem && HPTimelinePublishManager.getInstance().getDraft(mPublishItem.getDraftId()) != null && mPublishItem != null) {
            mPublishItem.setVisibility(View.VISIBLE);
        }
    }

    public void setAlwaysHide(boolean isAlways) {
        mAlwaysHide = isAlways;
    }

    /**
     * The nick and its profile link come from KuaipaiService's current name and user id, not from
     * the draft. A null draft changes nothing.
     */
    public void setDetail(HPTimelineDraft draft) {
        if (draft != null) {
            logger.d("setDetail:Draft:" + draft.getBitMapKey() + " w:" + draft.getFrameWidth() + " h:" + draft.getFrameHeight() + " f:" + draft.getFrameCount());
            logger.d("  setDetail:Draft:" + mGifView.getSize());

            String nick = KuaipaiService.getInstance().getName();

            if (!TextUtils.isEmpty(nick)) {
                mNick.setText(nick);
            } else {
                mNick.setText(getResources().getText(R.string.null_name));
            }
            mNick.setOnClickListener(ClickUtil.onClickListenerWrap(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("uid", KuaipaiService.getInstance().getUserId());
                    getBaseActivity().startActivity(ProfileActivity.class, bundle);
                    AnalyseUtil.onEvent(getBaseActivity(), "PARTY_NICK_CLICK");
                }
            }));
            //draft

            mPublishItem.setDraft(draft.getId());
            int status = HPTimelinePublishManager.getInstance().getTaskStatus(draft.getId());
            logger.d("  setDetail:status:" + status);
            // A status of -1 from the manager is displayed as 0, the same value the PublishFailed
            // handler sets.
            if(status == -1) {
                status = 0;
            }
            mPublishItem.setDisplay(status);
            // Once a draft is published, the publish item stays hidden for the rest of this
            // fragment's life.
            if(draft.getIsPublishSuccess()) {
                mAlwaysHidePublishItem = true;
            }
            if (mHideUserInfo) {
                hideUserInfo();
            } else {
                showUserInfo();
            }
            setBitmap(draft);
        }
    }


    /**
     * The nick is updated only when the timeline has a non-empty id. If it has no user, the nick
     * is hidden. A null timeline changes nothing.
     */
    public void setDetail(final Timeline timeline) {
        if (timeline != null) {
            logger.d("setDetail:" + timeline.getMediaurl() + " w:" + timeline.getWidth() + " h:" + timeline.getHeight() + " f:" + timeline.getFrames());
            //usr
            if (!TextUtils.isEmpty(timeline.getTimelineId())) {
                if (mNick != null) {
                    if (timeline.getUser() != null) {
                        String nick = timeline.getUser().getNick();
                        if (!TextUtils.isEmpty(nick)) {
                            mNick.setText(nick);
                        } else {
                            mNick.setText(getResources().getText(R.string.null_name));
                        }
                        mNick.setOnClickListener(ClickUtil.onClickListenerWrap(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Bundle bundle = new Bundle();
                                // The click reads the uid from the timeline captured when the
                                // listener was set.
                                bundle.putString("uid", timeline.getUser().getUid());
                                getBaseActivity().startActivity(ProfileActivity.class, bundle);
                                AnalyseUtil.onEvent(getBaseActivity(), "PARTY_NICK_CLICK");
                            }
                        }));
                    } else {
                        mNick.setVisibility(View.GONE);
                    }

                }
            }

            if (mHideUserInfo) {
                hideUserInfo();
            } else {
                showUserInfo();
            }
            //gif
            if (mGifView != null) {
                // The full image is loaded from the original-size URL. A blurred thumbnail built
                // from the media URL, size and frame count is requested alongside it.
                String url = PhotoUtil.getOriginalPic(timeline.getMediaurl());
                //先清空
                mGifView.clearStatus();
                //再设置大小看需求。。。
                mGifView.setRatio(timeline.getWidth(), timeline.getHeight());
                mGifView.setSize(timeline.getFrames());
                mGifView.setIsCutEdge(true);
                //gif
                BitmapRequestBuilder<String, Bitmap> thumbnailRequest = Glide
                        .with(PartyLiveFragment.this)
                        .load(PhotoUtil.getThumbnailPic(timeline.getMediaurl(), timeline.getWidth(), timeline.getHeight(), timeline.getFrames()))
                        .asBitmap()
                        .transform(new BlurTransformation(getContext()));
                // Glide shows the blurred thumbnail until the full bitmap arrives. SIZE_ORIGINAL
                // keeps Glide from downsampling the full bitmap to the view size.
                Glide.with(PartyLiveFragment.this)
                        .load(url)
                        .asBitmap()
                        .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                        .thumbnail(thumbnailRequest)
                        .into(mGifView);
            }
        }
    }


    /**
     * EventBus calls the onEventMainThread handlers on the main thread, so they may touch views
     * directly.
     */
    public void onEventMainThread(PartyEvent.HideUserInfo event) {
        hideUserInfo();
    }

    public void onEventMainThread(PartyEvent.ShowUserInfo event) {
        showUserInfo();
    }

    /**
     * Only a failure for this fragment's own draft resets the publish item to display 0. Events
     * for other drafts, or any event while mDraft is null, are ignored.
     */
    public void onEventMainThread(HiPartyEvent.PublishFailed event) {
        logger.d("onEventMainThread:" + event.getDraftId() + " currentDraftId:" + ((mDraft == null) ? "" : mDraft.getId()));
        if (!TextUtils.isEmpty(event.getDraftId())
                && mDraft != null
                && event.getDraftId().equals(mDraft.getId())) {
            mPublishItem.setDisplay(0);
        }
    }

    /**
     * A matching success hides the publish item and locks it hidden, so later showUserInfo calls
     * do not bring it back.
     */
    public void onEventMainThread(HiPartyEvent.PublishSuccess event) {
        logger.d("onEventMainThread:" + event.getDraftId() + " currentDraftId:" + ((mDraft == null) ? "" : mDraft.getId()));
        if (!TextUtils.isEmpty(event.getDraftId())
                && mDraft != null
                && event.getDraftId().equals(mDraft.getId())) {
            mPublishItem.setVisibility(View.GONE);
            mAlwaysHidePublishItem = true;
        }
    }

    private Bitmap mDrawCache;

    @Override
    public void onDestroy() {
        // Unregistering first means no event handler runs on this fragment once destruction has
        // begun.
        EventBus.getDefault().unregister(this);
        // let us recycle the bitmap to avoid memory out.
        if (mDrawCache != null && !mDrawCache.isRecycled()) {
            mDrawCache.recycle();
        }
        mDrawCache = null;
        super.onDestroy();
    }

    public String getTimelineId() {
        // mTimelineId is only ever copied from mTimeline, so both branches give the timeline's id
        // or null.
        return mTimeline != null ? mTimeline.getTimelineId() : mTimelineId;
    }

    public String getDraftId() {
        // Null when the fragment shows a timeline.
        return mDraft != null ? mDraft.getId() : null;
    }

    public PartyTimelinePublishItem getPublishItem() {
        return mPublishItem;
    }

    /**
     * Any exception from the cache lookup is logged and yields null.
     */
    private byte[] loadBitmapByKey(long key) {
        byte[] data = null;
        try {
            // The lookup is keyed by the draft's bitmap key, and a failed lookup leaves data null.
            // setBitmap hands the result straight to Glide.
            data = KuaipaiService.getHiPartyCache().lookup(key);
        } catch (Exception e) {
            logger.d("loadBitmapByKey:failed key:" + key + " error:" + e);
        }
        return data;
    }

    public void setBitmap(HPTimelineDraft draft) {
        if (mGifView != null) {
            if (draft != null) {
                mGifView.clearStatus();
                // The same preparation as the timeline path, but the frames come from cached bytes
                // rather than a URL, and no thumbnail is used.
                mGifView.setSize(draft.getFrameCount());
                mGifView.setRatio(draft.getFrameWidth(), draft.getFrameHeight());
                mGifView.setIsCutEdge(true);
                logger.d("  setDetail:Draft:setBitmap:size:" + mGifView.getSize());

                Glide.with(PartyLiveFragment.this)
                        .load(loadBitmapByKey(draft.getBitMapKey()))
                        .asBitmap()
                        .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                        .into(mGifView);
            }
        }
    }

    private void initData() {
        // When both are present, the draft wins over the timeline.
        if (mDraft != null) {
            setDetail(mDraft);
        } else if (mTimeline != null) {
            setDetail(mTimeline);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        logger.d("onSaveInstanceState:");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        logger.d("onViewStateRestored:");
        super.onViewStateRestored(savedInstanceState);
        // onViewStateRestored runs each time the view is attached, including the first time, so
        // the content is reloaded into the cached view on every such call.
        initData();
    }
}
