/*
 * A horizontal sticker strip with two modes sharing one SuperRecyclerView: package mode lists the
 * user's sticker packages, and sticker mode lists the stickers of one tapped package. initData and
 * the load-more listener call loadStickers, which pages packages 20 at a time; timeStamp is the
 * shared cursor that PackagesCallback advances. Tapping a package switches to sticker mode and
 * loads its stickers, tracked in packageDetailSubscription so a newer tap can cancel the request.
 * The header view opens the sticker store in package mode and returns to package mode in sticker
 * mode. Callbacks hold the layout through weak references and skip their work once it is gone.
 */
package im.kuaipai.ui.views;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belvinor.flying.log.Logger;
import com.belvinor.live.top.dto.sticker.StickerPackageDetail;

import im.kuaipai.R;
import im.kuaipai.app.settings.PreferenceUtils;
import im.kuaipai.commons.utils.ClickUtil;
import im.kuaipai.model.PersonSticker;
import im.kuaipai.net.AppDataLayer;
import im.kuaipai.service.KuaipaiService;
import im.kuaipai.ui.activity.StickerManageActivity;
import im.kuaipai.ui.adapter.StickerAdapter;
import im.kuaipai.ui.adapter.StickerPackageAdapter;
import im.kuaipai.ui.views.superrecyclerview.OnMoreListener;
import im.kuaipai.ui.views.superrecyclerview.SuperRecyclerView;
import im.kuaipai.util.SchedulersCompat;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

import rx.Subscriber;
import rx.Subscription;
import rx.functions.Action1;

public class CameraStickerLayout extends FrameLayout {
    private static final Logger log = Logger.getInstance(CameraStickerLayout.class.getName());
    
    private SuperRecyclerView stickerRecyclerView;
    /**
     * Adapter for sticker mode; PackageClickListener fills it, and setOnItemClickListener gives it
     * the item listener.
     */
    StickerAdapter stickerAdapter;
    // sticker package adapter
    StickerPackageAdapter packageAdapter;
    private StickerPreviewView stickerPreviewView;
    
    /**
     * Paging cursor: -1 asks for the first page, and afterwards it holds the seq of the last
     * package received; any value <= 0 makes the next response replace the list.
     */
    long timeStamp = -1;

    // Pending request for the stickers of the last tapped package.
    Subscription packageDetailSubscription;


    public CameraStickerLayout(Context context) {
        this(context, null);
    }

