package im.kuaipai.util;

import rx.Subscriber;

public class SubscriberCompact {

    /**
     * A subscriber for fire-and-forget calls: results and errors are dropped.
     */
    public static <T> Subscriber<T> getBlankSubscriber() {
        return new Subscriber<T>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onNext(T t) {
            }
        };
    }
}
