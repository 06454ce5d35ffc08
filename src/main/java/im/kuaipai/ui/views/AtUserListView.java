/*
 * A vertical list of users for picking someone to mention, narrowed by a typed prefix. The view
 * builds its RecyclerView and AtUserListAdapter, and registers itself as the adapter's
 * FilterProvider, so the adapter hands its user list to filter(). filterAtList stores the current
 * text and calls the registered OnFilterChangedListener only when that text actually changes. The
 * other public methods forward to the adapter.
 */
package im.kuaipai.ui.views;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.belvinor.flying.log.Logger;
import com.belvinor.flying.util.text.StringUtils;

import im.kuaipai.R;
import im.kuaipai.core.RelationManager;
import im.kuaipai.model.User;
import im.kuaipai.ui.adapter.AtUserListAdapter;

import java.util.ArrayList;
import java.util.List;

public class AtUserListView extends RelativeLayout implements AtUserListAdapter.FilterProvider {
    private static final Logger log = Logger.getInstance(AtUserListView.class.getName());
    // The Context the view is running in, through which it can access the current theme, resources, etc.
    private Context context;
    private RecyclerView recyclerView;
    private AtUserListAdapter adapter;

    private String filterText;
    private AtUserListAdapter.OnFilterChangedListener filterChangedListener;

    public AtUserListView(Context context) {
        this(context, null);
    }

    public AtUserListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AtUserListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;

        inflate(context, R.layout.widget_at_user_list_layout, this);

        recyclerView = (RecyclerView) findViewById(R.id.at_user_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // A null animator turns off RecyclerView's change animations, so rows swap in place when
        // the filtered list is redrawn.
        recyclerView.setItemAnimator(null);
        recyclerView.setHasFixedSize(false);
        adapter = new AtUserListAdapter(this.context);
        adapter.setRelationManager(RelationManager.getInstance());
        adapter.setFilter(this);
        recyclerView.setAdapter(adapter);
        // Runs once at construction; syncFollowing() repeats the same call later.
        adapter.syncFollowing(null);
    }

    public AtUserListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public List<User> filter(List<User> source) {
        // A null or empty input gives null rather than an empty list, so callers of filter must
        // accept null.
        if(source == null || source.size() == 0) {
            return null;
        }
        
        // Without a usable filter, the source list itself is returned, not a copy.
        if(filterText == null || StringUtils.isEmpty(filterText) || StringUtils.isBlank(filterText)) {
            return source;
        }
        
        List<User> result = new ArrayList<User>();
        for(User user : source) {
            String nick = user.getNick();
            if(StringUtils.isEmpty(nick) && StringUtils.isBlank(nick)) {
                continue;
            }
            // This is a case-insensitive prefix match: with filterText "Al", nick "alice" is kept
            // and "Sal" is dropped.
            if(user.getNick().toLowerCase().startsWith(filterText.toLowerCase())) {
                result.add(user);
            }
        }

        return result;
    }

    @Override
    public void setOnFilterChangedListener(AtUserListAdapter.OnFilterChangedListener listener) {
        // Only one listener is kept; a later call replaces it, and null turns notification off.
        this.filterChangedListener = listener;
    }

    public void filterAtList(String text) {
        log.d("filterAtList: " + text);
        // Nothing changes when the old and new text are both empty or both blank, so clearing an
        // already cleared filter notifies nobody.
        if((StringUtils.isEmpty(text) && StringUtils.isEmpty(filterText)) || (StringUtils.isBlank(text) &&
                StringUtils.isBlank(filterText))) {
            return;
        }

        // The same non-blank text as the stored filter also leaves everything as it is; for
        // example, "ab" after "ab" returns here without notifying.
        if(!StringUtils.isEmpty(text) && !StringUtils.isBlank(text) && text.equals(filterText)) {
            return;
        }

        // Blank text is stored as null, which filter() treats as no filter; for example, text ""
        // after "ab" sets null and still notifies the listener.
        if(text != null && text.length() > 0 && !StringUtils.isBlank(text)) {
            filterText = text;
        } else {
            filterText = null;
        }

        if(filterChangedListener != null) {
            filterChangedListener.onFilterChanged();
        }
    }

    public void setOnItemClickListener(AtUserListAdapter.OnItemClickListener listener) {
        if(adapter != null) {
            adapter.setOnItemClickListener(listener);
        }
    }

    public void syncFollowing() {
        if(adapter != null) {
            adapter.syncFollowing(null);
        }
    }

    public void notifyDataSetChanged() {
        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
