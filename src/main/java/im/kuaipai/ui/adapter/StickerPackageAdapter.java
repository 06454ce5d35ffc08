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

/**
 * Position 0 is a fixed personal-stickers row; package i sits at position i+1.
 */
public class StickerPackageAdapter
    extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  private Context mContext;

  private List<StickerPackageDetail> mDataList = new ArrayList<>();

  /**
   * Starts on position 1, the first package, not the personal row.
   */
  private int mSelPos = 1;

  private OnPackageItemClickListener mListener;

  public StickerPackageAdapter(Context context) {
    this.mContext = context;
  }

  public void clearData() {
    int removedCount = mDataList.size();
    mDataList.clear();
    // Range starts at 1 because the personal row at 0 stays.
    notifyItemRangeRemoved(1, removedCount);
  }

  public void addData(List<StickerPackageDetail> packages) {
    int startPos = getItemCount();
    mDataList.addAll(packages);
    notifyItemRangeInserted(startPos, packages.size());
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view =
        LayoutInflater.from(parent.getContext())
            .inflate(R.layout.item_person_sticker_package, parent, false);
    return new PackageViewHolder(view);
  }

  @Override
  public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
    if (!(holder instanceof PackageViewHolder)) {
      return;
    }
    if (position < 0 || position >= mDataList.size() + 2) {
      return;
    }
    // The personal row and null entries pass an empty package id to the listener.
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
            // Clicks do nothing without a listener or on the row already selected.
            if (mListener == null || mSelPos == position) {
              return;
            }
            ((PackageViewHolder) holder).selectedBg.setVisibility(View.VISIBLE);
            ((PackageViewHolder) holder).desc.setTextColor(Color.WHITE);
            // The old row is rebound on a later layout pass. By then mSelPos points at the new
            // row, so the old one draws unselected.
            notifyItemChanged(mSelPos);
            mSelPos = position;
            mListener.click(v, clickPackageId);
          }
        });
  }

  @Override
  public int getItemCount() {
    // Plus one for the personal row at position 0.
    return mDataList.size() + 1;
  }

  public void setOnItemClick(OnPackageItemClickListener listener) {
    this.mListener = listener;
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
