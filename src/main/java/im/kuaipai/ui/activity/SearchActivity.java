/*
 * Plugs a user list into the BaseSearchActivity screen. createAdapter supplies the adapter and the
 * one-argument search starts at page 1. The two-argument search asks the search manager for FETCH
 * users of that page and fills the adapter. After each non-empty page, pageNumInc moves the page
 * counter kept by the base class.
 */
package im.kuaipai.ui.activity;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.belvinor.live.top.dto.user.User;

import im.kuaipai.R;
import im.kuaipai.ui.adapter.BaseUserAdapter;
import im.kuaipai.util.SchedulersCompat;

import java.util.List;

import rx.Subscriber;

/**
 * Finds users by nick from Explore, one page of FETCH at a time; an empty keyword is not searched.
 */
public class SearchActivity extends BaseSearchActivity {

    /**
     * Page size sent with every request.
     */
    private static final int FETCH = 20;

    private BaseUserAdapter mUserAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The header views come from the base class and are set up in super.onCreate, so this must
        // follow that call.
        headerTitle.setText(R.string.search);
        headerChoosedCount.setVisibility(View.GONE);
        headerRightBtn.setVisibility(View.GONE);
    }

    @Override
    public RecyclerView.Adapter createAdapter() {
        // Kept in a field so the search callbacks can fill it.
        mUserAdapter = new BaseUserAdapter(this);
        return mUserAdapter;
    }

    @Override
    public void search(String keyword) {
        // A new keyword always starts at page 1, so its results replace the old list.
        search(keyword, 1);
    }

    /**
     * Page 1 replaces the list; a later page is appended. A non-empty page moves the counter on.
     */
    @Override
    public void search(String keyword, final int pageNum) {
        // An empty keyword would match every user: nothing is asked.
        if (TextUtils.isEmpty(keyword)) {
            return;
        }
        getDataLayer().getSearchManager().searchUserRequest(keyword, pageNum, FETCH)
                .compose(this.<List<User>>bindToLifecycle())
                .compose(SchedulersCompat.<List<User>>applyIoSchedulers())
                .subscribe(new Subscriber<List<User>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // An error only stops the load-more spinner. The list and the page counter
                        // are left as they were, so the same page is asked for on the next
                        // attempt.
                        mRecyclerView.hideMoreProgress();
                    }

                    @Override
                    public void onNext(List<User> users) {
                        // The old rows are cleared only when the answer arrives, so they stay
                        // visible during the request. An empty page 1 leaves the list empty.
                        if (pageNum == 1) {
                            mUserAdapter.clearList();
                        }
                        if (users != null && users.size() > 0) {
                            mUserAdapter.addList(users);
                            pageNumInc();
                        }
                        mRecyclerView.hideMoreProgress();
                    }
                });
    }
}
