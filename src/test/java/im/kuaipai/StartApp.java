package im.kuaipai;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import com.belvinor.flying.top.android.TopConfig;

import im.kuaipai.app.KuaipaiApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start: boots the app under Robolectric against the backend replacement, launches WelcomeActivity,
 * lets the app's own code move on, prints the activity that shows and draws it to target/screens/.
 *
 *   mvn -q test -Dtest=StartApp                      (logged out: EnterActivity)
 *   mvn -q test -Dtest=StartApp -Dstart.phone=13800000000   (with a session stored by an earlier log-in: MainActivity)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost host = AppHost.get();
        System.out.println("backend replacement: " + host.base);
        Activity shown = run(host, System.getProperty("start.phone"));
        String name = shown == null ? "none" : shown.getClass().getSimpleName();
        System.out.println("showing: " + name);
        if (shown != null) {
            File png = AppHost.screenshot(shown, name);
            System.out.println("screen: " + png.getAbsolutePath());
        }
    }

    /** Boots the app; with a phone, a session is first stored by signing up and the app is started again. */
    public static Activity run(AppHost host, String phone) {
        if (phone != null && !phone.isEmpty()) {
            host.signUp(phone, "secret");
            // the next start of the app reads the stored session back
            TopConfig.uid = null;
            TopConfig.session = null;
            ((KuaipaiApp) AppHost.app()).onCreate();
            // storage was granted on the earlier run
            shadowOf(AppHost.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return host.boot();
    }
}
