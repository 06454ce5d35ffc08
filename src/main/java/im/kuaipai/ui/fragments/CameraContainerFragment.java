/*
 * A two-page ViewPager with a camera page and a gallery page, plus two tab labels and an indicator
 * that slides under them. Every page change, whether from a swipe, a tab tap or backToCamera, goes
 * through onPageSelected. That handler recolors the tabs, logs an analytics event for the gallery,
 * stores curIndex and animates the indicator. The tab listeners read curIndex to skip taps on the
 * page already shown.
 */
package im.kuaipai.ui.fragments;

import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import im.kuaipai.R;
import im.kuaipai.commons.fragment.BaseFragment;
import im.kuaipai.commons.utils.AnalyseUtil;
import im.kuaipai.commons.utils.DisplayUtil;

public class CameraContainerFragment extends BaseFragment {
    private ViewPager viewPager;
    private TextView cameraTab;
    private TextView galleryTab;
    private View cameraIndicator;

    /**
     * Selected page index, set only in onPageSelected; it starts at 0 to match the ViewPager's
     * first page.
     */
    private int curIndex = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_camera_container, container, false);
        initView(rootView);
        return rootView;
    }

    private void initView(View view) {
        viewPager = (ViewPager) view.findViewById(R.id.camera_view_pager);
        cameraTab = (TextView) view.findViewById(R.id.camera_tab);
        galleryTab = (TextView) view.findViewById(R.id.gallery_tab);
        cameraIndicator = view.findViewById(R.id.camera_indicator);
        // Uses the child fragment manager so the pages are nested in this fragment, and passes
        // this fragment's own arguments to them.
        viewPager.setAdapter(new CameraPageAdapter(getChildFragmentManager(), getArguments()));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        cameraTab.setTextColor(Color.WHITE);
                        // The unselected tab gets the dimmed color and the selected one gets
                        // white.
                        galleryTab.setTextColor(getResources().getColor(R.color.white_alpha_normal));
                        break;
                    case 1:
                        cameraTab.setTextColor(getResources().getColor(R.color.white_alpha_normal));
                        galleryTab.setTextColor(Color.WHITE);
                        // Analytics is logged only when the gallery page is selected.
                        AnalyseUtil.onEvent(getBaseActivity(), "CAMERA_ALBUM");
                        break;
                }
                curIndex = position;
                postIndicatorAnim();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        cameraTab.setOnClickListener(new TabClickListener(0));
        galleryTab.setOnClickListener(new TabClickListener(1));
    }

    public void backToCamera() {
        // Scrolls back to page 0; if that changes the page, onPageSelected fires and updates the
        // tabs and indicator.
        viewPager.setCurrentItem(0);
    }

    /**
     * Static, so it holds no reference to the enclosing fragment. Each page gets the container's
     * arguments (KEY_CAMERA_FROM, KEY_PARTY_DETAIL).
     */
    private static class CameraPageAdapter extends FragmentStatePagerAdapter {
        private final Bundle args;

        public CameraPageAdapter(FragmentManager fm, Bundle args) {
            super(fm);
            this.args = args;
        }

        @Override
        public Fragment getItem(int position) {
            // A FragmentStatePagerAdapter may destroy pages and ask again, so a new instance is
            // built on each call; both pages share the same Bundle.
            Fragment fragment = position == 0 ? new CameraFragment() : new GalleryFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    private class TabClickListener implements View.OnClickListener {
        private int pos;

        public TabClickListener(int pos) {
            this.pos = pos;
        }

        @Override
        public void onClick(View v) {
            // Tapping the current tab does nothing; otherwise the smooth scroll fires
            // onPageSelected, which updates curIndex.
            if (pos != curIndex) {
                viewPager.setCurrentItem(pos, true);
            }
        }
    }

    private void postIndicatorAnim() {
        // The move is fixed by the target page. With a display 1080 px wide, going to the gallery
        // animates translationX from 0 to 540, and going back runs 540 to 0, using integer
        // division.
        boolean moveToRight = curIndex == 1;
        ObjectAnimator anim = ObjectAnimator.ofFloat(cameraIndicator, "translationX", moveToRight ? 0 : DisplayUtil.getDisplayWidth() / 2, moveToRight ? DisplayUtil.getDisplayWidth() / 2 : 0)
                .setDuration(300);
        anim.start();
    }
}
