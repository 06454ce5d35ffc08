/*
 * Shows all sticker packages on a black list and loads 20 more each time the list asks for them.
 * Each onCreateView starts over with a new adapter and the cursor back at -1. loadPackages appends
 * each page and moves the cursor, until an empty page removes the more listener.
 */
package im.kuaipai.ui.fragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belvinor.live.top.dto.sticker.StickerPackageDetail;

import im.kuaipai.R;
import im.kuaipai.commons.fragment.BaseFragment;
import im.kuaipai.ui.adapter.StickerPackageAdapter;
import im.kuaipai.ui.views.superrecyclerview.OnMoreListener;
import im.kuaipai.ui.views.superrecyclerview.SuperRecyclerView;
import im.kuaipai.util.SchedulersCompat;

import java.util.List;

import rx.functions.Action1;

/**
 * The sticker store of StickerManageActivity: pages through all sticker packages.
 */
public class PackageStoreFragment extends BaseFragment {

    private SuperRecyclerView recyclerView;
    private StickerPackageAdapter adapter;
    /**
     * Paging cursor: -1 for the first page, then the seq of the last package received.
     */
    private long packageTimeStamp = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_base_list, container, false);
        recyclerView = (SuperRecyclerView) rootView.findViewById(R.id.data_list);
        recyclerView.setBackgroundResource(R.color.camera_black);
        recyclerView.setLayoutManager(new LinearLayoutManager(getBaseActivity()));
        adapter = new StickerPackageAdapter(getBaseActivity());
        // Reset because a rebuilt view gets a new, empty adapter and must start again from the
        // first page.
        packageTimeStamp = -1;
        recyclerView.setAdapter(adapter);
        // The listener is removed for good once paging ends. An error keeps it, so the next
        // request retries with the same cursor.
        recyclerView.setOnMoreListener(new OnMoreListener() {
            @Override
            public void onMoreAsked(int overallItemsCount, int itemsBeforeMore, int maxLastVisiblePosition) {
                loadPackages();
            }
        });
        loadPackages();
        return rootView;
    }

    private void loadPackages() {
        getDataLayer().getStickerManager().allPackagesRequest(packageTimeStamp, 20)
                .compose(this.<List<StickerPackageDetail>>bindToLifecycle())
                .compose(SchedulersCompat.<List<StickerPackageDetail>>applyIoSchedulers())
                .subscribe(new Action1<List<StickerPackageDetail>>() {
                    @Override
                    public void call(List<StickerPackageDetail> packages) {
                        // An empty page ends paging.
                        if (packages == null || packages.isEmpty()) {
                            recyclerView.removeMoreListener();
                        } else {
                            adapter.addData(packages);
                            // Example: a page whose last package has seq 120 makes the next
                            // request pass 120 as its cursor.
                            packageTimeStamp = packages.get(packages.size() - 1).getSeq();
                        }
                        recyclerView.hideMoreProgress();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        recyclerView.hideMoreProgress();
                    }
                });
    }
}
