package im.kuaipai.ui.fragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.belvinor.flying.log.Logger;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;

import im.kuaipai.R;
import im.kuaipai.api.StickerApi;
import im.kuaipai.commons.fragment.BaseFragment;
import im.kuaipai.commons.utils.ToastUtils;
import im.kuaipai.ui.activity.StickerManageActivity;
import im.kuaipai.ui.adapter.StickerPackageAdapter;

/**
 * Pages through the user's personal sticker packages and uploads a changed package order.
 */
public class PackagePersonalFragment extends BaseFragment {

    Logger logger = Logger.getInstance(PackagePersonalFragment.class.getSimpleName());

    private UltimateRecyclerView recyclerView;
    StickerPackageAdapter adapter;
    /**
     * Paging cursor: -1 for the first page, then the id of the last package received.
     */
    long lastPackageId = -1;
    com.marshalchen.ultimaterecyclerview.b_2 touchListener;

    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view and its loaded pages are kept across view recreation, so packages load
        // only once per fragment.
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

        // Detached so the kept rootView can be returned again; a view that still has a parent
        // can't be added to another.
        if (rootView != null && rootView.getParent() != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
    }

    private void initRecyclerView() {
        recyclerView = (UltimateRecyclerView) rootView.findViewById(R.id.data_list);
        recyclerView.setBackgroundResource(R.color.camera_black);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getBaseActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        recyclerView.getItemAnimator().setSupportsChangeAnimations(true);

        adapter = new StickerPackageAdapter(getBaseActivity());
        recyclerView.setAdapter(adapter);
        adapter.setCustomLoadMoreView(LayoutInflater.from(getBaseActivity()).inflate(R.layout.widget_recycleview_bottom, null));
        recyclerView.enableLoadmore();

        recyclerView.setOnLoadMoreListener(new UltimateRecyclerView.OnLoadMoreListener() {
            @Override
            public void loadMore(int itemsCount, int maxLastVisiblePosition) {
                loadPackages();
            }
        });

        com.marshalchen.ultimaterecyclerview.d mGestureDetector = new com.marshalchen.ultimaterecyclerview.d(recyclerView.a, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                View child = recyclerView.a.findChildViewUnder(e.getX(), e.getY());
                // 点在空白处
                if (child == null) {
                    // A tap on empty space is not consumed.
                    return false;
                }
                return child.performClick();
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                // Double taps are consumed.
                return true;
            }
        });

        //Add this touch event to the view, to make the onSingleTapConfirmed and onDoubleTapEvent alive.
        recyclerView.a.addOnItemTouchListener(mGestureDetector);

        touchListener = new com.marshalchen.ultimaterecyclerview.b_2(recyclerView.a, getBaseActivity());

        recyclerView.addOnItemTouchListener(touchListener);

    }

    final void loadPackages() {
        // Pages of 100 after lastPackageId. On failure the cursor stays, so the next load-more
        // asks for the same page.
        StickerApi.getInstance().getPersonalStickerPackages(lastPackageId, 100, new BaseApiCallback<StickerPackage.StickerPackageListResponse, ErrorResponse>() {
            @Override
            public void onSuccess(StickerPackage.StickerPackageListResponse res) {
                adapter.insertList(res.stickerPackages);
                adapter.notifyDataSetChanged();

                // An empty page ends paging and leaves the cursor as it was.
                if (res.stickerPackages.size() == 0) {
                    recyclerView.disableLoadmore();
                    return;
                }

                lastPackageId = res.stickerPackages.get(res.stickerPackages.size() - 1).getPkgId();
            }

            @Override
            public void onFailure(ErrorResponse res, Throwable error) {

            }
        });
    }

    public void uploadExchangeSticker() {
        logger.d("Moved Size " + adapter.getMovedStickers().length);
        // With nothing moved the screen just closes without a request.
        if (adapter.getMovedStickers() == null || adapter.getMovedStickers().length <= 0) {
            finishUpload();
            return;
        }
        ToastUtils.showLoadingToast();
        // finishUpload runs on both outcomes; only success commits the move in the adapter.
        StickerApi.getInstance().exchangePackageIndex(adapter.getMovedStickers(), new BaseApiCallback<CommonResponse, ErrorResponse>() {
            @Override
            public void onSuccess(CommonResponse res) {
                finishUpload();
                adapter.finishMove();
            }

            @Override
            public void onFailure(ErrorResponse res, Throwable error) {
                finishUpload();
            }
        });
    }

    /**
     * The host activity must be StickerManageActivity, or the cast fails.
     */
    final void finishUpload() {
        ToastUtils.hideLoadingToast();
        ((StickerManageActivity) getBaseActivity()).hideFinishBtn();
    }

    @Override
    public boolean isAnalyse() {
        return false;
    }
}
