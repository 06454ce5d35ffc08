/*
 * Shows the user's saved GIF drafts as a horizontal thumbnail strip with a large preview of the
 * selected one, and lets the user delete drafts or open the selected draft in GifProcessActivity.
 * Drafts load from the user database once storage permission (request code 65) is available,
 * either straight from afterCreate or later from a PermissionGranted event. draftList, the
 * adapter's thumbnail positions and curIndex are kept aligned by index, so each insert or removal
 * updates all three together. Database and file work runs inside deferred Rx streams bound to the
 * fragment lifecycle, and views are updated in the subscribers.
 */
package im.kuaipai.ui.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.belvinor.flying.bitmap.tool.BitmapTool;
import com.belvinor.flying.log.Logger;
import com.jakewharton.rxbinding.view.RxView;

import de.greenrobot.event.EventBus;

import im.kuaipai.R;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.commons.dialog.BaseDialogFragment;
import im.kuaipai.commons.utils.DisplayUtil;
import im.kuaipai.commons.utils.ToastUtil;
import im.kuaipai.event.PermissionEvent;
import im.kuaipai.event.TimelineEvent;
import im.kuaipai.model.RawGifDraft;
import im.kuaipai.service.KuaipaiService;
import im.kuaipai.ui.activity.GifProcessActivity;
import im.kuaipai.ui.adapter.RawGifDraftAdapter;
import im.kuaipai.ui.views.GifBiuProView;
import im.kuaipai.ui.views.superrecyclerview.SuperRecyclerView;
import im.kuaipai.util.FileUtil;
import im.kuaipai.util.PermissionUtil;
import im.kuaipai.util.SchedulersCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Item taps and delete taps from the thumbnail strip come back through OnDraftItemClick and
 * OnDeleteClick.
 */
public class GalleryFragment extends BaseDialogFragment implements RawGifDraftAdapter.OnDraftItemClickListener {
    private final Logger logger = Logger.getInstance("GalleryFragment");
    private ImageView closeBtn;
    private TextView nextBtn;
    private GifBiuProView biuProView;
    private SuperRecyclerView draftRecyclerView;
    private RawGifDraftAdapter draftAdapter;
    /**
     * Ordered newest first; index i here is the same draft as thumbnail i in draftAdapter.
     */
    private List<RawGifDraft> draftList = new ArrayList<>();
    /**
     * Position in draftList of the selected draft, read by the next button when it builds the
     * GifProcessActivity arguments.
     */
    private int curIndex;
    private View emptyLayout;
    private View galleryLayout;
    /**
     * Passed on unchanged to GifProcessActivity under KEY_CAMERA_FROM.
     */
    private int cameraFrom;

    public GalleryFragment() {
        curIndex = 0;
    }

    /**
     * initArgs reads the value back from the arguments and falls back to 0 when the key is absent.
     */
    public static GalleryFragment newInstance(int cameraFrom) {
        GalleryFragment fragment = new GalleryFragment();
        Bundle args = new Bundle();
        args.putInt("KEY_CAMERA_FROM",cameraFrom);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the register call in afterCreate.
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_gallery;
    }

    @Override
    protected void initArgs() {
        if(getArguments() != null){
            cameraFrom = getArguments().getInt("KEY_CAMERA_FROM",0);
        }
    }

    @Override
    protected void afterCreate(Bundle savedInstanceState) {
        // Drafts load at once only when this returns true; otherwise loading waits for a
        // PermissionGranted event carrying the same code 65.
        if (PermissionUtil.requestStoragePermission((BaseActivity) getActivity(), 65)) {
            findDraft();
        }
        EventBus.getDefault().register(this);
    }

