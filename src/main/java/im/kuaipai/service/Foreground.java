package im.kuaipai.service;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import im.kuaipai.app.settings.PreferenceUtils;

/**
 * Tracks whether any activity of the app is resumed and keeps PreferenceUtils' foreground flag,
 * which the IM core (another process) reads to decide whether to show a notification.
 */
public class Foreground implements Application.ActivityLifecycleCallbacks {

    private static Foreground instance;

    private int resumed;

    public static Foreground init(Application application) {
        if (instance == null) {
            instance = new Foreground();
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (resumed++ == 0) {
            PreferenceUtils.setForegroundStatus(true);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (resumed > 0 && --resumed == 0) {
            PreferenceUtils.setForegroundStatus(false);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
