/*
 * Runs a worker's doWork on a fresh thread through an RxJava pipeline and hands the result back on
 * the Android main thread. The job holds the worker only weakly, so each callback first checks
 * that the worker still exists and does nothing once it has been collected. Calls reach the worker
 * in order: startWork when the subscription starts, then doWork in the background, then
 * receiveResult or onError on the main thread.
 */
package im.kuaipai.util;

import java.lang.ref.WeakReference;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func0;
import rx.schedulers.Schedulers;

public class BackgroundJob<T> {
    private final WeakReference<BackgroundWorker<T>> mWorkerReference;

    public BackgroundJob(BackgroundWorker<T> backgroundWorker) {
        mWorkerReference = new WeakReference<>(backgroundWorker);
    }

    private void startWork() {
        BackgroundWorker<T> backgroundWorker = mWorkerReference.get();
        if (backgroundWorker != null) {
            backgroundWorker.startWork();
        }
    }

    private T doWork() {
        final BackgroundWorker<T> backgroundWorker = mWorkerReference.get();
        return backgroundWorker != null ? backgroundWorker.doWork() : null;
    }

    private void receiveResult(T result) {
        BackgroundWorker<T> backgroundWorker = mWorkerReference.get();
        if (backgroundWorker != null) {
            backgroundWorker.receiveResult(result);
        }
    }

    public void execute() {
        // defer postpones doWork until subscription, so it runs on the newThread scheduler, and an
        // exception it throws reaches onError instead of escaping execute.
        Observable.defer(new Func0<Observable<T>>() {
            @Override
            public Observable<T> call() {
                return Observable.just(doWork());
            }
        })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<T>() {
                    @Override
                    public void onStart() {
                        // onStart runs on the thread that called execute, before doWork is
                        // scheduled.
                        BackgroundJob.this.startWork();
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        BackgroundWorker<T> backgroundWorker = mWorkerReference.get();
                        if (backgroundWorker != null) {
                            backgroundWorker.onError(throwable);
                        }
                    }

                    @Override
                    public void onNext(T result) {
                        BackgroundJob.this.receiveResult(result);
                    }
                });
    }

    public interface BackgroundWorker<T> {
        void startWork();

        T doWork();

        void receiveResult(T result);

        void onError(Throwable throwable);
    }
}
