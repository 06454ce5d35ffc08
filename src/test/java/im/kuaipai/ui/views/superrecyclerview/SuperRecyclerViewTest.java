/*
 * Checks paging on the fans list screen against the server. Twenty-five new users each follow the
 * signed-up user, and BaseProfileListActivity is launched with the fans type in its params bundle.
 * The test first waits for a 20-row first page, then scrolls to its last row and waits for all 25.
 */
package im.kuaipai.ui.views.superrecyclerview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.belvinor.flying.top.android.TopConfig;

import im.kuaipai.AppHost;
import im.kuaipai.R;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.ui.activity.BaseProfileListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SuperRecyclerViewTest {

    /** The fans screen: BaseUserAdapter rows in a SuperRecyclerView, 20 a page, more at the end. */
    @Test
    public void fansListShowsRowsAndAsksForMoreAtTheEnd() throws Exception {
        AppHost host = AppHost.get();
        host.signUp("13800000301", "secret");
        String me = TopConfig.uid;
        // Phones run from 13900000310 to 13900000334, with nicks fan0 to fan24.
        for (int i = 0; i < 25; i++) {
            host.newUser("139000003" + (10 + i), "fan" + i)
                    .call("/top/i_follow_action/follow", "vYF0SFD3qTm2F1GTbSYk", "touid", me);
        }
        Bundle params = new Bundle();
        params.putInt(BaseProfileListActivity.PARAM_TYPE, BaseProfileListActivity.FANS_TYPE);
        Activity screen = AppHost.launch(new Intent(AppHost.app(), BaseProfileListActivity.class)
                .putExtra(BaseActivity.PARAMS_KEY, params));
        final SuperRecyclerView list = (SuperRecyclerView) screen.findViewById(R.id.data_list);
        // The first page holds 20 of the 25 fans.
        assertTrue(AppHost.idleUntil(count(list, 20), 10000));
        RecyclerView recycler = list.getRecyclerView();
        assertTrue(recycler.getChildCount() > 0);
        // the newest fan first
        assertEquals("fan24", ((TextView) recycler.getChildAt(0).findViewById(R.id.user_nick)).getText().toString());

        // Scrolling to row 19, the last row of the first page, should load the next page, bringing
        // the count to 25.
        recycler.scrollToPosition(19);
        assertTrue(AppHost.idleUntil(count(list, 25), 10000));
    }

    private static Callable<Boolean> count(final SuperRecyclerView list, final int n) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Counts the adapter's items, not the child views that are laid out.
                return list.getAdapter().getItemCount() == n;
            }
        };
    }
}
