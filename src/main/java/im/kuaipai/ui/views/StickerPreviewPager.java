/*
 * Shows stickers six to a page in a swipeable pager, each page a three-column grid, with a row of
 * dot indicators marking the current page. addStickers appends to the shared sticker list and
 * rebuilds the pages; clearStickers empties the list and resets the pager and dots. The page
 * adapter keeps removed page views in a queue and reuses them, handing each page a fresh grid
 * adapter that reads its six stickers straight from the shared list by offset. The page-change
 * listener keeps the selected dot in step with the visible page.
 */
package im.kuaipai.ui.views;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.belvinor.flying.log.Logger;
import com.belvinor.live.top.dto.sticker.Sticker;

import im.kuaipai.R;
import im.kuaipai.commons.utils.DisplayUtil;
import im.kuaipai.service.KuaipaiService;
import im.kuaipai.util.PhotoUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 贴纸预览视图
 */
public class StickerPreviewPager extends LinearLayout {
    private Logger logger = Logger.getInstance(StickerPreviewPager.class.getSimpleName());
    
    private ViewPager viewPager;

    private StickerPagerAdapter pagerAdapter;

    /**
     * 游标布局
     */
    private LinearLayout cursorLayout;

    private ArrayList<Sticker> stickers = new ArrayList<>();

    /**
     * One dot per page, index-aligned with pager positions; onPageSelected relies on this
     * matching.
     */
    private ArrayList<ImageView> pointers = new ArrayList<>();

    /**
     * Index of the dot currently shown as selected; it must stay a valid index into pointers.
     */
    private int currentPage = 0;

    public StickerPreviewPager(Context context) {
        this(context, null);
    }

