/*
 * Full-screen sticker picker with a horizontal strip of sticker packages and a three-column grid
 * of the chosen package's stickers. On view setup it requests the package list; the first result
 * selects the first package and loads its stickers, and tapping another package clears the grid
 * and switches packageId. Both lists page by a cursor taken from the last item received, seq for
 * packages and ctime for stickers, and a cursor of -1 marks the first page, whose response clears
 * the adapter before adding. When packageId is empty, stickers come from the local database
 * instead of the server.
 */
package im.kuaipai.ui.dialog;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.belvinor.flying.log.Logger;
import com.belvinor.live.top.dto.sticker.StickerPackageDetail;

import im.kuaipai.R;
import im.kuaipai.commons.dialog.BaseDialogFragment;
import im.kuaipai.commons.utils.DisplayUtil;
import im.kuaipai.model.PersonSticker;
import im.kuaipai.service.KuaipaiService;
import im.kuaipai.ui.adapter.StickerAdapter;
import im.kuaipai.ui.adapter.StickerPackageAdapter;
import im.kuaipai.ui.views.GridSpacingItemDecoration;
import im.kuaipai.ui.views.superrecyclerview.OnMoreListener;
import im.kuaipai.ui.views.superrecyclerview.SuperRecyclerView;
import im.kuaipai.util.SchedulersCompat;

import java.util.Arrays;
import java.util.List;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func0;

public class StickerPopupWindow extends BaseDialogFragment {

    private Logger logger = Logger.getInstance(StickerPopupWindow.class.getSimpleName());

    private SuperRecyclerView stickerRecyclerView;
    private SuperRecyclerView packageRecyclerView;

    private StickerAdapter stickerAdapter;
    private StickerPackageAdapter packageAdapter;
    /**
     * Passed to the adapter only in initView, so it must be set through
     * setOnStickerItemClickListener before the view is created to take effect.
     */
    private StickerAdapter.OnStickerItemClick mItemClick;
    private View.OnClickListener mCloseBtnClickListener;
    private Bitmap background;

    /**
     * Paging cursor for the sticker grid: -1 or 0 marks the first page, otherwise it holds the
     * ctime of the last sticker received.
     */
    private long stickerTimeStamp = -1;
    /**
     * Paging cursor for the package strip: -1 or 0 marks the first page, otherwise it holds the
     * seq of the last package received.
     */
    private long packageTimeStamp = -1;
    /**
     * Selected package; an empty value means the grid shows locally stored stickers and scrolling
     * requests no further pages.
     */
    private volatile String packageId = "";

    public static StickerPopupWindow newInstance(Bitmap background) {
        StickerPopupWindow window = new StickerPopupWindow();
        Bundle bundle = new Bundle();
        bundle.putParcelable("ARGS_BACKGROUND", background);
        window.setArguments(bundle);
        return window;
    }

    @Override
    protected boolean isDialogStyle() {
        return false;
    }

