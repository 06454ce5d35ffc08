/*
 * Hosts a two-page background-music chooser and returns the chosen music to its caller. Page 0 is
 * built with the incoming music id and page 1 is the download page. A selection arrives on the
 * main thread as a SelectedBgmEvent and is kept in mMusic until confirm posts it on the EventBus
 * and sets it as the "music" result extra. Tab clicks and page swipes share curIndex and
 * postIndicatorAnim, which slides the indicator between 0 and the first title's width. Playback is
 * stopped on finish, and EventBus registration lasts from onCreate to onDestroy.
 */
package im.kuaipai.ui.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvinor.flying.annotation.view.ViewInject;
import com.belvinor.live.top.dto.party.PartyDetail;

import de.greenrobot.event.EventBus;

import im.kuaipai.R;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.commons.fragment.BaseFragment;
import im.kuaipai.event.HiPartyEvent;
import im.kuaipai.event.PartyEvent;
import im.kuaipai.manager.MediaManager;
import im.kuaipai.model.BiuMusic;
import im.kuaipai.ui.fragments.DownloadBgmFragment;
import im.kuaipai.ui.fragments.PersonBgmFragment;
import im.kuaipai.util.RippleUtil;

import java.io.Serializable;

public class BGMActivity extends BaseActivity {

    /**
     * Bundle key for the starting music id, handed to page 0 when that page is built.
     */
    public static final String KEY_MUSIC_ID = "KEY_MUSIC_ID";

    /**
     * Bundle key for a Serializable PartyDetail, sent back unchanged inside the MusicChanged
     * event.
     */
    public static final String KEY_PARTY_DETAIL = "KEY_PARTY_DETAIL";

    /**
     * The click attribute names quitActivity as the handler, so the method name and this string
     * must change together.
     */
    @ViewInject(id = R.id.back_button, click = "quitActivity")
    private ImageView backButton;

    @ViewInject(id = R.id.confirm_button, click = "confirmSelected")
    private TextView confirmButton;

    private TextView myBgm;

    private TextView moreDownload;

    private View indicator;

    private ViewPager viewPager;

    private PartyDetail mPartyDetail;
    /**
     * Page currently highlighted, 0 or 1. Tab clicks and page changes both compare against it, so
     * the indicator animation runs once per real switch.
     */
    private int curIndex = 0;
    /**
     * First title's width, measured on first use. A value of 0 means it has not been measured yet.
     */
    private float titleWidth;

    private String musicId;
    private String songId;

    /**
     * Last selected music; stays null until a selection event arrives, so confirming before any
     * selection sends null.
     */
    private BiuMusic mMusic;

    private boolean hasStart = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bgm);
        // Arguments are read before the pager adapter is set, so page 0 is created with the
        // incoming musicId.
        initArgs();
        initView();
        binListener();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void finish() {
        // Playback stops on every path that calls finish, including the back button and confirm.
        MediaManager.getInstance().stopMusic();
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void initArgs() {
        // Without params musicId stays null, and page 0 is then built with null.
        if (getParams_2() != null) {
            musicId = getParams_2().getString(KEY_MUSIC_ID, "");
            Serializable object = getParams_2().getSerializable(KEY_PARTY_DETAIL);

            if (object != null) {
                mPartyDetail = (PartyDetail)object;
            }
        }
    }

    private void initView() {

        myBgm = (TextView)findViewById(R.id.my_bgm);
        moreDownload = (TextView)findViewById(R.id.more_download);
        indicator = findViewById(R.id.indicator);
        viewPager = (ViewPager)findViewById(R.id.view_pager);

        RippleUtil.setRippleBackground(this, myBgm, moreDownload, backButton, confirmButton);
    }

    private void binListener() {
        // Indexes 0 and 1 match the adapter's positions.
        myBgm.setOnClickListener(new IndicatorClickListener(0));
        moreDownload.setOnClickListener(new IndicatorClickListener(1));

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int i) {
                // After a tab click, curIndex already equals the new page when setCurrentItem
                // fires this, so the animation is not repeated.
                if (i != curIndex) {
                    postIndicatorAnim();
                    curIndex = i;
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        viewPager.setAdapter(new BGMPagerAdapter(getSupportFragmentManager()));
    }

    public void quitActivity(View v) {
        finish();
    }

    public void confirmSelected(View v) {
        // The event and the activity result both carry mMusic, which may be null.
        EventBus.getDefault().post(new HiPartyEvent.MusicChanged(mPartyDetail, mMusic));
        Intent intent = new Intent();
        intent.putExtra("music", mMusic);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void postIndicatorAnim() {
        // The width is read lazily because it is only known after layout.
        if (titleWidth == 0) {
            titleWidth = myBgm.getMeasuredWidth();
        }

        float startX = indicator.getTranslationX();
        // Toggles position: from 0 it slides to titleWidth (e.g. 0 to 180), from anywhere else
        // back to 0. A tap during an animation reads a non-zero startX and sends the indicator
        // back to 0.
        float endX = startX == 0.0f ? titleWidth : 0.0f;

        // The hardware layer is only for the 200 ms slide; onAnimationEnd drops it.
        indicator.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        ObjectAnimator animation = ObjectAnimator.ofFloat(indicator, "translationX", startX, endX).setDuration(200);
        animation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                indicator.setLayerType(View.LAYER_TYPE_NONE, null);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animation.start();

        if (startX == 0.0f) {
            myBgm.setTextColor(Color.parseColor("#44eeee"));
            moreDownload.setTextColor(0xffffffff);
        } else {
            myBgm.setTextColor(0xffffffff);
            moreDownload.setTextColor(Color.parseColor("#44eeee"));
        }
    }

    /**
     * A null music clears musicId and songId to "".
     */
    public void onEventMainThread(PartyEvent.SelectedBgmEvent event) {
        if (event != null) {
            musicId = (event.getMusic() == null) ? "" : event.getMusic().getMusicId();
            songId = (event.getMusic() == null) ? "" : event.getMusic().getSongId();
            // mMusic becomes null together with the cleared ids.
            mMusic = event.getMusic();
        }

    }

    /**
     * The state adapter may rebuild pages, and page 0 then receives musicId as it stands at that
     * moment, which may be the last selection.
     */
    private class BGMPagerAdapter extends FragmentStatePagerAdapter {

        public BGMPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            BaseFragment fragment = null;
            switch (position) {
                case 0 :
                    fragment = PersonBgmFragment.newInstance(musicId);
                    break;
                case 1 :
                    fragment = new DownloadBgmFragment();
                    break;
            }
            // Only positions 0 and 1 give a fragment; getCount keeps the pager within them.
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    private class IndicatorClickListener implements View.OnClickListener {

        private int index;
        public IndicatorClickListener(int index) {
            this.index = index;
        }
        @Override
        public void onClick(View v) {
            // A click on the tab already shown does nothing.
            if (curIndex != index) {
                postIndicatorAnim();
                curIndex = index;
                viewPager.setCurrentItem(index);
            }
        }
    }
}
