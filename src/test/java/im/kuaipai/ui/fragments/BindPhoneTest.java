/*
 * Takes a Weibo-login user from MainActivity's You tab to the user's own ProfileActivity, waits
 * for the bind-phone banner to appear, and follows it into BindPhoneActivity. On that page the
 * test first asks for a code for a number that is already registered to another user. It waits
 * until the fetch button is enabled again, then asks for a free number, reads the issued code from
 * the test server and submits it with a password. The test ends back on MainActivity, with the
 * bind page finishing and the banner hidden.
 */
package im.kuaipai.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import im.kuaipai.AppHost;
import im.kuaipai.R;
import im.kuaipai.ui.activity.BindPhoneActivity;
import im.kuaipai.ui.activity.MainActivity;
import im.kuaipai.ui.activity.ProfileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/** A Weibo user, with no phone, binds one from the banner on the own profile. */
@RunWith(RobolectricTestRunner.class)
public class BindPhoneTest {

    @Test
    public void bindsPhoneFromProfileBanner() throws Exception {
        final AppHost host = AppHost.get();
        final String phone = "13900000003";
        host.boot().findViewById(R.id.weibo_login_button).performClick();
        Activity main = host.launchNext(10000);
        assertTrue(String.valueOf(main), main instanceof MainActivity);
        main.findViewById(R.id.you_button).performClick();
        // Idling the main looper lets the tab switch finish before the user row is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        // Clears the activities recorded as started so far, so that the next launchNext picks up
        // the profile and not a screen started earlier.
        AppHost.forgetStarted();
        main.findViewById(R.id.user_layout).performClick();
        Activity profile = host.launchNext(10000);
        assertTrue(String.valueOf(profile), profile instanceof ProfileActivity);
        final View banner = profile.findViewById(R.id.bind_phone_view);
        // The banner becomes visible only after the profile has loaded, so the test polls for up
        // to 10 s instead of asserting at once.
        assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return banner.getVisibility() == View.VISIBLE;
            }
        }, 10000));

        banner.performClick();
        Activity bind = host.launchNext(10000);
        assertTrue(String.valueOf(bind), bind instanceof BindPhoneActivity);
        // a number that is taken gets no code; the corrected one, asked on the same page, does
        host.newUser("13900000004", "Taken");
        ((TextView) bind.findViewById(R.id.phone_number)).setText("13900000004");
        final View fetch = bind.findViewById(R.id.fetch_verify_code);
        fetch.performClick();
        // Waiting until the fetch button is enabled again ensures the second request is sent from
        // the same page only after the first one has been answered.
        assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return fetch.isEnabled();
            }
        }, 10000));
        ((TextView) bind.findViewById(R.id.phone_number)).setText(phone);
        fetch.performClick();
        assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // getAuthCode(phone, 3) returns null until the server has issued a code for the
                // free number.
                return host.server.getAuthCode(phone, 3) != null;
            }
        }, 10000));
        ((TextView) bind.findViewById(R.id.verify_code)).setText(host.server.getAuthCode(phone, 3));
        ((TextView) bind.findViewById(R.id.password)).setText("secret3");
        // The header's right button submits the number, the code and the password; on success
        // MainActivity opens and the bind page finishes.
        bind.findViewById(R.id.header_right_btn).performClick();
        assertTrue(String.valueOf(bind), host.launchNext(10000) instanceof MainActivity);
        assertTrue(bind.isFinishing());
        // back on the profile, the banner is gone
        assertEquals(View.GONE, banner.getVisibility());
    }
}
