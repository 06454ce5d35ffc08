/*
 * Seeds another user who owns a public album with one picture, then signs in a new user and boots
 * MainActivity, whose Explore tab must list that album by its title. The test taps four shortcuts
 * and checks, by simple class name, that each opens the expected screen. It opens the daily
 * selection and waits for one row. On the search screen it checks that an empty query lists
 * nothing and that "bob" finds the user nicknamed Bobby. The static helpers list and awaitRow are
 * package-visible, and all waits and taps go through TimelineDetailFragmentTest.
 */
package im.kuaipai.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import im.kuaipai.AppHost;
import im.kuaipai.R;
import im.kuaipai.ui.views.superrecyclerview.SuperRecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/** The Explore tab's album grid, its shortcuts, the daily selection and user search. */
@RunWith(RobolectricTestRunner.class)
public class ExploreFragmentTest {

    /**
     * Returns the RecyclerView inside the SuperRecyclerView with this id; the cast fails if the
     * view with that id is of another type.
     */
    static RecyclerView list(Activity screen, int id) {
        return ((SuperRecyclerView) screen.findViewById(id)).getRecyclerView();
    }

    /** Waits until LIST shows a row holding TEXT in view ID. */
    static void awaitRow(final RecyclerView list, final int id, final String text) {
        TimelineDetailFragmentTest.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only children that have been laid out are scanned, so a row that is not yet
                // bound to a view does not count; children that lack a view with this id are
                // skipped by the null check.
                for (int i = 0; i < list.getChildCount(); i++) {
                    TextView view = (TextView) list.getChildAt(i).findViewById(id);
                    if (view != null && text.equals(view.getText().toString())) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Test
    public void albumsShortcutsSelectionAndSearch() throws Exception {
        AppHost host = AppHost.get();
        AppHost.OtherUser bob = host.newUser("13900000041", "Bobby");
        // The album is created with privacy false and publicImg true, and its partyId is used by
        // the publish call below to place the one picture in it.
        JSONObject party = (JSONObject) bob.call("/top/i_party_action/create_party", "222FSFD3qTLJJ1GTb55k",
                "name", "Beach", "desc", "sun", "cover", "", "cFrames", 1, "cWidth", 100, "cHeight", 100,
                "privacy", false, "publicImg", true);
        bob.call("/top/i_timeline_action/publish_party_timeline", "cCzkVazkA2M4neaw50i1", "partyId",
                party.getString("partyId"), "mediaurl", host.base + "/res/seed/newbie_shoot.png", "mediaType", 0,
                "frames", 1, "width", 100, "height", 100);
        host.signUp("13800000041", "secret");
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity main = host.boot();
        awaitRow(list(main, R.id.explore_hot_recommendation), R.id.item_party_title, "Beach");

        int[] shortcuts = {R.id.explore_blue_hot, R.id.explore_verify, R.id.explore_course, R.id.explore_recommend_header};
        String[] screens = {"BlueHotActivity", "VerifiedUserActivity", "NewbieActivity", "RecommendPartyActivity"};
        // The shortcut ids and the expected class names are matched by index, so both arrays must
        // keep the same order and length.
        for (int i = 0; i < shortcuts.length; i++) {
            assertEquals(screens[i], TimelineDetailFragmentTest.tap(main.findViewById(shortcuts[i])).get()
                    .getClass().getSimpleName());
        }
        // the daily selection holds the day's pictures of open albums
        final Activity selection = TimelineDetailFragmentTest.tap(main.findViewById(R.id.explore_selection)).get();
        TimelineDetailFragmentTest.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list(selection, R.id.data_list).getChildCount() == 1;
            }
        });

        // an empty search is not sent (it would list everyone); a nick finds its user
        Activity search = TimelineDetailFragmentTest.tap(main.findViewById(R.id.right_button)).get();
        TextView box = (TextView) search.findViewById(R.id.search_text);
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // Because the condition is never true, idleUntil runs the app for the full 1 s, which
        // gives an empty search time to fill the list if it had been sent.
        AppHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return false;
            }
        }, 1000);
        // The adapter must hold zero items after that idle, which shows the empty box produced no
        // results.
        assertEquals(0, list(search, R.id.data_list).getAdapter().getItemCount());
        // "bob" is part of the nick Bobby; awaitRow then waits for a row whose nick text is
        // exactly Bobby.
        box.setText("bob");
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        awaitRow(list(search, R.id.data_list), R.id.user_nick, "Bobby");
    }
}
