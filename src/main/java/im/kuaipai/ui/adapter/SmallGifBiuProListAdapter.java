/*
 * Binds timelines into a grid of fixed-size GIF cells, loaded through Glide, and opens the detail
 * screen when a cell is tapped. When the list type is 127, each cell also shows the author, a
 * favour toggle with its count, the comment count and the age. Callers add and remove rows through
 * addData, addList, clear and deleteTimeline. favorTimeline and unFavorTimeline change the shared
 * Timeline objects in place and refresh one row, which keeps favour state in step. The slider from
 * setTimelineSlider is read at tap time, so null is passed if it was never set.
 */
package im.kuaipai.ui.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.belvinor.flying.log.Logger;
import com.belvinor.live.top.dto.timeline.Timeline;
import com.belvinor.live.top.dto.timeline.TimelineDetail;

import im.kuaipai.R;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.commons.utils.ClickUtil;
import im.kuaipai.commons.utils.DisplayUtil;
import im.kuaipai.net.AppDataLayer;
import im.kuaipai.ui.activity.TimelineCommentActivity;
import im.kuaipai.ui.activity.TimelineDetailActivity;
import im.kuaipai.ui.views.AvatarBiuView;
import im.kuaipai.ui.views.FavorAnimView;
import im.kuaipai.ui.views.GifBiuProView;
import im.kuaipai.util.PhotoUtil;
import im.kuaipai.util.SchedulersCompat;
import im.kuaipai.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;

public class SmallGifBiuProListAdapter extends RecyclerView.Adapter<SmallGifBiuProListAdapter.ViewHolder> {

  /**
   * 两个图片的宽度
   */
  private static final int CELL_WIDTH = (DisplayUtil.getDisplayWidth() - DisplayUtil.dip2px(18))
      / 2;

  /**
   * Height is two thirds of the base that CELL_WIDTH halves, so cells are taller than wide by 4:3.
   * With a 1080-pixel display and 18dp at 54 pixels, the base is 1026, which gives 513 by 684
   * pixels. Both values are computed once, when the class loads.
   */
  private static final int CELL_HEIGHT = (DisplayUtil.getDisplayWidth() - DisplayUtil.dip2px(18))
      * 2 / 3;

  private final Logger logger = Logger.getInstance(SmallGifBiuProListAdapter.class.getSimpleName());

  private BaseActivity mContext;

  /**
   * Rows in display order, and a row may be null. getList returns this same list, so edits made
   * through it send no change notifications.
   */
  private List<Timeline> mDataList = new ArrayList<>();

  /**
   * Only 127 binds the user, favour and comment views. Changing it through setListType does not
   * refresh rows already shown.
   */
  private int mListType;

  private TimelineDetailActivity.TimelineSlider timelineSlider;

  public SmallGifBiuProListAdapter(BaseActivity context, int listType) {
    this.mContext = context;
    this.mListType = listType;
  }

  /**
   * Uses list type 255, which is not 127, so cells show only the picture.
   */
  public SmallGifBiuProListAdapter(BaseActivity context) {
    this(context, 255);
  }

  public List<Timeline> getList() {
    return mDataList;
  }

  public void setListType(int listType) {
    this.mListType = listType;
  }

  // add a timeline
  public void addData(TimelineDetail timelineDetail) {
    // New timelines go on top, so every existing row shifts down by one.
    mDataList.add(0, timelineDetail);
    notifyItemInserted(0);
  }

  public void addList(List<Timeline> timelines) {
    // Read before the append so the announced range starts at the first new row: with 5 rows and 3
    // new ones, positions 5 to 7 are announced.
    int startPos = getItemCount();
    mDataList.addAll(timelines);
    notifyItemRangeInserted(startPos, timelines.size());
  }

  public void clear() {
    // Captured before clearing because the removal notice needs the old count.
    int size = mDataList.size();
    mDataList.clear();
    notifyItemRangeRemoved(0, size);
  }

  @Override
  public int getItemCount() {
    return mDataList.size();
  }

