/*
 * Shows ads as an endlessly scrolling banner with one indicator dot per ad, advancing every five
 * seconds. setAd builds the dots, sizes the view and installs AdAdapter, which reports a huge page
 * count, maps each page to an ad by position modulo the ad count, and reuses destroyed page views.
 * Attaching the view creates a UI-thread handler and starts a background thread that sleeps, then
 * messages the handler, which moves to the next page. Detaching stops that loop, drops queued
 * messages and clears the view cache.
 */
package im.kuaipai.ui.views;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.belvinor.live.top.dto.app.OperAd;

import im.kuaipai.R;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.commons.utils.AnalyseUtil;
import im.kuaipai.commons.utils.DisplayUtil;
import im.kuaipai.ui.activity.HiPartyDetailActivity;
import im.kuaipai.ui.activity.TagActivity;
import im.kuaipai.ui.activity.TimelineDetailActivity;
import im.kuaipai.ui.activity.WebBrowserActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class AdViewPagerHeader extends CustomDurationViewPager{
    private AdAdapter adAdapter;
    /**
     * Rebuilt by addCursors; curIndex is the index of the dot that is currently selected.
     */
    private List<ImageView> cursors = new ArrayList<>();
    private int curIndex = 0;
    /**
     * Kept so that onAttachedToWindow starts a new thread only when the previous one has ended.
     */
    private Thread mAnimatedThread;
    private AnimatedHandler mHandler;
    /**
     * Loop flag for justRun, written on the UI thread and read by the background thread.
     */
    private boolean runningStatus = false;
    public AdViewPagerHeader(Context context) {
        this(context,null);
    }

    public AdViewPagerHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Passing true draws pages in reverse order, which DepthPageTransformer needs so the page
        // sliding out to the left is drawn above the page behind it.
        setPageTransformer(true, new DepthPageTransformer());
        setScrollFactor(3.0);
        if (isInEditMode())
        {
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(mHandler!=null) {
            // Removing queued messages cancels a pending advance after detach. Nulling the handler
            // makes justRun break out when it next wakes up.
            mHandler.removeMessages(0);
            mHandler=null;
        }
        runningStatus = false;
        // Only the recycled page views are dropped; the adapter stays installed.
        if(adAdapter!=null)
            adAdapter.clearCache();
    }

    public void setAd(final OperAd[] ad, final LinearLayout dot){
        final int len = ad.length;
        addCursors(ad.length,dot);
        curIndex = 0;
        // The parent must supply RelativeLayout params, and the context must be a BaseActivity for
        // the cast below. The banner is the full display width and half as tall, a 2:1 box.
        RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams) getLayoutParams();
        params.width=DisplayUtil.getDisplayWidth();
        params.height=DisplayUtil.getDisplayWidth()/2;
        setLayoutParams(params);
        adAdapter=new AdAdapter((BaseActivity)getContext(),ad);
        setAdapter(adAdapter);
        // start near the middle, aligned to the first ad, so the banner can scroll both ways
        final int looper=250/ad.length*ad.length;
        // Example with 3 ads: 250/3 is 83 by integer division, 83*3 = 249, and 249 % 3 = 0, so the
        // first page shows ad 0, matching the dot that addCursors selected. With one ad the count
        // is 1, so ViewPager clamps the item to 0. Passing false jumps there without animating.
        setCurrentItem(looper,false);
        addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // curIndex holds the dot lit for the previous page. position % the dot count maps
                // the virtual page onto its dot.
                cursors.get(curIndex).setSelected(false);
                cursors.get(position%cursors.size()).setSelected(true);
                curIndex = position%cursors.size();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        adAdapter.notifyDataSetChanged();
    }

    private void addCursors(int size, LinearLayout parent){
        // One LayoutParams object is filled in and given to every dot. The raw 8-pixel size here
        // is replaced just below by 8 dp, with 4 dp margins on each side.
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(8,8);
        parent.removeAllViews();
        cursors.clear();
        for(int i=0;i<size;i++){
            ImageView cursor = new ImageView(getContext());
            cursor.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            params.width = DisplayUtil.dip2px(8);
            params.height = DisplayUtil.dip2px(8);
            params.leftMargin = DisplayUtil.dip2px(4);
            params.rightMargin = DisplayUtil.dip2px(4);
            cursor.setLayoutParams(params);
            cursor.setImageResource(R.drawable.selector_banner_pointer);
            // Dot 0 starts selected because setAd opens on a page that maps to ad 0.
            if(i == 0)
                cursor.setSelected(true);
            else
                cursor.setSelected(false);
            cursors.add(cursor);
            parent.addView(cursor);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The handler is built here on the UI thread, so its messages run there and setCurrentItem
        // is called only from that thread, never from the background loop.
        mHandler = new AnimatedHandler(this);
        runningStatus = true;
        // If the view is reattached while the old thread is still sleeping, that thread carries on
        // and sends to the new handler when it next wakes, because runningStatus is true again.
        if(mAnimatedThread==null||!mAnimatedThread.isAlive()) {
            mAnimatedThread = new Thread(new AnimatedRunnable(this));
            mAnimatedThread.start();
        }
    }

    // auto-scroll loop: asks the handler to advance a page every 5 seconds while attached
    private void justRun() {
        while(runningStatus) {
            try {
                // An interrupt only cuts the sleep short; the loop keeps going while runningStatus
                // holds.
                Thread.sleep(5000);
                // The field is copied to a local so the null check and the send use the same
                // handler even if a detach clears the field in between.
                AnimatedHandler handler = mHandler;
                if(handler!=null) {
                    handler.sendEmptyMessage(0);
                }else {
                    break;
                }

            } catch (InterruptedException e) {
            }
        }
    }

    private static class AdAdapter extends PagerAdapter{

        private static class ViewHolder {
            public ImageView content;
        }
        private LinkedList<View> mViewCache = null;
        private List<OperAd> ad = new ArrayList<>();
        private WeakReference<BaseActivity> activity;

        public AdAdapter(BaseActivity activity,OperAd[] ad)
        {
            if(ad != null) {
                this.ad = Arrays.asList(ad);
            }
            this.activity = new WeakReference<>(activity);
            mViewCache = new LinkedList<View>();
        }

        @Override
        public int getCount() {
            // A single ad gives one page, so nothing can be swiped. Otherwise Integer.MAX_VALUE
            // pages make the banner look endless in both directions.
            return ad == null || ad.size()==1 ? 1 : Integer.MAX_VALUE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {

            View contentView=null;
            ViewHolder holder = null;

            // Views handed back by destroyItem are reused first. A reused view has its bitmap and
            // click listener cleared, so the previous ad's image and action don't show while Glide
            // loads the new one.
            if (mViewCache.size() == 0) {
                contentView = LayoutInflater.from(container.getContext())
                        .inflate(R.layout.item_ad_imageview, container,false);
                holder = new ViewHolder();
                holder.content = (ImageView) contentView.findViewById(R.id.ad_view);

                contentView.setTag(holder);

            } else {
                contentView = mViewCache.removeFirst();
                holder = (ViewHolder) contentView.getTag();
                holder.content.setImageBitmap(null);
                holder.content.setOnClickListener(null);
            }
            // Example with 4 ads: page 249 maps to ad 249 % 4 = 1.
            final int pos = position % ad.size();
            if(ad.get(pos) != null){
                Glide.with(activity.get())
                        .load(ad.get(pos).getMediaurl())
                        .fitCenter()
                        .into(holder.content);
                // Redirect types 1, 2, 5 and 3 open a web page, a timeline detail, a party detail
                // and a tag page. Any other type gets no click listener. Each click first logs an
                // EXPLORE_BANNER event with the ad index and the redirect key.
                if(ad.get(pos).getRedirectType()==1){
                    holder.content.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The activity is held weakly; if it has been collected, the click
                            // does nothing.
                            if(activity.get()!=null) {
                                HashMap<String,String> pe = new HashMap<String,String>();
                                pe.put("pos",String.valueOf(pos));
                                pe.put("link",ad.get(pos).getRedirectKey());
                                pe.put("mediaUrl",ad.get(pos).getMediaurl());
                                AnalyseUtil.onEvent(activity.get(), "EXPLORE_BANNER", pe);
                                WebBrowserActivity.startActivity(activity.get(), ad.get(pos).getRedirectKey(), "", ad.get(pos).getMediaurl());
                            }
                        }
                    });
                }else if(ad.get(pos).getRedirectType()==2){
                    holder.content.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(activity.get()!=null) {
                                HashMap<String,String> pe = new HashMap<String,String>();
                                pe.put("pos",String.valueOf(pos));
                                pe.put("link",ad.get(pos).getRedirectKey());
                                AnalyseUtil.onEvent(activity.get(), "EXPLORE_BANNER", pe);
                                TimelineDetailActivity.startActivity(activity.get(), ad.get(pos).getRedirectKey(), 0);
                            }
                        }
                    });
                }else if(ad.get(pos).getRedirectType()==5){
                    holder.content.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(activity.get()!=null) {
                                HashMap<String,String> pe = new HashMap<String,String>();
                                pe.put("pos",String.valueOf(pos));
                                pe.put("link",ad.get(pos).getRedirectKey());
                                AnalyseUtil.onEvent(activity.get(), "EXPLORE_BANNER", pe);
                                Bundle bundle=new Bundle();
                                bundle.putString("KEY_PARTY_ID", ad.get(pos).getRedirectKey());
                                activity.get().startActivity(HiPartyDetailActivity.class, bundle);
                            }
                        }
                    });
                }else if(ad.get(pos).getRedirectType()==3){
                    holder.content.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(activity.get()!=null) {
                                HashMap<String,String> pe = new HashMap<String,String>();
                                pe.put("pos",String.valueOf(pos));
                                pe.put("link",ad.get(pos).getRedirectKey());
                                AnalyseUtil.onEvent(activity.get(), "EXPLORE_BANNER", pe);
                                Bundle bundle=new Bundle();
                                bundle.putString("tag",ad.get(pos).getRedirectKey());
                                bundle.putString("KEY_COVER_URL",ad.get(pos).getMediaurl());
                                activity.get().startActivity(TagActivity.class, bundle);
                            }
                        }
                    });
                }

            }

            container.addView(contentView);

            return contentView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            View contentView = (View) object;
            container.removeView(contentView);

            // The removed view goes to the back of the cache, and instantiateItem takes views from
            // the front.
            mViewCache.add(contentView);

        }

        public void clearCache() {
            mViewCache.clear();
        }

    }

    private static class AnimatedHandler extends Handler {

        private WeakReference<AdViewPagerHeader> weakReference;

        public AnimatedHandler(AdViewPagerHeader view) {
            weakReference = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The tick is skipped if the header has been collected or setAd has not yet installed
            // an adapter.
            if(weakReference!=null && weakReference.get()!= null && weakReference.get().adAdapter!=null) {
                int count = weakReference.get().adAdapter.getCount();
                // With several ads this is simply the current page plus one. With one ad the count
                // is 1, so (0 + 1) % 1 = 0 and the banner stays where it is.
                int newPosition = (weakReference.get().getCurrentItem() + 1)%count;
                weakReference.get().setCurrentItem(newPosition, true);
            }
        }
    }

    private static class AnimatedRunnable implements Runnable {

        private WeakReference<AdViewPagerHeader> weakReference;

        public AnimatedRunnable(AdViewPagerHeader view) {
            weakReference = new WeakReference<>(view);
        }

        @Override
        public void run() {
            // If the header is already gone when the thread starts, the thread ends at once.
            if(weakReference!=null && weakReference.get()!= null) {
                weakReference.get().justRun();
            }
        }
    }

    /**
     * The page leaving to the left moves normally at full size. The page coming in from the right
     * is held in place, faded and scaled down, so it seems to rise from behind.
     */
    public static class DepthPageTransformer implements ViewPager.PageTransformer {

        @Override
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();

            // position is the page's offset from the centre in page widths; below -1 or above 1
            // the page is off screen, so it is hidden.
            if (position < -1) {
                view.setAlpha(0);
            } else if (position <= 0) {
                view.setAlpha(1);
                view.setTranslationX(0);
                view.setScaleX(1);
                view.setScaleY(1);

            } else if (position <= 1) {
                view.setAlpha(1 - position);
                // Example at position 0.5: alpha is 0.5, translationX of -0.5 times the width
                // cancels the normal slide so the page stays centred, and the scale is 0.75 + 0.25
                // * 0.5 = 0.875. At 1 the page is invisible at 0.75 scale; at 0 it is at full
                // size.
                view.setTranslationX(pageWidth * -position);
                float scaleFactor = 0.75f + 0.25f * (1 - Math.abs(position));
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);
            } else {
                view.setAlpha(0);
            }
        }
    }
}
