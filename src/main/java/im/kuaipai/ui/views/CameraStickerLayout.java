package im.kuaipai.ui.views;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belvinor.flying.log.Logger;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;

import im.kuaipai.R;
import im.kuaipai.app.config.StickerNotice;
import im.kuaipai.commons.utils.ClickListeners;
import im.kuaipai.core.StickerApi;
import im.kuaipai.ui.adapter.StickerListAdapter;
import im.kuaipai.ui.adapter.StickerPackageAdapter;

/**
 * Horizontal sticker strip with a header view. In package mode the header offers more downloads
 * and the list shows packages. Otherwise the header is a back button and the list shows the
 * stickers.
 */
public class CameraStickerLayout extends FrameLayout {
    private static final Logger log = Logger.getInstance(CameraStickerLayout.class.getName());
    
    private UltimateRecyclerView stickerRecyclerView;
    StickerListAdapter stickerAdapter;
    // sticker package adapter
    StickerPackageAdapter packageAdapter;
    private StickerPreviewView stickerPreviewView;
    
    /**
     * Paging cursor passed to the sticker API. It starts at -1 and initData() resets it to -1.
     */
    long timeStamp = -1;


    public CameraStickerLayout(Context context) {
        this(context, null);
    }

    public CameraStickerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraStickerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        inflate(context, R.layout.widget_camera_sticker_layout, this);
        initViews();
    }
    
    private void initViews() {
        stickerRecyclerView = (UltimateRecyclerView) findViewById(R.id.camera_sticker_layout);
        LinearLayoutManager stickerLayoutManager = new LinearLayoutManager(getContext());
        stickerLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        stickerRecyclerView.setLayoutManager(stickerLayoutManager);
        stickerRecyclerView.setHasFixedSize(true);
        stickerRecyclerView.setItemAnimator(null);
        stickerAdapter = new StickerListAdapter(getContext());
        packageAdapter = new StickerPackageAdapter(getContext());
        // An empty layout serves as the package list's load-more footer.
        packageAdapter.setCustomLoadMoreView(new RelativeLayout(getContext()));
        packageAdapter.setOnPackageClickListener(new PackageClickListener(this));
        stickerRecyclerView.setAdapter(packageAdapter);

        stickerPreviewView = (StickerPreviewView) findViewById(R.id.sticker_header);
        stickerPreviewView.setText(getResources().getString(R.string.download_more_sticker));
        stickerPreviewView.getImageView().setImageResource(R.drawable.download_more_icon);
        stickerPreviewView.getImageView().setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        stickerPreviewView.setBackgroundColor(getResources().getColor(R.color.base_blue));
        // The header starts in package mode, matching the package adapter set above.
        stickerPreviewView.setOnClickListener(ClickListeners.onClickListenerWrap(new Handler(), new PreviewClickListener(this)));

        stickerRecyclerView.enableLoadmore();
        stickerRecyclerView.setOnLoadMoreListener(new LoadMoreListener(this));
    }
    
    /**
     * Restarts loading from the initial cursor, as at construction.
     */
    public void initData() {
        timeStamp = -1;
        loadStickers();
    }

    // 加载贴图包
    final void loadStickers() {
        log.d("[loadList]mTimeStamp=" + timeStamp);
        // Requests 20 packages per page.
        StickerApi.getInstance().getPersonalStickerPackages(timeStamp, 20, new PackagesCallback(this));
    }
    
    final void setStickerHeader(boolean packageMode) {
        if(packageMode) {
            stickerPreviewView.setText(getResources().getString(R.string.download_more_sticker));
            stickerPreviewView.getImageView().setImageResource(R.drawable.download_more_icon);
            stickerPreviewView.setOnClickListener(new StickerHeaderClickListener(this));

            stickerRecyclerView.setAdapter(packageAdapter);
        } else {
            stickerPreviewView.getImageView().setImageResource(R.drawable.filter_back_icon);
            stickerPreviewView.setText("");
            stickerPreviewView.setOnClickListener(new BackClickListener(this));

            stickerRecyclerView.setAdapter(stickerAdapter);
        }

        // This must run after the adapter swap, because checkNewSticker() reads the current
        // adapter.
        checkNewSticker();
    }
    
    /**
     * The listener goes to the sticker adapter only, so it fires only while stickers, not
     * packages, are shown.
     */
    public void setOnItemClickListener(StickerListAdapter.OnItemClickListener  onItemClickListener) {
        stickerAdapter.setOnItemClickListener(onItemClickListener);
    }
    
    public void checkNewSticker() {
        // The new badge shows only in package mode, and only when StickerNotice reports new
        // stickers.
        if(StickerNotice.hasNewSticker() && (stickerRecyclerView.getAdapter() instanceof StickerPackageAdapter)) {
            stickerPreviewView.showNew();
        } else {
            stickerPreviewView.hideNew();
        }
    }
}
