/*
 * Shows a horizontal strip of mask stickers fetched through IStickerQuery. When one is picked, a
 * background AsyncTask composites it over the frames of the GIF view and shows the result in the
 * mask view. A pick goes through the adapter's option listener, which leaves that holder as the
 * only checked bound item and queues a MaskApplyTask on the serial executor. setMaskAlpha reruns
 * the same task for the checked sticker with a new alpha. setGifView must be called before any
 * task runs, because onPreExecute reads the frames from it; without setMaskView a pick changes the
 * selection but nothing is drawn.
 */
package im.kuaipai.ui.views.gifeditlayout;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.belvinor.flying.bitmap.tool.BitmapTool;
import com.belvinor.flying.top.android.TopCallback;
import com.belvinor.live.top.dto.sticker.Sticker;
import com.belvinor.live.top.rpc.IStickerQuery;

import im.kuaipai.R;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.commons.utils.AnalyseUtil;
import im.kuaipai.commons.utils.ContextUtil;
import im.kuaipai.ui.adapter.GifProcessMaskAdapter;
import im.kuaipai.ui.dialog.LoadingDialog;
import im.kuaipai.ui.views.GifBiuProView;
import im.kuaipai.ui.views.superrecyclerview.SuperRecyclerView;
import im.kuaipai.util.BitmapUtils;
import im.kuaipai.util.MaskUtil;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

public class GifEditMaskLayout extends RelativeLayout {

    private SuperRecyclerView mengbanLayout;

    private GifBiuProView mGifView;

    private GifBiuProView mengbanView;

    /**
     * Held weakly so this view does not keep the activity alive.
     */
    private WeakReference<BaseActivity> mBaseActivity;

    private GifProcessMaskAdapter mMaskAdapter;

    /**
     * Set from outside, but never installed on the adapter; it is told of a pick only after
     * MaskApplyTask has finished drawing that mask.
     */
    private GifProcessMaskAdapter.OnOptionListener mOnOptionListener;

    /* 点击蒙版的事件 */
    private View.OnClickListener mOnMaskItemClickListener;

    /* 恢复可点击性 */
    private Runnable mOnReturnClickableListener;

    /* 设置蒙版的透明度 */
    private int mAlpha = 255;


    public GifEditMaskLayout(Context context) {
        this(context, null);
    }

