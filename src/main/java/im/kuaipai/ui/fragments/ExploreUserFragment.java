/*
 * Builds a tabbed explore screen whose tab list comes from cached or freshly requested operation
 * info. The inflated view is kept and reused when the view is recreated. When the tabs arrive,
 * createTabTitle adds one title view per tab to a horizontal strip and gives the pager an adapter
 * that creates one child fragment per tab. Title clicks and page changes both update the shared
 * mPreIndex and the selected state in mSelectedTvs, so the highlighted title follows the visible
 * page.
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
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.belvinor.flying.log.Logger;
import com.belvinor.live.top.dto.app.OperInfo;
import com.belvinor.live.top.dto.rec.RecommendTab;

import im.kuaipai.R;
import im.kuaipai.commons.fragment.BaseFragment;
import im.kuaipai.commons.utils.AnalyseUtil;
import im.kuaipai.ui.views.SelectedTitleTextView;
import im.kuaipai.util.ErrorCodeUtil;
import im.kuaipai.util.SchedulersCompat;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;

public class ExploreUserFragment extends BaseFragment {

    private Logger logger = Logger.getInstance(ExploreUserFragment.class.getSimpleName());

    private View mFragmentView;
    private ViewPager mViewPager;
    private LinearLayout mTitleScrollView;
    private List<SelectedTitleTextView> mSelectedTvs = new ArrayList<SelectedTitleTextView>();
    private int mCurIndex = 0;
    private int mPreIndex = 0;
    private HorizontalScrollView mScrollView;
    private RecommendTab[] mTabs;

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        // Because mFragmentView is kept, initView and loadTabData run only on the first creation;
        // later calls return the same view, which onDestroyView has already detached from its old
        // container.
        if (mFragmentView == null) {
            mFragmentView = inflater.inflate(R.layout.fragment_explore_user, container, false);
            initView();
            loadTabData();
        }

        return mFragmentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A view that still has a parent cannot be added to another container, so the retained
        // view is removed here before onCreateView hands it out again.
        if (mFragmentView != null && mFragmentView.getParent() != null) {
            ((ViewGroup) mFragmentView.getParent()).removeView(mFragmentView);
        }
    }

    private void initView() {
        mTitleScrollView = (LinearLayout) mFragmentView.findViewById(R.id.title_list);
        mViewPager = (ViewPager) mFragmentView.findViewById(R.id.fragment_pager);
        mScrollView = (HorizontalScrollView) mFragmentView.findViewById(R.id.title_scroll_view);
    }

    private void loadTabData() {
        // concat subscribes to the network request only after the cache completes, and first()
        // stops at the first non-null OperInfo. If neither yields one, first() errors, the error
        // handler shows a network error, and no tabs are built.
        Observable.concat(
                getDataLayer().getAppManager().getCacheOperInfo(),
                getDataLayer().getAppManager().operConfigInfoRequest()
        ).first(new Func1<OperInfo, Boolean>() {
            @Override
            public Boolean call(OperInfo operInfo) {
                return operInfo != null;
            }
        }).compose(this.<OperInfo>bindToLifecycle())
                .compose(SchedulersCompat.<OperInfo>applyIoSchedulers())
                .subscribe(new Action1<OperInfo>() {
                    @Override
                    public void call(OperInfo operInfo) {
                        // createTabTitle reads mTabs for both the title views and the pager
                        // adapter, so mTabs must be set first.
                        mTabs = operInfo.getTabs();
                        createTabTitle();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        ErrorCodeUtil.getInstance().handleError(throwable);
                    }
                });

    }


    private void createTabTitle() {
        // mSelectedTvs is filled in tab order, so a list index equals a pager position and the
        // index captured by each ClickIndicatorListener. Only tab 0 starts selected, which matches
        // mPreIndex starting at 0.
        for (int i = 0; i < mTabs.length; i++) {
            RecommendTab tab = mTabs[i];
            SelectedTitleTextView titleTextView = new SelectedTitleTextView(getBaseActivity());
            titleTextView.setTitleSelected(i == 0);
            titleTextView.setText(tab.getName());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    getResources().getDimensionPixelSize(R.dimen.width_large), ViewGroup.LayoutParams.MATCH_PARENT
                    );
            titleTextView.setLayoutParams(layoutParams);
            titleTextView.setOnClickListener(new ClickIndicatorListener(i));
            mSelectedTvs.add(titleTextView);
            mTitleScrollView.addView(titleTextView);
        }

        // With zero or one tab the title strip is hidden, leaving only the pager.
        if (mTabs.length <= 1) {
            mTitleScrollView.setVisibility(View.GONE);
        } else {
            mTitleScrollView.setVisibility(View.VISIBLE);
        }

        mViewPager.setAdapter(new PageIndicatorAdapter(
                getChildFragmentManager(), mTabs));

        // Keeps one page on each side of the current one alive in the pager.
        mViewPager.setOffscreenPageLimit(1);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                //统计点击
                AnalyseUtil.onEvent(getBaseActivity(), "RECOMMEND_OPEN", mSelectedTvs.get(position).getText().toString());
                // mPreIndex always names the highlighted title, so the old highlight is cleared
                // before mPreIndex moves to the new position.
                mSelectedTvs.get(mPreIndex).setTitleSelected(false);
                mPreIndex = position;
                mSelectedTvs.get(position).setTitleSelected(true);
                SelectedTitleTextView stv = mSelectedTvs.get(position);
                // Scrolls the strip so the selected title is centred. For example, with a 720 px
                // strip and a 180 px title whose left edge is at 540, l = 540 - (720 - 180) / 2 =
                // 270, which puts the title's centre (630) at 360, the middle of the visible
                // strip.
                int l = stv.getLeft() - (mScrollView.getWidth() - stv.getWidth()) / 2;
                mScrollView.smoothScrollTo(l, 0);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public boolean isAnalyse() {
        return false;
    }

    /**
     * Static, so it holds no reference to the fragment. It only maps a position to a new
     * BaseCommendatoryFragment built from that tab's getTab value. The state adapter may destroy
     * pages and create them again through getItem.
     */
    private static class PageIndicatorAdapter extends FragmentStatePagerAdapter {

        private RecommendTab[] tabs;

        public PageIndicatorAdapter(FragmentManager fm, RecommendTab[] tabs) {
            super(fm);
            this.tabs = tabs;
        }

        @Override
        public Fragment getItem(int position) {
            return BaseCommendatoryFragment.newInstance(tabs[position].getTab());
        }

        @Override
        public int getCount() {
            return tabs.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return super.instantiateItem(container, position);
        }
    }

    private class ClickIndicatorListener implements View.OnClickListener {

        private int index;

        public ClickIndicatorListener(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View v) {
            // Clicking the current tab does nothing. Otherwise the highlight is updated here, and
            // setCurrentItem then triggers onPageSelected, which repeats the same update, logs the
            // analytics event and scrolls the strip.
            if (index == mViewPager.getCurrentItem()) {
                return;
            }
            mSelectedTvs.get(mPreIndex).setTitleSelected(false);
            mPreIndex = index;
            mSelectedTvs.get(index).setTitleSelected(true);
            mViewPager.setCurrentItem(index, true);
        }
    }
}
