/*
 * Lists six notification categories, each as a row with a title and a count badge, and opens the
 * messages of a tapped category. TYPES, TITLES and mCounts are parallel arrays indexed alike.
 * onCreateView builds one row per category, and onResume fills the counts from the unread request
 * and stores their total.
 */
package im.kuaipai.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvinor.live.top.dto.message.MessageCaution;

import im.kuaipai.R;
import im.kuaipai.app.settings.PreferenceUtils;
import im.kuaipai.commons.fragment.BaseFragment;
import im.kuaipai.ui.activity.NotifyActivity;
import im.kuaipai.util.SchedulersCompat;

import rx.functions.Action1;

/**
 * The notification categories with their unread counts; a row opens NotifyActivity with the
 * category as its String param.
 */
public class NotifyCatalogFragment extends BaseFragment {

    /**
     * The categories NotifyActivity has titles for.
     */
    private static final int[] TYPES = {1, 2, 3, 4, 8, 10};
    /**
     * Each entry holds the title for the same index of TYPES.
     */
    private static final int[] TITLES = {R.string.favor, R.string.new_comments, R.string.new_friends,
            R.string.notice, R.string.new_party_notice, R.string.new_task};

    /**
     * Filled by onCreateView with one count view per row; onResume writes the counts into them by
     * the same index.
     */
    private TextView[] mCounts = new TextView[TYPES.length];

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup list = (ViewGroup) inflater.inflate(R.layout.fragment_notify_catalog, container, false);
        for (int i = 0; i < TYPES.length; i++) {
            // Copied into a final local so each row's listener keeps its own category.
            final int type = TYPES[i];
            View row = inflater.inflate(R.layout.item_notify_catalog, list, false);
            ((TextView) row.findViewById(R.id.catalog_title)).setText(TITLES[i]);
            mCounts[i] = (TextView) row.findViewById(R.id.catalog_count);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), NotifyActivity.class);
                    intent.putExtra("PARAMS_KEY", String.valueOf(type));
                    startActivity(intent);
                }
            });
            list.addView(row);
        }
        return list;
    }

    /**
     * Counts are asked for again on each return, because reading a category clears it on the
     * server. Their sum becomes the badge count.
     */
    @Override
    public void onResume() {
        super.onResume();
        getDataLayer().getMessageManager().unreadRequest()
                .compose(this.<MessageCaution>bindToLifecycle())
                .compose(SchedulersCompat.<MessageCaution>applyIoSchedulers())
                .subscribe(new Action1<MessageCaution>() {
                    @Override
                    public void call(MessageCaution caution) {
                        if (caution == null) {
                            return;
                        }
                        // The entries follow the order of TYPES. The last entry is always 0, so
                        // the row of category 10 keeps its count hidden.
                        long[] counts = {caution.getUnreadFavours(), caution.getUnreadComments(),
                                caution.getUnreadFriends(), caution.getUnreadCrowdsources(),
                                caution.getUnreadPartys(), 0};
                        long total = 0;
                        // Example: counts of 2, 0, 1, 0, 0 and 0 show "2" and "1" on the first and
                        // third rows, hide the other four, and store a total of 3.
                        for (int i = 0; i < counts.length; i++) {
                            total += counts[i];
                            mCounts[i].setText(String.valueOf(counts[i]));
                            mCounts[i].setVisibility(counts[i] > 0 ? View.VISIBLE : View.GONE);
                        }
                        PreferenceUtils.setNewNotifyCount((int) total);
                    }
                }, new Action1<Throwable>() {
                    // A failed request leaves the counts already shown and the stored total as
                    // they were.
                    @Override
                    public void call(Throwable throwable) {
                    }
                });
    }
}
