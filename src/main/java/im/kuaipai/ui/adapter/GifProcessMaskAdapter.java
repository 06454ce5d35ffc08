/*
 * Shows stickers as selectable mask items in a RecyclerView, each with a topic label and a small
 * preview image loaded through Glide. The adapter owns the sticker list and three callbacks
 * supplied by the caller. On every bind it hands those callbacks to the item holder, which fires
 * them when its root view is clicked. Selection lives only in the holder's mIsChecked flag and is
 * reset to unchecked on each bind, so a highlight is not kept once a row is rebound. Each
 * selection also logs an analytics event with the sticker id.
 */
package im.kuaipai.ui.adapter;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belvinor.flying.top.util.StringUtil;
import com.belvinor.live.top.dto.sticker.Sticker;

import im.kuaipai.R;
import im.kuaipai.commons.utils.AnalyseUtil;
import im.kuaipai.commons.utils.ClickUtil;
import im.kuaipai.util.PhotoUtil;

import java.util.ArrayList;
import java.util.List;

public class GifProcessMaskAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    /**
     * Backing data in display order, so an adapter position equals a list index.
     */
    private List<Sticker> mStickerList;
    /**
     * Outer selection callback; the per-item wrapper built in onBindViewHolder always passes true
     * to it.
     */
    private OnOptionListener mOnOptionListener;
    private View.OnClickListener mOnMaskItemClickListener;
    /**
     * Forwarded to each holder, where it is run by the runnable given to the click wrapper.
     */
    private Runnable mOnReturnClickableListener;

    public GifProcessMaskAdapter(Context context) {
        this.mStickerList = new ArrayList<>();
        this.mContext = context;
    }

    /**
     * Uses a full data-set change instead of a range removal, so every row is redrawn after the
     * list is emptied.
     */
    public void clearData() {
        mStickerList.clear();
        notifyDataSetChanged();
    }

    public void addData(List<Sticker> stickerList) {
        // Read before the add so the notified range starts at the first new row: with 3 stickers
        // held and 2 added, rows 3 and 4 are reported as inserted.
        int start = getItemCount();
        mStickerList.addAll(stickerList);
        notifyItemRangeInserted(start, stickerList.size());
    }


    /**
     * Appends only stickers whose id is not already in the list, then reports the appended block
     * as one inserted range at the old end.
     */
    public void addDiffData(List<Sticker> newStickerList) {
        if (mStickerList == null) {
            mStickerList = new ArrayList<>();
        }
        // On an empty list the whole batch is taken as it is, with no id check, even among the new
        // stickers themselves.
        if (mStickerList.size() == 0) {
            mStickerList.addAll(newStickerList);
            notifyItemRangeInserted(0, newStickerList.size());
        } else {
            int start = mStickerList.size();
            int count = 0;
            // Linear search per new sticker; because appended stickers join mStickerList, a
            // repeated id later in the same batch is skipped too. With ids 1 and 2 held and 2, 3,
            // 3 given, only one 3 is added, count is 1, and one row is notified at position 2.
            for (Sticker newSticker : newStickerList) {
                int i = 0;
                for (; i < mStickerList.size(); i++) {
                    if (mStickerList.get(i).getStickerId() == newSticker.getStickerId()) {
                        break;
                    }
                }
                if (i == mStickerList.size()) {
                    mStickerList.add(newSticker);
                    count++;
                }
            }
            // Nothing is notified when every sticker was already present.
            if (count > 0) {
                notifyItemRangeInserted(start, count);
            }
        }
    }

    @Override
    public int getItemCount() {
        return mStickerList != null ? mStickerList.size() : 0;
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the item view to the parent itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_gif_mask, parent, false);
        return new GifProcessMaskItemHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof GifProcessMaskItemHolder) {

            Sticker sticker = mStickerList.get(position);

            final GifProcessMaskItemHolder item = (GifProcessMaskItemHolder) holder;
            item.init(sticker);
            // Every bind clears the selection, so a recycled holder does not keep the highlight of
            // the sticker it showed before.
            item.setIsChecked(false);

            item.setOnMaskItemClickListener(mOnMaskItemClickListener);
            item.setOnReturnClickableListener(mOnReturnClickableListener);
            // A new wrapper is made per bind so the analytics event reads the sticker now bound to
            // this holder.
            item.setOnOptionListener(new OnOptionListener() {
                @Override
                public void onChanged(boolean isChecked, GifProcessMaskItemHolder vh) {
                    if (mOnOptionListener != null) {
                        // Passes true whatever isChecked is; the holder only calls this when an
                        // item changes from unchecked to checked.
                        mOnOptionListener.onChanged(true, vh);
                    }

                    AnalyseUtil.onEvent(mContext, "CAMERA_EDIT_MASK_CLICK", item.getSticker().getStickerId());
                }
            });


        }
    }


    public void setOnOptionListener(OnOptionListener onOptionListener) {
        this.mOnOptionListener = onOptionListener;
    }

    public void setOnMaskItemClickListener(View.OnClickListener onMaskItemClickListener) {
        this.mOnMaskItemClickListener = onMaskItemClickListener;
    }

    public void setOnReturnClickableListener(Runnable onReturnClickableListener) {
        this.mOnReturnClickableListener = onReturnClickableListener;
    }


    /**
     * Receives the holder whose selection changed, so the receiver can read its sticker or URL.
     */
    public interface OnOptionListener {
        void onChanged(boolean isChecked, GifProcessMaskItemHolder v);
    }


    /**
     * Not static, because init uses the adapter's mContext for Glide.
     */
    public class GifProcessMaskItemHolder extends RecyclerView.ViewHolder {


        private RelativeLayout itemLayout;
        private ImageView    mMaskPreview;
        private TextView     mLabel;
        private boolean      mIsChecked;
        private RelativeLayout rootLayout;
        private Sticker      mSticker;

        private OnOptionListener mOnOption;
        private View.OnClickListener mOnClickListener;
        private Runnable mOnReturnClickableListener;

        public GifProcessMaskItemHolder(View v) {
            super(v);
            initView(v);
        }

        private void initView(View v) {

            mMaskPreview = (ImageView) v.findViewById(R.id.gml_item);
            mLabel       = (TextView)  v.findViewById(R.id.gml_item_label);
            rootLayout   = (RelativeLayout) v.findViewById(R.id.gml_item_root);

            // The click handler is wrapped by ClickUtil together with a new Handler, the value
            // 1000 and a runnable that forwards to mOnReturnClickableListener.
            rootLayout.setOnClickListener(ClickUtil.onClickListenerWrap(new Handler(), 1000, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click on an item that is already checked does nothing. A click on an
                    // unchecked item checks it, restyles it, then calls the option listener before
                    // the plain click listener.
                    if (!mIsChecked) {
                        mIsChecked = !mIsChecked;
                        if (mIsChecked) {
                            checked();
                        } else {
                            unChecked();
                        }
                        if (mOnOption != null) {
                            mOnOption.onChanged(mIsChecked, GifProcessMaskItemHolder.this);
                        }

                        if (mOnClickListener != null) {
                            mOnClickListener.onClick(v);
                        }
                    }
                }
            }, new Runnable() {
                @Override
                public void run() {
                    if (mOnReturnClickableListener != null) {
                        mOnReturnClickableListener.run();
                    }
                }
            }));
            itemLayout = (RelativeLayout)v.findViewById(R.id.gml_item_layout);
        }

        /**
         * Keeps the sticker for getSticker and getUrl; the label falls back to empty text when
         * StringUtil finds the topic empty.
         */
        public void init(Sticker sticker) {

            if (sticker != null) {
                this.mSticker = sticker;
            } else {
                return;
            }

            mLabel.setText( StringUtil.isEmpty(sticker.getTopic())? "" :  sticker.getTopic());
            // Integer.MIN_VALUE for both sides is Glide's SIZE_ORIGINAL, so the preview is decoded
            // at its source size rather than the view's size.
            Glide.with(mContext)
                    .load(PhotoUtil.getLittleFirstPic(sticker.getPicurl()))
                    .override(Integer.MIN_VALUE, Integer.MIN_VALUE)
                    .into(mMaskPreview);
        }

        public String getUrl(){
            // Null until a non-null sticker has been bound.
            return mSticker == null ? null : mSticker.getPicurl();
        }

        public boolean getIsChecked() {
            return mIsChecked;
        }

        /**
         * Sets state and style from outside; unlike a click, it notifies no listener.
         */
        public void setIsChecked(boolean isChecked) {
            this.mIsChecked = isChecked;
            if (mIsChecked) {
                checked();
            } else {
                unChecked();
            }
        }

        public void setOnOptionListener(OnOptionListener onOption) {
            this.mOnOption = onOption;
        }

        public void setOnMaskItemClickListener(View.OnClickListener onClickListener) {
            this.mOnClickListener = onClickListener;
        }

        public void setOnReturnClickableListener(Runnable onReturnClickableListener) {
            this.mOnReturnClickableListener = onReturnClickableListener;
        }

        /**
         * A solid border and a fully opaque label mark the selected item; unChecked uses no border
         * and a half-transparent label.
         */
        private void checked() {
            itemLayout.setBackgroundResource(R.drawable.sticker_edit_view_solid_border);
            mLabel.setAlpha(1.0f);
        }

        private void unChecked() {
            itemLayout.setBackgroundResource(R.drawable.sticker_edit_view_none_border);
            mLabel.setAlpha(0.5f);
        }

        public Sticker getSticker() {
            return mSticker;
        }
    }

}
