/*
 * Shows stickers in a grid from one of two sources: fetched stickers or locally stored
 * PersonSticker entries. mDataType chooses which list the count, binding and clicks read.
 * Appending from the other source flips the mode and redraws the whole grid, since every position
 * then refers to the other list. Appending to the active source only announces the new range. Each
 * cell is sized so its longer side is 100dp and is loaded through Glide, and a tap reports the
 * sticker's fields to the listener in one form for both sources.
 */
package im.kuaipai.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.belvinor.live.top.dto.sticker.Sticker;

import im.kuaipai.R;
import im.kuaipai.commons.utils.DisplayUtil;
import im.kuaipai.model.PersonSticker;
import im.kuaipai.ui.views.GifBiuProView;
import im.kuaipai.util.PhotoUtil;

import java.util.ArrayList;
import java.util.List;

public class StickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  private Context mContext;

  private List<PersonSticker> mLocalDataList = new ArrayList<>();

  private List<Sticker> mDataList = new ArrayList<>();

  /**
   * Scratch reference to the params of the cell being bound, reassigned on every bind.
   */
  private RelativeLayout.LayoutParams mLayoutParams;

  /**
   * 0 selects mDataList and 127 selects mLocalDataList. getItemCount treats any value other than 0
   * as the local list.
   */
  private int mDataType = 0;

  private OnStickerItemClick mListener;

  public StickerAdapter(Context mContext) {
    this.mContext = mContext;
  }

  /**
   * Empties both lists but keeps the mode, so the next add decides whether a full redraw happens.
   */
  public void clearData() {
    mDataList.clear();
    mLocalDataList.clear();
    notifyDataSetChanged();
  }

  public void addData(List<Sticker> stickers) {
    // The switch flag and start position are taken before the mode changes. startPos counts the
    // old active list and is used only when the mode stays the same: 12 stickers plus 6 more
    // announces positions 12 to 17.
    boolean switched = mDataType != 0;
    int startPos = getItemCount();
    mDataType = 0;
    mDataList.addAll(stickers);
    if (switched) {
      notifyDataSetChanged();
    } else {
      notifyItemRangeInserted(startPos, stickers.size());
    }
  }

  public void addLocalData(List<PersonSticker> stickers) {//加载本地数据
    // Same steps as addData, for the local list. Entries from an earlier local load stay in front
    // of the new ones.
    boolean switched = mDataType != 127;
    int startPos = getItemCount();
    mDataType = 127;
    mLocalDataList.addAll(stickers);
    if (switched) {
      notifyDataSetChanged();
    } else {
      notifyItemRangeInserted(startPos, stickers.size());
    }
  }

  @Override
  public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
    super.onViewAttachedToWindow(holder);
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view =
        LayoutInflater.from(mContext).inflate(R.layout.item_grid_store_sticker, parent, false);
    return new GridViewHolder(view);
  }

  @Override
  public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
    if (!(holder instanceof GridViewHolder)) {
      return;
    }
    // A position outside the active list binds nothing.
    if (position < 0) {
      return;
    }
    if (mDataType == 0) {
      if (position >= mDataList.size()) {
        return;
      }
    } else if (mDataType == 127) {
      if (position >= mLocalDataList.size()) {
        return;
      }
    }
    if (mDataType == 0) {
      final Sticker sticker = mDataList.get(position);
      // A null entry leaves the cell reset, with no image load and no new listener.
      if (sticker == null) {
        if (((GridViewHolder) holder).gifBiuProView.isSuperLarge()) {
          ((GridViewHolder) holder).gifBiuProView.recycleTemp();
        }
        ((GridViewHolder) holder).gifBiuProView.clearStatus();
        return;
      }
      // The size keeps the sticker's ratio with the longer side at 100dp, using integer division.
      // For example, 300 by 150 gives 100 by 50dp, 150 by 300 gives 50 by 100dp, and a zero side
      // falls back to a 100dp square.
      mLayoutParams = (RelativeLayout.LayoutParams)
          ((GridViewHolder) holder).gifBiuProView.getLayoutParams();

      //get the width and height of the stickers, make sure the actual size
      int width = sticker.getWidth();
      int height = sticker.getHeight();
      if (width == 0 || height == 0) {
        mLayoutParams.width = DisplayUtil.dip2px(100);
        mLayoutParams.height = DisplayUtil.dip2px(100);
      } else if (width > height) {
        int displayHeight = height * 100 / width;
        mLayoutParams.width = DisplayUtil.dip2px(100);
        mLayoutParams.height = DisplayUtil.dip2px(displayHeight);
      } else {
        int displayWidth = width * 100 / height;
        mLayoutParams.width = DisplayUtil.dip2px(displayWidth);
        mLayoutParams.height = DisplayUtil.dip2px(100);
      }
      ((GridViewHolder) holder).gifBiuProView.setLayoutParams(mLayoutParams);

      ((GridViewHolder) holder).gifBiuProView.clearStatus();
      //显示贴纸
      ((GridViewHolder) holder).gifBiuProView
          .setRatio(width, height);
      ((GridViewHolder) holder).gifBiuProView.setSize(sticker.getFrames());
      // SIZE_ORIGINAL makes Glide decode at the image's own size, while the params above only
      // control layout.
      Glide.with(mContext)
          .load(
              PhotoUtil.getLittlePic(
                  sticker.getPicurl(),
                  width,
                  height,
                  sticker.getFrames()))
          .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
          .into(((GridViewHolder) holder).gifBiuProView);
      ((GridViewHolder) holder).gifBiuProView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The listener is read at tap time, so one set after binding still applies. With none
          // set, taps do nothing.
          if (mListener != null) {
            mListener.OnItemClick(
                sticker.getStickerId(),
                sticker.getWidth(),
                sticker.getHeight(),
                sticker.getFrames(),
                sticker.getPicurl(),
                sticker.getShowLoc(),
                sticker.getShowRatio(),
                sticker.getCtime(),
                sticker.getStickerTopicId()
            );
          }
        }
      });
    } else if (mDataType == 127) {
      // Local entries go through the same steps as fetched ones, using their own getters.
      final PersonSticker sticker = mLocalDataList.get(position);
      if (sticker == null) {
        if (((GridViewHolder) holder).gifBiuProView.isSuperLarge()) {
          ((GridViewHolder) holder).gifBiuProView.recycleTemp();
        }
        ((GridViewHolder) holder).gifBiuProView.clearStatus();
        return;
      }
      mLayoutParams = (RelativeLayout.LayoutParams)
          ((GridViewHolder) holder).gifBiuProView.getLayoutParams();
      int width = sticker.getStickerWidth();
      int height = sticker.getStickerHeight();
      if (width == 0 || height == 0) {
        mLayoutParams.width = DisplayUtil.dip2px(100);
        mLayoutParams.height = DisplayUtil.dip2px(100);
      } else if (width > height) {
        int displayHeight = height * 100 / width;
        mLayoutParams.width = DisplayUtil.dip2px(100);
        mLayoutParams.height = DisplayUtil.dip2px(displayHeight);
      } else {
        int displayWidth = width * 100 / height;
        mLayoutParams.width = DisplayUtil.dip2px(displayWidth);
        mLayoutParams.height = DisplayUtil.dip2px(100);
      }
      ((GridViewHolder) holder).gifBiuProView.setLayoutParams(mLayoutParams);
      ((GridViewHolder) holder).gifBiuProView.clearStatus();

      ((GridViewHolder) holder).gifBiuProView
          .setRatio(width, height);
      ((GridViewHolder) holder).gifBiuProView.setSize(sticker.getStickerFrame());
      Glide.with(mContext)
          .load(
            PhotoUtil.getLittlePic(
                sticker.getStickerUrl(),
                width,
                height,
                sticker.getStickerFrame()))
          .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
          .into(((GridViewHolder) holder).gifBiuProView);
      ((GridViewHolder) holder).gifBiuProView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (mListener != null) {
            // Passes the same nine values in the same order as for fetched stickers, so the
            // listener gets one form for both sources.
            mListener.OnItemClick(
                sticker.getStickerId(),
                sticker.getStickerWidth(),
                sticker.getStickerHeight(),
                sticker.getStickerFrame(),
                sticker.getStickerUrl(),
                sticker.getStickerLoc(),
                sticker.getStickerRatio(),
                sticker.getStcikerCTime(),
                sticker.getStickerTopicId()
            );
          }
        }
      });
    }
  }

  @Override
  public int getItemCount() {
    // Counts only the active list. The other keeps its items until its source is used again.
    return mDataType == 0 ?
        mDataList.size() : mLocalDataList.size();
  }

  public void setOnStickerItemClickListener(OnStickerItemClick listener) {
    this.mListener = listener;
  }

  private static class GridViewHolder extends RecyclerView.ViewHolder {

    GifBiuProView gifBiuProView;

    public GridViewHolder(View itemView) {
      super(itemView);
      gifBiuProView = (GifBiuProView) itemView.findViewById(R.id.gif_biu_pro);
    }
  }

  /**
   * Receives the tapped sticker's id, size, frame count, URL, placement values, creation time and
   * topic id, in that order.
   */
  public interface OnStickerItemClick {

    void OnItemClick(String stickerId, int width, int height, int frame, String picUrl,
        int showLoc, int showRatio, long ctime, String topicId);
  }
}