    public GifEditMaskLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GifEditMaskLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The layout is inflated into this view first, because initView must find the recycler
        // before initData configures it.
        View view = inflate(context, R.layout.widget_gif_mask_layout, this);
        initView(view);
        initData();
    }

    private void initView(View view) {
        mengbanLayout = (SuperRecyclerView) view.findViewById(R.id.gml_mengban_layout);
    }

    private void initData() {
        mMaskAdapter = new GifProcessMaskAdapter(getContext());
        // At construction these two fields are still null, so the setters further down push later
        // values straight to the adapter.
        mMaskAdapter.setOnMaskItemClickListener(mOnMaskItemClickListener);
        mMaskAdapter.setOnReturnClickableListener(mOnReturnClickableListener);
        mMaskAdapter.setOnOptionListener(new GifProcessMaskAdapter.OnOptionListener() {
            @Override
            public void onChanged(boolean isChecked, GifProcessMaskAdapter.GifProcessMaskItemHolder vh) {

                // Only holders that are currently bound can be found by position;
                // findViewHolderForAdapterPosition gives null for the rest, so items scrolled out
                // of view are not unchecked here.
                RecyclerView rview =
                    mengbanLayout.getRecyclerView();
                if (rview != null) {
                    final int itemCount = mMaskAdapter.getItemCount();
                    for (int i = 0; i < itemCount; i++) {
                        RecyclerView.ViewHolder viewHolder =
                            rview.findViewHolderForAdapterPosition(i);
                        if (viewHolder != null && viewHolder instanceof GifProcessMaskAdapter.GifProcessMaskItemHolder) {
                            ((GifProcessMaskAdapter.GifProcessMaskItemHolder) viewHolder).setIsChecked(false);
                        }
                    }
                } else {
                    // Without a recycler the new item is not checked either, and no mask is
                    // applied.
                    return;
                }


                vh.setIsChecked(true);
                // GIF没有蒙版
                if (mengbanView == null) {
                    return;
                }

                if (!TextUtils.isEmpty(vh.getUrl())) {
                    Sticker sticker = vh.getSticker();
                    if (sticker != null) {
                        // One at a time, in order, so the newest selection is the last drawn.
                        new MaskApplyTask(vh).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,
                            sticker);
                    }
                }
            }

        });
        LinearLayoutManager llm = new LinearLayoutManager(this.getContext());
        llm.setOrientation(LinearLayoutManager.HORIZONTAL);
        mengbanLayout.setLayoutManager(llm);
        mengbanLayout.setAdapter(mMaskAdapter);
        // A non-empty result replaces the adapter's contents; a null or empty result, or a failed
        // query, leaves the current list as it is.
        IStickerQuery.get_mengbans(true, new TopCallback<Sticker[]>() {

            @Override
            public void onSuccess(Sticker[] result) {
                if (result != null && result.length > 0) {
                    mMaskAdapter.clearData();
                    mMaskAdapter.addData(Arrays.asList(result));
                }
            }

            @Override
            public void onFailed(int code, String msg) {
            }
        });
    }

    /**
     * Returns null when no bound item is checked.
     */
    public Sticker getSelectedMask() {
        GifProcessMaskAdapter.GifProcessMaskItemHolder holder = getSelectedMaskItem();

        if (holder != null) {
            return  holder.getSticker();
        } else {
            return null;
        }
    }

    /**
     * 获取当前选中的mask
     */
    public GifProcessMaskAdapter.GifProcessMaskItemHolder getSelectedMaskItem() {
        // Scans positions in order and returns the first bound holder marked checked, so a checked
        // item that has scrolled out of view is not found and the result is null.
        if (mengbanLayout != null && mMaskAdapter != null) {
            final int count = mMaskAdapter.getItemCount();
            RecyclerView rv = mengbanLayout.getRecyclerView();
            if (rv == null) {
                return null;
            }
            for (int i = 0; i < count; i ++) {
                RecyclerView.ViewHolder vh = rv.findViewHolderForAdapterPosition(i);
                if (vh instanceof GifProcessMaskAdapter.GifProcessMaskItemHolder) {
                    GifProcessMaskAdapter.GifProcessMaskItemHolder holder =
                        (GifProcessMaskAdapter.GifProcessMaskItemHolder) vh;
                    if (holder.getIsChecked()) {
                        return holder;
                    }
                }
            }
        }

        return null;
    }

    public void setMaskView(GifBiuProView gifBiuProView) {
        mengbanView = gifBiuProView;
    }

    public void setGifView(GifBiuProView gifBiuProView) {
        mGifView = gifBiuProView;
    }

    public void clear() {
        if (mMaskAdapter != null) {
            mMaskAdapter.clearData();
        }
    }

    /**
     * Unlike initData, this merges the result through addDiffData instead of clearing first;
     * empty, null and failed results are ignored.
     */
    public void refresh() {
        IStickerQuery.get_mengbans(true, new TopCallback<Sticker[]>() {

            @Override
            public void onSuccess(Sticker[] result) {
                if (result != null && result.length > 0) {
                    if (mMaskAdapter != null) {
                        mMaskAdapter.addDiffData(Arrays.asList(result));
                    }

                }
            }

            @Override
            public void onFailed(int code, String msg) {
            }
        });
    }

    public void setOnOptionListener(GifProcessMaskAdapter.OnOptionListener onOptionListener) {
        mOnOptionListener = onOptionListener;
    }

    public void setOnMaskItemClickListener(View.OnClickListener onClickListener) {
        mOnMaskItemClickListener = onClickListener;
        // 适配器在构造时已创建，需同步更新
        if (mMaskAdapter != null) {
            mMaskAdapter.setOnMaskItemClickListener(onClickListener);
        }
    }

    public void setOnReturnClickableListener(Runnable onReturnClickableListener) {
        mOnReturnClickableListener = onReturnClickableListener;
        if (mMaskAdapter != null) {
            mMaskAdapter.setOnReturnClickableListener(onReturnClickableListener);
        }
    }

    public void setMaskAlpha(int alpha) {
        // Values outside 0..255 are dropped. The new alpha is also not stored when no mask is
        // checked, so mAlpha changes only when there is a mask to redraw with it.
        if (alpha < 0 || alpha > 255) {
            return;
        }
        Sticker sticker = getSelectedMask();
        if (sticker == null) {
            return;
        }
        mAlpha = alpha;
        // The serial executor runs alpha changes in call order, so the last call's output is the
        // last one drawn.
        new MaskApplyTask(getSelectedMaskItem()).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, sticker);
    }

    public void setBaseActivity(BaseActivity baseActivity) {
        mBaseActivity = new WeakReference<BaseActivity>(baseActivity);
    }

    /**
     * Loads the sticker image, fits its stacked frames to the source frame count, composites it
     * over the stacked source frames, and on the UI thread puts the result into the mask view. The
     * loading dialog opened in onPreExecute is closed on every path in onPostExecute.
     */
    private class MaskApplyTask extends AsyncTask<Sticker, Void, Bitmap> {

        /**
         * Weak, so a queued task does not keep a recycled holder alive; the outer listener is
         * skipped if it has gone.
         */
        private WeakReference<GifProcessMaskAdapter.GifProcessMaskItemHolder> mViewHolder;

        private Sticker mSticker;

        /**
         * Only a default; onPreExecute overwrites it with the GIF view's size.
         */
        private int mSrcFrames = 1; // 源图像的帧数

        private Bitmap mSrcBitmap;

        private List<Bitmap> mBitmaps;

        private Context mContext;

        public MaskApplyTask(GifProcessMaskAdapter.GifProcessMaskItemHolder viewHolder) {
            mViewHolder = new WeakReference<GifProcessMaskAdapter.GifProcessMaskItemHolder>(viewHolder);
        }

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the UI thread, so the GIF view's bitmaps and frame count are
            // read here, before the background step needs them.
            LoadingDialog.startLoading(getContext(), R.string.processing);

            mSrcBitmap = mGifView.getSrcBitmap();

            mBitmaps = mGifView.getBitmapList();
            mContext = getContext();
            mSrcFrames = mGifView.getSize();
        }

        @Override
        protected Bitmap doInBackground(Sticker... params) {

            // Stored in a field so that onPostExecute can read the sticker's size and id.
            mSticker = params[0];

            Bitmap bitmap = null;
            if (mSticker != null) {

                Bitmap maskBitmap = null;
                try {
                    // get() blocks until the image has loaded, which is allowed because this runs
                    // off the UI thread. Any exception or out-of-memory error leaves the mask
                    // null, and the task then returns null.
                    maskBitmap = Glide.with(ContextUtil.getAppContext()).load(mSticker.getPicurl()).asBitmap()
                                                                .into(Target.SIZE_ORIGINAL,Target.SIZE_ORIGINAL).get();
                } catch (OutOfMemoryError | Exception e) {
                    maskBitmap = null;
                }
                bitmap = null;
                if (maskBitmap != null) {
                    try {
                        maskBitmap = Glide.with(ContextUtil.getAppContext()).load(mSticker.getPicurl()).asBitmap()
                                                                    .into(Target.SIZE_ORIGINAL,Target.SIZE_ORIGINAL).get();
                    } catch (Exception e) {
                    }
                    // Glide may hand the same bitmap to later loads, so a private copy is worked
                    // on and released below.
                    try {
                        // Bitmaps whose config is unknown report null, so ARGB_8888 is used for
                        // the copy in that case.
                        maskBitmap = maskBitmap.copy(maskBitmap.getConfig() != null
                            ? maskBitmap.getConfig() : Bitmap.Config.ARGB_8888, false);
                    } catch (OutOfMemoryError e) {
                        maskBitmap = null;
                    }
                    if (maskBitmap == null) {
                        return null;
                    }

                    /**
                     * 蒙版的帧数和图像帧数不一致时，对蒙版进行调整
                     */
                    if (mSrcFrames < mSticker.getFrames()) {
                        // 切断蒙版的多余空间
                        Bitmap maskBitmap1 =
                            Bitmap.createBitmap(maskBitmap, 0, 0, maskBitmap.getWidth(), maskBitmap.getHeight() * mSrcFrames
                                / mSticker.getFrames());
                        // The crop above kept the top height*src/frames rows, for example 300*2/3
                        // = 200 px of a 3-frame, 300 px mask over 2 source frames. The product is
                        // taken before dividing, and integer division drops any remainder.
                        BitmapTool.recycle(maskBitmap);
                        maskBitmap = maskBitmap1;
                    } else if (mSrcFrames > mSticker.getFrames()) {
                        // 对蒙版进行帧数处理
                        Bitmap maskBitmap2 =
                            Bitmap.createBitmap(maskBitmap.getWidth(), maskBitmap.getHeight() * mSrcFrames
                                / mSticker.getFrames(), maskBitmap.getConfig());
                        // The canvas is height*src/frames tall. Copies of the mask are drawn one
                        // below another from row 0 until the canvas is filled. For example, a 2-frame 200
                        // px mask over 4 source frames gives a 400 px strip.
                        Bitmap maskBitmap1 = BitmapUtils.layeredBitmap(maskBitmap2, maskBitmap, 0, 0);
                        // Each layeredBitmap call yields a new bitmap, so the previous canvas is
                        // recycled after every step. The first two copies are drawn at 0 and at
                        // one mask height, and the loop continues from the third copy.
                        BitmapTool.recycle(maskBitmap2);
                        maskBitmap2 = BitmapUtils.layeredBitmap(maskBitmap1, maskBitmap, 0, maskBitmap.getHeight());
                        BitmapTool.recycle(maskBitmap1);
                        for (int top = maskBitmap.getHeight() * 2; top < maskBitmap2.getHeight(); top += maskBitmap.getHeight()) {
                            maskBitmap1 = BitmapUtils.layeredBitmap(maskBitmap2, maskBitmap, 0, top);
                            BitmapTool.recycle(maskBitmap2);
                            maskBitmap2 = maskBitmap1;
                        }

                        // The single mask has been fully tiled by this point, so it is released
                        // and the tiled strip takes its place.
                        BitmapTool.recycle(maskBitmap);

                        maskBitmap = maskBitmap2;
                    }

                    // 若源图像未传递，则按默认方式拼整图
                    Bitmap srcBitmap = mSrcBitmap;
                    // The fallback stacks the frames at h*i, each using the first frame's size,
                    // for example 4 frames of 100 px make a 400 px strip. If the list is also
                    // empty, srcBitmap stays null and is passed on as it is.
                    if (srcBitmap == null) {
                        if (mBitmaps != null && mBitmaps.size() > 0) {
                            // 创建原图像
                            int w = mBitmaps.get(0).getWidth();
                            int h = mBitmaps.get(0).getHeight();
                            srcBitmap = Bitmap.createBitmap(w, h * mBitmaps.size(), mBitmaps.get(0).getConfig());
                            for (int i = 0; i < mBitmaps.size(); i++) {
                                Bitmap bitmap2 = BitmapUtils.layeredBitmap(srcBitmap, mBitmaps.get(i), 0, h * i);
                                BitmapTool.recycle(srcBitmap);
                                srcBitmap = bitmap2;
                            }
                        }
                    }

                    int[] list = new int[]{0, 16, 32, 48, 64, 80, 96, 112, 128, 144, 160, 176,
                        192, 208, 224, 240, 255};
                    // mAlpha is read at run time, so a task queued by setMaskAlpha uses whatever
                    // value is set when it reaches this line.
                    bitmap =
                        MaskUtil.getMaskedBitmap(mContext, srcBitmap, maskBitmap,
                            mSticker.getOverlayType(), mAlpha);
                }
            }


            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {

            // A null result covers a missing sticker, a failed load and an out-of-memory copy; the
            // dialog is closed here too.
            if (result == null || result.isRecycled()) {
                LoadingDialog.stopLoading();
                return;
            }

            if (mSticker != null) {
                mengbanView.setRatio(mSticker.getWidth(), mSticker.getHeight());
                mengbanView.setSize(mSrcFrames);
                mengbanView.setIsCutEdge(true);
                mengbanView.setImageBitmap(result);
                // The source GIF view is hidden so that only the masked copy in the mask view
                // shows.
                mGifView.setVisibility(View.GONE);
                if (mOnOptionListener != null) {
                    if (mViewHolder != null && mViewHolder.get() != null) {
                        mOnOptionListener.onChanged(true, mViewHolder.get());
                    }
                }
                // The analytics event is logged only after a mask has actually been drawn.
                AnalyseUtil.onEvent(getContext(), "CAMERA_EDIT_MASK_CLICK",
                    mSticker.getStickerId());
            }

            LoadingDialog.stopLoading();


        }

    }
}
