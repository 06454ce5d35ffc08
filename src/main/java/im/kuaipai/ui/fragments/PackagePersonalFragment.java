/*
 * Lists the user's own sticker packages, loads them 100 at a time from StickerApi, and lets the
 * user reorder them by long-press drag. Paging uses lastPackageId as a cursor and stops when the
 * server returns an empty page. A drag shows the host's finish button; when the host calls
 * uploadExchangeSticker, the adapter's moved packages are sent and the button is hidden again. The
 * host must be a StickerManageActivity, since both paths cast to it. The inflated root view is
 * kept across view recreation: onCreateView builds and loads it once, and onDestroyView detaches
 * it.
 */
package im.kuaipai.ui.fragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.belvinor.flying.log.Logger;

import im.kuaipai.R;
import im.kuaipai.api.BaseApiCallback;
import im.kuaipai.api.CommonResponse;
import im.kuaipai.api.ErrorResponse;
import im.kuaipai.api.StickerApi;
import im.kuaipai.api.StickerPackage;
import im.kuaipai.commons.fragment.BaseFragment;
import im.kuaipai.commons.utils.ToastUtil;
import im.kuaipai.ui.activity.StickerManageActivity;
import im.kuaipai.ui.adapter.StickerPackageAdapter;
import im.kuaipai.ui.views.superrecyclerview.OnMoreListener;
import im.kuaipai.ui.views.superrecyclerview.SuperRecyclerView;

public class PackagePersonalFragment extends BaseFragment {

    Logger logger = Logger.getInstance(PackagePersonalFragment.class.getSimpleName());

    private SuperRecyclerView recyclerView;
    StickerPackageAdapter adapter;
    /**
     * Paging cursor: -1 for the first page, then the seq of the last package received.
     */
    long lastPackageId = -1;
    ItemTouchHelper touchListener;

    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Later calls return the same view without a second load, so the list and cursor survive a
        // new view cycle.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_base_list, container, false);
            initRecyclerView();
            loadPackages();
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Detaching lets the kept view be added to a new parent; ViewGroup.addView throws
        // IllegalStateException for a child that still has one.
        if (rootView != null && rootView.getParent() != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
    }

    private void initRecyclerView() {
        recyclerView = (SuperRecyclerView) rootView.findViewById(R.id.data_list);
        recyclerView.setBackgroundResource(R.color.camera_black);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getBaseActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.getRecyclerView().setHasFixedSize(true);

        ((SimpleItemAnimator) recyclerView.getRecyclerView().getItemAnimator()).setSupportsChangeAnimations(true);

        adapter = new StickerPackageAdapter(getBaseActivity());
        recyclerView.setAdapter(adapter);
        adapter.setCustomLoadMoreView(LayoutInflater.from(getBaseActivity()).inflate(R.layout.widget_recycleview_bottom, null));

        // Each "more" request loads the page after the current cursor.
        recyclerView.setOnMoreListener(new OnMoreListener() {
            @Override
            public void onMoreAsked(int overallItemsCount, int itemsBeforeMore, int maxLastVisiblePosition) {
                loadPackages();
            }
        });

        final GestureDetector mGestureDetector = new GestureDetector(getBaseActivity(), new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                View child = recyclerView.getRecyclerView().findChildViewUnder(e.getX(), e.getY());
                // 点在空白处
                if (child == null) {
                    return false;
                }
                return child.performClick();
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return true;
            }
        });

        //Add this touch event to the view, to make the onSingleTapConfirmed and onDoubleTapEvent alive.
        recyclerView.getRecyclerView().addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                return mGestureDetector.onTouchEvent(e);
            }
        });

        // A long press drags a package; each move shows the finish button that uploads the order.
        touchListener = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override
            public boolean onMove(RecyclerView rv, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
                // Reorders the adapter data with the holders' current positions; returning true
                // accepts the move. Swipe directions are 0, so onSwiped is never triggered.
                adapter.moveItem(from.getAdapterPosition(), to.getAdapterPosition());
                ((StickerManageActivity) getBaseActivity()).showFinishBtn();
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }
        });

        touchListener.attachToRecyclerView(recyclerView.getRecyclerView());

    }

    final void loadPackages() {
        StickerApi.getInstance().getPersonalStickerPackages(lastPackageId, 100, new BaseApiCallback<StickerPackage.StickerPackageListResponse, ErrorResponse>() {
            @Override
            public void onSuccess(StickerPackage.StickerPackageListResponse res) {
                adapter.insertList(res.stickerPackages);
                adapter.notifyDataSetChanged();

                // An empty page marks the end: the more listener is removed and the cursor stays
                // put.
                if (res.stickerPackages.size() == 0) {
                    recyclerView.removeMoreListener();
                    return;
                }

                lastPackageId = res.stickerPackages.get(res.stickerPackages.size() - 1).getSeq();
            }

            @Override
            public void onFailure(ErrorResponse res, Throwable error) {
                // On failure the cursor is unchanged, so the next "more" request asks for the same
                // page again.
                recyclerView.hideMoreProgress();
            }
        });
    }

    public void uploadExchangeSticker() {
        logger.d("Moved Size " + adapter.getMovedStickers().length);
        // With nothing moved, the finish button is hidden without a request.
        if (adapter.getMovedStickers() == null || adapter.getMovedStickers().length <= 0) {
            finishUpload();
            return;
        }
        ToastUtil.showLoadingToast();
        StickerApi.getInstance().exchangePackageIndex(adapter.getMovedStickers(), new BaseApiCallback<CommonResponse, ErrorResponse>() {
            @Override
            public void onSuccess(CommonResponse res) {
                // Both outcomes hide the toast and button, but only success calls finishMove on
                // the adapter.
                finishUpload();
                adapter.finishMove();
            }

            @Override
            public void onFailure(ErrorResponse res, Throwable error) {
                finishUpload();
            }
        });
    }

    final void finishUpload() {
        ToastUtil.hideLoadingToast();
        ((StickerManageActivity) getBaseActivity()).hideFinishBtn();
    }

    @Override
    public boolean isAnalyse() {
        return false;
    }
}
