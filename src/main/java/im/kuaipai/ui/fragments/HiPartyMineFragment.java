/*
 * Lists one user's parties in a three-column grid. The list loads when the view is first built and
 * again on pull-to-refresh, and each load replaces the adapter contents. Results handed in through
 * onActivityResult either patch one row or trigger a reload. The inflated view is kept and reused
 * across view recreation.
 */
package im.kuaipai.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belvinor.live.top.dto.party.PartyDetail;

import im.kuaipai.R;
import im.kuaipai.commons.fragment.BaseFragment;
import im.kuaipai.service.KuaipaiService;
import im.kuaipai.ui.adapter.MyHiPartyListAdapter;
import im.kuaipai.ui.views.superrecyclerview.SuperRecyclerView;
import im.kuaipai.util.SchedulersCompat;

import java.util.List;

import rx.functions.Action1;

/**
 * The parties of the user given under KEY_USER_ID (the signed-in user without it), three to a
 * row.
 */
public class HiPartyMineFragment extends BaseFragment {

    /**
     * Inflated and loaded once per fragment instance, then returned by later onCreateView calls.
     */
    private View mFragmentView;
    private SuperRecyclerView mListView;
    private MyHiPartyListAdapter mAdapter;
    /**
     * Fixed when the view is first built. A missing or empty argument falls back to the signed-in
     * user's id.
     */
    private String mUid;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mFragmentView == null) {
            mFragmentView = inflater.inflate(R.layout.fragment_base_list, container, false);
            // HiPartyFragment adds this fragment without arguments, so in the party tab the
            // fallback below applies.
            if (getArguments() != null) {
                mUid = getArguments().getString("KEY_USER_ID");
            }
            // isEmpty is true for both null and "", so either one uses the signed-in user.
            if (TextUtils.isEmpty(mUid)) {
                mUid = KuaipaiService.getInstance().getUserId();
            }
            mListView = (SuperRecyclerView) mFragmentView.findViewById(R.id.data_list);
            mListView.setLayoutManager(new GridLayoutManager(getBaseActivity(), 3));
            mAdapter = new MyHiPartyListAdapter(getBaseActivity());
            mListView.setAdapter(mAdapter);
            mListView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    loadData();
                }
            });
            loadData();
        }
        return mFragmentView;
    }

    /**
     * Party details carry no time to page by, so the list is the server's first page, reloaded
     * whole.
     */
    private void loadData() {
        getDataLayer().getPartyManager().partiesByUidRequest(mUid, 0)
                .compose(this.<List<PartyDetail>>bindToLifecycle())
                .compose(SchedulersCompat.<List<PartyDetail>>applyIoSchedulers())
                .subscribe(new Action1<List<PartyDetail>>() {
                    @Override
                    public void call(List<PartyDetail> partyDetails) {
                        // The old rows are cleared only once the answer arrives, and a null answer
                        // leaves the grid empty.
                        mAdapter.clearList();
                        if (partyDetails != null) {
                            mAdapter.addList(partyDetails);
                        }
                        // This also ends the refresh spinner after the first load, if one is
                        // showing.
                        mListView.getSwipeToRefresh().setRefreshing(false);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // A failed load keeps the current rows and only stops the spinner.
                        mListView.getSwipeToRefresh().setRefreshing(false);
                    }
                });
    }

    /**
     * The invite screen returns the party it worked on: a listed party is replaced in place, a new
     * one brings the list back from the server.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // instanceof also rejects a missing extra. mAdapter is null until the view has been built
        // once, so results before that are ignored.
        if (resultCode == Activity.RESULT_OK && data != null && mAdapter != null
                && data.getSerializableExtra("KEY_PARTY_DETAIL") instanceof PartyDetail) {
            PartyDetail party = (PartyDetail) data.getSerializableExtra("KEY_PARTY_DETAIL");
            // A negative index means the party is not in the list.
            int pos = mAdapter.find(party.getPartyId());
            if (pos >= 0) {
                // The row is patched without asking the server.
                mAdapter.setDataAt(pos, party);
            } else {
                loadData();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the kept view so the next onCreateView can attach it to a new container.
        if (mFragmentView != null && mFragmentView.getParent() != null) {
            ((ViewGroup) mFragmentView.getParent()).removeView(mFragmentView);
        }
    }
}
