/*
 * Tests the background case of a push. A user goes online through ImPushTest.signUpOnline, opens
 * MainActivity, and the test then pauses and stops it. Another user follows them through the
 * server's API, and the test polls until a notification appears, then requires exactly one. The
 * notification's pending intent carries a back stack of intents. The top one is launched, and it
 * must list the follow with its action button visible.
 */
package im.kuaipai.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import im.kuaipai.AppHost;
import im.kuaipai.R;
import im.kuaipai.ui.activity.MainActivity;
import im.kuaipai.ui.activity.NotifyActivity;
import im.kuaipai.ui.activity.NotifyCatalogActivity;
import im.kuaipai.ui.views.superrecyclerview.SuperRecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * In the background: a push while no screen of the app is shown posts one Android notification, which opens
 * the list of its category.
 */
@RunWith(RobolectricTestRunner.class)
public class ImBackgroundNotifyTest {

    @Test
    public void pushInBackgroundPostsOneNotificationThatOpensItsList() throws Exception {
        AppHost host = AppHost.get();
        ImPushTest.signUpOnline(host, "13800000031");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.runServices();
        // Pausing and stopping the only screen leaves no screen of the app shown, which is the
        // condition under which this scenario expects a notification.
        main.pause().stop();

        // Bob follows the signed-up user through the server's API, and this follow is what the
        // push carries.
        host.newUser("13800000032", "Bob").call("/top/i_follow_action/follow", "vYF0SFD3qTm2F1GTbSYk",
                "touid", KuaipaiService.getInstance().getUserId());
        final NotificationManager nm = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls for up to 10000 ms until any notification is posted. The count is then asserted to
        // be exactly one, so a second notification from the same push fails the test.
        assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(nm).size() > 0;
            }
        }, 10000));
        assertEquals(1, shadowOf(nm).size());
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Bob started following you", shadowOf(notification).getContentText().toString());
        // Auto-cancel must be set on the notification.
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);

        // The saved intents form a stack. Index 1 must be the catalog and index 2, the top, the
        // list of the category, so pressing back from the list leads to the catalog.
        Intent[] stack = shadowOf(notification.contentIntent).getSavedIntents();
        assertEquals(NotifyCatalogActivity.class.getName(), stack[1].getComponent().getClassName());
        assertEquals(NotifyActivity.class.getName(), stack[2].getComponent().getClassName());
        Activity list = AppHost.launch(stack[2]);
        final RecyclerView rows = ((SuperRecyclerView) list.findViewById(R.id.data_list)).getRecyclerView();
        assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll advances the main looper by 100 ms, so delayed loading and layout of
                // the list can run before its rows are counted.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return rows.getChildCount() == 1;
            }
        }, 5000));
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.action_button).getVisibility());
    }
}
