/*
 * Runs the start twice through StartApp.run on one AppHost. With no phone the shown screen must be
 * EnterActivity; after a new phone is signed up and the app started again, it must be
 * MainActivity.
 */
package im.kuaipai;

import static org.junit.Assert.assertEquals;

import im.kuaipai.ui.activity.EnterActivity;
import im.kuaipai.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: logged out it shows EnterActivity; with a stored session, MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsEnterWhenLoggedOutAndMainWhenLoggedIn() throws Exception {
        AppHost host = AppHost.get();
        assertEquals(EnterActivity.class, StartApp.run(host, null).getClass());
        // The order matters: the first run needs no stored session, and this run stores one by
        // signing up before the boot.
        assertEquals(MainActivity.class, StartApp.run(host, "13800000007").getClass());
    }
}