    public StickerPreviewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // The bounds check guards against a position arriving when the dots have already been
            // cleared or rebuilt with fewer pages.
            if (position < pointers.size() && position >= 0) {
                pointers.get(currentPage).setSelected(false);
                pointers.get(position).setSelected(true);
                currentPage = position;
            }
        }
    };

    public void clearStickers() {
        currentPage = 0;
        if (pageChangeListener != null) {
            viewPager.removeOnPageChangeListener(pageChangeListener);
        }
        stickers.clear();
        // With the list now empty, refreshPages tears down the dots and adapter and returns before
        // adding new pages.
        refreshPages();
        pointers.clear();
    }

    public void addStickers(List<Sticker> list) {
        stickers.addAll(list);
        refreshPages();
    }

    private void refreshPages() {
        if(pagerAdapter != null) {
            // Dropping the old adapter's cache keeps its page views from being reused after the
            // rebuild.
            pagerAdapter.clearAllView();
            pagerAdapter = null;
        }
        cursorLayout.removeAllViewsInLayout();
        pointers.clear();
        currentPage = 0;
        viewPager.removeAllViewsInLayout();
        if (stickers.size() == 0) {
            return;
        }
        int pageCount=1;
        if (stickers.size() <= 6) {
            pageCount = 1;
        } else {
            // Rounds up to whole pages of six: 13 stickers give 2 full pages plus 1 partial, so 3
            // pages; 12 give exactly 2.
            pageCount = stickers.size() / 6 + (stickers.size() % 6 == 0 ? 0 : 1);
        }
        addPointers(pageCount);
        viewPager.addOnPageChangeListener(pageChangeListener);
        pagerAdapter = new StickerPagerAdapter(pageCount);
        viewPager.setAdapter(pagerAdapter);
        // The support ViewPager raises limits below 1 to 1, so one page on each side of the
        // current one is still kept alive.
        viewPager.setOffscreenPageLimit(0);
    }

    private void initView() {
        setOrientation(LinearLayout.VERTICAL);
        inflate(getContext(), R.layout.widget_sticker_pager, this);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        cursorLayout = (LinearLayout) findViewById(R.id.cursor_layout);
    }

    /**
     * 添加指示点
     */
    private void addPointers(int number) {
        // One params object is shared by every dot; its size is 8 raw pixels while the margins are
        // converted from dp.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(8, 8);
        for (int i = 0; i < number; i++) {
            ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            layoutParams.leftMargin = DisplayUtil.dip2px(4);
            layoutParams.rightMargin = DisplayUtil.dip2px(4);
            imageView.setLayoutParams(layoutParams);
            imageView.setImageResource(R.drawable.selector_view_slider_pointer);
            // The first dot starts selected because refreshPages resets currentPage to 0.
            if (i == 0) {
                imageView.setSelected(true);
            } else {
                imageView.setSelected(false);
            }
            pointers.add(imageView);
            cursorLayout.addView(imageView);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops cached page views so none outlive the detached view.
        if(pagerAdapter != null) {
            pagerAdapter.clearAllView();
            pagerAdapter = null;
        }
    }

    private class StickerPagerAdapter extends PagerAdapter {
        /**
         * Page views removed by destroyItem, reused first-in first-out by instantiateItem.
         */
        private LinkedList<View> cachedViews = null;
        private int pageCount;
        private final int pageMargin = DisplayUtil.dip2px(18);
        
        public StickerPagerAdapter(int pageCount) {
            this.pageCount = pageCount;
            cachedViews = new LinkedList<View>();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view;
            GridHolder holder;
            // A new page is inflated only when the cache is empty; its grid setup is done once and
            // kept on the view through the tag.
            if (cachedViews.size() == 0) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.item_grid_sticker, container, false);
                RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.stickers_grid);
                
                holder = new GridHolder();
                holder.recyclerView = recyclerView;
                GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 3, GridLayoutManager.VERTICAL, false);
                
                holder.recyclerView.setLayoutManager(gridLayoutManager);
                holder.recyclerView.setHasFixedSize(true);
                RecyclerView.ItemAnimator animator = holder.recyclerView.getItemAnimator();
                if (animator instanceof SimpleItemAnimator) {
                    ((SimpleItemAnimator) animator).setSupportsChangeAnimations(true);
                }
                
                view.setTag(holder);
            } else {
                view = cachedViews.removeFirst();
                holder = (GridHolder) view.getTag();
                // The previous grid adapter is detached before the new one is set for the reused
                // page.
                holder.recyclerView.setAdapter(null);
            }

            // Page n shows stickers from index n*6, so page 2 starts at index 12.
            holder.recyclerView.setAdapter(new StickerGridAdapter(position * 6));
            container.addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View removeView = (View) object;
            container.removeView(removeView);
            cachedViews.add(removeView);
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // The page view itself is the key object returned by instantiateItem, so identity
            // comparison is enough.
            return view == o;
        }

        public void clearAllView() {
            cachedViews.clear();
        }
        
        public final class GridHolder {
            public RecyclerView recyclerView;
        }
    }

    class StickerGridAdapter extends RecyclerView.Adapter<StickerGridAdapter.StickerViewHolder> {

        private int firstIndex = 0;
        private RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        private int itemCount;

        public StickerGridAdapter(int index) {
            this.firstIndex = index;
            
            // The last page can be partial: with 13 stickers, the page starting at 12 gets 13 - 12
            // = 1 item; full pages get 6.
            if (firstIndex + 6 > stickers.size()) {
                itemCount = stickers.size() - firstIndex;
            } else {
                itemCount = 6;
            }
        }

        @Override
        public StickerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_grid_store_sticker, parent, false);
            return new StickerViewHolder(view);
        }

        @Override
        public void onBindViewHolder(StickerViewHolder holder, int position) {
            // Skips positions outside the six slots or past the end of the shared list, which can
            // shrink while a grid is still showing.
            if (position < 0 || position > 5 || firstIndex + position >= stickers.size()) {
                return;
            }

            // Frees temporary data held for very large images before the recycled view shows
            // another sticker.
            if (holder.gifView.isSuperLarge()) {
                holder.gifView.recycleTemp();
            }

            Sticker sticker = stickers.get(firstIndex + position);
            holder.gifView.clearStatus();

            // 根据图样品的宽高设置布局宽高
            layoutParams = (RelativeLayout.LayoutParams) holder.gifView.getLayoutParams();
            // Missing dimensions get a 72 dp square, which also keeps the divisions below from
            // dividing by zero.
            if (sticker.getHeight() == 0 || sticker.getWidth() == 0) {
                layoutParams.width = DisplayUtil.dip2px(72);
                layoutParams.height = DisplayUtil.dip2px(72);
                holder.gifView.setLayoutParams(layoutParams);
            } else {
                if (sticker.getWidth() > sticker.getHeight()) {
                    // Fits the sticker in a 72 dp box keeping its aspect ratio: 200 by 100 gives
                    // height 72*100/200 = 36, so 72 by 36 dp; integer division rounds down before
                    // the dp conversion.
                    int height = 72 * (sticker.getHeight()) / sticker.getWidth();
                    layoutParams.width = DisplayUtil.dip2px(72);
                    layoutParams.height = DisplayUtil.dip2px(height);
                    holder.gifView.setLayoutParams(layoutParams);
                } else {
                    int width = 72 * (sticker.getWidth()) / sticker.getHeight();
                    layoutParams.width = DisplayUtil.dip2px(width);
                    layoutParams.height = DisplayUtil.dip2px(72);
                    holder.gifView.setLayoutParams(layoutParams);
                }
            }

            holder.gifView.setRatio(sticker.getWidth(), sticker.getHeight());
            holder.gifView.setSize(sticker.getFrames());
            // Playback runs by itself while the view is attached, also after recycling.
            KuaipaiService.getFlyingBitmap().display(holder.gifView, PhotoUtil.getLittlePic(sticker.getPicurl(), sticker.getWidth(), sticker.getHeight(), sticker.getFrames()));
        }

        @Override
        public int getItemCount() {
            return itemCount;
        }

        class StickerViewHolder extends RecyclerView.ViewHolder {

            GifBiuProView gifView;

            public StickerViewHolder(View view) {
                super(view);
                gifView = (GifBiuProView) view.findViewById(R.id.gif_biu_pro);
            }
        }
    }

}
