package im.kuaipai.commons.activity;

import android.app.Activity;

import java.util.Set;
import java.util.Stack;

/**
 * The stack of live activities, fed by BaseActivity from onCreate and onDestroy; the top is the
 * activity shown last.
 */
public class ActivityManager {

    private static ActivityManager instance;

    public Stack<Activity> mActivityStack = new Stack<Activity>();

    private ActivityManager() {
    }

    public static synchronized ActivityManager getInstance() {
        if (instance == null) {
            instance = new ActivityManager();
        }
        return instance;
    }

    public void pushActivity(Activity activity) {
        mActivityStack.remove(activity);
        mActivityStack.push(activity);
    }

    public void popActivity(Activity activity) {
        mActivityStack.remove(activity);
    }

    /**
     * Null when no activity is alive.
     */
    public Activity currentActivity() {
        return mActivityStack.isEmpty() ? null : mActivityStack.peek();
    }

    /**
     * Finishes every activity whose class is not in keep, from the top down.
     */
    public void popAndFinishWithNotClass(Set<Class<?>> keep) {
        for (int i = mActivityStack.size() - 1; i >= 0; i--) {
            Activity activity = mActivityStack.get(i);
            if (keep == null || !keep.contains(activity.getClass())) {
                mActivityStack.remove(i);
                activity.finish();
            }
        }
    }
}
