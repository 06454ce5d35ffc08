package im.kuaipai.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.belvinor.live.top.dto.user.UserDetail;

import im.kuaipai.AppHost;
import im.kuaipai.R;
import im.kuaipai.net.AppDataLayer;
import im.kuaipai.service.KuaipaiService;
import im.kuaipai.ui.activity.EnterActivity;
import im.kuaipai.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** WeChat sign-in through the SDK stand-in: a new WeChat user registers, the same one then logs in. */
@RunWith(RobolectricTestRunner.class)
public class SocialLogInTest {

    /**
     * Taps the WeChat button; WeChat answers by starting WXEntryActivity again with its reply, or, when that
     * screen is gone by then, a new one.
     */
    private static Activity wechat(AppHost host, Activity enter, boolean screenGone) {
        enter.findViewById(R.id.wechat_login_button).performClick();
        // the latest start comes first
        Intent reply = shadowOf(AppHost.app()).getNextStartedActivity();
        Intent entry = shadowOf(AppHost.app()).getNextStartedActivity();
        if (screenGone) {
            Robolectric.buildActivity(WXEntryActivity.class, reply).setup();
        } else {
            Robolectric.buildActivity(WXEntryActivity.class, entry).setup().newIntent(reply);
        }
        return host.launchNext(10000);
    }

    @Test
    public void wechatRegistersThenLogsIn() throws Exception {
        AppHost host = AppHost.get();
        Activity main = wechat(host, host.boot(), false);
        assertTrue(String.valueOf(main), main instanceof MainActivity);
        String uid = KuaipaiService.getInstance().getUserId();
        UserDetail detail = AppDataLayer.getInstance().getUserManager().userDetailRequest(uid, true).toBlocking().single();
        // registered with the WeChat profile, the avatar uploaded as its own
        assertTrue(detail.getNick().startsWith("WeChat "));
        assertTrue(detail.getAvatar(), detail.getAvatar().startsWith(host.base + "/res/f"));

        AppHost.forgetStarted();
        KuaipaiService.getInstance().logout(main);
        Activity enter = host.launchNext(10000);
        assertTrue(String.valueOf(enter), enter instanceof EnterActivity);
        // the same WeChat user again, answered on a new screen: logged in, not registered anew
        main = wechat(host, enter, true);
        assertTrue(String.valueOf(main), main instanceof MainActivity);
        assertEquals(uid, KuaipaiService.getInstance().getUserId());
    }
}
