/*
 * Lists sticker packages with a fixed personal entry at position 0, the packages at positions 1
 * through n, and an optional load-more view after them. mSelPos is the adapter position of the
 * highlighted row. A tap moves it and reports the package id, and moveItem shifts it so it stays
 * on the same package. moveItem marks the order as changed until finishMove is called, and
 * getMovedStickers reports the id order in between.
 */
package im.kuaipai.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belvinor.live.top.dto.sticker.StickerPackageDetail;

import im.kuaipai.R;
import im.kuaipai.util.ColorUtil;

import java.util.ArrayList;
import java.util.List;

public class StickerPackageAdapter
    extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  private Context mContext;

  private List<StickerPackageDetail> mDataList = new ArrayList<>();

  /**
   * An adapter position, not a list index, so the starting value of 1 is mDataList[0].
   */
  private int mSelPos = 1;

  private OnPackageItemClickListener mListener;

  private static final int TYPE_LOAD_MORE = 1;

  /**
   * Last row, after the packages, while more pages may come.
   */
  private View mLoadMoreView;

  private boolean mMoved = false;

  public StickerPackageAdapter(Context context) {
    this.mContext = context;
  }

  public void clearData() {
    int removedCount = mDataList.size();
    mDataList.clear();
    // Package rows start at position 1, so the range skips the personal row.
    notifyItemRangeRemoved(1, removedCount);
  }

  public void addData(List<StickerPackageDetail> packages) {
    // Offset by one for the personal row: with 4 packages, the first new one is at position 5.
    int startPos = mDataList.size() + 1;
    mDataList.addAll(packages);
    notifyItemRangeInserted(startPos, packages.size());
  }

  public void setCustomLoadMoreView(View view) {
    mLoadMoreView = view;
    notifyDataSetChanged();
  }

  /**
   * Appends a page of packages. An empty page ends paging, so the load-more row goes.
   */
  public void insertList(List<StickerPackageDetail> packages) {
    if (packages.isEmpty()) {
      mLoadMoreView = null;
    }
    mDataList.addAll(packages);
    // The load-more row may go away in the same call, so a full redraw covers both changes.
    notifyDataSetChanged();
  }

  /**
   * Moves a package row; the personal row at position 0 stays first.
   */
  public void moveItem(int fromPosition, int toPosition) {
    // Both are adapter positions, so the personal row and anything past the last package are
    // refused.
    if (fromPosition < 1 || toPosition < 1
        || fromPosition > mDataList.size() || toPosition > mDataList.size()) {
      return;
    }
    mDataList.add(toPosition - 1, mDataList.remove(fromPosition - 1));
    // Keeps the highlight on the same package. Moving 2 to 4 shifts a selection at 3 back to 2,
    // and moving 4 to 2 shifts it from 3 to 4. A moved row that was selected follows to its new
    // position.
    if (mSelPos == fromPosition) {
      mSelPos = toPosition;
    } else if (fromPosition < mSelPos && mSelPos <= toPosition) {
      mSelPos--;
    } else if (toPosition <= mSelPos && mSelPos < fromPosition) {
      mSelPos++;
    }
    mMoved = true;
    notifyItemMoved(fromPosition, toPosition);
  }

  /**
   * The package ids in their new order, or none when nothing moved since the last finishMove.
   */
  public String[] getMovedStickers() {
    // Returns an empty array, never null, when nothing moved.
    if (!mMoved) {
      return new String[0];
    }
    String[] packageIds = new String[mDataList.size()];
    for (int i = 0; i < packageIds.length; i++) {
      packageIds[i] = mDataList.get(i).getPackageId();
    }
    return packageIds;
  }

  /**
   * Called once the new order is stored.
   */
  public void finishMove() {
    mMoved = false;
  }

  @Override
  public int getItemViewType(int position) {
    // Only the position just after the last package can be the load-more row, and only while a
    // view is set.
    return mLoadMoreView != null && position == mDataList.size() + 1 ? TYPE_LOAD_MORE : 0;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    if (viewType == TYPE_LOAD_MORE) {
      return new RecyclerView.ViewHolder(mLoadMoreView) {
      };
    }
    View view =
        LayoutInflater.from(parent.getContext())
            .inflate(R.layout.item_person_sticker_package, parent, false);
    return new PackageViewHolder(view);
  }

  @Override
  public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
    // The load-more row has nothing to bind.
    if (!(holder instanceof PackageViewHolder)) {
      return;
    }
    if (position < 0 || position >= mDataList.size() + 2) {
      return;
    }
    // Stays empty for the personal row and for a null package, and that empty id is what a tap
    // reports.
    String packageId = "";
    if (position == 0) {
      ((PackageViewHolder) holder).cover.setBackgroundColor(
          Color.parseColor("#44cdee"));
      ((PackageViewHolder) holder).cover.setImageResource(R.drawable.person_package_icon);
      ((PackageViewHolder) holder).cover.setScaleType(ImageView.ScaleType.CENTER);
      ((PackageViewHolder) holder).desc.setText(R.string.personal_stickers);
    } else {
      final StickerPackageDetail detail = mDataList.get(position - 1);
      if (detail != null) {
        packageId = detail.getPackageId();
        ((PackageViewHolder) holder).cover.setBackgroundColor(
            ColorUtil.parseColor(detail.getBgColor())
        );
        ((PackageViewHolder) holder).cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Glide.with(mContext)
            .load(detail.getCover())
            .into(((PackageViewHolder) holder).cover);
        ((PackageViewHolder) holder).desc.setText(detail.getName());
      }
    }
    ((PackageViewHolder) holder).selectedBg.setVisibility(
        mSelPos == position ? View.VISIBLE : View.GONE
    );

    ((PackageViewHolder) holder).desc.setTextColor(
        mSelPos == position ? Color.WHITE : Color.parseColor("#40ffffff"));
    final String clickPackageId = packageId;
    holder.itemView.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            int clickPos = holder.getAdapterPosition();
            // Ignores taps when no listener is set, on a row no longer in the adapter, or on the
            // row already selected.
            if (mListener == null || clickPos == RecyclerView.NO_POSITION || mSelPos == clickPos) {
              return;
            }
            ((PackageViewHolder) holder).selectedBg.setVisibility(View.VISIBLE);
            ((PackageViewHolder) holder).desc.setTextColor(Color.WHITE);
            // Must run before mSelPos is reassigned, since it needs the old position. That row's
            // later rebind then shows it unselected, while the tapped row is highlighted directly.
            notifyItemChanged(mSelPos);
            mSelPos = clickPos;
            mListener.click(v, clickPackageId);
          }
        });
  }

  @Override
  public int getItemCount() {
    // Plus one for the personal row at position 0, and one for the load-more row.
    return mDataList.size() + 1 + (mLoadMoreView != null ? 1 : 0);
  }

  public void setOnItemClick(OnPackageItemClickListener listener) {
    this.mListener = listener;
  }

  public void setOnPackageClickListener(OnPackageItemClickListener listener) {
    setOnItemClick(listener);
  }

  private static class PackageViewHolder extends RecyclerView.ViewHolder {

    ImageView cover;

    TextView desc;

    View selectedBg;

    public PackageViewHolder(View itemView) {
      super(itemView);
      cover = (ImageView) itemView.findViewById(R.id.sticker_cover);
      desc = (TextView) itemView.findViewById(R.id.sticker_desc);
      selectedBg = itemView.findViewById(R.id.sticker_select_bg);
    }
  }

  public interface OnPackageItemClickListener {
    void click(View v, String packageId);
  }
}
