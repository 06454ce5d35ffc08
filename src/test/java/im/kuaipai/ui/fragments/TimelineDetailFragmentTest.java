/*
 * End-to-end Robolectric tests of a post's detail screen against the backend reached through
 * AppHost. openPost fills the shared fields (host, the other user, the post id tid and the Home
 * feed fragment) and taps into the detail. The static helpers tap, await and awaitText start
 * whatever screen a click asks for and poll until the UI settles. onServer reads the post back so
 * each change is checked on the server as well. One test covers likes, likers, linked comments and
 * reporting on another's post; the other deletes a comment and then the user's own post.
 */
package im.kuaipai.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import im.kuaipai.AppHost;
import im.kuaipai.R;
import im.kuaipai.net.AppDataLayer;
import im.kuaipai.ui.views.superrecyclerview.SuperRecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

/** A post's detail, like and unlike, comments, likers, reporting and deleting. */
@RunWith(RobolectricTestRunner.class)
public class TimelineDetailFragmentTest {

    private AppHost host;
    private AppHost.OtherUser alice;
    private String tid;
    private BaseGifFragment following;

    /**
     * Alice posts TEXT; a new user follows her (and, if OWN, posts "mine"), starts the app and taps the newest
     * post on the Home tab.
     */
    private ActivityController<? extends Activity> openPost(String phone, String text, boolean own) throws Exception {
        host = AppHost.get();
        // The other user's phone is 1390000 plus the last four digits of PHONE, so 13800000022
        // gives 13900000022 and each test gets its own pair; with OWN her nick is null.
        alice = host.newUser("1390000" + phone.substring(7), own ? null : "Alice");
        tid = FollowingListFragmentTest.publish(host, alice, text).getString("timelineId");
        host.signUp(phone, "secret");
        AppDataLayer.getInstance().getFollowManager().followAction(alice.uid).toBlocking().last();
        if (own) {
            // The user's own post is published after Alice's and so is the newest; tid now names
            // it, so onServer and the deletion checks refer to this post.
            tid = AppDataLayer.getInstance().getTimelineManager().publishAction(host.base + "/res/seed/newbie_edit.png",
                    0, "mine", null, 1, null, 100, 100, null).toBlocking().last().getTimelineId();
        }
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        following = (BaseGifFragment) FollowingListFragmentTest.openHome(host.boot()).get(0);
        FollowingListFragmentTest.shown(following, 1);
        // The first timeline_gif in the feed is tapped, opening the detail of the newest post.
        return tap(following.getView().findViewById(R.id.timeline_gif));
    }

    /** Taps V and starts the screen it asks for, as Android would. */
    @SuppressWarnings("unchecked")
    static ActivityController<? extends Activity> tap(View v) throws Exception {
        // Drains every recorded start, so the one read after the click is the screen this tap
        // asked for.
        while (shadowOf(AppHost.app()).getNextStartedActivity() != null) {
            // screens started before this tap
        }
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(AppHost.app()).getNextStartedActivity();
        // The intent's component names the screen class, and Robolectric builds it with that
        // intent and runs it through setup up to resumed, as the system would.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup();
    }

    static void await(final Callable<Boolean> condition) {
        // The test fails unless AppHost.idleUntil returns true within its 10000 limit.
        assertTrue(AppHost.idleUntil(condition, 10000));
    }

