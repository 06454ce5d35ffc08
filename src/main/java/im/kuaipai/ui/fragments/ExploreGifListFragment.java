/*
 * Shows topic tabs as a row of titles above a ViewPager with one page fragment per tab.
 * onCreateView reads the arguments, finds the views and loads operation info once; when it
 * arrives, createTabTitle builds the titles and the pager adapter. Titles and pager are kept in
 * step: a title click moves the pager through setTab, and each page change highlights its title
 * and scrolls it to the centre of the strip.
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
import im.kuaipai.ui.views.SelectedTitleTextView;
import im.kuaipai.util.ErrorCodeUtil;
import im.kuaipai.util.SchedulersCompat;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;

public class ExploreGifListFragment extends BaseFragment {
    private Logger logger = Logger.getInstance(ExploreGifListFragment.class.getSimpleName());

    private View mFragmentView;
    private LinearLayout mTitleScrollView;
    private ViewPager mViewPager;
    private HorizontalScrollView mScrollView;
    private RecommendTab[] mTabs;
    private List<SelectedTitleTextView> mSelectedTvs = new ArrayList<>();
    private int mCurIndex = 0;
    /**
     * Index of the highlighted title, so the next change knows which one to clear.
     */
    private int mPreIndex = 0;
    private boolean mIsParty = false;
    /**
     * Index of the page and title to open on, read from KEY_TAB.
     */
    private int mInitTab = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Built and loaded only on the first call; later calls reuse the view, which onDestroyView
        // detaches from its old parent.
        if (mFragmentView == null) {
            mFragmentView = inflater.inflate(R.layout.fragment_explore_user, container, false);
            initArgs();
            initView();
            loadTabData();
        }
        return mFragmentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detach the reused view from its old parent
        if (mFragmentView != null && mFragmentView.getParent() != null) {
            ((ViewGroup) mFragmentView.getParent()).removeView(mFragmentView);
        }
    }

    private void initArgs() {
        if (getArguments() != null) {
            // With no arguments both keep their defaults: not party, and the first tab.
            mIsParty = getArguments().getBoolean("KEY_IS_PARTY", false);
            mInitTab = getArguments().getInt("KEY_TAB", 0);
        }
    }

    private void initView() {
        mTitleScrollView = (LinearLayout) mFragmentView.findViewById(R.id.title_list);
        mViewPager = (ViewPager) mFragmentView.findViewById(R.id.fragment_pager);
        mScrollView = (HorizontalScrollView) mFragmentView.findViewById(R.id.title_scroll_view);
    }


    private void loadTabData() {
        // Cache first, then network. The first non-null info wins, so a cached copy means the
        // network is never asked. If neither yields one, first() signals an error, and the
        // error handler shows a network error and leaves the screen without tabs.
        Observable.concat(getDataLayer().getAppManager().getCacheOperInfo(),
                getDataLayer().getAppManager().operConfigInfoRequest())
                .first(new Func1<OperInfo, Boolean>() {
                    @Override
                    public Boolean call(OperInfo operInfo) {
                        return operInfo != null;
                    }
                })
                .compose(this.<OperInfo> bindToLifecycle())
                .compose(SchedulersCompat.<OperInfo> applyIoSchedulers())
                .subscribe(new Action1<OperInfo>() {
                               @Override
                               public void call(OperInfo operInfo) {
                                   // createTabTitle indexes this array directly, so it needs a
                                   // non-null topic tab array.
                                   mTabs = operInfo.getTopicTabs();
                                   createTabTitle();
                               }
                           },
                        new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                ErrorCodeUtil.getInstance().handleError(throwable);
                            }
                        });
    }

    private void createTabTitle() {
        for (int i = 0; i < mTabs.length; i++) {
            RecommendTab tab = mTabs[i];
            SelectedTitleTextView titleTextView = new SelectedTitleTextView(getContext());
            // Only the title whose index equals mInitTab starts highlighted.
            titleTextView.setTitleSelected(i == mInitTab);

            titleTextView.setText(tab.getName());
            LinearLayout.LayoutParams layoutParams =
                    new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.width_large),
                            ViewGroup.LayoutParams.MATCH_PARENT);
            titleTextView.setLayoutParams(layoutParams);
            titleTextView.setOnClickListener(new ClickIndicatorListener(i));
            mSelectedTvs.add(titleTextView);
            mTitleScrollView.addView(titleTextView);
        }

        mViewPager.setAdapter(new PageIndicatorAdapter(getChildFragmentManager(), mTabs, mIsParty));
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Centres the chosen title: with left 400, strip width 360 and title width 120,
                // 400 - (360 - 120) / 2 = 280 puts the title's middle at the strip's middle.
                mSelectedTvs.get(mPreIndex).setTitleSelected(false);
                mPreIndex = position;
                mSelectedTvs.get(position).setTitleSelected(true);
                SelectedTitleTextView titleTextView = mSelectedTvs.get(position);
                int scrollPos = titleTextView.getLeft() -
                        (mScrollView.getWidth() - titleTextView.getWidth()) / 2;
                mScrollView.smoothScrollTo(scrollPos, 0);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // mPreIndex starts at 0, so when this move fires onPageSelected it clears the title at 0
        // and highlights the one at mInitTab.
        mViewPager.setCurrentItem(mInitTab);


        // One tab or none hides the title row, leaving only the pager.
        if (mTabs.length <= 1) {
            mTitleScrollView.setVisibility(View.GONE);
        } else {
            mTitleScrollView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean isAnalyse() {
        return false;
    }

    private void setTab(int index) {
        // A click on the current page's title does nothing. Otherwise the highlight moves here
        // first, and setCurrentItem then fires onPageSelected for the same index, which clears and
        // sets it again and scrolls the title into view.
        if (index != mViewPager.getCurrentItem()) {
            mSelectedTvs.get(mPreIndex).setTitleSelected(false);
            mPreIndex = index;
            mSelectedTvs.get(index).setTitleSelected(true);
            mViewPager.setCurrentItem(index, true);
        }
    }

    private class ClickIndicatorListener implements View.OnClickListener {
        private int index;

        public ClickIndicatorListener(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View v) {
            setTab(index);
        }
    }

    /**
     * Builds each page on demand from the tab's id, its position and the party flag; the page
     * count follows the tab array.
     */
    private static class PageIndicatorAdapter extends FragmentStatePagerAdapter {

        private RecommendTab[] tabs;
        private boolean mIsParty = false;

        public PageIndicatorAdapter(FragmentManager fm, RecommendTab[] tabs, boolean isParty) {
            super(fm);
            this.tabs = tabs;
            this.mIsParty = isParty;
        }

        @Override
        public Fragment getItem(int position) {
            return BaseExploreGifFragment.newInstance(tabs[position].getTab(), position, mIsParty);
        }

        @Override
        public int getCount() {
            return tabs.length;
        }

    }

}
