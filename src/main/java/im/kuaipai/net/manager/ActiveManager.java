/*
 * Sends the activation report at most until one succeeds, and records that success in preferences
 * so that later calls return at once.
 */
package im.kuaipai.net.manager;

import im.kuaipai.app.settings.PreferenceUtils;
import im.kuaipai.net.HttpBiuBody;
import im.kuaipai.net.serviceapi.ActiveService;

import rx.Subscriber;
import rx.schedulers.Schedulers;

/**
 * Reports the install's activation once; later calls do nothing after a report succeeded.
 */
public class ActiveManager extends BaseManager {
    private ActiveService activeService;

    @Override
    protected void setApi() {
        activeService = httpApi.getServiceInstance(ActiveService.class);
    }

    public void activeAction() {
        if (PreferenceUtils.isActived()) {
            return;
        }
        // Sends the request on an io thread with a fixed data string. Two calls made before the
        // first finishes both send, because the flag is only set on success.
        activeService.active(HttpBiuBody.getInstance().putData("Ac9tIvEdHkq3Lp0xWm2N"))
                .map(new HttpResultFunc<Void>())
                .subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<Void>() {
                    @Override
                    public void onCompleted() {
                        // Runs only if the map step did not throw. A non-zero code raises
                        // ApiException into the empty onError, so the flag stays false and the
                        // next call tries again. This runs on the io thread, because there is no
                        // observeOn.
                        PreferenceUtils.setActived(true);
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(Void aVoid) {
                    }
                });
    }
}
