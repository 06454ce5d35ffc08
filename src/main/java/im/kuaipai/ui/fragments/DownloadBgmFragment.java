/*
 * Builds a tabbed pager of music categories. It takes the first non-null OperInfo from the cache
 * or, failing that, from a network request, reads its music classifies, and creates one title tab
 * and one DownloadBgmDetailFragment page per category. Tab highlight and pager position are kept
 * in step both ways: a tab click goes through selectTab to the pager, and a page change moves the
 * highlight and scrolls the strip to center the chosen tab. preIndex records which tab to clear on
 * the next change.
 */
package im.kuaipai.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.belvinor.live.top.dto.app.OperInfo;
import com.belvinor.live.top.dto.common.Classify;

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

public class DownloadBgmFragment extends BaseFragment {

    private HorizontalScrollView scrollView;
    private LinearLayout titleLayout;
    private Classify[] classifies;
    private ViewPager viewPager;
    private View fragmentView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflating and loading only once means loadTitleList and createTitleTabs run once per
        // fragment instance, so tabs are never appended twice when the view is recreated.
        if (fragmentView == null) {
            fragmentView = inflater.inflate(R.layout.fragment_explore_user, container, false);
            initView();
            bindListener();
            loadTitleList();
        }
        return fragmentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Lets the cached view be attached to a new container when onCreateView returns it again.
        if (fragmentView != null && fragmentView.getParent() != null) {
            ((ViewGroup)fragmentView.getParent()).removeView(fragmentView);
        }
    }

    private void initView() {
        scrollView = (HorizontalScrollView)fragmentView.findViewById(R.id.title_scroll_view);
        titleLayout = (LinearLayout)fragmentView.findViewById(R.id.title_list);
        viewPager = (ViewPager) fragmentView.findViewById(R.id.fragment_pager);
    }

    private void bindListener() {

    }

    private void loadTitleList() {
        // concat subscribes to the network request only after the cache source completes, and
        // first unsubscribes at the first non-null item. A cached value therefore avoids the
        // network call. If neither source yields one, first signals an error that reaches
        // handleError.
        Observable.concat(getDataLayer().getAppManager().getCacheOperInfo(), getDataLayer().getAppManager().operConfigInfoRequest())
                .first(new Func1<OperInfo, Boolean>() {
                    @Override
                    public Boolean call(OperInfo operInfo) {
                        return operInfo != null;
                    }
                })
                .compose(bindToLifecycle())
                .compose(SchedulersCompat.<OperInfo>applyIoSchedulers())
                .subscribe(new Action1<OperInfo>() {
                    @Override
                    public void call(OperInfo operInfo) {
                        // Tabs and the pager adapter are built only once this array has arrived,
                        // because the adapter's getCount and getItem read it.
                        classifies = operInfo.getMusicClassifies();
                        createTitleTabs();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        ErrorCodeUtil.getInstance().handleError(throwable);
                    }
                });
    }

    private List<SelectedTitleTextView> selectedTitleTextViews = new ArrayList<>();

    /**
     * Index of the tab currently highlighted. It starts at 0 to match the tab that createTitleTabs
     * creates selected.
     */
    private int preIndex = 0;

    private void createTitleTabs() {
        for (int i = 0; i < classifies.length; i++) {
            Classify classify = classifies[i];
            SelectedTitleTextView titleTextView = new SelectedTitleTextView(getBaseActivity());
            titleTextView.setTitleSelected(i == 0);
            titleTextView.setText(classify.getClassify());
            // Every tab gets the same fixed width from resources and fills the strip's height.
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.width_large),
                            ViewGroup.LayoutParams.MATCH_PARENT);
            titleTextView.setLayoutParams(params);
            titleTextView.setOnClickListener(new ClickIndicatorListener(i));
            selectedTitleTextViews.add(titleTextView);
            titleLayout.addView(titleTextView);
        }

        // With one category or none there is nothing to switch between, so the strip is hidden.
        if (classifies.length <= 1){
            titleLayout.setVisibility(View.GONE);
        } else {
            titleLayout.setVisibility(View.VISIBLE);
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                selectedTitleTextViews.get(preIndex).setTitleSelected(false);
                preIndex = position;
                SelectedTitleTextView titleTextView = selectedTitleTextViews.get(position);
                titleTextView.setTitleSelected(true);
                // keep the selected tab centered in the scroll view
                int scrollX = titleTextView.getLeft();
                // Example: the strip is 720 px wide and the tab is 200 px wide at left 600. center
                // is 260 and scrollX is 340, so the tab sits from 260 to 460 in view, centered.
                // The scroll view clamps targets below zero or past its end, so edge tabs stay
                // flush.
                int center = (scrollView.getWidth() - titleTextView.getWidth())/2;
                scrollX -= center;
                scrollView.smoothScrollTo(scrollX, 0);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Set last, after the tabs exist, since page changes index into selectedTitleTextViews.
        viewPager.setAdapter(new DownloadPagerAdapter(getChildFragmentManager()));

    }

    private void selectTab(int index) {
        // A click on the current page's tab does nothing. Otherwise the highlight moves here.
        // setCurrentItem then fires onPageSelected, which reapplies the highlight and centers the
        // tab.
        if (index != viewPager.getCurrentItem()) {
            selectedTitleTextViews.get(preIndex).setTitleSelected(false);
            preIndex = index;
            selectedTitleTextViews.get(index).setTitleSelected(true);
            viewPager.setCurrentItem(index, true);
        }
    }

    private class ClickIndicatorListener implements View.OnClickListener {

        /**
         * Tab index fixed when the tab is created in createTitleTabs.
         */
        private int index;

        public ClickIndicatorListener(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View view) {
            selectTab(index);
        }
    }

    private class DownloadPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Uses the child fragment manager, so the detail fragments are nested in this one. The
         * state adapter may destroy and recreate them as pages scroll away and back.
         */
        public DownloadPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public android.support.v4.app.Fragment getItem(int position) {
            // Each page receives its category's id, name and index through newInstance.
            return DownloadBgmDetailFragment.newInstance(classifies[position].getCid(),
                    classifies[position].getClassify(),
                    position);
        }

        @Override
        public int getCount() {
            return classifies.length;
        }
    }
}
