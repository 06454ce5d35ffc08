/*
 * Lists background music choices: a "no music" row at adapter position 0, then the BiuMusic items
 * of dataList, with a header row wherever the online flag changes. selectedPos holds the adapter
 * position of the chosen row, so a data index is that position minus one. initMusicId carries a
 * choice by id across clearList and addList. Clicking a row restyles it at once, rebinds the
 * previous choice, posts a SelectedBgmEvent and plays or stops music through MediaManager.
 * Long-clicking a music row offers to delete it from the list and the user database; the delete is
 * reported by event and through OnRemoveBgmListener.
 */
package im.kuaipai.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvinor.flying.log.Logger;

import de.greenrobot.event.EventBus;

import im.kuaipai.R;
import im.kuaipai.commons.utils.ClickUtil;
import im.kuaipai.event.PartyEvent;
import im.kuaipai.manager.MediaManager;
import im.kuaipai.model.BiuMusic;
import im.kuaipai.service.KuaipaiService;
import im.kuaipai.ui.dialog.ActionDialog;

import java.util.ArrayList;
import java.util.List;

public class PersonBgmAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final Logger logger = Logger.getInstance(PersonBgmAdapter.class.getSimpleName());

    // View types: a plain row, and a row that starts a new section with a header
    private static final int VIEW_TYPE_PERSON = 5;
    private static final int VIEW_TYPE_GROUP = 11;

    private List<BiuMusic> dataList = new ArrayList<>();
    private Context context;
    /**
     * Adapter position of the chosen row: -1 for none, 0 for the "no music" row, and n for
     * dataList index n-1.
     */
    private int selectedPos = -1;
    /**
     * Cached dataList index (not adapter position) of the first online item; -1 while not yet
     * found.
     */
    private int firstMusicOLPos = -1;
    private LayoutInflater layoutInflater;
    /**
     * Id of the music to select when a matching item arrives through addList; it is set to "" once
     * the user picks a row by hand.
     */
    private String initMusicId;

    private OnRemoveBgmListener removeBgmListener;

    public PersonBgmAdapter(Context context, String initMusicId) {
        this.context = context;
        this.initMusicId = initMusicId;
        layoutInflater = LayoutInflater.from(context);
    }

    /**
     * Only the new items are searched for initMusicId, and the match is shifted by one for the "no
     * music" row; for example, a match at list index 2 gives selectedPos 3. The whole list is
     * rebound because section headers and dividers may change.
     */
    public void addList(List<BiuMusic> dataList) {
        int preSize = this.dataList.size();
        this.dataList.addAll(dataList);
        for (final BiuMusic music : dataList) {
            if (!TextUtils.isEmpty(initMusicId) && initMusicId.equals(music.getMusicId())) {
                selectedPos = this.dataList.indexOf(music) + 1;
                break;
            }
        }

        notifyDataSetChanged();
    }

    /**
     * The new item goes first, so a selected music row moves down one position; a selectedPos of
     * -1 or 0 stays as it is.
     */
    public void addNewMusic(BiuMusic music) {
        dataList.add(0, music);
        if (selectedPos >= 1) {
            selectedPos++;
        }
        notifyDataSetChanged();
    }

    public String getSelectedMusicId() {
        // selectedPos is an adapter position; row 0 is the "no music" entry
        return selectedPos <= 0 ? "" : dataList.get(selectedPos - 1).getMusicId();
    }

    /**
     * Computed once, then returned from the cache even if the list changes later. Elsewhere it is
     * decremented on delete and reset by clearList. Returns -1 when no item is online.
     */
    public int getFirstMusicOLPos() {
        if (firstMusicOLPos == -1) {
            // The scan yields a dataList index; for example, items [local, online, online] give 1,
            // which is adapter position 2.
            for (int i = 0; i < dataList.size(); i++) {
                if (dataList.get(i) != null && dataList.get(i).isOnline()) {
                    firstMusicOLPos = i;
                    break;
                }
            }
            return firstMusicOLPos;
        } else {
            return firstMusicOLPos;
        }
    }

    /**
     * An empty id selects the "no music" row at once. A non-empty id is only stored and takes
     * effect on the next addList that contains it.
     */
    public void setInitMusicId(String musicId) {
        if (TextUtils.isEmpty(musicId)) {
            selectedPos = 0;
        } else {
            this.initMusicId = musicId;
        }
    }

    public void clearList() {
        int size = this.dataList.size();
        if (selectedPos >= 1) {
            // Kept by id, so the next addList selects the same music again.
            initMusicId = dataList.get(selectedPos - 1).getMusicId();
            selectedPos = -1;
        }
        this.dataList.clear();
        // Reset so the next getFirstMusicOLPos call scans the new items.
        firstMusicOLPos = -1;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        PersonHolder holder = null;
        // GroupHolder extends PersonHolder, so holders of both view types can be cast to
        // PersonHolder when bound.
        if (viewType == VIEW_TYPE_PERSON) {
            View view = layoutInflater.inflate(R.layout.item_my_bgm, parent, false);
            holder = new PersonHolder(view);
        } else {
            View view = layoutInflater.inflate(R.layout.item_group_my_bgm, parent, false);
            holder = new GroupHolder(view);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Row 0 is always the "no music" entry, and getItemViewType always gives it the plain row
        // type.
        if (position == 0) {
            ((PersonHolder) holder).title.setText(R.string.none_music);
            ((PersonHolder) holder).classify.setText("");
            ((PersonHolder) holder).itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((PersonHolder) holder).status.setImageResource(R.drawable.music_selected_icon);
                    ((PersonHolder) holder).title.setTextColor(Color.WHITE);
                    // The old row is notified before selectedPos changes, so its rebind sees it as
                    // unselected; this row was restyled directly above. Clearing initMusicId keeps
                    // a later clearList and addList from selecting music again.
                    notifyItemChanged(selectedPos);
                    selectedPos = 0;
                    initMusicId = "";
                    MediaManager.getInstance().stopMusic();
                    // A null music in the event stands for "no music".
                    EventBus.getDefault().post(new PartyEvent.SelectedBgmEvent(null));
                }
            });
            Drawable drawable = context.getResources().getDrawable(R.drawable.music_no_icon);
            // setCompoundDrawables draws with the bounds already on the drawable, so they are set
            // to its minimum size first. On API 17 and later, the relative form puts the drawable
            // on the end side, which follows layout direction.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                ((PersonHolder) holder).classify.setCompoundDrawablesRelative(null, null, drawable,
                        null);
            } else {
                ((PersonHolder) holder).classify.setCompoundDrawables(null, null, drawable, null);
            }
            // Selection styling is set in both branches, so a recycled view shows the right state.
            if (selectedPos == 0) {
                ((PersonHolder) holder).status.setImageResource(R.drawable.music_selected_icon);
                ((PersonHolder) holder).title.setTextColor(Color.WHITE);
            } else {
                ((PersonHolder) holder).status.setImageBitmap(null);
                ((PersonHolder) holder).title.setTextColor(context.getResources().getColor(R
                        .color.base_cyan));
            }
            ((PersonHolder) holder).divider.setVisibility(View.GONE);
        } else {
            // Data rows are offset by one because of the "no music" row.
            BiuMusic music = dataList.get(position - 1);

            if (music.isOnline()) {
                bindData((PersonHolder) holder, music);
            } else {
                bindLocalData((PersonHolder) holder, music);
            }
        }
    }

    @Override
    public int getItemCount() {
        return dataList.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Row 1 always opens a section, and any later row opens one when its online flag differs
        // from the previous item's. For example, [local, local, online] gives group, plain and
        // group at positions 1, 2 and 3.
        return position == 0 ? VIEW_TYPE_PERSON : (position == 1 ||
                dataList.get(position - 2).isOnline() != dataList.get(position - 1).isOnline()) ?
                VIEW_TYPE_GROUP : VIEW_TYPE_PERSON;
    }

    private void bindLocalData(final PersonHolder holder, final BiuMusic music) {
        if (holder instanceof GroupHolder) {
            ((GroupHolder) holder).header.setText(R.string.downloaded_music_title);
        }
        // indexOf finds the first item equal to music; the result is used to look at the item
        // after it.
        int cur = dataList.indexOf(music);

        // The first check holds when a next item exists. The divider is hidden when that item
        // starts the other section, so no line sits above its header.
        if (cur + 1 < getItemCount() - 1 && dataList.get(cur + 1) != null && dataList.get(cur + 1)
                .isOnline() != music.isOnline()) {
            holder.divider.setVisibility(View.GONE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }

        holder.title.setText(music.getName());
        holder.classify.setText(music.getClassify());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            holder.classify.setCompoundDrawablesRelative(null, null, null, null);
        } else {
            holder.classify.setCompoundDrawables(null, null, null, null);
        }

        if (selectedPos == holder.getAdapterPosition()) {
            holder.status.setImageResource(R.drawable.music_selected_icon);
            holder.title.setTextColor(Color.WHITE);
        } else {
            // isState shows a dot until the item is first selected; the click handler below clears
            // it.
            if (music.isState()) {
                holder.status.setImageResource(R.drawable.shape_circle_point);
            } else {
                holder.status.setImageBitmap(null);
            }
            holder.title.setTextColor(context.getResources().getColor(R.color.base_cyan));
        }
        holder.itemView.setOnClickListener(ClickUtil.onClickListenerWrap(new View
                .OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedPos != holder.getAdapterPosition()) {
                    holder.status.setImageResource(R.drawable.music_selected_icon);
                    holder.title.setTextColor(Color.WHITE);

                    EventBus.getDefault().post(new PartyEvent.SelectedBgmEvent(music));
                    initMusicId = "";
                    // The flag is cleared in memory right away and written to the user database on
                    // a new thread, off the UI thread.
                    if (music.isState()) {
                        music.setState(false);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                KuaipaiService.getInstance().getFlyingUserDB().saveOrUpdate(music);
                            }
                        }).start();
                    }
                    // As in row 0, the old selection is rebound before selectedPos moves to this
                    // row.
                    notifyItemChanged(selectedPos);
                    selectedPos = holder.getAdapterPosition();
                    MediaManager.getInstance().playMusic(music.getSongId());
                }
            }
        }));

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The position is read when the long click happens; the check keeps row 0 out.
                final int index = holder.getAdapterPosition();
                if (index > 0) {
                    ActionDialog.show(context, "", new String[]{context.getString(R.string
                            .delete_music, music.getName())}, new View.OnClickListener[]{new
                            View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Deleting the chosen row clears the choice and stops playback.
                            // Deleting a row above the choice moves the choice up one; for
                            // example, selectedPos 5 with index 3 deleted gives 4.
                            if (selectedPos == index) {
                                selectedPos = -1;
                                MediaManager.getInstance().stopMusic();
                            } else if (selectedPos > index) {
                                selectedPos--;
                            }
                            // index - 1 is the deleted row's data index; for example,
                            // firstMusicOLPos 3 with adapter position 2 (data index 1) deleted
                            // gives 2.
                            if (firstMusicOLPos > index - 1) {
                                firstMusicOLPos--;
                            }
                            // The list change and notifyItemRemoved run on the UI thread; only the
                            // database delete runs on a new thread.
                            dataList.remove(music);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    KuaipaiService.getInstance().getFlyingUserDB().delete(music);
                                }
                            }).start();
                            // The event carries the music's id, while the listener receives the
                            // removed adapter position.
                            EventBus.getDefault().post(new PartyEvent.BgmDeleteEvent(music.getId()));
                            notifyItemRemoved(index);
                            if (removeBgmListener != null) {
                                removeBgmListener.remove(index);
                            }
                        }
                    }});
                }

                return true;
            }
        });
    }

    private void bindData(final PersonHolder holder, final BiuMusic music) {
        if (holder instanceof GroupHolder) {
            ((GroupHolder) holder).header.setText(R.string.system_music_title);
        }
        // The divider is hidden only on the last row of the adapter.
        if (holder.getAdapterPosition() == getItemCount() - 1) {
            holder.divider.setVisibility(View.GONE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }

        holder.title.setText(music.getName());
        // Online rows show the description, where local rows show the classify text.
        holder.classify.setText(music.getDesc());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            holder.classify.setCompoundDrawablesRelative(null, null, null, null);
        } else {
            holder.classify.setCompoundDrawables(null, null, null, null);
        }

        if (selectedPos == holder.getAdapterPosition()) {
            holder.status.setImageResource(R.drawable.music_selected_icon);
            holder.title.setTextColor(Color.WHITE);
        } else {
            holder.status.setImageBitmap(null);
            holder.title.setTextColor(context.getResources().getColor(R.color.base_cyan));
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same selection steps as local rows but without the state dot; here playback
                // starts before the old row is rebound.
                if (selectedPos != holder.getAdapterPosition()) {
                    holder.status.setImageResource(R.drawable.music_selected_icon);
                    holder.title.setTextColor(Color.WHITE);
                    EventBus.getDefault().post(new PartyEvent.SelectedBgmEvent(music));
                    initMusicId = "";
                    MediaManager.getInstance().playMusic(music.getSongId());
                    notifyItemChanged(selectedPos);
                    selectedPos = holder.getAdapterPosition();
                }
            }
        });
    }

    public interface OnRemoveBgmListener {
        void remove(int position);
    }

    private static class PersonHolder extends RecyclerView.ViewHolder {
        ImageView status;
        TextView title;
        TextView classify;
        View divider;

        public PersonHolder(View itemView) {
            super(itemView);
            status = (ImageView) itemView.findViewById(R.id.bgm_status);
            title = (TextView) itemView.findViewById(R.id.bgm_title);
            classify = (TextView) itemView.findViewById(R.id.bgm_classify);
            divider = itemView.findViewById(R.id.divider_line);
        }
    }

    /**
     * Header row variant; bindData and bindLocalData set its header to the section title.
     */
    private static class GroupHolder extends PersonHolder {
        TextView header;

        public GroupHolder(View itemView) {
            super(itemView);
            header = (TextView) itemView.findViewById(R.id.section_text);
        }
    }
}
