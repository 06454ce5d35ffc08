/*
 * Follows a suggested user from her profile and then unfollows her from the You tab's following
 * list. Each step is checked on the screens, in the suggestion kept in memory, and on the server.
 * One RecommendUser object, taken from the suggestion adapter, is held for the whole test. Its
 * relation field shows follow events reaching the suggestion list: 2, then 3 after following, then
 * 2 again after unfollowing. Screens.next launches each screen in the order the taps start them,
 * so the steps cannot be reordered.
 */
package im.kuaipai.ui.activity;

import static im.kuaipai.ui.activity.Screens.await;
import static im.kuaipai.ui.activity.Screens.resId;
import static im.kuaipai.ui.activity.Screens.row;
import static im.kuaipai.ui.activity.Screens.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.belvinor.live.top.dto.rec.RecommendUser;

import im.kuaipai.AppHost;
import im.kuaipai.R;
import im.kuaipai.service.KuaipaiService;
import im.kuaipai.ui.fragments.BaseRecommendFragment;
import im.kuaipai.ui.views.FollowButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.Callable;

/** A suggested user's profile, follow, the card and its report, the following list, unfollow. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileActivityTest {

    @Test
    public void followFromProfileShowsInFollowingListThenUnfollow() throws Exception {
        AppHost host = AppHost.get();
        // A second account with a nick, so the profile and the lists can be checked by the name
        // "Alice".
        AppHost.OtherUser alice = host.newUser("13900000001", "Alice");
        // One 64x64 post of one frame makes her profile count 1 and gives her post list one row
        // under its header.
        alice.call("/top/i_timeline_action/publish", "cCzkVazkA2M4neaw50iO", "mediaurl",
                host.base + "/res/seed/newbie_shoot.png", "mediaType", 1, "frames", 1, "width", 64, "height", 64);
        MainActivity main = Screens.start(host, "13800000001");
        // Alice follows the new user first: relation bit 2 (followed)
        alice.call("/top/i_follow_action/follow", "vYF0SFD3qTm2F1GTbSYk", "touid", KuaipaiService.getInstance().getUserId());

        // the suggested users after the first log-in; a row opens that user's profile
        CandidateActivity candidate = Screens.next();
        RecyclerView suggested = Screens.list(candidate, 1);
        // Keeps a reference to the adapter's own object, not a copy of its value, so later
        // assertions can see relation changes applied in place.
        final RecommendUser suggestedAlice = ((BaseRecommendFragment) candidate.getSupportFragmentManager()
                .findFragmentById(R.id.candidate_list_fragment)).getDataAdapter().getUserList().get(0);
        // 2 means only she follows the new user, so her profile starts with the plain follow icon.
        assertEquals(2, suggestedAlice.getRelation());
        row(suggested, 0).performClick();
        ProfileActivity profile = Screens.next();
        await(shows(profile, R.id.user_nick, "Alice"));
        assertEquals("1", ((TextView) profile.findViewById(R.id.profile_gif_num)).getText().toString());
        RecyclerView posts = Screens.list(profile, 2); // the header row and Alice's post

        final ImageView follow = (ImageView) profile.findViewById(R.id.follow_btn);
        // Icons are compared by the resource id each drawable was created from, because the
        // drawables carry no other identity.
        assertEquals(R.drawable.profiles_follow_icon, resId(follow.getDrawable()));
        follow.performClick();
        // Following someone who already follows you gives the mutual icon, which marks that the
        // follow call completed.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return resId(follow.getDrawable()) == R.drawable.profiles_mutual_icon;
            }
        });
        // FollowEvent reached the suggested list; the post was listed once
        assertEquals(3, suggestedAlice.getRelation());
        assertEquals(2, posts.getAdapter().getItemCount());

        // her card: the QR code, and a report of the user
        profile.findViewById(R.id.user_card).performClick();
        // The card screen, opened from her profile's card entry.
        YourCardActivity card = Screens.next();
        assertNotNull(((ImageView) card.findViewById(R.id.qrcode)).getDrawable());
        // The header's right button opens a SelectDialog, and entry 1 of it sends the report.
        card.findViewById(R.id.header_right_btn).performClick();
        Screens.select(1);
        final String reported = card.getString(R.string.complain_success);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return reported.equals(Screens.toast());
            }
        });

        // the You tab counts her; its following list shows her as a friend (relation 1|2|4) and unfollows her
        ((RadioButton) main.findViewById(R.id.you_button)).setChecked(true);
        // Following count 1 is her; fans count 1 is her follow from the start.
        await(shows(main, R.id.user_following_num, "1"));
        assertEquals("1", ((TextView) main.findViewById(R.id.user_fans_num)).getText().toString());
        main.findViewById(R.id.user_following_layout).performClick();
        // The list of users the current user follows, opened from the following counter.
        BaseProfileListActivity following = Screens.next();
        RecyclerView list = Screens.list(following, 1);
        assertEquals("Alice", ((TextView) row(list, 0).findViewById(R.id.user_nick)).getText().toString());
        final FollowButton button = (FollowButton) row(list, 0).findViewById(R.id.action_button);
        // Index 1 of getCompoundDrawables is the top drawable, where FollowButton shows its state.
        assertEquals(R.drawable.user_mutual_icon, resId(button.getCompoundDrawables()[1]));
        button.performClick();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The add icon means the unfollow went through and the relation lost its follow
                // bit.
                return resId(button.getCompoundDrawables()[1]) == R.drawable.user_add_icon;
            }
        });
        // Back to 2: the unfollow event removed bit 1 from the same suggestion object.
        assertEquals(2, suggestedAlice.getRelation());
        // Reads Alice's followers straight from the server, up to 20 from timestamp 0, to confirm
        // the unfollow reached it and did not only change the screen.
        JSONObject fans = (JSONObject) alice.call("/top/i_follow_query/get_followed", "yuiosdfdG32mnshA4pla",
                "uid", alice.uid, "maxTimestamp", 0, "fetch", 20);
        assertEquals(0, fans.getJSONArray("users").size());
    }
}
