/*
 * Runs each accepted IM message on a pool of low-priority worker threads. Each message is wrapped
 * in a MessageTransaction that carries the RemoteListener set at that moment. A single instance is
 * created lazily by getInstance. setProcessMessageCb must be called before dispatchMessage, since
 * each transaction takes the listener when it is created. quit() drops queued work, shuts the pool
 * down and clears the instance, so the next getInstance builds a fresh pool.
 */
package im.kuaipai.service;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class IMMessageDispatcher {
    private LinkedBlockingQueue<Runnable> mLinkedQueue;
    private ThreadPoolExecutor mThreadPool;
    //CORE_POOL_SIZE=4 核心线程池大小为4个，当缓存队列满的时候才会创建新的线程，最大不超过MAXIMUM_POOL_SIZE = 6，
    private int CORE_POOL_SIZE = 4;
    private int MAXIMUM_POOL_SIZE = 6;

    /**
     * This listener is read when each transaction is created. Replacing it affects only messages
     * dispatched afterwards.
     */
    private RemoteListener mCb;
    private static IMMessageDispatcher instance;

    public static IMMessageDispatcher getInstance() {
        if (instance == null) {
            instance = new IMMessageDispatcher();
        }
        return instance;
    }

    public void setProcessMessageCb(RemoteListener cb) {
        mCb = cb;
    }

    private IMMessageDispatcher() {

        //使用LinkedBlockingQueue保存的是等待处理的任务，该队列的容量默认为Integer.MAX_VALUE，
        // 当核心池工作线程都处于工作状态时新提交的任务会被保存在队列中等待执行。
        // 根据上面描述的策略，核心池工作线程都处于工作状态但是可创建核心池工作线程数依然有多余的话，
        // 那么队列存放的等待处理的任务数必须要达到Integer.MAX_VALUE时候新提交的任务才能够创建非核心工作线程。
        mLinkedQueue = new LinkedBlockingQueue<Runnable>();
        mThreadPool = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, 2000, TimeUnit.MICROSECONDS, mLinkedQueue);
        // set priority
        mThreadPool.setThreadFactory(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r);
                // Workers run at minimum priority so that message handling yields the CPU to other
                // threads.
                t.setPriority(Thread.MIN_PRIORITY);
                return t;
            }
        });
    }


    public void quit() {
        if (mLinkedQueue != null) {
            // The queue is cleared before shutdown, so waiting messages are discarded. Only tasks
            // already running finish.
            mLinkedQueue.clear();
        }
        if (mThreadPool != null) {
            mThreadPool.shutdown();
            mThreadPool = null;
        }
        // A caller holding the old reference after quit has a null pool. It must fetch a new
        // instance before dispatching again.
        instance = null;
    }

    public void dispatchMessage(String message) {
        // Messages are queued in arrival order, but with four core threads their transactions may
        // finish out of order.
        MessageTransaction transaction = new MessageTransaction(message);
        transaction.setTransactionListener(mCb);
        mThreadPool.execute(transaction);

    }
}
