/*
 * Drives the app end to end under Robolectric to check that tapping a topic link in a feed post
 * opens the topic screen listing exactly that topic's posts. Another user publishes three posts,
 * two tagged with the same topic, and the newly signed-up user follows her. The Home tab's
 * following feed is opened through helpers shared with FollowingListFragmentTest. The test then
 * clicks the link span and launches the resulting screen itself.
 */
package im.kuaipai.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import im.kuaipai.AppHost;
import im.kuaipai.R;
import im.kuaipai.net.AppDataLayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A #topic# link opens the topic page with the topic's posts. */
@RunWith(RobolectricTestRunner.class)
public class TagFragmentTest {

    @Test
    public void topicLinkOpensTopicPage() throws Exception {
        AppHost host = AppHost.get();
        AppHost.OtherUser alice = host.newUser("13900000031", "Alice");
        FollowingListFragmentTest.publish(host, alice, "sleepy #cats#");
        FollowingListFragmentTest.publish(host, alice, "#dogs# only");
        // Published last, so it is the newest post; its description is the one read from the feed
        // below.
        FollowingListFragmentTest.publish(host, alice, "more #cats#");
        host.signUp("13800000031", "secret");
        AppDataLayer.getInstance().getFollowManager().followAction(alice.uid).toBlocking().last();
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        BaseGifFragment following = (BaseGifFragment) FollowingListFragmentTest.openHome(host.boot()).get(0);
        FollowingListFragmentTest.shown(following, 3);

        TextView desc = (TextView) following.getView().findViewById(R.id.timeline_desc);
        assertEquals("more #cats#", desc.getText().toString());
        Spanned text = (Spanned) desc.getText();
        // The first clickable span in the description is the #cats# link, and clicking it asks for
        // the topic screen.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(desc);
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(AppHost.app()).getNextStartedActivity();
        // Earlier starts, such as those made while booting and opening Home, may still be
        // recorded, so intents are skipped until one names TagActivity.
        while (!intent.getComponent().getClassName().endsWith("TagActivity")) {
            intent = shadowOf(AppHost.app()).getNextStartedActivity();
        }
        Activity topic = AppHost.launch(intent);
        assertEquals("#cats#", ((TextView) topic.findViewById(R.id.header_title)).getText().toString());
        TagFragment page = (TagFragment) ((android.support.v4.app.FragmentActivity) topic)
                .getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Only the two #cats# posts, newest first; the #dogs# post is left out.
        assertEquals("[more #cats#, sleepy #cats#]", FollowingListFragmentTest.shown(page, 2).toString());
    }
}
