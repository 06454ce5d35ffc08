/*
 * Lets the user choose which captured frames go into the GIF. Frames are read from the camera disk
 * cache using the keys in GifProcessFragment.allFrameKeyList. A scaled thumbnail strip shows every
 * frame, while the preview view plays only the frames whose flag in mFrameSelectedList is true.
 * The selection starts as a copy of the static frameSelectedList capped at five true flags, and
 * each thumbnail click sets one flag and rebuilds the preview through displayGifView. In camera
 * mode the thumbnails load when the camera collector reports postCFEFCollect; otherwise they load
 * at once.
 */
package im.kuaipai.ui.views.gifeditlayout;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.belvinor.flying.bitmap.core.DiskCache;
import com.belvinor.flying.bitmap.tool.BitmapTool;
import com.belvinor.flying.log.Logger;

import im.kuaipai.R;
import im.kuaipai.commons.utils.DisplayUtil;
import im.kuaipai.service.KuaipaiService;
import im.kuaipai.ui.adapter.SliceGifAdapter;
import im.kuaipai.ui.fragments.CameraFragment;
import im.kuaipai.ui.fragments.GifProcessFragment;
import im.kuaipai.ui.views.GifBiuProView;
import im.kuaipai.ui.views.superrecyclerview.SuperRecyclerView;
import im.kuaipai.util.SchedulersCompat;
import im.kuaipai.util.camera.CameraDataCollector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class GifEditSliceLayout extends RelativeLayout implements SliceGifAdapter.OnSliceClickListener {

    private static final Logger logger = Logger.getInstance(GifEditSliceLayout.class.getName());

    private SuperRecyclerView frameList;

    private SliceGifAdapter sliceGifAdapter;

    private GifBiuProView biuGifView;

    /** 将要显示的gif图的选中列表 */
    private List<Boolean> mFrameSelectedList;
    // 切割时的选择状态
    public static List<Boolean> frameSelectedList;

    /**
     * Kept so that a new preview request can cancel the one still running, and so it can be
     * cancelled on detach.
     */
    private Subscriber<List<Bitmap>> displaySubscriber;

    /**
     * Deferred because field initialisers run before the constructor body, while
     * mFrameSelectedList is still null. Deferring also re-reads the selection on every subscribe.
     */
    private final Observable<List<Bitmap>> displayObservable = Observable.defer(new Func0<Observable<List<Bitmap>>>() {
        @Override
        public Observable<List<Bitmap>> call() {
            return Observable.just(getFrameBitmapList(false));
        }
    });



    private Subscriber<List<Bitmap>> thumbDisplaySubscriber;

    /**
     * Cleared and refilled in place by each preview result, so the list returned by getFrames
     * always holds the latest frames.
     */
    private List<Bitmap> frameBitmapList = new ArrayList<Bitmap>();

    /**
     * 是否来自相机模块编辑
     */
    private boolean mIsFromCamera = true;

    public GifEditSliceLayout(Context context, boolean isFromCamera) {
        this(context, null, isFromCamera);
    }

    public GifEditSliceLayout(Context context, AttributeSet attrs, boolean isFromCamera) {
        this(context, attrs, 0, isFromCamera);
    }

    public GifEditSliceLayout(Context context) {
        this(context, null);
    }

    public GifEditSliceLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GifEditSliceLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, true);
    }

    public GifEditSliceLayout(Context context, AttributeSet attrs, int defStyleAttr, boolean isFromCamera) {
        super(context, attrs, defStyleAttr);

        mIsFromCamera = isFromCamera;

        inflate(getContext(), R.layout.widget_gif_slice_layout, this);

        initView();
        initData();

        if (!mIsFromCamera) {
            initThumbFrameList();
        } else {
            // If the collector is null, nothing is registered and the strip stays empty until
            // initThumbFrameList is called directly.
            if (CameraFragment.mCameraDataCollector != null) {
                CameraFragment.mCameraDataCollector.addListener(mFrameEditListener);
            }
        }
    }

    private void initView() {
        biuGifView = (GifBiuProView) findViewById(R.id.biu_gif_view);
        frameList = (SuperRecyclerView) findViewById(R.id.frame_list);

        RecyclerView rv = frameList.getRecyclerView();

        RecyclerView.ItemAnimator itemAnimator = rv.getItemAnimator();

        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator)itemAnimator).setSupportsChangeAnimations(true);
        }

        frameList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
    }

    private void initData() {

        mFrameSelectedList = new ArrayList<>();

        // The flags are copied into a new list, so later clicks do not write into the static
        // frameSelectedList.
        if (frameSelectedList != null && frameSelectedList.size() > 0) {

            Boolean[] array = new Boolean[frameSelectedList.size()];
            System.arraycopy(frameSelectedList.toArray(), 0, array, 0, frameSelectedList.size());

            mFrameSelectedList.addAll(Arrays.asList(array));
        }

        // 最多保留5帧选中
        int selectCount = 0;
        // Caps the selection at five: in seven true flags, the first five stay true and the sixth
        // and seventh become false.
        for (int i = 0; i < mFrameSelectedList.size(); i++) {
            if (selectCount >= 5
                && mFrameSelectedList.get(i)) {
                mFrameSelectedList.set(i, false);
            }
            if (mFrameSelectedList.get(i)) {
                selectCount++;
            }
        }

        displayGifView();
    }

    private void displayGifView() {
        // Only the newest request may reach the preview, so an older one still loading is dropped.
        if (displaySubscriber != null) {
            displaySubscriber.unsubscribe();
        }
        displaySubscriber = new Subscriber<List<Bitmap>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(List<Bitmap> result) {
                frameBitmapList.clear();
                frameBitmapList.addAll(result);
                biuGifView.clearStatus();
                biuGifView.setSrcBitmaps(result);
                logger.e("output data");
            }
        };

        displayObservable.
                compose(SchedulersCompat.<List<Bitmap>>applyIoSchedulers()).
                subscribe(displaySubscriber);
    }

    private List<Bitmap> getFrameBitmapList(boolean isAll) {
        // Returns an empty list when there are no keys or no cache.
        if (GifProcessFragment.allFrameKeyList == null) {
            return new ArrayList<Bitmap>();
        }

        List<Bitmap> output = new ArrayList<>();
        DiskCache cameraCache = KuaipaiService.getCameraCache();
        if (cameraCache == null) {
            return new ArrayList<>();
        }

        for (int i = 0; i < GifProcessFragment.allFrameKeyList.size(); i++) {

            // Keys past the end of the selection list are skipped, even when isAll is true.
            if (i >= mFrameSelectedList.size()) {
                break;
            }

            // With isAll every frame is loaded regardless of its flag. Empty lookups and
            // exceptions are skipped silently, so the output can be shorter than the key list.
            if (mFrameSelectedList.get(i) || isAll) {
                byte[] data = null;
                try {
                    data = cameraCache.lookup(GifProcessFragment.allFrameKeyList.get(i));
                    if (data != null && data.length > 0) {
                        Bitmap bitmap = BitmapTool.bytes2Bitmap(data);
                        output.add(bitmap);
                    }
                } catch (Exception e) {

                }
            }

        }

        return output;
    }

    public void setBiuGifView(GifBiuProView biuGifView) {
        this.biuGifView = biuGifView;
    }


    public void initThumbFrameList() {

        logger.d("[initFrameList]");

        thumbDisplaySubscriber = new Subscriber<List<Bitmap>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                logger.e("error " + e);
            }

            @Override
            public void onNext(List<Bitmap> result) {
                // A new adapter is built on each load and given mFrameSelectedList together with
                // the thumbnails.
                sliceGifAdapter = new SliceGifAdapter(getContext(), GifEditSliceLayout.this);
                sliceGifAdapter.addData(result, mFrameSelectedList);
                frameList.setAdapter(sliceGifAdapter);
            }
        };
        // Loads all frames, drops null or recycled ones, scales each on the computation scheduler,
        // gathers them into one list and delivers it on the main thread.
        Observable.defer(new Func0<Observable<Bitmap>>() {
            @Override
            public Observable<Bitmap> call() {
                return Observable.from(getFrameBitmapList(true));
            }
        }).
            filter(new Func1<Bitmap, Boolean>() {
                @Override
                public Boolean call(Bitmap bitmap) {
                    return bitmap != null && !bitmap.isRecycled();
                }
            }).
            subscribeOn(Schedulers.io()).
            unsubscribeOn(AndroidSchedulers.mainThread()).
            observeOn(Schedulers.computation()).
            map(new Func1<Bitmap, Bitmap>() {
                @Override
                public Bitmap call(Bitmap bitmap) {
                    return processThumbBitmap(bitmap);
                }
            }).
            toList().
            observeOn(AndroidSchedulers.mainThread()).
            subscribe(thumbDisplaySubscriber);
    }

    private Bitmap processThumbBitmap(@NonNull Bitmap bitmap) {
        // The longer side is scaled to 72 dp and the other side keeps the aspect ratio: with T =
        // 72 dp in pixels, 480x640 becomes 0.75T x T, and a square image takes the else branch to
        // become T x T.
        int targetSize = DisplayUtil.dip2px(72.0F);

        Bitmap output;

        int resizeWidth = bitmap.getWidth();
        int resizeHeight = bitmap.getHeight();

        if (resizeWidth < resizeHeight) {
            resizeWidth = targetSize * resizeWidth / resizeHeight;
            resizeHeight = targetSize;
        } else {
            resizeHeight = targetSize * resizeHeight / resizeWidth;
            resizeWidth = targetSize;
        }

        output = Bitmap.createScaledBitmap(bitmap, resizeWidth, resizeHeight, true);

        // createScaledBitmap can hand back the input itself, and the input is recycled only when a
        // new bitmap was made.
        if (bitmap != output) {
            BitmapTool.recycle(bitmap);
        }

        return output;
    }

    public void reset() {
        // Rebuilds the selection from the static list (capped again at five) and refreshes the
        // preview, then hands the new list to the adapter.
        initData();

        if (sliceGifAdapter != null) {
            sliceGifAdapter.resetList(mFrameSelectedList);
        }

    }

    @Override
    protected void onDetachedFromWindow() {
        // Needs no null check, because the constructor always creates this subscriber through
        // initData; the thumbnail subscriber exists only after a load.
        displaySubscriber.unsubscribe();
        if (thumbDisplaySubscriber != null) {
            thumbDisplaySubscriber.unsubscribe();
        }
        super.onDetachedFromWindow();
    }

    public boolean getIsFromCamera() {
        return mIsFromCamera;
    }

    public void setIsFromCamera(boolean isFromCamera) {
        mIsFromCamera = isFromCamera;
    }

    /**
     * 获得编辑后的图片内容， 记得回收图片
     *
     */
    public List<Bitmap> getFrames() {
        return frameBitmapList;
    }

    /**
     * 获得切割的状态表
     *
     */
    public List<Boolean> getFrameSelectedList() {
        return mFrameSelectedList;
    }

    @Override
    public void itemClick(int position, boolean isSelect, int selectCount) {
        // The position indexes mFrameSelectedList directly, and the preview is reloaded from the
        // disk cache with the new flags.
        mFrameSelectedList.set(position, isSelect);
        // 这里要刷新GIF图片
        displayGifView();
    }

    /* 监听相机模块帧编辑器的切割 */
    private CameraDataCollector.CollectorListener mFrameEditListener = new CameraDataCollector.SimpleCollectorListener() {

        @Override
        public void postCFEFCollect() {
            // In camera mode the thumbnails are built here, once the camera collector has finished
            // its frame cut.
            initThumbFrameList();
        }
    };
}
