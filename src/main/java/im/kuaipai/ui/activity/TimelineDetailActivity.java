/*
 * Shows timeline entries as swipeable pages, each a TimelineDetailFragment, starting at a given
 * position. Callers launch it through the static startActivity overloads. These put either a
 * Timeline object or a timeline id, plus the start position and flags, into a Bundle. An optional
 * TimelineSlider goes through a static field rather than the Bundle, and onCreate takes it and
 * clears it. With a slider, the pager pages through the slider's list and asks it for more items
 * near the end. onPause reports the current page back to the slider. Without a slider, the pager
 * shows exactly one page.
 */
package im.kuaipai.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;

import com.belvinor.flying.annotation.view.ViewInject;
import com.belvinor.flying.log.Logger;
import com.belvinor.live.top.dto.timeline.Timeline;

import im.kuaipai.R;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.component.weibo.WeiboService;
import im.kuaipai.ui.fragments.TimelineDetailFragment;

import java.util.List;

public class TimelineDetailActivity extends BaseActivity {

    private final Logger logger = Logger
            .getInstance(getClass().getSimpleName());

    @ViewInject(id = R.id.view_pager)
    private ViewPager viewPager;
    private Timeline timeline;
    private String timelineId;
    private int pos;
    /**
     * Static handoff slot shared by every instance: each startActivity overload writes it, and
     * onCreate reads and clears it, so a second launch before onCreate runs replaces the first
     * slider.
     */
    private static TimelineSlider _timelineSlider;
    private TimelineSlider timelineSlider;
    private TimelineViewAdapter adapter;
    private boolean isPartyFrom = false;
    public static final String KEY_SET_AVATAR = "KEY_SET_AVATAR";
    private boolean mIsSetAvatar = false;

    public static void startActivity(BaseActivity act, Timeline timeline, int pos) {
        TimelineDetailActivity.startActivity(act, timeline, null, pos);
    }

    public static void startActivity(BaseActivity act, Timeline timeline, TimelineSlider timelineSlider, int pos) {
        TimelineDetailActivity.startActivity(act, timeline, timelineSlider, pos, false);
    }

    public static void startActivity(BaseActivity act, Timeline timeline, TimelineSlider timelineSlider,
                                     int pos, boolean isSetAvatar) {
        Bundle params = new Bundle();
        params.putSerializable("timeline", timeline);
        params.putInt("position", pos);
        params.putBoolean(KEY_SET_AVATAR, isSetAvatar);
        // Stored before the activity starts so the new instance's onCreate can pick it up; passing
        // null clears any earlier value.
        _timelineSlider = timelineSlider;
        act.startActivity(TimelineDetailActivity.class, params);
    }

    public static void startActivity(BaseActivity act, String timelineId, int pos) {
        TimelineDetailActivity.startActivity(act, timelineId, null, pos);
    }

    /**
     * This overload does not write KEY_SET_AVATAR or isParty, so initArgs reads both as false.
     */
    public static void startActivity(BaseActivity act, String timelineId,
                                     TimelineSlider timelineSlider, int pos) {
        Bundle params = new Bundle();
        params.putString("timelineId", timelineId);
        params.putInt("position", pos);
        _timelineSlider = timelineSlider;
        act.startActivity(TimelineDetailActivity.class, params);
    }

    /**
     * Marks the launch as coming from a party, which makes getItem use the party form of the
     * fragment factory; KEY_SET_AVATAR is not written here, so it reads as false.
     */
    public static void startActivity(BaseActivity act, Timeline timeline, TimelineSlider timelineSlider, boolean isParty, int position) {
        Bundle params = new Bundle();
        params.putSerializable("timeline", timeline);
        params.putBoolean("isParty", isParty);
        params.putInt("position", position);
        _timelineSlider = timelineSlider;
        act.startActivity(TimelineDetailActivity.class, params);
    }