    static void awaitText(final Activity screen, final int id, final String text) {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View view = screen.findViewById(id);
                // The view must be visible as well as hold exactly TEXT.
                return view.getVisibility() == View.VISIBLE && text.equals(((TextView) view).getText().toString());
            }
        });
    }

    private JSONObject onServer() throws Exception {
        // Reads post tid back from the server as Alice, so counts and status are checked apart
        // from what the screen shows.
        return (JSONObject) alice.call("/top/i_timeline_query/get_timeline_detail", "UyweiKQmhdsArtlksHQ", "timelineId", tid);
    }

    private static void chooseInDialog(int position) {
        // The main looper is run first so the dialog is shown; then the row at POSITION of its
        // list is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((ListView) dialog.findViewById(R.id.select_dialog_list_view)).getChildAt(position).performClick();
    }

    private static String lastToast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_msg_txt)).getText().toString();
    }

    /** Opens the comments of DETAIL's post, waits until their first page (empty) is in, and sends TEXT. */
    private static RecyclerView comment(Activity detail, String text) throws Exception {
        Activity comments = tap(detail.findViewById(R.id.comment_button)).get();
        final ViewGroup list = (ViewGroup) comments.findViewById(R.id.data_list);
        // Advances the main looper's clock by 100 ms, so that delayed tasks of the new screen run
        // before polling starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The comment is typed and sent only once the list's empty view is showing, after
                // its first load.
                return list.getChildAt(1).getVisibility() == View.VISIBLE; // "No comments yet"
            }
        });
        ((TextView) comments.findViewById(R.id.comment_text)).setText(text);
        comments.findViewById(R.id.comment_button).performClick();
        final RecyclerView rows = ((SuperRecyclerView) list).getRecyclerView();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A single row means the sent comment is listed.
                return rows.getChildCount() == 1;
            }
        });
        return rows;
    }

    @Test
    public void likeCommentLikersAndReport() throws Exception {
        ActivityController<? extends Activity> detailScreen = openPost("13800000021", "look at #cats#", false);
        Activity detail = detailScreen.get();

        // a like and an unlike change the count on the server and on screen
        View heart = detail.findViewById(R.id.favor_button);
        // The heart is pressed with a bare ACTION_UP event at (0, 0) rather than with
        // performClick.
        heart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        awaitText(detail, R.id.favor_count, "1 likes");
        assertEquals(1, onServer().getIntValue("favCount"));
        // Tapping the count opens the likers screen, which must list exactly one liker.
        Activity likers = tap(detail.findViewById(R.id.favor_count)).get();
        final RecyclerView likerList = ((SuperRecyclerView) likers.findViewById(R.id.data_list)).getRecyclerView();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return likerList.getChildCount() == 1;
            }
        });
        // A second press unlikes; only the server count is awaited here.
        heart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return onServer().getIntValue("favCount") == 0;
            }
        });

        // a comment with an @nick and a #topic# is listed with both as links, and counted on return
        RecyclerView commentList = comment(detail, "nice @Alice #cats#");
        Spanned text = (Spanned) ((TextView) commentList.getChildAt(0).findViewById(R.id.comment_text)).getText();
        // Two links: one for @Alice and one for #cats#.
        assertEquals(2, text.getSpans(0, text.length(), ClickableSpan.class).length);
        // Pausing and resuming the detail stands in for coming back from the comments screen.
        detailScreen.pause().resume();
        awaitText(detail, R.id.comment_count, "1 comments");
        // With the like undone, the like count is hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.favor_count).getVisibility());

        // another's post is reported with a reason from the list
        detail.findViewById(R.id.header_right_btn_icon).performClick();
        // The first entry of the list that the more button brings up is chosen.
        chooseInDialog(0);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getLatestToast() != null && "Report sent. Thank you".equals(lastToast());
            }
        });
    }

    @Test
    public void deleteOwnCommentAndPost() throws Exception {
        // With OWN set, the opened detail is the user's own post "mine", while Alice's "look"
        // stays in the feed.
        final Activity detail = openPost("13800000022", "look", true).get();
        final RecyclerView commentList = comment(detail, "first!");
        assertEquals(1, onServer().getIntValue("cmtCount"));
        // A long press on the comment row opens a dialog whose action_name view deletes the
        // comment.
        commentList.getChildAt(0).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.action_name).performClick();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Both the server count and the list adapter must drop to zero.
                return onServer().getIntValue("cmtCount") == 0 && commentList.getAdapter().getItemCount() == 0;
            }
        });

        // the more menu of one's own post deletes it, closes the detail and takes it off the feed
        detail.findViewById(R.id.header_right_btn_icon).performClick();
        chooseInDialog(0);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The server must report status 2 for the post, the detail must be finishing, and
                // the feed must list only Alice's "look".
                return onServer().getIntValue("status") == 2 && detail.isFinishing()
                        && FollowingListFragmentTest.shown(following, 0).toString().equals("[look]");
            }
        });
        assertEquals("Deleted", lastToast());
    }
}
