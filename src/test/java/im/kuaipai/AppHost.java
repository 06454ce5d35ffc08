package im.kuaipai;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.belvinor.flying.sec.MD5Helper;
import com.belvinor.live.top.constant.BusinessDomain;

import im.kuaipai.component.weibo.openapi.WeiboApi;
import im.kuaipai.manager.HttpConnectionManager;
import im.kuaipai.net.AppDataLayer;
import im.kuaipai.server.KuaipaiServer;
import im.kuaipai.ui.activity.WelcomeActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The host's part of running the app under Robolectric: the backend replacement on 127.0.0.1 with the
 * app's server settings pointed at it, launching the activities the app starts as Android would,
 * idling the main looper while the app's background work runs, and drawing a screen to a PNG.
 */
public class AppHost {

    private static AppHost instance;

    public final KuaipaiServer server = new KuaipaiServer();
    public final String base;

    private AppHost() throws IOException {
        base = server.start();
    }

    /**
     * The host of this JVM: one backend replacement for its whole life (the app's managers keep the address they
     * were made with), the settings pointed at it. Each test class runs in a JVM of its own.
     */
    public static synchronized AppHost get() throws IOException {
        if (instance == null) {
            instance = new AppHost();
        }
        BusinessDomain.BIZ = instance.base;
        BusinessDomain.UPCDN = instance.base;
        HttpConnectionManager.WX_SNS_BASE = instance.base + "/sns";
        WeiboApi.API_SERVER = instance.base + "/2";
        return instance;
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

    /** Signs up another user of the server, who then acts through its HTTP API as that user's own phone would. */
    public OtherUser newUser(String phone, String nick) throws IOException {
        OtherUser user = new OtherUser(base);
        user.call("/top/i_user_action/send_authcode", "CeP3H61JchwTPkmZCiuE", "phone", phone, "authcodeType", 1);
        JSONObject session = (JSONObject) user.call("/top/i_user_action/signup", "oYexOsMWa496ul1TVVQN", "phone", phone,
                "countryCode", 86, "password", MD5Helper.getMD5("secret"), "authcode", server.getAuthCode(phone, 1));
        user.uid = session.getString("uid");
        user.session = session.getString("session");
        if (nick != null) {
            user.call("/top/i_user_action/set_nick", "jknxtVopoTFRljwzLop", "nick", nick);
        }
        return user;
    }

    /** Another user of the backend replacement, signing its form posts as the app's HttpBiuBody does. */
    public static class OtherUser {
        private static final OkHttpClient CLIENT = new OkHttpClient();
        private final String base;
        public String uid;
        public String session;

        OtherUser(String base) {
            this.base = base;
        }

        /** Posts to PATH signed with KEY, params as name/value pairs; returns the answer's data, throws on a non-zero code. */
        public Object call(String path, String key, Object... params) throws IOException {
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            for (int i = 0; i < params.length; i += 2) {
                map.put((String) params[i], params[i + 1]);
            }
            String st = String.valueOf(System.currentTimeMillis());
            FormBody.Builder form = new FormBody.Builder().add("di", "other-" + uid).add("domain", "kuaipai.im")
                    .add("dt", "2").add("params", JSON.toJSONString(map)).add("st", st)
                    .add("sk", MD5Helper.getMD5((uid == null ? "" : uid) + key + st));
            if (uid != null) {
                form.add("u", uid).add("s", session);
            }
            Response response = CLIENT.newCall(new Request.Builder().url(base + path).post(form.build()).build()).execute();
            JSONObject answer = JSON.parseObject(response.body().string());
            if (answer.getIntValue("code") != 0) {
                throw new IOException(path + ": " + answer.getIntValue("code") + " " + answer.getString("msg"));
            }
            return answer.get("data");
        }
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

    /** Drops the starts not yet launched (what screens now gone had started: permission requests, suggestions). */
    public static void forgetStarted() {
        while (shadowOf(app()).getNextStartedActivity() != null) {
            // dropped
        }
    }

    private static final Map<String, ServiceController<? extends Service>> services =
            new LinkedHashMap<String, ServiceController<? extends Service>>();
    private static int startId;

    /**
     * Android's part for the services the app started: creates each one on its first start (and lets bindService reach
     * it), then hands it every start command in order. A started service stays while the app keeps it bound.
     */
    @SuppressWarnings("unchecked")
    public static void runServices() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            ServiceController<? extends Service> service = services.get(intent.getComponent().getClassName());
            if (service == null) {
                try {
                    service = Robolectric.buildService((Class<? extends Service>) Class.forName(
                            intent.getComponent().getClassName()), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(intent.getComponent().getClassName(), service);
                shadowOf(app()).setComponentNameAndServiceForBindService(intent.getComponent(), service.get().onBind(intent));
            }
            service.get().onStartCommand(intent, 0, ++startId);
        }
    }
}
