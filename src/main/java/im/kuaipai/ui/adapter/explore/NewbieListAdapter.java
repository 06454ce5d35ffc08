/*
 * Shows a vertical list of promotional entries, each as a full-width cover image with a formatted
 * publish date. Callers fill the list through addList and empty it through clearList, and each of
 * these reports the exact changed range to RecyclerView. Binding attaches a tap handler to the
 * cover. The handler logs an EXPLORE_BANNER event, then opens a web page, a timeline detail screen
 * or a tag screen, chosen by the entry's redirect type.
 */
package im.kuaipai.ui.adapter.explore;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.belvinor.flying.log.Logger;
import com.belvinor.live.top.dto.app.OperAd;

import im.kuaipai.R;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.commons.utils.AnalyseUtil;
import im.kuaipai.commons.utils.DisplayUtil;
import im.kuaipai.ui.activity.TagActivity;
import im.kuaipai.ui.activity.TimelineDetailActivity;
import im.kuaipai.ui.activity.WebBrowserActivity;
import im.kuaipai.ui.views.superrecyclerview.GcRecyclerViewAdapter;
import im.kuaipai.util.DateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class NewbieListAdapter extends GcRecyclerViewAdapter {
    private final Logger logger = Logger.getInstance(NewbieListAdapter.class.getName());

    /**
     * This activity is Glide's lifecycle owner and also launches the screens opened on tap.
     */
    private BaseActivity mContext;

    /**
     * Backing list shared by the count, bind and click paths. Its indexes match adapter positions
     * one to one, because no header row is counted here.
     */
    private List<OperAd> mDataList = new ArrayList<>();

    public NewbieListAdapter(BaseActivity context) {
        mContext = context;
        setHasStableIds(false);
    }

    /**
     * The size is read before clearing so the removal covers every former row. An empty list
     * reports a zero-length range.
     */
    public void clearList() {
        int size = mDataList.size();
        mDataList.clear();
        notifyItemRangeRemoved(0, size);
    }

    /**
     * Entries are appended, so the inserted range starts at the old size. With 5 rows and 3 added,
     * positions 5 to 7 are reported.
     */
    public void addList(List<OperAd> list) {
        int size = mDataList.size();
        mDataList.addAll(list);
        notifyItemRangeInserted(size, list.size());
    }

    @Override
    public int getItemCount() {
        return mDataList != null ? mDataList.size() : 0;
    }

    /**
     * Ids are plain positions, which fits stable ids being switched off in the constructor.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_newbie_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Holders of any other type are left untouched.
        if (holder instanceof ViewHolder && mDataList != null) {
            final OperAd ad = mDataList.get(position);
            // A null entry skips binding, so the holder keeps whatever it last showed. Otherwise
            // the start time becomes a Date and is printed in year-month-day form after the label.
            if (ad != null) {
                ((ViewHolder) holder).mDate.setText("发布日期: " + DateUtil.format(new Date(ad.getStime()), DateUtil.YYYYMMDD_FORMAT));
                // Loads the cover at its original pixel size rather than letting Glide size it to
                // the view.
                Glide.with(mContext).load(ad.getMediaurl()).override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).into(((ViewHolder) holder).mNewbieCover);
                ((ViewHolder) holder).mNewbieCover.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The redirect type picks the destination. Types 1 and 4 share the web
                        // branch, and any value not listed makes the tap do nothing.
                        switch (ad.getRedirectType()) {
                            case 1:
                            case 4:
                                // Each branch records the tapped position and redirect key before
                                // navigating.
                                if (mContext != null) {
                                    HashMap<String, String> map = new HashMap<>();
                                    map.put("pos", String.valueOf(position));
                                    map.put("link", mDataList.get(position).getRedirectKey());
                                    AnalyseUtil.onEvent(mContext, "EXPLORE_BANNER", map);
                                    // Opens the browser on the redirect key and passes the cover
                                    // URL along with it.
                                    WebBrowserActivity.startActivity(mContext, mDataList.get(position).getRedirectKey(), "", mDataList.get(position).getMediaurl());
                                }
                                break;
                            case 2:
                                if (mContext != null) {
                                    HashMap<String, String> map = new HashMap<>();
                                    map.put("pos", String.valueOf(position));
                                    map.put("link", mDataList.get(position).getRedirectKey());
                                    AnalyseUtil.onEvent(mContext, "EXPLORE_BANNER", map);
                                    // Type 2 hands the redirect key to the timeline detail screen
                                    // together with 0.
                                    TimelineDetailActivity.startActivity(mContext, mDataList.get(position).getRedirectKey(), 0);
                                }
                                break;
                            case 3:
                                if (mContext != null) {
                                    HashMap<String, String> map = new HashMap<>();
                                    map.put("pos", String.valueOf(position));
                                    map.put("link", mDataList.get(position).getRedirectKey());
                                    AnalyseUtil.onEvent(mContext, "EXPLORE_BANNER", map);
                                    // Type 3 sends the redirect key to TagActivity under the "tag"
                                    // extra.
                                    Bundle bundle = new Bundle();
                                    bundle.putString("tag", mDataList.get(position).getRedirectKey());
                                    mContext.startActivity(TagActivity.class, bundle);
                                }
                                break;
                        }
                    }
                });
            }
        }
    }

    /**
     * Holds the cover and date views. The cover's size is fixed once per holder, not on each bind.
     */
    private static class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView mNewbieCover;
        private TextView mDate;

        public ViewHolder(View convertView) {
            super(convertView);
            mNewbieCover = (ImageView) convertView.findViewById(R.id.item_newbie_cover);
            mDate = (TextView) convertView.findViewById(R.id.item_newbie_date);
            // The cast requires the cover's parent in item_newbie_list to be a RelativeLayout. The
            // width is the display width and the height is half of it, so a 1080 px display gives
            // a 1080 by 540 cover.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mNewbieCover.getLayoutParams();
            params.width = DisplayUtil.getDisplayWidth();
            params.height = DisplayUtil.getDisplayWidth() / 2;
            mNewbieCover.setLayoutParams(params);
        }
    }
}
