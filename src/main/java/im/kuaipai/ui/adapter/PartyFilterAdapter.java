/*
 * Backs a list of party filters with a single selection. addList keeps only online filters whose
 * every property type lies in 0..7 and wraps each in an InnerPartyFilter that also holds a
 * thumbnail and a checked flag. Binding shows the filter's remote preview image if it has one,
 * else the cached thumbnail, else renders one on a background thread by applying the filter to the
 * bitmap given to setSourceBitmap. mPreChkIndex records the checked item; a tap calls check, which
 * moves the mark and rebinds both rows, and then the OnItemCheckedListener. clearList recycles the
 * thumbnails and resets the selection.
 */
package im.kuaipai.ui.adapter;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belvinor.flying.basic.AsyncTask;
import com.belvinor.flying.bitmap.tool.BitmapTool;
import com.belvinor.flying.log.Logger;
import com.belvinor.live.top.dto.sticker.Filter;
import com.belvinor.live.top.dto.sticker.FilterProperty;

import im.kuaipai.R;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.commons.utils.ClickUtil;
import im.kuaipai.ui.views.superrecyclerview.GcRecyclerViewAdapter;
import im.kuaipai.util.FilterUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PartyFilterAdapter extends GcRecyclerViewAdapter<RecyclerView.ViewHolder> {

    private static final Logger logger = Logger.getInstance(PartyFilterAdapter.class.getSimpleName());

    private List<InnerPartyFilter> mDataList = new ArrayList<>();

    /**
     * Index of the checked item, or -1 for none; check and clearList keep it in step with the
     * InnerPartyFilter flags.
     */
    private int mPreChkIndex = -1;

    private OnItemCheckedListener mOnItemCheckedListener;

    private BaseActivity mBaseActivity;

    /**
     * Held weakly, so the adapter does not keep the source alive; once it is collected or
     * recycled, background renders yield null and previews stay blank.
     */
    private WeakReference<Bitmap> mSource;

    public PartyFilterAdapter(BaseActivity baseActivity) {
        mBaseActivity = baseActivity;
        // getItemId returns positions, and these methods only ever append to the list or clear it
        // whole.
        setHasStableIds(true);
    }

    /**
     * list must not be null. Example: with 3 items present, passing 4 filters where one is null
     * and one has a property of type 9 adds two, then notifyItemRangeInserted(3, 2). A filter with
     * an empty property list passes.
     */
    public void addList(List<Filter> list) {
        int oldListSize = getItemCount();
        for (final Filter f : list) {
            if (null != f && f.getIsOnline() != 0 && f.getPropertys() != null) {
                // skip filters containing an unsupported filter type
                boolean needAdd = true;
                for (FilterProperty fp : f.getPropertys()) {
                    if (fp.getFilterType() < 0 || fp.getFilterType() > 7) {
                        logger.d("Filter:" + f.getTitle() + "has " + fp.getFilterType());
                        needAdd = false;
                        break;
                    }
                }
                if (needAdd)
                    mDataList.add(new InnerPartyFilter(f));
            }
        }
        // Announces only the appended range; when nothing passes, the count is 0.
        notifyItemRangeInserted(oldListSize, mDataList.size() - oldListSize);
    }

    public void clearList() {
        int oldListSize = mDataList.size();
        // Only thumbnails rendered by this adapter are recycled; images loaded by Glide are not
        // held in InnerPartyFilter.
        if (oldListSize > 0) {
            for (InnerPartyFilter innerPartyFilter : mDataList) {
                if (null != innerPartyFilter) {
                    BitmapTool.recycle(innerPartyFilter.getThumbnail());
                }
            }
        }
        mDataList.clear();
        // The selection is reset so that a later check does not index into the emptied list.
        mPreChkIndex = -1;
        notifyItemRangeRemoved(0, oldListSize);
    }

    @Override
    public int getItemCount() {
        return mDataList != null ? mDataList.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_party_filter, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ViewHolder) {
            final InnerPartyFilter innerPartyFilter = mDataList.get(position);
            if (null != innerPartyFilter) {
                final Filter partyFilter = innerPartyFilter.getPartyFilter();
                if (partyFilter != null) {
                    ((ViewHolder) holder).mFilterPreview.setImageResource(0);
                    ((ViewHolder) holder).mFilterName.setText(partyFilter.getTitle());

                    // A remote showImg takes priority over any thumbnail; the preview was cleared
                    // just above, so a recycled holder shows nothing until Glide delivers.
                    if (!TextUtils.isEmpty(partyFilter.getShowImg())) {
                        Glide.with(mBaseActivity).load(partyFilter.getShowImg()).asBitmap().into(((ViewHolder) holder).mFilterPreview);
                    } else {
                        // A recycled Bitmap cannot be drawn, so it counts as missing and a new one
                        // is rendered.
                        if (null != innerPartyFilter.getThumbnail() && !innerPartyFilter.getThumbnail().isRecycled()) {
                            ((ViewHolder) holder).mFilterPreview.setImageBitmap(innerPartyFilter.getThumbnail());
                        } else {
                            // render the thumbnail by applying the filter to the source bitmap
                            new AsyncTask<Void, Void, Bitmap>() {
                                @Override
                                protected Bitmap doInBackground(Void... params) {
                                    // Runs off the main thread and returns null when there is no
                                    // usable source, so no thumbnail is cached and a later bind
                                    // tries again.
                                    Bitmap bitmap = null;
                                    if (mSource != null && mSource.get() != null && !mSource.get().isRecycled()) {
                                        long start = System.currentTimeMillis();
                                        bitmap = FilterUtil.getInstance().applyPartyFilter(mBaseActivity, mSource.get(), partyFilter, 1);
                                        long end = System.currentTimeMillis();
                                        logger.d("applyPartyFilter: " + (end - start));
                                    }
                                    return bitmap;
                                }

                                @Override
                                protected void onPostExecute(Bitmap bitmap) {
                                    // The thumbnail is cached on the item even if the row has
                                    // moved on, but it is drawn only when the holder is still
                                    // bound to this same item; getAdapterPosition gives -1 for an
                                    // unbound holder, which the bounds check rejects.
                                    if (null != bitmap && !bitmap.isRecycled()) {
                                        innerPartyFilter.setThumbnail(bitmap);
                                        int boundPos = holder.getAdapterPosition();
                                        if (boundPos >= 0 && boundPos < mDataList.size() && mDataList.get(boundPos) == innerPartyFilter) {
                                            ((ViewHolder) holder).mFilterPreview.setImageBitmap(bitmap);
                                        }
                                    }
                                }
                            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }

                    ((ViewHolder) holder).mFilterName.setTextColor(Color.WHITE);
                    ((ViewHolder) holder).mItemLayout.setOnClickListener(ClickUtil.onClickListenerWrap(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // position is the one captured at bind time. Tapping the
                            // already-checked item does nothing; otherwise check moves the mark
                            // and the listener is told.
                            if (mPreChkIndex != position) {
                                check(position);
                                if (null != mOnItemCheckedListener) {
                                    mOnItemCheckedListener.onItemChecked(holder, position);
                                }
                            }
                        }
                    }));

                    ((ViewHolder) holder).check(innerPartyFilter.isChecked());
                }
            }
        }
    }

    /**
     * Scans for the first checked item and returns its filter, or null when none is checked.
     */
    public Filter getCheckedFilter() {
        if (mDataList != null) {
            for (InnerPartyFilter f : mDataList) {
                if (null != f && f.isChecked()) {
                    return f.getPartyFilter();
                }
            }
        }
        return null;
    }

    /**
     * Returns null rather than false for an out-of-range index, so unboxing the result directly
     * can throw.
     */
    public Boolean isChecked(int index) {
        if (mDataList != null && index >= 0 && index < mDataList.size()) {
            return mDataList.get(index).isChecked();
        }

        return null;
    }

    /**
     * Out-of-range indexes are ignored. The previous item is unchecked and rebound first. Example:
     * with mPreChkIndex 2, check(5) rebinds rows 2 and 5 and sets mPreChkIndex to 5. Checking the
     * current index unchecks it and then checks it again.
     */
    public void check(int index) {
        if (mDataList != null && index >= 0 && index < mDataList.size()) {
            if (mPreChkIndex != -1) {
                mDataList.get(mPreChkIndex).check(false);
                notifyItemChanged(mPreChkIndex);
            }
            mDataList.get(index).check(true);
            notifyItemChanged(index);
            mPreChkIndex = index;
        }
    }

    public int getCheckedFilterIndex() {
        return mPreChkIndex;
    }

    /**
     * Returns null for an empty list, a bad index or a null entry, instead of throwing.
     */
    public Filter getFilterAt(int index) {
        return mDataList != null && mDataList.size() != 0 && index >= 0 && index < mDataList.size() && null != mDataList.get(index) ?
                mDataList.get(index).getPartyFilter() : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setSourceBitmap(Bitmap source) {
        mSource = new WeakReference<>(source);
    }

    private static class ViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout mItemLayout;
        public ImageView mFilterPreview;
        public TextView mFilterName;
        public RelativeLayout mBorder;
        private boolean mIsChecked = false;

        public ViewHolder(View itemView) {
            super(itemView);
            mItemLayout = (RelativeLayout) itemView.findViewById(R.id.item_layout);
            mFilterPreview = (ImageView) itemView.findViewById(R.id.party_filter_preview);
            mFilterName = (TextView) itemView.findViewById(R.id.party_filter_name);
            mBorder = (RelativeLayout) itemView.findViewById(R.id.party_filter_border);
        }

        /**
         * Sets only the visual state: white name with the checked border, or light gray name with
         * the unchecked border. Binding calls this after setting white text, so it decides the
         * final colour.
         */
        public void check(boolean isChk) {
            mIsChecked = isChk;
            if (mIsChecked) {
                mFilterName.setTextColor(Color.WHITE);
                mBorder.setBackgroundResource(R.drawable.shape_party_filter_item_checked);
            } else {
                mFilterName.setTextColor(Color.LTGRAY);
                mBorder.setBackgroundResource(R.drawable.shape_party_filter_item_unchecked);
            }
        }

        public boolean isChecked() {
            return mIsChecked;
        }
    }

    public void setOnItemCheckedListener(OnItemCheckedListener l) {
        mOnItemCheckedListener = l;
    }

    /**
     * Called after check has moved the selection, with the tapped holder and its bind-time
     * position.
     */
    public interface OnItemCheckedListener {
        void onItemChecked(RecyclerView.ViewHolder holder, int position);
    }

    /**
     * Pairs a Filter with state the adapter owns: the rendered thumbnail, which clearList
     * recycles, and the checked flag that binding copies to ViewHolder.check.
     */
    private class InnerPartyFilter {
        private Filter mPartyFilter;
        private Bitmap mThumbnail;
        private boolean mIsChecked = false;

        public InnerPartyFilter(Filter partyFilter) {
            mPartyFilter = partyFilter;
        }

        public Filter getPartyFilter() {
            return mPartyFilter;
        }

        public Bitmap getThumbnail() {
            return mThumbnail;
        }

        public void setThumbnail(Bitmap thumbnail) {
            mThumbnail = thumbnail;
        }

        public boolean isChecked() {
            return mIsChecked;
        }

        public void check(boolean isChk) {
            this.mIsChecked = isChk;
        }
    }
}
