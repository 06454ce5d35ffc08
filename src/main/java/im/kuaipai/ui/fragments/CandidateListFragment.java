/*
 * Shows recommendation tabs in a ViewPager with a tab indicator. The tab list comes from the
 * cached or fetched app config. The inflated view is built once and kept in mFragmentView, so the
 * config is loaded only once per fragment instance. onDestroyView detaches the view from its
 * parent so that a later onCreateView can reattach it. The adapter creates one
 * BaseRecommendFragment per tab and passes that tab's id in its arguments.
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

import com.belvinor.live.top.dto.app.ConfigInfo;
import com.belvinor.live.top.dto.rec.RecommendTab;

import im.kuaipai.R;
import im.kuaipai.commons.fragment.BaseFragment;
import im.kuaipai.ui.views.viewpagerindicator.TabPageIndicator;
import im.kuaipai.util.SchedulersCompat;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;

public class CandidateListFragment extends BaseFragment {

    private TabPageIndicator mTabPageIndicator;
    private ViewPager mViewPager;
    private TabPageIndicatorAdapter mPageIndicatorAdapter;
    private RecommendTab[] mTabs;
    private View mFragmentView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On later calls, the cached view is returned without inflating or reloading again.
        if (mFragmentView == null) {
            mFragmentView = inflater.inflate(R.layout.fragment_candidate, container, false);
            initView(mFragmentView);
            loadRecommend();
        }
        return mFragmentView;
    }

    private void initView(View view) {
        mViewPager = (ViewPager) view.findViewById(R.id.recommend_pager);
        mTabPageIndicator = (TabPageIndicator) mFragmentView.findViewById(R.id.recommend_indicator);
        // The indicator stays hidden until tabs arrive. createRecommend shows it along with the
        // pager.
        mTabPageIndicator.setVisibility(View.GONE);
    }

    private void loadRecommend() {
        // concat tries the cached config first and the network request second. first() takes the
        // first config that has tabs and then unsubscribes, so the request is skipped when the
        // cache already qualifies. If neither source qualifies, first() ends with an error. The
        // empty error handler ignores it, and the pager stays unset.
        Observable
                .concat(getDataLayer().getAppManager().getCacheSysInfo(), getDataLayer().getAppManager().sysConfigInfoRequest())
                .first(new Func1<ConfigInfo, Boolean>() {
                    @Override
                    public Boolean call(ConfigInfo configInfo) {
                        return configInfo != null && configInfo.getTabs() != null;
                    }
                })
                .compose(this.<ConfigInfo>bindToLifecycle())
                .compose(SchedulersCompat.<ConfigInfo>applyIoSchedulers())
                .subscribe(new Action1<ConfigInfo>() {
                    @Override
                    public void call(ConfigInfo configInfo) {
                        // mTabs must be set before createRecommend, because the adapter's
                        // constructor sizes its fragment array from it.
                        mTabs = configInfo.getTabs();
                        createRecommend();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {

                    }
                });
    }

    private void createRecommend() {
        mPageIndicatorAdapter = new TabPageIndicatorAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mPageIndicatorAdapter);
        mTabPageIndicator.setViewPager(mViewPager);
        mTabPageIndicator.setVisibility(View.VISIBLE);
        mViewPager.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the kept view from its old parent. Without this, returning the same view from
        // onCreateView would fail because it would still have a parent.
        if (mFragmentView != null){
            ((ViewGroup)mFragmentView.getParent()).removeView(mFragmentView);
        }
    }

    /**
     * Keeps one fragment instance per tab in fragments. getItem returns the stored instance
     * instead of building a new one whenever the state adapter asks for a position again.
     */
    private class TabPageIndicatorAdapter extends FragmentStatePagerAdapter {
        BaseRecommendFragment[] fragments;

        public TabPageIndicatorAdapter(FragmentManager fm) {
            super(fm);
            if (mTabs != null && mTabs.length > 0) {
                fragments = new BaseRecommendFragment[mTabs.length];
            }
        }

        @Override
        public Fragment getItem(int position) {
            BaseRecommendFragment fragment = null;
            if (mTabs != null && mTabs.length != 0) {
                // getCount equals mTabs.length, so p equals position for every position the pager
                // asks for.
                int p = position % mTabs.length;
                if (fragments[p] != null) {
                    fragment = fragments[p];
                } else {
                    fragment = new BaseRecommendFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("tab_key", mTabs[p].getTab());
                    fragment.setArguments(bundle);
                    fragments[p] = fragment;
                }
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return mTabs == null ? 0 : mTabs.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTabs[position % mTabs.length].getName();
        }
    }
}
