/*
 * Maps between two position spaces: base positions of the wrapped adapter and sectioned positions,
 * which add one header row per Section. setSection sorts the sections by firstPosition and gives
 * each a sectionedPosition equal to firstPosition plus the number of headers before it, then
 * stores them in a SparseArray keyed by that value. onBindViewHolder, getItemViewType and
 * getItemId look a position up in that array and either serve a header or translate to the base
 * position with sectionedPosition2Position. mValid is recomputed from the base item count on every
 * observed change, and while it is false the list shows no rows at all.
 */
package im.kuaipai.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvinor.flying.log.Logger;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Wraps a RecyclerView.Adapter to show sections in a RecyclerView.  The adapter can
 * have simultaneous sections and items and it will show them in the linear order
 * given by the section positions and the underlying Adapter.
 */
public class SectionAdapter extends RecyclerView.Adapter {
    private static final Logger logger = Logger.getInstance(SectionAdapter.class.getSimpleName());

    private final Context mContext;
    /**
     * Starts true, so until the base adapter reports a change the count is base items plus
     * headers, even when the base is empty.
     */
    private boolean mValid = true;

    private RecyclerView.Adapter mBaseAdapter;
    private SparseArray<Section> mSections = new SparseArray<Section>();

    private int mSectionResourceId;
    private int mTextResourceId;
    private LayoutInflater mLayoutInflater;

    public SectionAdapter(Context context, int sectionResourceId, int textResourceId, RecyclerView.Adapter baseAdapter) {
        mSectionResourceId = sectionResourceId;
        mTextResourceId = textResourceId;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mBaseAdapter = baseAdapter;

        mContext = context;

        // Changes from the base adapter are forwarded as a full refresh, since header rows shift its positions.
        mBaseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // An empty base adapter hides the headers too, because getItemCount then returns
                // 0.
                mValid = mBaseAdapter.getItemCount() > 0;
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                mValid = mBaseAdapter.getItemCount() > 0;
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                mValid = mBaseAdapter.getItemCount() > 0;
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                mValid = mBaseAdapter.getItemCount() > 0;
                notifyDataSetChanged();
            }
        });
    }

    public static class Section {
        int firstPosition;
        int sectionedPosition;
        CharSequence title;

        public Section(int firstPosition, CharSequence title) {
            this.firstPosition = firstPosition;
            this.title = title;
        }

        public CharSequence getTitle() {
            return title;
        }
    }

    private static class SectionHolder extends RecyclerView.ViewHolder {

        private TextView section;

        public SectionHolder(View itemView, int textResourceId) {
            super(itemView);
            section = (TextView) itemView.findViewById(textResourceId);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // -6 marks header rows, matching getItemViewType; the base adapter must not use -6 for its
        // own types.
        if (viewType == -6) {
            View itemView = mLayoutInflater.inflate(mSectionResourceId, parent, false);
            holder = new SectionHolder(itemView, mTextResourceId);
        } else {
            holder = mBaseAdapter.onCreateViewHolder(parent, viewType);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (isSectionHeaderPosition(position)) {
            ((SectionHolder) holder).section.setText(mSections.get(position).title);
        } else {
            mBaseAdapter.onBindViewHolder(holder, sectionedPosition2Position(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        return isSectionHeaderPosition(position) ? -6
                : mBaseAdapter.getItemViewType(sectionedPosition2Position(position));
    }

    @Override
    public long getItemId(int position) {
        // Header ids count down from Integer.MAX_VALUE by the header's index in the array: the
        // first header gets MAX_VALUE, the second MAX_VALUE - 1.
        return isSectionHeaderPosition(position)
                ? Integer.MAX_VALUE - mSections.indexOfKey(position)
                : mBaseAdapter.getItemId(sectionedPosition2Position(position));
    }

    @Override
    public int getItemCount() {
        return (mValid ? mBaseAdapter.getItemCount() + mSections.size() : 0);
    }

    /**
     * Replaces all sections and sorts the given array in place; the base adapter's positions are
     * expected in firstPosition.
     */
    public synchronized void setSection(Section[] sections) {
        mSections.clear();

        Arrays.sort(sections, new Comparator<Section>() {
            @Override
            public int compare(Section o, Section o1) {
                return (o.firstPosition == o1.firstPosition)
                        ? 0
                        : ((o.firstPosition < o1.firstPosition) ? -1 : 1);
            }
        });

        // Example: sections at base positions 0 and 3 get sectionedPositions 0 and 4, giving rows
        // H, 0, 1, 2, H, 3, and so on.
        int offset = 0; // offset positions for the headers we're adding
        for (Section section : sections) {
            section.sectionedPosition = section.firstPosition + offset;
            mSections.append(section.sectionedPosition, section);
            ++offset;
        }
    }

    public int position2SectionedPosition(int position) {
        // Counts the sections whose firstPosition is at or before position. With sections at 0 and
        // 3, base 3 gets offset 2, so it maps to 5.
        int offset = 0;
        for (int i = 0; i < mSections.size(); i++) {
            if (mSections.valueAt(i).firstPosition > position) {
                break;
            }
            ++offset;
        }
        return position + offset;
    }

    public int sectionedPosition2Position(int sectionedPosition) {
        // Headers have no base position, so -1 is returned for them.
        if (isSectionHeaderPosition(sectionedPosition)) {
            return -1;
        }

        // Subtracts one for each header at or before this row. With headers at 0 and 4, row 5
        // becomes base 3.
        int offset = 0;
        for (int i = 0; i < mSections.size(); i++) {
            if (mSections.valueAt(i).sectionedPosition > sectionedPosition) {
                break;
            }
            --offset;
        }
        return sectionedPosition + offset;
    }

    public boolean isSectionHeaderPosition(int position) {
        // The array is keyed by sectionedPosition, so a hit means this row is a header.
        return mSections.get(position) != null;
    }
}
