/*
 * Builds one TextView tab per adapter page in a horizontal LinearLayout and keeps the highlight in
 * step with a ViewPager. setViewPager registers this indicator as the pager's page-change listener
 * and rebuilds the tabs. A tap calls setCurrentItem on the pager, which returns through
 * onPageSelected to the private setCurrentItem here. mSelectedIndex holds the highlighted index so
 * that a repeated selection is skipped.
 */
package im.kuaipai.ui.views.viewpagerindicator;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.kuaipai.R;
import im.kuaipai.commons.utils.DisplayUtil;

/**
 * Scrollable row of tabs, one per page of the ViewPager, titled by the adapter's page titles
 * (and icons when it is an IconPagerAdapter). Tapping a tab shows its page; the current page's tab
 * is highlighted and scrolled into view.
 */
public class TabPageIndicator extends HorizontalScrollView implements PageIndicator {
    /**
     * The scroll view's only child; the tab at each index belongs to the page at the same index.
     */
    private final LinearLayout mTabLayout;
    private ViewPager mViewPager;
    private int mSelectedIndex;

    public TabPageIndicator(Context context) {
        this(context, null);
    }

    public TabPageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TabPageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        mTabLayout = new LinearLayout(context);
        // WRAP_CONTENT width lets the row grow wider than the view, so it can scroll.
        addView(mTabLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager viewPager) {
        // Passing the same pager again does nothing, so the listener is never added twice.
        if (mViewPager == viewPager) {
            return;
        }
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
        }
        mViewPager = viewPager;
        // viewPager must not be null.
        viewPager.addOnPageChangeListener(this);
        notifyDataSetChanged();
    }

    private void notifyDataSetChanged() {
        // Old tabs are cleared first, so a pager without an adapter shows no tabs.
        mTabLayout.removeAllViews();
        PagerAdapter adapter = mViewPager.getAdapter();
        if (adapter == null) {
            return;
        }
        IconPagerAdapter iconAdapter = adapter instanceof IconPagerAdapter ? (IconPagerAdapter) adapter : null;
        int padding = DisplayUtil.dip2px(16);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            CharSequence title = adapter.getPageTitle(i);
            tab.setText(title == null ? "" : title);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, padding / 2, padding, padding / 2);
            // An icon id of 0 means no icon; any other id is drawn to the left of the title.
            if (iconAdapter != null && iconAdapter.getIconResId(i) != 0) {
                tab.setCompoundDrawablesWithIntrinsicBounds(iconAdapter.getIconResId(i), 0, 0, 0);
            }
            final int index = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(index);
                }
            });
            mTabLayout.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
        }
        // After a rebuild, the tab of the pager's current page is highlighted.
        setCurrentItem(mViewPager.getCurrentItem());
    }

    private void setCurrentItem(int index) {
        mSelectedIndex = index;
        for (int i = 0; i < mTabLayout.getChildCount(); i++) {
            TextView tab = (TextView) mTabLayout.getChildAt(i);
            tab.setSelected(i == index);
            tab.setTextColor(getResources().getColor(i == index ? R.color.base_cyan : R.color.base_text));
        }
        final View selected = mTabLayout.getChildAt(index);
        if (selected != null) {
            // The scroll is posted rather than run at once, so it uses the tab's position after
            // the pending layout.
            post(new Runnable() {
                @Override
                public void run() {
                    // Centres the tab: a 360 px wide view and a tab at left 500 with width 100
                    // scroll to 500 - 130 = 370; smoothScrollTo keeps the value within the scroll
                    // range.
                    smoothScrollTo(selected.getLeft() - (getWidth() - selected.getWidth()) / 2, 0);
                }
            });
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // A page that is already highlighted is skipped; the scroll callbacks around this method
        // are left empty.
        if (position != mSelectedIndex) {
            setCurrentItem(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
