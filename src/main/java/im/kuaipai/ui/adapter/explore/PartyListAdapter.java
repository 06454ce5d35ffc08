/*
 * Shows parties as two-column cards, each with a cover preview, a title and a browse count, with
 * an optional header row at position 0 from the inherited mHeadView. The backing list is typed as
 * Object, and binding draws only entries that are PartyDetail. A card whose cover is empty gets no
 * image load and no tap handler. Other cards load a scaled cover and, on tap, log an event and
 * open PartyActivity with the party id and name. addList and clearList report ranges that account
 * for the header offset.
 */
package im.kuaipai.ui.adapter.explore;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belvinor.live.top.dto.party.PartyDetail;

import im.kuaipai.R;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.commons.utils.AnalyseUtil;
import im.kuaipai.commons.utils.ClickUtil;
import im.kuaipai.commons.utils.DisplayUtil;
import im.kuaipai.ui.activity.PartyActivity;
import im.kuaipai.ui.activity.TimelineDetailActivity;
import im.kuaipai.ui.views.GifBiuProView;
import im.kuaipai.ui.views.superrecyclerview.GcRecyclerViewAdapter;
import im.kuaipai.util.PhotoUtil;

import java.util.ArrayList;
import java.util.List;

public class PartyListAdapter extends GcRecyclerViewAdapter<RecyclerView.ViewHolder> {

    /**
     * Two columns with three 2 dp gaps, and the height is four thirds of the width. With a 1080 px
     * display and dip2px(2.0f) giving 6 px: width (1080-18)/2 = 531, height 1062*2/3 = 708.
     */
    private static final int CELL_HEIGHT = (DisplayUtil.getDisplayWidth() - DisplayUtil.dip2px(2.0f) * 3) * 2 / 3;
    private static final int CELL_WIDTH = (DisplayUtil.getDisplayWidth() - DisplayUtil.dip2px(2.0f) * 3) / 2;
    private static final int CELL_MARGIN = DisplayUtil.dip2px(2.0f);

    private BaseActivity mBaseActivity;

    private TimelineDetailActivity.TimelineSlider mTimelineSlider;

    /**
     * Declared as Object, but addList only adds PartyDetail, and bind checks each entry's type
     * before the cast.
     */
    private List<Object> mDataList = new ArrayList<>();

    public PartyListAdapter(BaseActivity baseActivity) {
        mBaseActivity = baseActivity;
        setHasStableIds(false);
    }

    /**
     * Wraps the inherited header view; it is reached only for view type 2.
     */
    public RecyclerView.ViewHolder onCreateHeadViewHolder() {
        return new HeadViewHolder(mHeadView);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder pvh = null;

        if (viewType == 2) {
            pvh = onCreateHeadViewHolder();
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_explore_party, parent, false);
            pvh = new ViewHolder(view);
        }
        return pvh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ViewHolder) {
            // The list index is the adapter position minus one when a header exists. The bounds
            // and instanceof checks skip any other entry.
            final int pos = mHeadView == null ? position : position - 1;
            if (pos >= 0 && pos < mDataList.size() && mDataList.get(pos) instanceof PartyDetail) {
                final PartyDetail party = (PartyDetail) mDataList.get(pos);
                // The title and browse count are set first, with the count placed into the
                // explore_party_pic_num format string. The preview state and click listener are
                // then reset, so a recycled card never keeps an earlier party's handler.
                if (party != null) {
                    ((ViewHolder) holder).mTitle.setText(party.getName());
                    ((ViewHolder) holder).mPicNum.setText(String.format(mBaseActivity.getResources().getString(R.string.explore_party_pic_num), party.getBrowses()));
                    ((ViewHolder) holder).mPreview.clearStatus();
                    ((ViewHolder) holder).mPreview.setOnClickListener(null);
                    // With an empty cover the card stays unclickable and no image load starts.
                    if (!TextUtils.isEmpty(party.getCover())) {
                        ((ViewHolder) holder).mPreview.setSize(party.getCFrames());
                        ((ViewHolder) holder).mPreview.setRatio(party.getCWidth(), party.getCHeight());
                        ((ViewHolder) holder).mPreview.setOnClickListener(ClickUtil.onClickListenerWrap(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The analytics event carries the party id as its value.
                                AnalyseUtil.onEvent(mBaseActivity, "EXPLORE_SINGLE_ALBUM", party.getPartyId());
                                Bundle bundle = new Bundle();
                                bundle.putString("KEY_PARTY_ID", party.getPartyId());
                                bundle.putString("KEY_PARTY_NAME", party.getName());
                                mBaseActivity.startActivity(PartyActivity.class, bundle);
                            }
                        }));
                        // The decode width is fixed at 240 px, and the height grows by 320 px per
                        // cover frame, so a 3-frame cover is requested at 240 by 960. dontAnimate
                        // turns off Glide's transition into the preview view.
                        Glide.with(mBaseActivity).load(PhotoUtil.getSmallPic(party.getCover(), party.getCWidth(), party.getCHeight(), party.getCFrames())).dontAnimate().override(240, 320 * party.getCFrames()).into(((ViewHolder) holder).mPreview);
                    }
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        int count = (mHeadView == null ? 0 : 1);
        return mDataList != null ? (count + mDataList.size()) : count;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is view type 2 only while a header is set, matching onCreateViewHolder.
        return (mHeadView != null && position == 0) ? 2 : super.getItemViewType(position);
    }


    /**
     * The start position is getItemCount(), which includes the header, so the range begins right
     * after the last existing row.
     */
    public void addList(List<PartyDetail> parties) {
        int size = getItemCount();
        mDataList.addAll(parties);
        notifyItemRangeInserted(size, parties.size());
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void clearList() {
        int size = mDataList.size();
        mDataList.clear();
        // Removal starts after the header when one exists, so the header stays in place.
        notifyItemRangeRemoved(mHeadView == null ? 0 : 1, size);
    }


    public void setTimelineSlider(TimelineDetailActivity.TimelineSlider timelineSlider) {
        mTimelineSlider = timelineSlider;
    }

    /**
     * Sizes both the preview and the info strip once, when the holder is created.
     */
    private static class ViewHolder extends RecyclerView.ViewHolder {
        private GifBiuProView mPreview;
        private TextView mTitle;
        private TextView mPicNum;
        private RelativeLayout mInfoLayout;

        public ViewHolder(View v) {
            super(v);
            mPreview = (GifBiuProView) v.findViewById(R.id.item_party_preview);
            mTitle = (TextView) v.findViewById(R.id.item_party_title);
            mPicNum = (TextView) v.findViewById(R.id.item_party_pic_num);
            mInfoLayout = (RelativeLayout) v.findViewById(R.id.item_party_info_layout);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mPreview.getLayoutParams();
            params.height = CELL_HEIGHT;
            params.width = CELL_WIDTH;
            mPreview.setLayoutParams(params);
            // The info strip matches the card width and is half its height: 531 by 354 in the
            // example above.
            RelativeLayout.LayoutParams infoParams = (RelativeLayout.LayoutParams) mInfoLayout.getLayoutParams();
            infoParams.height = CELL_HEIGHT / 2;
            infoParams.width = CELL_WIDTH;
            mInfoLayout.setLayoutParams(infoParams);
        }
    }
}
