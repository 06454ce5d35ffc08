package im.kuaipai;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.belvinor.live.top.constant.BusinessDomain;

import im.kuaipai.component.weibo.openapi.WeiboApi;
import im.kuaipai.manager.HttpConnectionManager;
import im.kuaipai.net.AppDataLayer;
import im.kuaipai.server.KuaipaiServer;
import im.kuaipai.ui.activity.WelcomeActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * The host's part of running the app under Robolectric: the backend replacement on 127.0.0.1 with the
 * app's server settings pointed at it, launching the activities the app starts as Android would,
 * idling the main looper while the app's background work runs, and drawing a screen to a PNG.
 */
public class AppHost {

    public final KuaipaiServer server = new KuaipaiServer();

    public String start() throws IOException {
        String base = server.start();
        BusinessDomain.BIZ = base;
        BusinessDomain.UPCDN = base;
        HttpConnectionManager.WX_SNS_BASE = base + "/sns";
        WeiboApi.API_SERVER = base + "/2";
        return base;
    }

    public void stop() {
        server.stop();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, giving background threads time between runs. */
    public static boolean idleUntil(Callable<Boolean> condition, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return true;
                }
                if (System.currentTimeMillis() > deadline) {
                    return false;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Signs a phone user up through the app's own UserManager, which stores the session as a log-in does. */
    public void signUp(String phone, String password) {
        AppDataLayer.getInstance().getUserManager().sendAuthCodeAction(phone, 1).toBlocking().lastOrDefault(null);
        String code = server.getAuthCode(phone, 1);
        AppDataLayer.getInstance().getUserManager().signUpAction(phone, 86, password, code).toBlocking().last();
    }

    /** Waits for the next activity the app starts and launches it, as Android would. */
    public Activity launchNext(long timeoutMs) {
        final Intent[] next = new Intent[1];
        boolean started = idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = shadowOf(app()).getNextStartedActivity();
                return next[0] != null;
            }
        }, timeoutMs);
        if (!started) {
            return null;
        }
        return launch(next[0]);
    }

    @SuppressWarnings("unchecked")
    public static Activity launch(Intent intent) {
        ComponentName component = intent.getComponent();
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(component.getClassName());
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Launches WelcomeActivity, the launcher, and follows the app until it moves on to another screen. */
    public Activity boot() {
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        return launchNext(15000);
    }

    /** Draws the activity's window into target/screens/NAME.png. */
    public static File screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        int width = root.getResources().getDisplayMetrics().widthPixels;
        int height = root.getResources().getDisplayMetrics().heightPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        return file;
    }
}