    /**
     * Does not call super, so nothing is written to outState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timeline_detail);

        initArgs();

        // Moves the slider into the instance field and clears the static one, so a later launch
        // without a slider does not reuse it.
        if (_timelineSlider != null) {
            timelineSlider = _timelineSlider;
            _timelineSlider = null;
        }

        adapter = new TimelineViewAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        // pos comes from initArgs; with a slider, it indexes the slider's list.
        viewPager.setCurrentItem(pos);
    }

    private void initArgs() {
        Bundle params = getParams_2();
        if (params != null) {
            // A non-empty timelineId wins over a Timeline object, and only the branch taken sets
            // pos; if neither key is present, pos stays 0.
            if (!TextUtils.isEmpty(params.getString("timelineId", ""))) {
                timelineId = params.getString("timelineId", "");
                pos = params.getInt("position", 0);
            } else if (params.getSerializable("timeline") != null) {
                timeline = (Timeline) params.getSerializable("timeline");
                pos = params.getInt("position", 0);
            }
            // Both flags are read whichever branch ran and default to false when absent.
            mIsSetAvatar = params.getBoolean(KEY_SET_AVATAR, false);
            isPartyFrom = params.getBoolean("isParty", false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        showHdNotice();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Tells the slider which page the user ended on, so the list behind it can scroll to the
        // same item.
        if (timelineSlider != null) {
            timelineSlider.scrollToPosition(viewPager.getCurrentItem());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private class TimelineViewAdapter extends FragmentStatePagerAdapter {

        /**
         * The list size seen at the last getCount call, used to detect growth.
         */
        private int size;

        public TimelineViewAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment f = null;
            // With a slider of 20 items, building page 15 triggers loadMore; the check is exact
            // equality on size - 5.
            if (timelineSlider != null) {
                // Request more items when nearing the end of the list
                if (position == timelineSlider.getTimelineList().size() - 5) {
                    timelineSlider.loadMore();
                }

                // The party path uses the factory form that takes true and the entry and passes no
                // avatar flag; otherwise the avatar flag is passed along.
                f = isPartyFrom ?
                        TimelineDetailFragment.newInstance(true, timelineSlider.getTimelineList().get(position)) :
                        TimelineDetailFragment.newInstance(timelineSlider.getTimelineList().get(position), mIsSetAvatar);
            } else {
                // Single-page mode: the fragment is built from the id when no Timeline object was
                // given.
                f = timeline == null ? TimelineDetailFragment
                        .newInstance(timelineId, mIsSetAvatar) : TimelineDetailFragment
                        .newInstance(timeline, mIsSetAvatar);
            }
            return f;
        }

        @Override
        public int getCount() {
            // Without a slider, the pager always has one page.
            int count = 1;

            if (timelineSlider != null) {
                // When loadMore has grown the list, for example from 20 to 40, the size is cached
                // and notifyDataSetChanged is called so the pager takes the new pages.
                if (timelineSlider.getTimelineList().size() != size) {
                    size = timelineSlider.getTimelineList().size();
                    notifyDataSetChanged();
                }
                count = size;
            }
            return count;
        }
    }

    /**
     * The list-owning screen that launches this activity implements this, giving the entries to
     * page through and receiving scroll and load-more requests.
     */
    public static interface TimelineSlider {

        public void scrollToPosition(int index);

        public List<Timeline> getTimelineList();

        public void setTimelineList(List<Timeline> list);

        public void loadMore();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the result to the Weibo single sign-on handler when one exists.
        if (WeiboService.getInstance().getSsoHandler() != null) {
            WeiboService.getInstance().getSsoHandler()
                    .authorizeCallBack(requestCode, resultCode, data);
        }
        // For a page that is already built, instantiateItem returns the existing fragment, so the
        // result goes to the fragment the user is viewing.
        Fragment f = (Fragment) adapter.instantiateItem(viewPager, viewPager.getCurrentItem());
        if (f != null) {
            f.onActivityResult(requestCode, resultCode, data);
        }
    }
}
