/*
 * Builds the party tab once per fragment instance and reuses its view when the view is recreated.
 * Recommended parties are fetched page by page into mParties, which the card pager's adapter reads
 * directly. Reaching the last card asks for the next page, and mLoading keeps only one request in
 * flight. Two title views switch between the pager and the container holding the user's own
 * parties. The scan button opens the QR scanner when the camera permission is held.
 */
package im.kuaipai.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belvinor.live.top.dto.party.PartyDetail;

import im.kuaipai.R;
import im.kuaipai.commons.fragment.BaseFragment;
import im.kuaipai.commons.utils.AnalyseUtil;
import im.kuaipai.commons.utils.ClickUtil;
import im.kuaipai.ui.activity.MainActivity;
import im.kuaipai.ui.activity.ScanPartyActivity;
import im.kuaipai.ui.views.SelectedTitleTextView;
import im.kuaipai.util.PermissionUtil;
import im.kuaipai.util.SchedulersCompat;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action0;
import rx.functions.Action1;

/**
 * The party tab: recommended parties as a pager of cards, the user's own parties
 * (HiPartyMineFragment, a child fragment so MainActivity can hand it results) and the QR-scan
 * entry.
 */
public class HiPartyFragment extends BaseFragment {

    /**
     * Kept across onDestroyView, so a returning view is the same inflated tree with its pager and
     * loaded cards.
     */
    private View mFragmentView;
    private ViewPager mPartyPager;
    private View mMineContainer;
    private SelectedTitleTextView mRecommendTitle;
    private SelectedTitleTextView mMineTitle;
    private PartyPageAdapter mPartyAdapter;
    /**
     * Shared by reference with PartyPageAdapter. Adding to it and then calling
     * notifyDataSetChanged makes the new cards appear.
     */
    private final List<PartyDetail> mParties = new ArrayList<>();

    /**
     * Sent unchanged with each recommendation request.
     */
    private int mTab = 1;
    /**
     * The next page to fetch. It advances only after a non-empty page, so an empty or failed page
     * is asked for again on the next trigger.
     */
    private int mPage = 1;
    /**
     * True while a request is in flight. It is cleared by the result, by the error or by
     * unsubscription.
     */
    private boolean mLoading = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the first call inflates and loads. Later calls return the kept view without loading
        // again.
        if (mFragmentView == null) {
            mFragmentView = inflater.inflate(R.layout.fragment_hiparty, container, false);
            initView();
            loadParties();
        }
        return mFragmentView;
    }

    private void initView() {
        mPartyPager = (ViewPager) mFragmentView.findViewById(R.id.party_pager);
        mMineContainer = mFragmentView.findViewById(R.id.mine_container);
        mRecommendTitle = (SelectedTitleTextView) mFragmentView.findViewById(R.id.recommend_title);
        mMineTitle = (SelectedTitleTextView) mFragmentView.findViewById(R.id.mine_title);

        // The child fragment manager is used because the cards are fragments living inside this
        // one.
        mPartyAdapter = new PartyPageAdapter(getChildFragmentManager(), mParties);
        mPartyPager.setAdapter(mPartyAdapter);
        mPartyPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The next page of recommendations is asked for when the last card is reached.
                if (position >= mParties.size() - 1) {
                    loadParties();
                }
            }
        });

        // The child manager restores the mine fragment after recreation. Adding one
        // unconditionally would put a second fragment in the container.
        if (getChildFragmentManager().findFragmentById(R.id.mine_container) == null) {
            HiPartyMineFragment mine = new HiPartyMineFragment();
            getChildFragmentManager().beginTransaction().add(R.id.mine_container, mine).commit();
        }

        mRecommendTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMine(false);
            }
        });
        mMineTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMine(true);
            }
        });
        // The tab opens on the recommended cards.
        showMine(false);

        mFragmentView.findViewById(R.id.scan_btn).setOnClickListener(ClickUtil.onClickListenerWrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without the permission yet, MainActivity opens the scanner once it is granted.
                if (PermissionUtil.requestCameraPermission(getBaseActivity(), MainActivity.CAMERA_PERMISSION_REQUEST_CODE_FROM_SCAN)) {
                    // Reached only when requestCameraPermission reports the permission as already
                    // held.
                    getBaseActivity().startActivity(ScanPartyActivity.class);
                    AnalyseUtil.onEvent(getBaseActivity(), "PARTY_SCAN_QRCODE");
                }
            }
        }));
    }

    private void showMine(boolean mine) {
        mRecommendTitle.setTitleSelected(!mine);
        mMineTitle.setTitleSelected(mine);
        mPartyPager.setVisibility(mine ? View.GONE : View.VISIBLE);
        mMineContainer.setVisibility(mine ? View.VISIBLE : View.GONE);
    }

    private void loadParties() {
        // onPageSelected can fire several times near the end, and this guard stops duplicate
        // requests.
        if (mLoading) {
            return;
        }
        mLoading = true;
        getDataLayer().getRecommendManager().recommendPartyRequest(mTab, mPage)
                .compose(this.<List<PartyDetail>>bindToLifecycle())
                .compose(SchedulersCompat.<List<PartyDetail>>applyIoSchedulers())
                .doOnUnsubscribe(new Action0() {
                    @Override
                    public void call() {
                        mLoading = false;
                    }
                })
                .subscribe(new Action1<List<PartyDetail>>() {
                    @Override
                    public void call(List<PartyDetail> partyDetails) {
                        mLoading = false;
                        if (partyDetails != null && partyDetails.size() > 0) {
                            // Example: page 1 brings 10 cards and mPage becomes 2. Selecting card
                            // index 9, where 9 >= 10 - 1, then asks for page 2.
                            mPage++;
                            mParties.addAll(partyDetails);
                            mPartyAdapter.notifyDataSetChanged();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        mLoading = false;
                    }
                });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the kept view from its old container. A view that still has a parent cannot be
        // returned and attached again in the next onCreateView.
        if (mFragmentView != null && mFragmentView.getParent() != null) {
            ((ViewGroup) mFragmentView.getParent()).removeView(mFragmentView);
        }
    }

    /**
     * Static, so it holds no reference to the fragment. It reads only the list it is given.
     */
    private static class PartyPageAdapter extends FragmentStatePagerAdapter {

        private List<PartyDetail> parties;

        PartyPageAdapter(FragmentManager fm, List<PartyDetail> parties) {
            super(fm);
            this.parties = parties;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentStatePagerAdapter creates a card fragment for a position on demand and keeps
            // only the saved state of cards scrolled away.
            return HPRecommendPage.newInstance(parties.get(position), 1.0f);
        }

        @Override
        public int getCount() {
            // The count follows the shared list, so notifyDataSetChanged after addAll adds the new
            // pages.
            return parties.size();
        }
    }
}
