package im.kuaipai.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.alibaba.fastjson.JSONObject;
import com.belvinor.live.top.dto.timeline.Timeline;

import im.kuaipai.AppHost;
import im.kuaipai.R;
import im.kuaipai.net.AppDataLayer;
import im.kuaipai.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The home tab's following and popular feeds, and the cached first page when the server is away. */
@RunWith(RobolectricTestRunner.class)
public class FollowingListFragmentTest {

    /** Opens MAIN's Home tab; returns its pages, following and popular. */
    static List<Fragment> openHome(Activity main) {
        main.findViewById(R.id.index_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ((MainActivity) main).getSupportFragmentManager().findFragmentById(R.id.container)
                .getChildFragmentManager().getFragments();
    }

    /** The texts of the posts a feed page lists, top down, once it lists COUNT. */
    static List<String> shown(final Fragment page, final int count) {
        final List<String> texts = new ArrayList<String>();
        AppHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                texts.clear();
                for (Timeline t : ((BaseGifFragment) page).getTimelineList()) {
                    texts.add(t.getText());
                }
                return texts.size() >= count;
            }
        }, 10000);
        return texts;
    }

    @Test
    public void followingAndPopularFeeds() throws Exception {
        AppHost host = AppHost.get();
        AppHost.OtherUser alice = host.newUser("13900000011", "Alice");
        AppHost.OtherUser stranger = host.newUser("13900000012", "Stranger");
        JSONObject first = publish(host, alice, "first");
        publish(host, alice, "second");
        publish(host, stranger, "unfollowed");
        stranger.call("/top/i_timeline_action/favour", "709jko1EJlaKlLgXqmtrs", "timelineId", first.getString("timelineId"));
        host.signUp("13800000011", "secret");
        AppDataLayer.getInstance().getFollowManager().followAction(alice.uid).toBlocking().last();
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        List<Fragment> home = openHome(host.boot());
        // following: the followed user's posts only, newest first; popular: everyone's, most liked first
        assertEquals("[second, first]", shown(home.get(0), 2).toString());
        assertEquals("first", shown(home.get(1), 3).get(0));

        // the next start with the server away shows the first page the last answer left in the cache
        host.server.stop();
        List<Fragment> again = openHome(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals("[second, first]", shown(again.get(0), 2).toString());
    }

    /** USER posts a picture the server already holds, with TEXT. */
    static JSONObject publish(AppHost host, AppHost.OtherUser user, String text) throws Exception {
        return (JSONObject) user.call("/top/i_timeline_action/publish", "cCzkVazkA2M4neaw50iO", "mediaurl",
                host.base + "/res/seed/newbie_shoot.png", "mediaType", 0, "text", text, "frames", 1, "width", 100, "height", 100);
    }
}
