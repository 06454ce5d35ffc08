/*
 * Lets the user choose a party filter and optional stabilization for a set of captured frames,
 * preview the result, and publish it as a draft. Raw frames live in the static mBitmapList. The
 * camera collector listener shows a first preview when collection finishes, and once the first
 * frame is ready it loads the party's filters through initFilter. Choosing a filter or toggling
 * stabilization goes through applyCurrentFilter into applyFilter's chain: a loading dialog on the
 * main thread, filtering of the source list on a computation thread into the static
 * mFilteredBitmapList, then a preview refresh back on the main thread. Publish stacks the frames
 * currently shown into one tall image, caches it with a thumbnail, posts a publish event and
 * finishes the activity.
 */
package im.kuaipai.ui.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvinor.flying.basic.AsyncTask;
import com.belvinor.flying.bitmap.tool.BitmapTool;
import com.belvinor.flying.log.Logger;
import com.belvinor.live.top.dto.sticker.Filter;

import de.greenrobot.event.EventBus;

import im.kuaipai.R;
import im.kuaipai.commons.fragment.BaseFragment;
import im.kuaipai.commons.utils.ClickUtil;
import im.kuaipai.event.HiPartyEvent;
import im.kuaipai.model.HPTimelineDraft;
import im.kuaipai.service.KuaipaiService;
import im.kuaipai.ui.adapter.PartyFilterAdapter;
import im.kuaipai.ui.dialog.LoadingDialog;
import im.kuaipai.ui.views.GifBiuProView;
import im.kuaipai.ui.views.superrecyclerview.SuperRecyclerView;
import im.kuaipai.util.BitmapUtils;
import im.kuaipai.util.FilterUtil;
import im.kuaipai.util.SchedulersCompat;
import im.kuaipai.util.camera.CameraDataCollector;
import im.kuaipai.util.stabilize.StabilizeGifUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class PartyTimelineEditFragment extends BaseFragment {

    private static final Logger logger = Logger.getInstance(PartyTimelineEditFragment.class.getSimpleName());

    //原始数据
    public static List<Bitmap> mBitmapList = new ArrayList<>();
    //加了滤镜的数据
    public static List<Bitmap> mFilteredBitmapList = new ArrayList<>();
    /**
     * Only resetGifFrameList takes this lock; it is static so the copy-and-clear of the static
     * frame list is guarded across all instances.
     */
    private static Object mLock = new Object();

    /**
     * Bound to the looper of the thread that creates the fragment; postCPFCollect uses it to run
     * initPreview on that thread instead of on the callback's thread.
     */
    private Handler mHandler = new Handler();

    private SuperRecyclerView mFilterList;
    private GifBiuProView mPreview;

    private ImageView mAntiShake;
    private ImageView mTextTimeline;

    private TextView mCancel;
    private TextView mPublish;

    private PartyFilterAdapter mAdapter;

    private View mFragmentView;

    private String mPartyId;

    /**
     * When true, getSourceBitmaps and getCurrentBitmapList read mAntiShakeBitmaps instead of
     * mBitmapList.
     */
    private boolean mAntiShakeOn = false;
    /**
     * Stabilized versions of the raw frames, filled by the first toggle that yields frames and
     * reused on later toggles instead of being recomputed.
     */
    private List<Bitmap> mAntiShakeBitmaps = new ArrayList<>();

    //for filter
    private CameraDataCollector.CollectorListener mCollectorListener = new CameraDataCollector.SimpleCollectorListener() {
        @Override
        public void postCPFCollect() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    initPreview(mBitmapList);
                }
            });
        }

        @Override
        public void firstFrameComplete() {
            // Filters need a sample image, so nothing happens until at least one raw frame exists;
            // the first frame becomes the source handed to the adapter.
            if (PartyTimelineEditFragment.mBitmapList != null && PartyTimelineEditFragment.mBitmapList.size() > 0) {
                initFilter(PartyTimelineEditFragment.mBitmapList.get(0));
                logger.d("CameraDataCollector:firstFrameComplete");
            }
        }
    };


    /**
     * Empties the shared raw frame list and recycles the old bitmaps. The frames are copied out
     * under the lock and recycled after it is released, so recycling doesn't hold the lock. If the
     * list was null, a new empty one is created instead.
     */
    public static void resetGifFrameList() {
        //先复制到临时list再清空原list
        List<Bitmap> tmp = new ArrayList<>();
        synchronized (mLock) {
            if (mBitmapList != null) {
                tmp.addAll(mBitmapList);
                mBitmapList.clear();
            } else {
                mBitmapList = new ArrayList<>();
            }
        }
        //释放旧的数据
        for (Bitmap b : tmp) {
            BitmapTool.recycle(b);
        }
        tmp.clear();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in a field, so later calls return the same view and skip
        // argument parsing, view setup and listener registration.
        if (mFragmentView == null) {
            mFragmentView = inflater.inflate(R.layout.fragment_party_timeline_edit, container, false);
            initArgs();
            initView(mFragmentView);
            initEvent();
        }
        return mFragmentView;
    }

    private void initArgs() {
        if (getArguments() != null) {
            mPartyId = getArguments().getString("KEY_PARTY_ID");
        }
    }

    private void initView(View view) {
        mFilterList = (SuperRecyclerView) view.findViewById(R.id.party_filter_list);
        mPreview = (GifBiuProView) view.findViewById(R.id.gif_preview);
        mAntiShake = (ImageView) view.findViewById(R.id.antishake_btn);
        mTextTimeline = (ImageView) view.findViewById(R.id.text_timeline_btn);
        mTextTimeline.setVisibility(View.GONE);
        mCancel = (TextView) view.findViewById(R.id.cancel_button);
        mPublish = (TextView) view.findViewById(R.id.publish_button);

        LinearLayoutManager llm = new LinearLayoutManager(getBaseActivity(), LinearLayoutManager.HORIZONTAL, false);
        mFilterList.setLayoutManager(llm);
        mAdapter = new PartyFilterAdapter(getBaseActivity());
        mFilterList.setAdapter(mAdapter);
        mAdapter.setOnItemCheckedListener(new PartyFilterAdapter.OnItemCheckedListener() {

            @Override
            public void onItemChecked(RecyclerView.ViewHolder viewHolder, int position) {
                if (viewHolder.itemView != null) {
                    Filter filter = mAdapter.getFilterAt(position);
                    // The filter object isn't passed on; applyCurrentFilter looks up the adapter's
                    // checked index itself.
                    if (filter != null) {
                        //创建滤镜
                        applyCurrentFilter();
                    }
                }
            }
        });
        // If the collector doesn't exist when the view is built, none of its callbacks reach this
        // fragment.
        if (CameraFragment.mCameraDataCollector != null) {
            CameraFragment.mCameraDataCollector.addListener(mCollectorListener);
        }
    }

    /**
     * 创建滤镜结果
     *
     * @param filter
     */
    private void createFilteredBitmapList(Filter filter) {
        // Results are built in a local list so that, if every frame returns null,
        // mFilteredBitmapList keeps its previous content.
        List<Bitmap> resultBitmaps = new ArrayList<>();
        for (int i = 0; getSourceBitmaps() != null && i < getSourceBitmaps().size(); i++) {
            // The frame index is passed along with the frame, so the filter can vary per frame.
            Bitmap result = FilterUtil.getInstance().applyPartyFilter(getBaseActivity(), getSourceBitmaps().get(i), filter, i);
            if (result != null) {
                resultBitmaps.add(result);
            } else {
                logger.d("filter result is null:" + filter.getTitle());
            }
        }
        if (resultBitmaps.size() != 0) {
            mFilteredBitmapList.clear();
            mFilteredBitmapList.addAll(resultBitmaps);
        }
    }

    /**
     * Indexes with no filter are ignored; a valid one is wrapped in a one-item Observable and sent
     * through the shared pipeline.
     */
    private void applyFilter(int filterIndex) {
        if (mAdapter.getFilterAt(filterIndex) != null) {
            applyFilter(Observable.just(filterIndex));
        }
    }

    /**
     * @param applyFilter 返回选中的filter index
     */
    private void applyFilter(Observable<Integer> applyFilter) {

        if (applyFilter != null) {
            applyFilter
                    .observeOn(AndroidSchedulers.mainThread())

                    //开始滤镜创建
                    .map(new Func1<Integer, Integer>() {
                        @Override
                        public Integer call(Integer filterIndex) {
                            // Runs on the main thread because it touches the dialog and the
                            // preview; the preview is cleared before its frames are replaced.
                            LoadingDialog.startLoading();
                            mPreview.clearStatus();
                            return filterIndex;
                        }
                    })

                    .observeOn(Schedulers.computation())
                    //创建滤镜图片数据
                    .map(new Func1<Integer, Integer>() {
                        @Override
                        public Integer call(Integer filterIndex) {
                            // The costly per-frame filtering runs on the computation scheduler and
                            // replaces mFilteredBitmapList's contents in place.
                            createFilteredBitmapList(mAdapter.getFilterAt(filterIndex));
                            return filterIndex;
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())

                    // 创建完成
                    .map(new Func1<Integer, Void>() {
                        @Override
                        public Void call(Integer filterIndex) {

                            // Back on the main thread: show the new frames, close the dialog, then
                            // mark the item as checked in the adapter.
                            initPreview(getCurrentBitmapList());
                            LoadingDialog.stopLoading();
                            mAdapter.check(filterIndex);
                            return null;
                        }
                    })
                    .subscribe(new Action1<Void>() {
                        @Override
                        public void call(Void aVoid) {
                            logger.d("init filter complete");
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            // Errors anywhere in the chain are only logged.
                            logger.d(throwable.getMessage(), throwable);
                        }
                    });

        }


    }

    /**
     * Unfiltered input to filtering: stabilized frames when stabilization is on, otherwise the raw
     * frames.
     */
    private List<Bitmap> getSourceBitmaps() {
        return mAntiShakeOn ? mAntiShakeBitmaps : mBitmapList;
    }


    /**
     * Frames used by the preview and by publish. A non-empty filtered list always wins; only when
     * it is null or empty does the stabilization flag decide between stabilized and raw frames.
     */
    private List<Bitmap> getCurrentBitmapList() {

        return (mFilteredBitmapList != null && mFilteredBitmapList.size() > 0)
                ? mFilteredBitmapList
                : (mAntiShakeOn ? mAntiShakeBitmaps : mBitmapList);
    }


    private void initEvent() {
        mCancel.setOnClickListener(ClickUtil.onClickListenerWrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getBaseActivity().setResult(Activity.RESULT_CANCELED);
                getBaseActivity().finish();
            }
        }));

        mAntiShake.setOnClickListener(ClickUtil.onClickListenerWrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doAntiShake();
            }
        }));

        mPublish.setOnClickListener(ClickUtil.onClickListenerWrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final List<Bitmap> result = getCurrentBitmapList();

                // With no frames, publish does nothing.
                if (result != null && result.size() > 0) {
                    new AsyncTask<Void, Void, Boolean>() {
                        @Override
                        protected Boolean doInBackground(Void... voids) {

                            // The current time serves as both the draft id and the stacked image's
                            // cache key, and seed + 1 is the thumbnail key, so both keys come from
                            // one value.
                            long seed = System.currentTimeMillis();
                            try {
                                // The thumbnail is the first frame scaled to 120x160 without
                                // filtering and stored as JPEG at quality 100.
                                Bitmap shrinkBitmap = Bitmap.createScaledBitmap(result.get(0), 120, 160, false);
                                KuaipaiService.getHiPartyCache().insert(seed + 1, BitmapTool.bitmap2Bytes(shrinkBitmap, Bitmap.CompressFormat.JPEG, 100));
                                BitmapTool.recycle(shrinkBitmap);
                                int width = result.get(0).getWidth();
                                int height = result.get(0).getHeight();
                                // The canvas is as tall as all the frames stacked: for 10 frames
                                // of 480x640 it is 480x6400. Frame i is drawn at y = i × first
                                // frame's height.
                                Bitmap layeredBitmap = Bitmap.createBitmap(width, result.size() * height, result.get(0).getConfig());
                                for (int i = 0; i < result.size(); i++) {
                                    Bitmap tmp = BitmapUtils.layeredBitmap(layeredBitmap, result.get(i), 0, result.get(0).getHeight() * i);
                                    // The returned bitmap replaces the previous composite, which
                                    // is recycled at each step.
                                    BitmapTool.recycle(layeredBitmap);
                                    layeredBitmap = tmp;
                                }
                                if (layeredBitmap != null && !layeredBitmap.isRecycled()) {
                                    KuaipaiService.getHiPartyCache().insert(seed, BitmapTool.bitmap2Bytes(layeredBitmap, Bitmap.CompressFormat.JPEG, 100));
                                    BitmapTool.recycle(layeredBitmap);
                                }
                            } catch (Exception e) {
                                logger.e("insert hiparty cache error", e);
                                return false;
                            }
                            //发布
                            HPTimelineDraft draft = new HPTimelineDraft(seed);
                            draft.setBitMapKey(seed);
                            draft.setThumbnailKey(seed + 1);
                            draft.setFrameCount(result.size());
                            draft.setFrameWidth(result.get(0).getWidth());
                            draft.setFrameHeight(result.get(0).getHeight());
                            EventBus.getDefault().post(new HiPartyEvent.Publish(draft));
                            return true;
                        }


                        @Override
                        protected void onPostExecute(Boolean published) {
                            // The activity finishes with RESULT_OK only after a successful
                            // publish; a false or null result leaves the user on this screen.
                            if (!Boolean.TRUE.equals(published)) {
                                return;
                            }
                            getBaseActivity().setResult(Activity.RESULT_OK);
                            getBaseActivity().finish();
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }));

    }

    /**
     * Re-applies whichever filter is checked, so it picks up a changed source list. If no filter
     * is checked or loaded, it only refreshes the preview with the current list.
     */
    private void applyCurrentFilter() {
        int filterIndex = mAdapter.getCheckedFilterIndex();
        if (mAdapter.getFilterAt(filterIndex) != null) {
            applyFilter(filterIndex);
        } else {
            initPreview(getCurrentBitmapList());
        }
    }

    /**
     * Toggles stabilization. Turning off clears the flag and re-applies the filter to the raw
     * frames. Turning on reuses cached stabilized frames if there are any; otherwise it computes
     * them in the background behind a loading dialog, then re-applies the filter.
     */
    private void doAntiShake() {
        if (mAntiShakeOn) {

            mAntiShakeOn = false;
            applyCurrentFilter();
            mAntiShake.setImageResource(R.drawable.stabilize_off_icon);

        } else if (mAntiShakeBitmaps != null && mAntiShakeBitmaps.size() > 0) {
            mAntiShakeOn = true;
            mAntiShake.setImageResource(R.drawable.stabilize_on_icon);
            applyCurrentFilter();

        } else {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected void onPreExecute() {
                    //显示防抖处理中的dialog
                    LoadingDialog.startLoading(getBaseActivity(), "防抖处理中...");
                }

                @Override
                protected Void doInBackground(Void... voids) {
                    // Stabilizes the raw frames. A fresh UUID is passed on each run.
                    List<Bitmap> bitmaps = StabilizeGifUtil.stabilizeBitmaps(mBitmapList, UUID.randomUUID().toString());

                    // If stabilization yields nothing, the flag stays false and onPostExecute
                    // shows the off icon.
                    if (bitmaps != null && bitmaps.size() > 0) {
                        mAntiShakeOn = true;
                        mAntiShakeBitmaps.clear();
                        mAntiShakeBitmaps.addAll(bitmaps);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    // The icon reflects whether stabilization actually produced frames, not just
                    // that it was requested.
                    mAntiShake.setImageResource(mAntiShakeOn ? R.drawable.stabilize_on_icon : R.drawable.stabilize_off_icon);
                    LoadingDialog.stopLoading();
                    applyCurrentFilter();
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }

    }

    /**
     * Hands the adapter the first raw frame, then fetches the party's filters, but only if a party
     * id was passed in the arguments.
     */
    private void initFilter(Bitmap bitmap) {

        mAdapter.setSourceBitmap(bitmap);

        if (!TextUtils.isEmpty(mPartyId)) {
            // The filter list is requested and its images preloaded off the main thread, then the
            // list is added to the adapter on the main thread.
            Observable<Integer> filterObservable = getDataLayer().getStickerManager()
                    .partyfilterRequest(mPartyId)
                    .compose(this.<List<Filter>>bindToLifecycle())
                    .compose(SchedulersCompat.<List<Filter>>applyIoSchedulers())
                    .observeOn(Schedulers.io())
                    .map(new Func1<List<Filter>, List<Filter>>() {
                        @Override
                        public List<Filter> call(List<Filter> filters) {
                            FilterUtil.getInstance().preLoadFilterBitmap(filters);
                            return filters;
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMap(new Func1<List<Filter>, Observable<Integer>>() {
                        @Override
                        public Observable<Integer> call(List<Filter> filters) {
                            Observable<Integer> observable = null;

                            // Index 0 is emitted only when filters arrived, so the first filter
                            // gets applied automatically through applyFilter.
                            if (filters != null && filters.size() > 0) {
                                mAdapter.addList(filters);
                                observable = Observable.just(0);
                            }
                            return observable;
                        }
                    });
            applyFilter(filterObservable);
        }

    }

    /**
     * Null or empty lists are ignored, so the preview keeps its current frames.
     */
    private void initPreview(List<Bitmap> bitmaps) {
        if (bitmaps != null && bitmaps.size() > 0) {
            mPreview.clearStatus();
            mPreview.setSrcBitmaps(bitmaps);
        }
    }


}