  @Override
  public void onBindViewHolder(final ViewHolder holder, final int position) {
    // A null row binds nothing, so the holder keeps what an earlier bind left.
    final Timeline timeline = mDataList.get(position);
    if (timeline == null) {
      return;
    }

    // Holders are reused across rows, so the view is reset before the new frame count and aspect
    // ratio are applied.
    holder.biuProView.clearStatus();
    // 显示图片
    holder.biuProView.setSize(timeline.getFrames());
    holder.biuProView.setRatio(timeline.getWidth(), timeline.getHeight());
    // No load starts without a media URL. SIZE_ORIGINAL makes Glide decode at the source size
    // rather than the view's, and dontAnimate drops the fade-in.
    if (!TextUtils.isEmpty(timeline.getMediaurl())) {
      Glide.with(mContext)
          .load(PhotoUtil.getNormalPic(
              timeline.getMediaurl(),
              timeline.getWidth(),
              timeline.getHeight(),
              timeline.getFrames()
          ))
          .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
          .dontAnimate()
          .into(holder.biuProView);
    }

    if (mListType == 127) {

      // A missing user hides the avatar but keeps its space, and the name is set to a blank.
      if (timeline.getUser() == null) {
        holder.avatar.setVisibility(View.INVISIBLE);
        holder.name.setText(" ");
      } else {
        // bind timeline data
        holder.avatar.setVisibility(View.VISIBLE);
        holder.avatar.setUser(timeline.getUser());
        holder.name.setText(TextUtils.isEmpty(timeline.getUser().getNick()) ? mContext
            .getString(R.string.null_name) : timeline.getUser().getNick());
      }
      if (timeline.getFavCount() <= 0) {
        holder.likeCount.setVisibility(View.INVISIBLE);
      } else {
        holder.likeCount.setVisibility(View.VISIBLE);
        holder.likeCount.setText(getNumString(timeline.getFavCount()));
      }
      holder.like.setTimeline(timeline);
      // The listener closes over this bind's timeline and holder, and it is replaced each time the
      // row is bound.
      holder.likeLayout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The local flag picks which request to send. Only when the request emits does the code
          // flip the flag, move the count by one and redraw the row, using the position at that
          // moment because rows may have shifted. Errors are dropped, and the row stays as it was.
          if (timeline.isFavoured()) { // unfavor
            AppDataLayer.getInstance().getTimelineManager()
                .unfavourAction(timeline.getTimelineId())
                .compose(SchedulersCompat.<Boolean>applyIoSchedulers())
                .subscribe(new Action1<Boolean>() {
                  @Override
                  public void call(Boolean aBoolean) {
                    timeline.setFavoured(false);
                    timeline.setFavCount(timeline.getFavCount() - 1);
                    notifyItemChanged(holder.getAdapterPosition());
                  }
                }, new Action1<Throwable>() {
                  @Override
                  public void call(Throwable throwable) {
                  }
                });
          } else {
            AppDataLayer.getInstance().getTimelineManager().favourAction(timeline.getTimelineId())
                .compose(SchedulersCompat.<Boolean>applyIoSchedulers())
                .subscribe(new Action1<Boolean>() {
                  @Override
                  public void call(Boolean aBoolean) {
                    timeline.setFavoured(true);
                    timeline.setFavCount(timeline.getFavCount() + 1);
                    notifyItemChanged(holder.getAdapterPosition());
                  }
                }, new Action1<Throwable>() {
                  @Override
                  public void call(Throwable throwable) {
                  }
                });
          }
        }
      });
      holder.commentLayout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Passes a null uid when the timeline has no user.
          TimelineCommentActivity.startActivity(mContext, timeline.getTimelineId(),
              timeline.getUser() == null ? null : timeline.getUser().getUid());
        }
      });
      if (timeline.getCmtCount() > 0) {
        holder.commentCount.setVisibility(View.VISIBLE);
        holder.commentCount.setText(getNumString(timeline.getCmtCount()));
      } else {
        holder.commentCount.setVisibility(View.INVISIBLE);
      }
      // The age is computed on bind, so it changes only when the row is rebound.
      holder.time.setText(TimeUtil.computeTimeDiff(timeline.getCtime(), false));
    }
    // Set for every list type. The position is read at tap time, so the detail screen gets the
    // row's current index.
    holder.biuProView.setOnClickListener(ClickUtil.onClickListenerWrap(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            TimelineDetailActivity.startActivity(
                mContext,
                timeline,
                timelineSlider,
                holder.getAdapterPosition());
          }
        }
    ));
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  /**
   * Marks the first row with this id that is not yet favoured, adds one to its count and refreshes
   * only that row. An empty id or no match changes nothing, and rows already favoured are skipped,
   * so a repeated call does not count twice.
   */
  public void favorTimeline(String timelineId) {
    if (TextUtils.isEmpty(timelineId)) {
      return;
    }
    for (int i = 0; i < mDataList.size(); i += 1) {
      Timeline timeline = mDataList.get(i);
      if (timeline == null) {
        continue;
      }
      if (timelineId.equals(timeline.getTimelineId()) && !timeline.isFavoured()) {
        timeline.setFavoured(true);
        timeline.setFavCount(timeline.getFavCount() + 1);
        notifyItemChanged(i);
        return;
      }
    }
  }

  /**
   * Mirror of favorTimeline: only a favoured match changes, so a second call for a single row does
   * nothing.
   */
  public void unFavorTimeline(String timelineId) {
    if (TextUtils.isEmpty(timelineId)) {
      return;
    }
    for (int i = 0; i < mDataList.size(); i += 1) {
      Timeline timeline = mDataList.get(i);
      if (timeline == null) {
        continue;
      }
      if (timelineId.equals(timeline.getTimelineId()) && timeline.isFavoured()) {
        timeline.setFavoured(false);
        timeline.setFavCount(timeline.getFavCount() - 1);
        notifyItemChanged(i);
        return;
      }
    }
  }

  /**
   * delete an item by timelineId
   */
  public void deleteTimeline(@NonNull String timelineId) {
    // Removes only the first matching row, and the rows after it shift up by one.
    if (TextUtils.isEmpty(timelineId)) {
      return;
    }
    for (int i = 0; i < mDataList.size(); i++) {
      if (mDataList.get(i) != null && timelineId.equals(mDataList.get(i).getTimelineId())) {
        logger.e("i = " + i);
        mDataList.remove(i);
        notifyItemRemoved(i);
        break;
      }
    }
  }

  /**
   * Counts above 10000 are shown in units of ten thousand with one decimal: 12345 gives 1.2万,
   * while 10000 stays 10000. String.format uses the default locale, so the decimal mark can
   * differ.
   */
  private String getNumString(long num) {
    if (num > 10000) {
      return String.format("%.1f万", num / 10000.0);
    }
    return num + "";
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // Every row uses the same layout, and viewType is ignored.
    View view =
        LayoutInflater.from(parent.getContext()).inflate(R.layout.item_base_small_gif_list, parent,
            false);
    return new ViewHolder(view);
  }

  public void setTimelineSlider(TimelineDetailActivity.TimelineSlider timelineSlider) {
    this.timelineSlider = timelineSlider;
  }

  static class ViewHolder extends RecyclerView.ViewHolder {

    GifBiuProView biuProView;

    // only timeline detail
    AvatarBiuView avatar;
    TextView name;
    FavorAnimView like;
    TextView likeCount;
    View commentLayout;
    TextView commentCount;
    TextView time;
    View likeLayout;

    public ViewHolder(View convertView) {
      super(convertView);
      biuProView = (GifBiuProView) convertView.findViewById(R.id.gif_biu_pro);
      avatar = (AvatarBiuView) convertView.findViewById(R.id.user_avatar);
      name = (TextView) convertView.findViewById(R.id.user_name);
      like = (FavorAnimView) convertView.findViewById(R.id.gif_like);
      likeCount = (TextView) convertView.findViewById(R.id.gif_like_count);
      commentLayout = convertView.findViewById(R.id.comment_layout);
      commentCount = (TextView) convertView.findViewById(R.id.comment_num);
      time = (TextView) convertView.findViewById(R.id.timeline_time);
      likeLayout = convertView.findViewById(R.id.gif_like_layout);
      // The cast requires the GIF view's parent to be a LinearLayout. The fixed grid size is set
      // once per holder, whatever each image's own ratio.
      LinearLayout.LayoutParams layoutParams =
          (LinearLayout.LayoutParams) biuProView.getLayoutParams();
      layoutParams.width = CELL_WIDTH;
      layoutParams.height = CELL_HEIGHT;
      biuProView.setLayoutParams(layoutParams);
      biuProView.setIsCutEdge(true);
    }
  }
}