    @Override
    protected void initView() {
        closeBtn = (ImageView) mRootView.findViewById(R.id.close_button);
        nextBtn = (TextView) mRootView.findViewById(R.id.next_button);
        biuProView = (GifBiuProView) mRootView.findViewById(R.id.biu_gif_view);
        draftRecyclerView = (SuperRecyclerView) mRootView.findViewById(R.id.draft_list);
        emptyLayout = mRootView.findViewById(R.id.gallery_empty_layout);
        galleryLayout = mRootView.findViewById(R.id.gallery_layout);

        // Sizes the preview to the full display width at a 3:4 ratio; for example, a 1080 px wide
        // display gives a height of 1080 * 4 / 3 = 1440 px.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) biuProView.getLayoutParams();
        layoutParams.width = DisplayUtil.getDisplayWidth();
        layoutParams.height = DisplayUtil.getDisplayWidth() * 4 / 3;
        biuProView.setLayoutParams(layoutParams);

        RecyclerView.ItemAnimator animator = draftRecyclerView.getRecyclerView().getItemAnimator();
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(true);
        }
        draftRecyclerView.getRecyclerView().setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        draftRecyclerView.setLayoutManager(linearLayoutManager);
        draftRecyclerView.hideMoreProgress();
        draftAdapter = new RawGifDraftAdapter();
        draftRecyclerView.setAdapter(draftAdapter);
    }

    @Override
    protected void bindListener() {
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // throttleFirst keeps only the first tap in each 500 ms window, so a quick double tap
        // opens GifProcessActivity once.
        RxView.clicks(nextBtn)
                .throttleFirst(500L, TimeUnit.MILLISECONDS)
                .compose(this.<Void>bindToLifecycle())
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        Bundle bundle = new Bundle();
                        // The draft's frame keys and frame flags are passed as their stored JSON
                        // strings, and KEY_IS_FROM_CAMERA false marks the gallery as the source.
                        bundle.putString("KEY_RAW_GIF_KEY", draftList.get(curIndex).getBitmapKey());
                        bundle.putString("KEY_INDEX", draftList.get(curIndex).getKeyIndex());
                        bundle.putInt("KEY_CAMERA_FROM", cameraFrom);
                        bundle.putBoolean("KEY_IS_FROM_CAMERA", false);
                        ((BaseActivity) getActivity()).startActivity(GifProcessActivity.class, bundle);
                    }
                });

        // Tapping the empty placeholder closes the dialog, the same as the close button.
        emptyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        draftAdapter.setOnDraftItemClickListener(this);
    }

    @Override
    public void OnDraftItemClick(int pos) {
        // curIndex is set before the preview loads, so the next button already targets the tapped
        // draft.
        curIndex = pos;
        showDraftDetail(pos);
    }

    @Override
    public void OnDeleteClick(final int pos, final int selPos) {
        Observable.defer(new Func0<Observable<Long>>() {
            @Override
            public Observable<Long> call() {
                // Files and the database row are removed inside the deferred block, so they run on
                // the schedulers applied below. draftList and the adapter change only in the
                // success callback, which means a failed delete leaves the strip as it was and
                // shows a toast.
                deleteDraft(draftList.get(pos));
                // The emitted value only signals that deletion finished.
                return Observable.just(1l);
            }
        }).compose(this.<Long>bindToLifecycle())
                .compose(SchedulersCompat.<Long>applyIoSchedulers())
                .subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long aLong) {
                        processDeletAction(pos, selPos);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        ToastUtil.showToast(R.string.read_draft_failed);
                    }
                });
    }

    /**
     * Removes the item and moves the selection to keep curIndex on a valid draft. Example with
     * three drafts: deleting selected item 2 leaves size 2, so pos == size and selection moves
     * back to 1. Deleting selected item 0 selects the new item 0, which was the old item 1.
     * Deleting item 0 while item 2 is selected shifts curIndex from 2 to 1.
     */
    private void processDeletAction(int pos, int selPos) {
        draftList.remove(pos);
        draftAdapter.removeIndex(pos);
        if (draftList.size() == 0) {  //删除完了
            galleryLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            if (selPos == pos) {  //删除的是当前选中的,并把前一个选中
                // The deleted item was the last one, so nothing slid into its slot.
                if (pos == draftList.size()) {
                    draftAdapter.setSelectPos(pos - 1);
                    curIndex = pos - 1;
                    showDraftDetail(pos - 1);
                } else {  //后一个自动填充上来，显示后一个
                    draftAdapter.setSelectPos(pos);
                    curIndex = pos;
                    showDraftDetail(pos);
                }
            } else {
                // An item removed before the selection moves the selection one step left. An item
                // removed after it changes nothing, and the preview is left as it is.
                if (pos < selPos) {     //删除的是前面的
                    curIndex--;
                    draftAdapter.setSelectPos(curIndex);
                }
            }
        }
    }

    /**
     * The bitmap key is a JSON array of cache keys; each listed frame file is deleted, then the
     * thumbnail if its key is positive, then the database row by id. An empty key string skips the
     * frame step.
     */
    private void deleteDraft(RawGifDraft draft) {
        String keys = draft.getBitmapKey();
        if (!TextUtils.isEmpty(keys)) {
            List<Long> bitmapKeys = JSON.parseArray(keys, Long.class);
            if (bitmapKeys != null && bitmapKeys.size() > 0) {
                for (long key : bitmapKeys) {
                    FileUtil.deleteDraftCache(key);
                }
            }
        }

        long thumbnailKey = draft.getThumbnailKey();
        if (thumbnailKey > 0) {
            FileUtil.deleteDraftCache(thumbnailKey);
        }
        KuaipaiService.getInstance().getFlyingUserDB().deleteById(RawGifDraft.class, draft.getId());
    }

    /**
     * Builds the thumbnail keys in draftList order, so adapter positions match list positions;
     * with no drafts it returns an empty list.
     */
    private List<Long> getThumbnailKeys() {
        List<Long> list = new ArrayList<>();
        if (draftList != null && draftList.size() > 0) {
            for (int i = 0; i < draftList.size(); i++) {
                list.add(draftList.get(i).getThumbnailKey());
            }
        }
        return list;
    }

    private void findDraft() {
        Observable.defer(new Func0<Observable<List<RawGifDraft>>>() {
            @Override
            public Observable<List<RawGifDraft>> call() {
                // Sorted by C_ID DESC so the newest draft comes first, matching how
                // onEventMainThread inserts new drafts at the head.
                return Observable.just(KuaipaiService.getInstance().getFlyingUserDB().findAll(RawGifDraft.class, "C_ID DESC"));
            }
        }).compose(this.<List<RawGifDraft>>bindToLifecycle())
                .compose(SchedulersCompat.<List<RawGifDraft>>applyIoSchedulers())
                .subscribe(new Action1<List<RawGifDraft>>() {
                    @Override
                    public void call(List<RawGifDraft> drafts) {
                        // The list is cleared before adding, so a second load, for example after
                        // permission is granted, does not duplicate entries.
                        draftList.clear();
                        draftList.addAll(drafts);
                        List<Long> thumbnailKeys = getThumbnailKeys();
                        // The adapter is reset only when at least one thumbnail exists; with no
                        // drafts the empty layout is shown instead.
                        if (thumbnailKeys != null && thumbnailKeys.size() > 0) {
                            draftAdapter.clearData();
                            draftAdapter.addData(thumbnailKeys);
                        }

                        if (draftList.size() > 0) {
                            galleryLayout.setVisibility(View.VISIBLE);
                            emptyLayout.setVisibility(View.GONE);
                            // The first, newest draft is previewed after a load.
                            showDraftDetail(0);
                        } else {
                            galleryLayout.setVisibility(View.GONE);
                            emptyLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        ToastUtil.showToast(R.string.read_draft_failed);
                    }
                });
    }

    /**
     * The saved draft is fetched on the io thread and inserted at the head of draftList on the
     * main thread. Drafts that are not found or have a non-positive thumbnail key are filtered out.
     */
    public void onEventMainThread(final TimelineEvent.SaveGallery event) {
        Observable.defer(new Func0<Observable<RawGifDraft>>() {
            @Override
            public Observable<RawGifDraft> call() {
                RawGifDraft draft = KuaipaiService.getInstance().getFlyingUserDB().findById(event.getDraftId(), RawGifDraft.class);
                return Observable.just(draft);
            }
        }).compose(this.<RawGifDraft>bindToLifecycle())
                .filter(new Func1<RawGifDraft, Boolean>() {
                    @Override
                    public Boolean call(RawGifDraft draft) {
                        return draft != null && draft.getThumbnailKey() > 0;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<RawGifDraft>() {
                    @Override
                    public void call(RawGifDraft draft) {
                        draftList.add(0, draft);
                        galleryLayout.setVisibility(View.VISIBLE);
                        emptyLayout.setVisibility(View.GONE);
                        draftAdapter.addThumbnail(draft.getThumbnailKey());
                        // The first draft added to an empty list gets previewed and selected.
                        // Otherwise the new item at the head pushes the existing selection one
                        // step right, for example from 1 to 2, and the preview stays on the same
                        // draft.
                        if (draftList.size() == 1) {
                            showDraftDetail(0);
                            draftAdapter.setSelectPos(0);
                        } else {
                            curIndex++;
                            draftAdapter.setSelectPos(curIndex);
                        }
                    }
                }, new Action1<Throwable>() {
                    // Lookup failures are dropped without a toast.
                    @Override
                    public void call(Throwable throwable) {

                    }
                });
    }

    public void onEventMainThread(PermissionEvent.PermissionGranted event) {
        // Only code 65, the request made in afterCreate, triggers a load.
        switch (event.getRequestCode()) {
            case 65:
                findDraft();
                break;
        }
    }

    public void onEventMainThread(PermissionEvent.PermissionDenied event) {
        // A denied storage request shows an explanation toast, and the list stays unloaded.
        switch (event.getRequestCode()) {
            case 65:
                ToastUtil.showToast(R.string.permission_explanation_storage);
                break;
        }
    }

    private void showDraftDetail(int pos) {
        // readDraft is called inside flatMap, so the file reads happen when the stream is
        // subscribed, under the schedulers applied below, and not on the calling thread.
        Observable.just(pos).flatMap(new Func1<Integer, Observable<List<Bitmap>>>() {
            @Override
            public Observable<List<Bitmap>> call(Integer integer) {
                return Observable.just(readDraft(integer));
            }
        }).compose(this.<List<Bitmap>>bindToLifecycle())
                .compose(SchedulersCompat.<List<Bitmap>>applyIoSchedulers())
                .subscribe(new Action1<List<Bitmap>>() {
                    @Override
                    public void call(List<Bitmap> bitmaps) {
                        // An empty result, meaning no frame was flagged or none could be read,
                        // shows the failure toast and keeps the current preview.
                        if(bitmaps != null && bitmaps.size() > 0){
                            biuProView.clearStatus();
                            biuProView.setSrcBitmaps(bitmaps);
                        }else{
                            ToastUtil.showToast(R.string.read_draft_failed);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        ToastUtil.showToast(R.string.read_draft_failed);
                    }
                });
    }

    /**
     * The bitmap key holds a JSON array of frame cache keys, and the key index holds a JSON array
     * of booleans that the code expects to be the same length. Only frames flagged true and whose
     * file reads back non-empty are decoded. For example, keys [a, b, c] with flags [true, false,
     * true] give at most two bitmaps, from a and c.
     */
    private List<Bitmap> readDraft(int position) {
        List<Bitmap> list = new ArrayList<>();
        String bitmapKeys = draftList.get(position).getBitmapKey();
        String indexKey = draftList.get(position).getKeyIndex();
        List<Long> keys = JSON.parseArray(bitmapKeys, Long.class);
        final Boolean[] index = new Boolean[keys.size()];
        // With equal lengths, toArray fills the preallocated index array in place.
        JSON.parseArray(indexKey, Boolean.class).toArray(index);
        for (int i = 0; i < keys.size(); i++) {
            if (index[i]) {
                // A missing or empty file is skipped, so the returned list can be shorter than the
                // number of true flags.
                byte[] data = FileUtil.readRelativePath(FileUtil.getDraftFilePath(true,keys.get(i)));
                if (data != null && data.length > 0) {
                    list.add(BitmapTool.bytes2Bitmap(data));
                }
            }
        }
        return list;
    }
}