    @Override
    protected void initArgs() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.widget_sticker_window;
    }

    @Override
    protected void afterCreate(Bundle savedInstanceState) {

    }

    @Override
    protected void bindListener() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle only takes effect if it is called before the dialog is created, and onCreate
        // runs before that.
        setStyle(STYLE_NO_TITLE, R.style.LargeDialogFragmentStyle_FullScreen);

    }

    @Override
    protected void initView() {

        ImageView closeBtn = (ImageView) mRootView.findViewById(R.id.close_button);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses first, then forwards the click so the caller can react to the close.
                dismiss();
                if(mCloseBtnClickListener != null) {
                    mCloseBtnClickListener.onClick(v);
                }
            }
        });

        stickerRecyclerView = (SuperRecyclerView) mRootView.findViewById(R.id.sticker_list);

        if(getArguments() != null) {
            background = getArguments().getParcelable("ARGS_BACKGROUND");
        }
        if(background != null && !background.isRecycled()) {
            BitmapDrawable bg = new BitmapDrawable(getContext().getResources(), background);
            // An alpha of 160 out of 255 draws the bitmap at about 63% opacity behind the grid.
            bg.setAlpha(160);
            stickerRecyclerView.setBackground(bg);
        }


        stickerRecyclerView.setEmptyText(""); // so that emptyView is not shown

        RecyclerView.ItemAnimator animator = stickerRecyclerView.getRecyclerView().getItemAnimator();
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(true);
        }

        // The first argument, 3, matches the grid's span count set below.
        stickerRecyclerView.addItemDecoration(new GridSpacingItemDecoration(3, DisplayUtil.dip2px(10), true, false));

        GridLayoutManager stickerLayoutManager = new GridLayoutManager(getContext(), 3);
        stickerLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        stickerRecyclerView.setLayoutManager(stickerLayoutManager);

        stickerAdapter = new StickerAdapter(getContext());
        stickerAdapter.setOnStickerItemClickListener(mItemClick);

        stickerRecyclerView.setAdapter(stickerAdapter);
        // Infinite scroll asks for the next page of the current package; with no package selected
        // it only hides the spinner.
        stickerRecyclerView.setupMoreListener(new OnMoreListener() {
            @Override
            public void onMoreAsked(int overallItemsCount, int itemsBeforeMore, int maxLastVisiblePosition) {

                if (!TextUtils.isEmpty(packageId)) {
                    loadStickerList();
                } else {
                    stickerRecyclerView.hideMoreProgress();
                }

            }
        }, 3);

        packageRecyclerView = (SuperRecyclerView) mRootView.findViewById(R.id.package_list);
        packageRecyclerView.setEmptyText(""); // so that emptyView is not shown

        RecyclerView.ItemAnimator itemAnimator = packageRecyclerView.getRecyclerView().getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(true);
        }


        LinearLayoutManager packageLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        packageRecyclerView.setLayoutManager(packageLayoutManager);

        packageAdapter = new StickerPackageAdapter(getContext());
        packageRecyclerView.setAdapter(packageAdapter);

        packageAdapter.setOnItemClick(new StickerPackageAdapter.OnPackageItemClickListener() {
            @Override
            public void click(View view, String packageId) {
                // The count is read before clearing because a request is issued here only when the
                // grid was already empty; otherwise this handler issues none itself.
                int size = stickerAdapter.getItemCount();
                stickerAdapter.clearData();
                StickerPopupWindow.this.packageId = packageId;
                // Resetting the cursor makes the next sticker response replace the grid instead of
                // appending to it.
                stickerTimeStamp = -1;
                if(size == 0) {
                    loadStickerList();
                }
            }
        });

        // loadPackageList is called only here, so each view setup makes a single package request.
        loadPackageList();
    }

    private void loadPackageList() {

        getDataLayer().getStickerManager().allPackagesRequest(packageTimeStamp, 20)
                .compose(this.<List<StickerPackageDetail>>bindToLifecycle())
                .compose(SchedulersCompat.<List<StickerPackageDetail>>applyIoSchedulers())
                .subscribe(new Action1<List<StickerPackageDetail>>() {
                    @Override
                    public void call(List<StickerPackageDetail> stickerPackageDetails) {

                        // First page: drop stale packages and select the first package received,
                        // loading its stickers right away.
                        if(packageTimeStamp <= 0) {
                            packageAdapter.clearData();
                            if(stickerPackageDetails != null && stickerPackageDetails.size() > 0) {
                                packageId = stickerPackageDetails.get(0).getPackageId();
                                loadStickerList();
                            }
                        }

                        if(stickerPackageDetails != null && stickerPackageDetails.size() > 0) {

                            packageAdapter.addData(stickerPackageDetails);
                            // Advances the cursor to the last package's seq; if that package has
                            // seq 42, a later request passes 42.
                            packageTimeStamp = stickerPackageDetails.get(stickerPackageDetails.size() - 1).getSeq();
                        }


                        packageRecyclerView.hideMoreProgress();

                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // On failure only the spinner is hidden; the strip and cursor stay as they
                        // were.
                        packageRecyclerView.hideMoreProgress();
                    }
                });
    }

    private void loadStickerList() {

        // With no package selected, the grid shows stickers saved on the device, newest inserted
        // first.
        if(TextUtils.isEmpty(packageId)) {
            loadStickersFromCache();
            stickerRecyclerView.hideMoreProgress();
        } else {

            getDataLayer().getStickerManager().packageDetailRequest(packageId, stickerTimeStamp)
                    .compose(this.<StickerPackageDetail>bindToLifecycle())
                    .compose(SchedulersCompat.<StickerPackageDetail>applyIoSchedulers())
                    .subscribe(new Action1<StickerPackageDetail>() {
                        @Override
                        public void call(StickerPackageDetail stickerPackageDetail) {

                            // First page of a package: clear stickers left from the previous
                            // package or from the cache before adding.
                            if(stickerTimeStamp <= 0) {
                                stickerAdapter.clearData();
                            }

                            if(stickerPackageDetail != null && stickerPackageDetail.getStickers() != null
                                    && stickerPackageDetail.getStickers().length > 0) {
                                // Example: a batch whose last sticker has ctime 800 makes the next
                                // scroll pass 800 as the cursor.
                                stickerTimeStamp = stickerPackageDetail.getStickers()[stickerPackageDetail.getStickers().length-1].getCtime();
                                stickerAdapter.addData(Arrays.asList(stickerPackageDetail.getStickers()));
                            }
                            stickerRecyclerView.hideMoreProgress();

                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            // On failure the cursor and grid are unchanged, so a later scroll asks
                            // for the same page again.
                            stickerRecyclerView.hideMoreProgress();
                        }
                    });

        }

    }

    private void loadStickersFromCache() {
        // defer runs the database query at subscription time, under the schedulers composed below,
        // instead of when this method is called.
        Observable.defer(new Func0<Observable<List<PersonSticker>>>() {
            @Override
            public Observable<List<PersonSticker>> call() {
                return Observable.just(KuaipaiService.getInstance().getFlyingUserDB()
                        .findAll(PersonSticker.class, "C_INSERTED_TIME DESC"));
            }
        }).compose(this.<List<PersonSticker>>bindToLifecycle())
          .compose(SchedulersCompat.<List<PersonSticker>>applyIoSchedulers())
          .subscribe(new Action1<List<PersonSticker>>() {
              @Override
              public void call(List<PersonSticker> personStickers) {
                  // Replaces the grid with the local stickers; a failed query is ignored and
                  // leaves the grid untouched.
                  stickerAdapter.clearData();
                  stickerAdapter.addLocalData(personStickers);
              }
          }, new Action1<Throwable>() {
              @Override
              public void call(Throwable throwable) {
              }
          });

    }

    public void setOnStickerItemClickListener(StickerAdapter.OnStickerItemClick listener) {
        this.mItemClick        = listener;
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     * Invoked after dismiss when the close button is tapped; other ways of closing the dialog do
     * not call it.
     */
    public void setOnCloseBtnClickListener(View.OnClickListener onCloseBtnClickListener) {
        this.mCloseBtnClickListener = onCloseBtnClickListener;
    }
}
