/*
 * Drives the log-in screen against the test host's server, first with a blank password and then
 * with a wrong one, and afterwards through the forgotten-password reset. The type and click
 * helpers act on views of whichever activity they are given. The toast helper reads back the
 * message each attempt produces. The steps must run in this order, because the reset is done on
 * the same log-in activity and its fields are overwritten. The phone number is the one account
 * created on the server, so every refusal and the reset apply to it.
 */
package im.kuaipai.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.belvinor.flying.top.android.TopConfig;

import im.kuaipai.AppHost;
import im.kuaipai.R;
import im.kuaipai.net.AppDataLayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** A wrong password is refused with the server's message; a reset password then logs in. */
@RunWith(RobolectricTestRunner.class)
public class PhoneLogInTest {

    /**
     * Casts the found view to TextView, so an id that is missing from the screen fails here rather
     * than at a later assertion.
     */
    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** The text of the latest toast, which ToastUtil shows in a view of its own. */
    private static String toast() {
        // Gives null while no toast has been shown yet, so the equality checks below compare
        // against null instead of throwing.
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_msg_txt)).getText().toString();
    }

    @Test
    public void wrongPasswordRefusedThenReset() throws Exception {
        final AppHost host = AppHost.get();
        final String phone = "13900000002";
        // Registers the account on the server first, so the wrong-password attempt reaches an
        // existing user rather than an unknown one.
        host.newUser(phone, null);
        Activity enter = host.boot();
        click(enter, R.id.login_button);
        final Activity login = host.launchNext(10000);
        type(login, R.id.phone_number, phone);
        // A password made only of spaces counts as empty: the expected toast is the local prompt
        // to enter a password, not the server's refusal.
        type(login, R.id.password, "  ");
        click(login, R.id.next_btn);
        assertEquals(login.getString(R.string.input_password_please), toast());

        type(login, R.id.password, "wrong-one");
        // Advances the main looper by a second, so tasks posted by the first tap run before the
        // second attempt.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        click(login, R.id.next_btn);
        // Polls until the server's refusal text is the latest toast, giving up at the 10000 limit.
        assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "wrong phone number or password".equals(toast());
            }
        }, 10000));
        // A refused log-in leaves the screen open, starts no next activity and stores no uid.
        assertFalse(login.isFinishing());
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
        assertNull(TopConfig.uid);

        // forgotten: a type-2 code sets a new one, which logs in and is the password from then on
        click(login, R.id.forgot_password_btn);
        // Lets the switch to the forgotten-password form settle before its fields are filled.
        shadowOf(Looper.getMainLooper()).idle();
        type(login, R.id.phone_number, phone);
        click(login, R.id.fetch_verify_code);
        // Waits until the server holds a code of type 2 for this phone, which shows the fetch
        // request went out with that type.
        assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return host.server.getAuthCode(phone, 2) != null;
            }
        }, 10000));
        type(login, R.id.verify_code, host.server.getAuthCode(phone, 2));
        type(login, R.id.password, "newsecret");
        click(login, R.id.header_right_btn);
        Activity main = host.launchNext(10000);
        assertTrue(String.valueOf(main), main instanceof MainActivity);
        // Signs in afresh with the reset password, blocking for the single Boolean the observable
        // emits, which the test expects to be false.
        assertFalse(AppDataLayer.getInstance().getUserManager().signInAction(phone, 86, "newsecret").toBlocking().single());
    }
}
