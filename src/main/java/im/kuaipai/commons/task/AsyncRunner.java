package im.kuaipai.commons.task;

import android.os.AsyncTask;

import im.kuaipai.commons.helper.AsyncTaskExecutor;

/**
 * Runs a piece of work off the main thread, registered under its host with AsyncTaskExecutor so
 * that destroying the host cancels it. The executor starts tasks with no arguments, which reach
 * doInBackground as an Object[].
 */
public class AsyncRunner {

    public static void execute(Object host, final Runnable work) {
        AsyncTaskExecutor.execute(host, new AsyncTask<Object, Void, Void>() {
            @Override
            protected Void doInBackground(Object... params) {
                work.run();
                return null;
            }
        });
    }
}
