/*
 * Shows a horizontal, scrollable list of filters and applies the chosen filter to a list of
 * bitmaps. The PartyFilterAdapter is created only when the hosting context is a BaseActivity;
 * without it the setters and initData do nothing and applyCurrentFilter emits null. initData loads
 * the filter list through the activity's data layer and appends it to the adapter.
 * applyCurrentFilter then runs the filter at a given adapter index over the input frames off the
 * main thread and returns the result as an Observable.
 */
package im.kuaipai.ui.views.gifeditlayout;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.belvinor.flying.log.Logger;
import com.belvinor.live.top.dto.sticker.Filter;

import im.kuaipai.R;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.ui.adapter.PartyFilterAdapter;
import im.kuaipai.ui.views.superrecyclerview.SuperRecyclerView;
import im.kuaipai.util.FilterUtil;
import im.kuaipai.util.SchedulersCompat;

import java.lang.ref.WeakReference;
import java.util.List;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class GifEditFilterLayout extends FrameLayout {
    private static final Logger logger = Logger.getInstance(GifEditFilterLayout.class.getSimpleName());

    private SuperRecyclerView filterLayout;
    private PartyFilterAdapter mAdapter;

    /**
     * Held weakly so the view does not keep the activity reachable; every use checks or
     * dereferences get() at that moment.
     */
    private WeakReference<BaseActivity> mBaseActivity;

    public GifEditFilterLayout(Context context) {
        this(context, null);
    }

    public GifEditFilterLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GifEditFilterLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.widget_camera_filter_layout, this);

        // Any other context leaves both this reference and mAdapter null for the view's lifetime.
        if (context instanceof BaseActivity) {
            mBaseActivity = new WeakReference<>((BaseActivity) context);
        }

        filterLayout = (SuperRecyclerView) findViewById(R.id.camera_filter_layout);
        // Horizontal, not reversed, so filters read left to right in a single row.
        LinearLayoutManager llm = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);

        filterLayout.setLayoutManager(llm);

        if (mBaseActivity != null && mBaseActivity.get() != null) {
            mAdapter = new PartyFilterAdapter(mBaseActivity.get());
            filterLayout.setAdapter(mAdapter);
        }

    }

    public void setSourceBitmap(Bitmap bitmap) {
        if (mAdapter != null) {
            mAdapter.setSourceBitmap(bitmap);
        }
    }

    public void setOnItemCheckedListener(PartyFilterAdapter.OnItemCheckedListener onItemCheckedListener) {
        if (mAdapter != null) {
            mAdapter.setOnItemCheckedListener(onItemCheckedListener);
        }
    }

    public void initData() {
        if (mBaseActivity != null && mBaseActivity.get() != null) {
            // bindToLifecycle ties the request to the activity's lifecycle, so the subscription
            // ends with the activity instead of delivering into a dead view.
            mBaseActivity.get().getDataLayer()
                    .getStickerManager()
                    .partyfilterRequest("")
                    .compose(mBaseActivity.get().bindToLifecycle())
                    .compose(SchedulersCompat.<List<Filter>>applyIoSchedulers())
                    .subscribe(new Action1<List<Filter>>() {
                        @Override
                        public void call(List<Filter> filters) {
                            FilterUtil.getInstance().preLoadFilterBitmap(filters);
                            // A null or empty result leaves the adapter's current items unchanged.
                            if (filters != null && filters.size() > 0) {
                                mAdapter.addList(filters);
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            // Load failures are ignored.
                        }
                    });
        }
    }

    /**
     * Nothing runs until subscription; observeOn moves the map onto a fresh thread per
     * subscription, so the filtering never blocks the subscribing thread. Emits null when there is
     * no adapter, otherwise the filtered list for filterIndex, with the elapsed milliseconds
     * logged.
     */
    public Observable<List<Bitmap>> applyCurrentFilter(final List<Bitmap> input, final int filterIndex) {
        return Observable.just(input)
                .observeOn(Schedulers.newThread())
                .map(new Func1<List<Bitmap>, List<Bitmap>>() {
                    @Override
                    public List<Bitmap> call(List<Bitmap> input) {
                        if (mAdapter == null) {
                            return null;
                        }

                        long start = System.currentTimeMillis();

                        List<Bitmap> result = FilterUtil.getInstance()
                                .filterBitmapList(mBaseActivity.get(), mAdapter.getFilterAt(filterIndex), input);

                        long end = System.currentTimeMillis();
                        logger.d("applyCurrentFilter: " + (end - start));
                        return result;
                    }
                });
    }
}
