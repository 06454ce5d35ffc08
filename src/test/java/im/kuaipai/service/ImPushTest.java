/*
 * Tests the foreground path of the IM push, from sign-up to logout, in one test around a single
 * MainActivity. signUpOnline, which the background test also uses, gets a new user online. The
 * test publishes a GIF timeline, has a second user like it, and follows the badge into the notify
 * catalog, the notify list and the likers screen. It then logs out through the settings, timing
 * the logout and checking that the IM service stopped itself. Waits are polled through
 * AppHost.idleUntil with per-step limits.
 */
package im.kuaipai.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import im.kuaipai.AppHost;
import im.kuaipai.R;
import im.kuaipai.app.settings.PreferenceUtils;
import im.kuaipai.net.AppDataLayer;
import im.kuaipai.ui.activity.EnterActivity;
import im.kuaipai.ui.activity.MainActivity;
import im.kuaipai.ui.activity.NotifyCatalogActivity;
import im.kuaipai.ui.activity.TimelinefavorActivity;
import im.kuaipai.ui.activity.WelcomeActivity;
import im.kuaipai.ui.views.superrecyclerview.SuperRecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * In the foreground: another user's like reaches the app over the IM socket, raises the badge and lists in
 * NotifyActivity; logging out closes the socket.
 */
@RunWith(RobolectricTestRunner.class)
public class ImPushTest {

    /** A new user: the app starts logged out (fetching sys config), signs up, and the IM service the log-in started connects. */
    static void signUpOnline(AppHost host, String phone) {
        // WelcomeActivity is set up so the logged-out start runs. The wait ends once it starts its
        // next screen, and it is then torn down so it does not linger.
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
        assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(AppHost.app()).getNextStartedActivity() != null;
            }
        }, 15000));
        welcome.pause().stop().destroy();
        // Signing up starts the IM service. runServices runs it, and the poll waits up to 10000 ms
        // for Core to report the service active.
        host.signUp(phone, "secret");
        AppHost.runServices();
        assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Core.getInstance().isServiceActive();
            }
        }, 10000));
    }

    @Test
    public void likeByAnotherUserRaisesBadgeAndListsInNotifyActivity() throws Exception {
        AppHost host = AppHost.get();
        signUpOnline(host, "13800000021");
        final Activity main = AppHost.launch(new Intent(AppHost.app(), MainActivity.class));
        AppHost.runServices();
        // The three bytes of a GIF header are uploaded as the picture. The returned URL is
        // published as a timeline, and the id of that timeline is what Bob likes.
        String url = AppDataLayer.getInstance().getResourceManager()
                .uploadTimelinePicAction(new byte[]{'G', 'I', 'F'}, null, null).toBlocking().first();
        String tid = AppDataLayer.getInstance().getTimelineManager()
                .publishAction(url, 0, "beach", null, 1, new String[0], 240, 240, null).toBlocking().first().getTimelineId();

        // Bob's like, made through the server's API, produces the push.
        host.newUser("13800000022", "Bob").call("/top/i_timeline_action/favour", "709jko1EJlaKlLgXqmtrs", "timelineId", tid);
        // The badge is taken once, as the first child of its container. Later polls read that same
        // view, including the check after the notices are read.
        final View badge = ((ViewGroup) main.findViewById(R.id.notify_badge_container)).getChildAt(0);
        assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return badge.getVisibility() == View.VISIBLE;
            }
        }, 10000));
        // in the foreground no Android notification is posted
        NotificationManager nm = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).size());

        // Tapping you_button can start other activities. The loop below drains them so that
        // launchNext finds the screen that the user_notify tap starts.
        main.findViewById(R.id.you_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(AppHost.app()).getNextStartedActivity() != null) {
            // what MainActivity opened on its own (candidates, permission requests)
        }
        main.findViewById(R.id.user_notify).performClick();
        // launchNext launches the catalog the tap started. The count on its first category must
        // read 1 and be visible.
        final TextView favours = countOfFirstCategory(host.launchNext(5000));
        assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "1".equals(favours.getText().toString()) && favours.getVisibility() == View.VISIBLE;
            }
        }, 5000));
        ((View) favours.getParent()).performClick();
        // Tapping the category's row starts the notify list. Its rows are polled until exactly the
        // one like is shown.
        final RecyclerView list = ((SuperRecyclerView) host.launchNext(5000).findViewById(R.id.data_list)).getRecyclerView();
        assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return list.getChildCount() == 1;
            }
        }, 5000));
        // Tapping the like starts the likers screen of that timeline, with the timeline id carried
        // in PARAMS_KEY.
        list.getChildAt(0).performClick();
        Intent likers = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(TimelinefavorActivity.class.getName(), likers.getComponent().getClassName());
        assertEquals(tid, likers.getStringExtra("PARAMS_KEY"));

        // the list was read: the category and the badge are cleared on the next visit
        final TextView cleared = countOfFirstCategory(AppHost.launch(new Intent(AppHost.app(), NotifyCatalogActivity.class)));
        // Returning to the catalog must hide the category's count and the badge, and the stored
        // count of new notices must be 0.
        assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cleared.getVisibility() == View.GONE && badge.getVisibility() != View.VISIBLE;
            }
        }, 5000));
        assertEquals(0, PreferenceUtils.getNewNotifyCount());

        // logging out in the settings: the server closes the socket, which must not hold the main thread
        main.findViewById(R.id.user_setting).performClick();
        host.launchNext(5000).findViewById(R.id.setting_logout).performClick();
        // Wall-clock start of the logout. The service must stop and EnterActivity be queued, and
        // the whole wait must take under 4000 ms.
        long start = System.currentTimeMillis();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // peek leaves the intent queued, so the condition can be polled repeatedly without
                // consuming it.
                Intent next = shadowOf(AppHost.app()).peekNextStartedActivity();
                return !Core.getInstance().isServiceActive() && next != null
                        && EnterActivity.class.getName().equals(next.getComponent().getClassName());
            }
        }, 5000));
        assertTrue(System.currentTimeMillis() - start < 4000);
        AppHost.runServices();
        // After the services run once more, the shadow must report that ImService stopped itself.
        assertTrue(shadowOf(ImService.getImService()).isStoppedBySelf());
    }

    /**
     * Returns the count view of the first row inside the catalog's notify_catalog_fragment.
     */
    private static TextView countOfFirstCategory(Activity catalog) {
        return (TextView) ((ViewGroup) catalog.findViewById(R.id.notify_catalog_fragment)).getChildAt(0).findViewById(R.id.catalog_count);
    }
}