    public CameraStickerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraStickerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        inflate(context, R.layout.widget_camera_sticker_layout, this);
        initViews();
    }
    
    private void initViews() {
        stickerRecyclerView = (SuperRecyclerView) findViewById(R.id.camera_sticker_layout);
        LinearLayoutManager stickerLayoutManager = new LinearLayoutManager(getContext());
        stickerLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        stickerRecyclerView.setLayoutManager(stickerLayoutManager);
        stickerRecyclerView.getRecyclerView().setHasFixedSize(true);
        stickerRecyclerView.getRecyclerView().setItemAnimator(null);
        stickerAdapter = new StickerAdapter(getContext());
        packageAdapter = new StickerPackageAdapter(getContext());
        packageAdapter.setCustomLoadMoreView(new RelativeLayout(getContext()));
        packageAdapter.setOnPackageClickListener(new PackageClickListener(this));
        // The strip starts in package mode; setStickerHeader swaps the adapters later.
        stickerRecyclerView.setAdapter(packageAdapter);

        stickerPreviewView = (StickerPreviewView) findViewById(R.id.sticker_header);
        stickerPreviewView.setText(getResources().getString(R.string.download_more_sticker));
        stickerPreviewView.getImageView().setImageResource(R.drawable.download_more_icon);
        stickerPreviewView.getImageView().setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        stickerPreviewView.setBackgroundColor(getResources().getColor(R.color.base_blue));
        // The first header tap goes through ClickUtil with a new Handler; once
        // setStickerHeader(true) runs, StickerHeaderClickListener replaces it as a plain listener
        // and opens the store the same way.
        stickerPreviewView.setOnClickListener(ClickUtil.onClickListenerWrap(new Handler(), new PreviewClickListener(this)));

        // Reaching the end of the list calls loadStickers again, which sends the cursor left by
        // the previous page.
        stickerRecyclerView.setupMoreListener(new LoadMoreListener(this), 1);
    }
    
    public void initData() {
        // The cursor is reset before loading so that PackagesCallback sees a value <= 0 and clears
        // the old packages first.
        timeStamp = -1;
        loadStickers();
    }

    // 加载贴图包
    final void loadStickers() {
        log.d("[loadList]mTimeStamp=" + timeStamp);
        // Pages hold 20 packages; the request runs through the SchedulersCompat transformer, and
        // its results land in PackagesCallback.
        AppDataLayer.getInstance().getStickerManager().myPackagesRequest(timeStamp, 20)
                .compose(SchedulersCompat.<List<StickerPackageDetail>>applyIoSchedulers())
                .subscribe(new PackagesCallback(this));
    }
    
    /**
     * true shows the store header with the package list; false shows a back arrow with no text and
     * the sticker list.
     */
    final void setStickerHeader(boolean packageMode) {
        if(packageMode) {
            stickerPreviewView.setText(getResources().getString(R.string.download_more_sticker));
            stickerPreviewView.getImageView().setImageResource(R.drawable.download_more_icon);
            stickerPreviewView.setOnClickListener(new StickerHeaderClickListener(this));

            stickerRecyclerView.setAdapter(packageAdapter);
        } else {
            stickerPreviewView.getImageView().setImageResource(R.drawable.filter_back_icon);
            stickerPreviewView.setText("");
            stickerPreviewView.setOnClickListener(new BackClickListener(this));

            stickerRecyclerView.setAdapter(stickerAdapter);
        }

        // This runs after the adapter swap because checkNewSticker decides by the current
        // adapter's type.
        checkNewSticker();
    }
    
    public void setOnItemClickListener(StickerAdapter.OnStickerItemClick onItemClickListener) {
        // The listener is set on stickerAdapter only, and that adapter is attached only in sticker
        // mode.
        stickerAdapter.setOnStickerItemClickListener(onItemClickListener);
    }
    
    public void checkNewSticker() {
        // The new badge shows only in package mode, and only when PreferenceUtils reports new
        // stickers.
        if(PreferenceUtils.hasNewSticker() && (stickerRecyclerView.getAdapter() instanceof StickerPackageAdapter)) {
            stickerPreviewView.showNew();
        } else {
            stickerPreviewView.hideNew();
        }
    }

    /**
     * A tap on a sticker, with the tapped sticker's fields as StickerAdapter reports them.
     */
    public interface OnItemClickListener extends StickerAdapter.OnStickerItemClick {
    }

    /**
     * Null is accepted because callers pass a weak reference's result, which is null after
     * collection.
     */
    private static void openStickerStore(CameraStickerLayout layout) {
        if (layout != null) {
            StickerManageActivity.startManageActivity(layout.getContext(), StickerManageActivity.ManageType.STORE);
        }
    }

    private static class PreviewClickListener implements Runnable {
        private final WeakReference<CameraStickerLayout> mRef;

        PreviewClickListener(CameraStickerLayout layout) {
            mRef = new WeakReference<>(layout);
        }

        @Override
        public void run() {
            openStickerStore(mRef.get());
        }
    }

    private static class StickerHeaderClickListener implements View.OnClickListener {
        private final WeakReference<CameraStickerLayout> mRef;

        StickerHeaderClickListener(CameraStickerLayout layout) {
            mRef = new WeakReference<>(layout);
        }

        @Override
        public void onClick(View v) {
            openStickerStore(mRef.get());
        }
    }

    private static class BackClickListener implements View.OnClickListener {
        private final WeakReference<CameraStickerLayout> mRef;

        BackClickListener(CameraStickerLayout layout) {
            mRef = new WeakReference<>(layout);
        }

        @Override
        public void onClick(View v) {
            // Back switches to package mode; the sticker list is left as it is until the next
            // package tap clears it.
            if (mRef.get() != null) {
                mRef.get().setStickerHeader(true);
            }
        }
    }

    private static class LoadMoreListener implements OnMoreListener {
        private final WeakReference<CameraStickerLayout> mRef;

        LoadMoreListener(CameraStickerLayout layout) {
            mRef = new WeakReference<>(layout);
        }

        @Override
        public void onMoreAsked(int overallItemsCount, int itemsBeforeMore, int maxLastVisiblePosition) {
            if (mRef.get() != null) {
                mRef.get().loadStickers();
            }
        }
    }

    /**
     * A page of personal packages: the first page (cursor <= 0) replaces the list, and the cursor
     * moves to the last package's seq.
     */
    private static class PackagesCallback extends Subscriber<List<StickerPackageDetail>> {
        private final WeakReference<CameraStickerLayout> mRef;

        PackagesCallback(CameraStickerLayout layout) {
            mRef = new WeakReference<>(layout);
        }

        @Override
        public void onNext(List<StickerPackageDetail> packages) {
            CameraStickerLayout layout = mRef.get();
            if (layout == null) {
                return;
            }
            if (layout.timeStamp <= 0) {
                layout.packageAdapter.clearData();
            }
            if (packages != null) {
                // An empty page ends paging and drops the load-more row.
                layout.packageAdapter.insertList(packages);
                if (packages.size() > 0) {
                    // The cursor becomes the seq of the page's last package; for example, a page
                    // ending at seq 57 makes the next loadStickers send 57. An empty page leaves
                    // the cursor unchanged.
                    layout.timeStamp = packages.get(packages.size() - 1).getSeq();
                }
            }
            // This runs whether or not the page had data, so the load-more indicator is taken down
            // after every response.
            layout.stickerRecyclerView.hideMoreProgress();
        }

        @Override
        public void onError(Throwable e) {
            log.e("load sticker packages failed", e);
            // Errors are only logged; hiding the indicator lets a later scroll ask for the same
            // page again with the unchanged cursor.
            if (mRef.get() != null) {
                mRef.get().stickerRecyclerView.hideMoreProgress();
            }
        }

        @Override
        public void onCompleted() {
        }
    }

    /**
     * Shows the tapped package's stickers; the personal row (empty id) shows the stickers saved on
     * this device.
     */
    private static class PackageClickListener implements StickerPackageAdapter.OnPackageItemClickListener {
        private final WeakReference<CameraStickerLayout> mRef;

        PackageClickListener(CameraStickerLayout layout) {
            mRef = new WeakReference<>(layout);
        }

        @Override
        public void click(View v, String packageId) {
            final CameraStickerLayout layout = mRef.get();
            if (layout == null) {
                return;
            }
            // Cancelling the previous detail request keeps a slower, earlier response from adding
            // its stickers to this package's list.
            if (layout.packageDetailSubscription != null) {
                layout.packageDetailSubscription.unsubscribe();
                layout.packageDetailSubscription = null;
            }
            // The list is cleared before the adapter swap so the previous package's stickers never
            // appear under the new one.
            layout.stickerAdapter.clearData();
            layout.setStickerHeader(false);
            // An empty id loads every PersonSticker row from the local database, newest insert
            // first, and makes no network request.
            if (TextUtils.isEmpty(packageId)) {
                layout.stickerAdapter.addLocalData(KuaipaiService.getInstance().getFlyingUserDB()
                        .findAll(PersonSticker.class, "C_INSERTED_TIME DESC"));
                return;
            }
            // -1 is passed as the second argument of packageDetailRequest; the returned
            // Subscription is kept so the next tap can cancel it.
            layout.packageDetailSubscription = AppDataLayer.getInstance().getStickerManager().packageDetailRequest(packageId, -1)
                    .compose(SchedulersCompat.<StickerPackageDetail>applyIoSchedulers())
                    .subscribe(new Action1<StickerPackageDetail>() {
                        @Override
                        public void call(StickerPackageDetail detail) {
                            // A null detail or a null sticker array leaves the list empty; errors
                            // are only logged, and the strip stays in sticker mode.
                            if (detail != null && detail.getStickers() != null) {
                                layout.stickerAdapter.addData(Arrays.asList(detail.getStickers()));
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            log.e("load package stickers failed", throwable);
                        }
                    });
        }
    }
}
