/*
 * Drives one app session through the real screens under Robolectric: AppHost boots the app, the
 * test clicks or types into views, and launchNext picks up whichever activity the last action
 * started. Background work such as the auth code arriving at host.server is awaited with idleUntil
 * polling. Login state lives in KuaipaiService and the static TopConfig fields. The steps must run
 * in order, because the log-in at the end reuses the phone and password registered at the start.
 */
package im.kuaipai.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.belvinor.flying.top.android.TopConfig;
import com.belvinor.live.top.dto.user.UserDetail;

import im.kuaipai.AppHost;
import im.kuaipai.R;
import im.kuaipai.app.KuaipaiApp;
import im.kuaipai.net.AppDataLayer;
import im.kuaipai.service.ImService;
import im.kuaipai.service.KuaipaiService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/** Phone sign-up with nick and gender, log-out from Settings, a restart, and log-in again, through the screens. */
@RunWith(RobolectricTestRunner.class)
public class PhoneAccountTest {

    /**
     * Casts the view found by id, so a missing id gives a NullPointerException and a view that is
     * not a TextView gives a ClassCastException.
     */
    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static void click(Activity a, int id) {
        // performClick runs the listener at once; anything it posts still needs the looper to
        // idle.
        a.findViewById(id).performClick();
    }

    @Test
    public void signUpThenLogInAgain() throws Exception {
        final AppHost host = AppHost.get();
        final String phone = "13900000001";
        Activity enter = host.boot();
        assertTrue(enter instanceof EnterActivity);
        click(enter, R.id.register_button);
        Activity register = host.launchNext(10000);
        assertTrue(register instanceof LoginActivity);
        type(register, R.id.phone_number, phone);
        click(register, R.id.fetch_verify_code);
        // The code is only readable once the sign-up request has reached the server, so the test
        // polls for it and fails if none appears within the limit.
        assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return host.server.getAuthCode(phone, 1) != null;
            }
        }, 10000));
        type(register, R.id.verify_code, host.server.getAuthCode(phone, 1));
        type(register, R.id.password, "secret1");
        click(register, R.id.next_btn);
        Activity update = host.launchNext(10000);
        assertTrue(String.valueOf(update), update instanceof UpdateProfileActivity);
        String uid = KuaipaiService.getInstance().getUserId();
        assertNotNull(uid);
        assertEquals(uid, TopConfig.uid);
        // getNextStartedService removes that entry, so this checks that ImService was started
        // after sign-up.
        assertEquals(ImService.class.getName(), shadowOf(AppHost.app()).getNextStartedService().getComponent().getClassName());
        // the nick is set on its own screen and handed back, the gender here
        click(update, R.id.edit_nick);
        // The intent is taken off the started queue and launched by hand, then reused at the
        // result step as the request it answers.
        Intent nickIntent = shadowOf(AppHost.app()).getNextStartedActivity();
        Activity nick = AppHost.launch(nickIntent);
        assertTrue(nick instanceof ModifyNickActivity);
        // A nick of only spaces must leave the confirm button disabled.
        type(nick, R.id.nick_edit, "   ");
        assertFalse(nick.findViewById(R.id.confirm_button).isEnabled());
        type(nick, R.id.nick_edit, "Newcomer");
        click(nick, R.id.confirm_button);
        final Activity n = nick;
        assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return n.isFinishing();
            }
        }, 10000));
        // Robolectric does not return the result by itself, so the nick screen's result code and
        // intent are passed to the profile screen here.
        shadowOf(update).receiveResult(nickIntent, shadowOf(nick).getResultCode(), shadowOf(nick).getResultIntent());
        assertEquals("Newcomer", ((TextView) update.findViewById(R.id.nick_name)).getText().toString());
        click(update, R.id.gender_female);
        click(update, R.id.confirm_button);
        Activity main = host.launchNext(10000);
        assertTrue(String.valueOf(main), main instanceof MainActivity);
        assertTrue(enter.isFinishing());
        // Reads the saved profile back through the data layer, blocking until it arrives; choosing
        // female must give gender 2.
        UserDetail detail = AppDataLayer.getInstance().getUserManager().userDetailRequest(uid, true).toBlocking().single();
        assertEquals("Newcomer", detail.getNick());
        assertEquals(2, detail.getGender());

        // log out from Settings: EnterActivity, and a restart of the app starts there too
        click(main, R.id.you_button);
        // Runs the tab switch's posted work, then clears recorded starts so the next launchNext
        // sees the settings screen.
        shadowOf(Looper.getMainLooper()).idle();
        AppHost.forgetStarted();
        click(main, R.id.user_setting);
        Activity setting = host.launchNext(10000);
        assertTrue(String.valueOf(setting), setting instanceof SettingActivity);
        click(setting, R.id.setting_logout);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity out = host.launchNext(10000);
        assertTrue(String.valueOf(out), out instanceof EnterActivity);
        // Clearing the static session and running onCreate again acts as a restart, and boot must
        // then land on EnterActivity.
        TopConfig.uid = null;
        TopConfig.session = null;
        ((KuaipaiApp) AppHost.app()).onCreate();
        AppHost.forgetStarted();
        enter = host.boot();
        assertTrue(String.valueOf(enter), enter instanceof EnterActivity);

        click(enter, R.id.login_button);
        Activity login = host.launchNext(10000);
        type(login, R.id.phone_number, phone);
        type(login, R.id.password, "secret1");
        click(login, R.id.next_btn);
        main = host.launchNext(10000);
        assertTrue(String.valueOf(main), main instanceof MainActivity);
        // Logging in with the same phone and password must give back the user id from sign-up.
        assertEquals(uid, KuaipaiService.getInstance().getUserId());
    }
}
