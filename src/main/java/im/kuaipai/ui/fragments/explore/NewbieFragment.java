/*
 * Shows a vertical list of the newbie entries taken from the app's operations config. onCreateView
 * inflates the layout only once and keeps it in mFragmentView, so later calls return the same view
 * without rebuilding the list or reloading data. initView has to run before initData, because the
 * subscriber writes into mDataList and mDataListAdaper. initData tries the cached config first and
 * falls back to a network request, then replaces the adapter contents with the newbie array.
 */
package im.kuaipai.ui.fragments.explore;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belvinor.flying.log.Logger;
import com.belvinor.live.top.dto.app.OperAd;
import com.belvinor.live.top.dto.app.OperInfo;

import im.kuaipai.R;
import im.kuaipai.commons.fragment.BaseFragment;
import im.kuaipai.ui.adapter.explore.NewbieListAdapter;
import im.kuaipai.ui.views.LinearSpacingItemDecoration;
import im.kuaipai.ui.views.superrecyclerview.SuperRecyclerView;
import im.kuaipai.util.SchedulersCompat;

import java.util.Arrays;
import java.util.List;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;

public class NewbieFragment extends BaseFragment {
    private final Logger logger = Logger.getInstance(NewbieFragment.class.getName());
    private SuperRecyclerView mDataList;
    private NewbieListAdapter mDataListAdaper;
    private View mFragmentView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Views are built and data is requested only on the first call; a recreated view hierarchy
        // reuses the cached view and keeps its list.
        if (mFragmentView == null) {
            mFragmentView = inflater.inflate(R.layout.fragment_newbie, container, false);
            initVal();
            initView(mFragmentView);
            initEvent();
            initData();
        }
        return mFragmentView;
    }

    private void initVal() {

    }

    private void initView(View view) {
        mDataList = (SuperRecyclerView) view.findViewById(R.id.newbie_data_list);
        mDataListAdaper = new NewbieListAdapter(getBaseActivity());
        LinearLayoutManager llm = new LinearLayoutManager(getBaseActivity());
        llm.setSmoothScrollbarEnabled(true);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        mDataList.setLayoutManager(llm);
        mDataList.setAdapter(mDataListAdaper);
        mDataList.addItemDecoration(new LinearSpacingItemDecoration(45, false));
    }

    private void initEvent() {

    }

    private void initData() {
        // concat subscribes to the cache source first, and first(non-null) stops at the first
        // non-null OperInfo. A cache hit therefore never subscribes the network request. If both
        // sources complete without a non-null item, first() signals an error, which reaches the
        // error handler below.
        Observable.concat(
                getDataLayer().getAppManager().getCacheOperInfo(),
                getDataLayer().getAppManager().operConfigInfoRequest()
        ).first(new Func1<OperInfo, Boolean>() {
            @Override
            public Boolean call(OperInfo homeOperInfo) {
                return homeOperInfo != null;
            }
        }).compose(this.<OperInfo>bindToLifecycle()).compose(SchedulersCompat.<OperInfo>applyIoSchedulers()).filter(new Func1<OperInfo, Boolean>() {
            @Override
            public Boolean call(OperInfo operInfo) {
                return operInfo.getNewbies() != null &&
                        operInfo.getNewbies().length > 0;
            }
        }).map(new Func1<OperInfo, List<OperAd>>() {
            @Override
            public List<OperAd> call(OperInfo operInfo) {
                // Arrays.asList wraps the array in a fixed-size list view rather than copying it.
                return Arrays.asList(operInfo.getNewbies());
            }
        }).subscribe(new Action1<List<OperAd>>() {
            @Override
            public void call(List<OperAd> homeOperAds) {
                mDataList.getSwipeToRefresh().setRefreshing(false);
                // Clearing before adding makes each delivery replace the list instead of appending
                // to it.
                mDataListAdaper.clearList();
                mDataListAdaper.addList(homeOperAds);
                mDataList.hideMoreProgress();
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                // On failure only the refresh and load-more indicators are reset, and the previous
                // items stay visible.
                mDataList.getSwipeToRefresh().setRefreshing(false);
                mDataList.hideMoreProgress();
            }
        });
    }
}
