/*
 * Builds the home tab's two-page pager and keeps its title strip, page list and view mode button
 * in step. initView wires the pager, the titles and the mode button once, when the cached view is
 * first inflated. Page changes and title taps both drive selectTitle. PageAdapter writes the page
 * fragments the FragmentManager actually attaches back into mPages. EventBus events from other
 * screens switch to or refresh the following page, which is index 0 of mPages.
 */
package im.kuaipai.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import de.greenrobot.event.EventBus;

import im.kuaipai.R;
import im.kuaipai.app.settings.PreferenceUtils;
import im.kuaipai.commons.fragment.BaseFragment;
import im.kuaipai.event.FragmentEvent;
import im.kuaipai.event.TimelineEvent;
import im.kuaipai.ui.views.SelectedTitleTextView;

/**
 * The home tab: the following feed and the popular feed as two pages under a title strip. The
 * arguments (KEY_DRAFT_ID of a post being published) go on to the following page.
 */
public class IndexFragment extends BaseFragment {

    /**
     * Inflated once and reused, so the pages and listeners survive a rebuild of the fragment's
     * view.
     */
    private View mFragmentView;
    private ViewPager mViewPager;
    private SelectedTitleTextView[] mTitles;
    /**
     * Index 0 is the following page and index 1 the popular page, matching the order of mTitles.
     */
    private BaseGifFragment[] mPages;
    private ImageView mModeBtn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the first call inflates and registers; later calls return the same view, which
        // onDestroyView detached from its old parent.
        if (mFragmentView == null) {
            mFragmentView = inflater.inflate(R.layout.fragment_index, container, false);
            initView();
            EventBus.getDefault().register(this);
        }
        return mFragmentView;
    }

    private void initView() {
        FollowingListFragment following = new FollowingListFragment();
        following.setArguments(getArguments());
        mPages = new BaseGifFragment[]{following, new HottestListFragment()};
        mTitles = new SelectedTitleTextView[]{
                (SelectedTitleTextView) mFragmentView.findViewById(R.id.following_title),
                (SelectedTitleTextView) mFragmentView.findViewById(R.id.hottest_title)};
        mViewPager = (ViewPager) mFragmentView.findViewById(R.id.fragment_pager);
        // The child fragment manager nests the pages in this fragment, so they are saved and
        // restored with it.
        mViewPager.setAdapter(new PageAdapter(getChildFragmentManager(), mPages));
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTitle(position);
            }
        });
        for (int i = 0; i < mTitles.length; i++) {
            final int index = i;
            mTitles[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on the shown page's title scrolls it to the top, or refreshes it there.
                    if (mViewPager.getCurrentItem() == index) {
                        mPages[index].refreshList();
                    } else {
                        mViewPager.setCurrentItem(index, true);
                    }
                }
            });
        }
        // The pager starts at item 0 and onPageSelected does not fire for that initial page, so
        // the first title is marked here.
        selectTitle(0);

        // The saved mode is what BaseGifFragment starts with; the button flips it for both pages.
        mModeBtn = (ImageView) mFragmentView.findViewById(R.id.mode_btn);
        showMode(PreferenceUtils.getGifMode());
        mModeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preference is read again on each tap rather than kept in a field, so the
                // flip always starts from the stored mode.
                boolean mode = !PreferenceUtils.getGifMode();
                PreferenceUtils.setGifMode(mode);
                showMode(mode);
                // The event carries the new mode, so the pages can switch layout without reading
                // the preference.
                EventBus.getDefault().post(new TimelineEvent.SwitchMode(mode));
            }
        });
    }

    private void selectTitle(int position) {
        for (int i = 0; i < mTitles.length; i++) {
            mTitles[i].setTitleSelected(i == position);
        }
    }

    private void showMode(boolean isLargeMode) {
        mModeBtn.setImageResource(isLargeMode ? R.drawable.titlebar_bigview_icon : R.drawable.titlebar_smallview_icon);
    }

    /**
     * Posted when a new post is being published: its draft shows on the following page.
     */
    public void onEventMainThread(FragmentEvent.ScrollToFollowing event) {
        mViewPager.setCurrentItem(0);
    }

    /**
     * Posted after suggested users were followed.
     */
    public void onEventMainThread(FragmentEvent.FreshFollowing event) {
        mPages[0].refreshList();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A view that still has a parent can't be added to another container, so detaching it lets
        // the next onCreateView return the cached view.
        if (mFragmentView != null && mFragmentView.getParent() != null) {
            ((ViewGroup) mFragmentView.getParent()).removeView(mFragmentView);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering here rather than in onDestroyView matches the single registration made
        // together with the cached view.
        EventBus.getDefault().unregister(this);
    }

    private static class PageAdapter extends FragmentPagerAdapter {

        private Fragment[] pages;

        PageAdapter(FragmentManager fm, Fragment[] pages) {
            super(fm);
            this.pages = pages;
        }

        @Override
        public Fragment getItem(int position) {
            return pages[position];
        }

        @Override
        public int getCount() {
            return pages.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After a state restore, FragmentPagerAdapter returns the fragment the FragmentManager
            // already holds instead of calling getItem. Storing it keeps mPages pointing at the
            // attached pages that refreshList is called on.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            pages[position] = fragment;
            return fragment;
        }
    }
}
