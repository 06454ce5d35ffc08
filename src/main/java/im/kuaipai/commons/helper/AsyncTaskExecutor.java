/*
 * Groups AsyncTasks by an owner object so the owner can cancel them all at once; the static
 * methods look up or create the owner's executor in a shared map, and destroy cancels its tasks
 * and drops the owner from the map.
 */
package im.kuaipai.commons.helper;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AsyncTaskExecutor {

    private static Map<Object, AsyncTaskExecutor> instanceMap = new HashMap<>();

    private Object object;

    private List<AsyncTask> asyncTaskList = new ArrayList<>();
    private AsyncTaskExecutor(Object object) {
        this.object = object;
    }

    /**
     * Synchronized lookup keyed by the owner's equals and hashCode; the first call for an owner
     * creates and stores its executor.
     */
    public synchronized static AsyncTaskExecutor getInstance(@NonNull Object object) {
        if(instanceMap == null) {
            instanceMap = new HashMap<>();
        }
        AsyncTaskExecutor executor = instanceMap.get(object);
        if(executor == null) {
            executor = new AsyncTaskExecutor(object);
            instanceMap.put(object, executor);
        }
        return executor;
    }


    public static void execute(@NonNull Object object, @NonNull AsyncTask asyncTask) {
        getInstance(object).execute(asyncTask);
    }


    public static void remove(@NonNull Object object, @NonNull AsyncTask asyncTask) {
        getInstance(object).remove(asyncTask);
    }

    public static void destroy(@NonNull Object object) {
        getInstance(object).destroy();
    }

    public void execute(@NonNull AsyncTask asyncTask) {
        asyncTaskList.add(asyncTask);
        // Started with AsyncTask.execute, which must be called on the main thread.
        asyncTask.execute();
    }

    public void remove(@NonNull AsyncTask asyncTask) {
        if(!asyncTask.isCancelled()) {
            asyncTask.cancel(true);
        }
        asyncTaskList.remove(asyncTask);
    }

    public void destroy() {
        for(AsyncTask asyncTask : asyncTaskList) {
            if(!asyncTask.isCancelled()) {
                asyncTask.cancel(true);
            }
        }
        asyncTaskList.clear();
        if(instanceMap != null) {
            // After this, the next call for the same owner gets a fresh executor with an empty
            // list.
            instanceMap.remove(object);
        }
    }
}
