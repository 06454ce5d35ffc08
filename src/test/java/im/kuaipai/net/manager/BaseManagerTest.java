/*
 * Tests how BaseManager handles server answers, using AppManager and UserManager requests against
 * the AppHost server. Each request is awaited with toBlocking().single(). The three cases are a
 * sys config answer that moves the business address and caches the socket URIs, a non-zero code
 * that becomes an ApiException and a toast, and an ended session that logs out to EnterActivity.
 * Effects posted to the main looper are checked only after the looper has been idled.
 */
package im.kuaipai.net.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.belvinor.flying.top.android.TopConfig;
import com.belvinor.live.top.constant.BusinessDomain;

import im.kuaipai.AppHost;
import im.kuaipai.R;
import im.kuaipai.app.settings.PreferenceUtils;
import im.kuaipai.model.Account;
import im.kuaipai.service.KuaipaiService;
import im.kuaipai.ui.activity.BaseProfileListActivity;
import im.kuaipai.ui.activity.EnterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BaseManagerTest {

    @Test
    public void sysConfigMovesTheServerAddressAndCachesTheSocketUris() throws Exception {
        AppHost host = AppHost.get();
        // the app reaches the server under another name; the answer's dns names the address to use
        BusinessDomain.BIZ = host.base.replace("127.0.0.1", "localhost");
        // Blocks until the request's single answer is emitted, so the address and the cache are
        // read only after that answer has been handled.
        new AppManager().sysConfigInfoRequest().toBlocking().single();
        assertEquals(host.base, BusinessDomain.BIZ);
        // The cache holds the URIs as a JSON array string. The expected value is therefore the
        // server's one ws URI serialized the same way, as a one-element array.
        assertEquals(JSON.toJSONString(new String[]{host.server.getWsUri()}), PreferenceUtils.getWsuriCache());
    }

    @Test
    public void nonZeroCodeBecomesAnErrorWithTheServersMessage() throws Exception {
        AppHost.get();
        try {
            // This phone was never signed up. The server must answer code 5, and the exception
            // must carry the server's message text as its own message.
            new UserManager().signInAction("13800000201", 86, "wrong").toBlocking().single();
            fail("sign-in of an unknown phone succeeded");
        } catch (BaseManager.ApiException e) {
            assertEquals(5, e.getCode());
            assertEquals("wrong phone number or password", e.getMessage());
        }
        // The toast appears only once the main looper runs. Its text is read from toast_msg_txt
        // inside the toast's custom view.
        shadowOf(Looper.getMainLooper()).idle();
        TextView toast = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_msg_txt);
        assertEquals("wrong phone number or password", toast.getText().toString());
    }

    @Test
    public void endedSessionLogsOutToEnterActivity() throws Exception {
        AppHost.get().signUp("13800000202", "secret");
        // A screen is kept open so the test can check that the forced logout finishes it.
        Activity screen = AppHost.launch(new Intent(AppHost.app(), BaseProfileListActivity.class));
        UserManager users = new UserManager();
        users.logoutAction().toBlocking().single(); // the server ends the session
        try {
            users.userConfigRequest().toBlocking().single();
            fail("an ended session was accepted");
        } catch (BaseManager.ApiException e) {
            // The code the test expects when a request uses the ended session. The checks below
            // show the effects: the account and its table row are cleared, TopConfig.session is
            // cleared, EnterActivity is started and the open screen is finishing.
            assertEquals(-94, e.getCode());
        }
        // The logout runs on the main looper, so it is idled before the stored state is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(KuaipaiService.getInstance().getAccount());
        assertTrue(KuaipaiService.getInstance().getFlyingSysDB().findAll(Account.class).isEmpty());
        assertNull(TopConfig.session);
        Intent next = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(EnterActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
