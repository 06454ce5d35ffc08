package im.kuaipai.app;

import com.belvinor.flying.log.Logger;

/**
 * Logs an uncaught exception, then hands it to the handler that was the default before this one
 * (the system's, which ends the process).
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final Logger logger = Logger.getInstance(CrashHandler.class.getName());

    private final Thread.UncaughtExceptionHandler mDefaultHandler;

    public CrashHandler() {
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        logger.e("[uncaughtException]thread=" + t.getName(), e);
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(t, e);
        } else {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        }
    }
}
