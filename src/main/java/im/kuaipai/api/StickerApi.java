/*
 * Gives screens the user's own sticker packages and a way to save their new order, by calling the
 * StickerManager from AppDataLayer and turning its Rx results into BaseApiCallback answers. Both
 * calls subscribe on the io scheduler and deliver on the main thread. The shared
 * CallbackSubscriber turns any error into an ErrorResponse, so each call only has to handle its
 * own successful value.
 */
package im.kuaipai.api;

import com.belvinor.live.top.dto.sticker.StickerPackageDetail;

import im.kuaipai.net.AppDataLayer;
import im.kuaipai.net.manager.BaseManager;

import java.util.ArrayList;
import java.util.List;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The user's own sticker packages, as callbacks over the net StickerManager.
 */
public class StickerApi {
    /**
     * Volatile so that the unlocked first check in getInstance never sees a half-built instance.
     */
    private static volatile StickerApi instance;

    public static StickerApi getInstance() {
        // Double-checked locking: the lock is taken only while no instance exists, and the second
        // check stops two racing threads from each creating one.
        if (instance == null) {
            synchronized (StickerApi.class) {
                if (instance == null) {
                    instance = new StickerApi();
                }
            }
        }
        return instance;
    }

    /**
     * @param lastPackageId seq of the last package already shown; <= 0 for the first page
     */
    public void getPersonalStickerPackages(long lastPackageId, int count,
                                           final BaseApiCallback<StickerPackage.StickerPackageListResponse, ErrorResponse> callback) {
        AppDataLayer.getInstance().getStickerManager().myPackagesRequest(lastPackageId, count)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CallbackSubscriber<List<StickerPackageDetail>>(callback) {
                    @Override
                    public void onNext(List<StickerPackageDetail> packages) {
                        StickerPackage.StickerPackageListResponse res = new StickerPackage.StickerPackageListResponse();
                        // A null list from the manager is replaced by an empty one, so the
                        // answer's list is never null.
                        res.stickerPackages = packages != null ? packages : new ArrayList<StickerPackageDetail>();
                        callback.onSuccess(res);
                    }
                });
    }

    /**
     * Stores a new order of the user's packages.
     *
     * @param packageIds the ids of the packages, in their new order
     */
    public void exchangePackageIndex(String[] packageIds, final BaseApiCallback<CommonResponse, ErrorResponse> callback) {
        AppDataLayer.getInstance().getStickerManager().exchangePackageIndexAction(packageIds)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CallbackSubscriber<Boolean>(callback) {
                    @Override
                    public void onNext(Boolean ok) {
                        // Any emitted value reports success with an empty CommonResponse.
                        callback.onSuccess(new CommonResponse());
                    }
                });
    }

    /**
     * Shared error half of both calls; subclasses supply onNext, which delivers the success.
     */
    private abstract static class CallbackSubscriber<T> extends Subscriber<T> {
        private final BaseApiCallback<?, ErrorResponse> callback;

        CallbackSubscriber(BaseApiCallback<?, ErrorResponse> callback) {
            this.callback = callback;
        }

        /**
         * Left empty because onNext has already answered the callback.
         */
        @Override
        public void onCompleted() {
        }

        @Override
        public void onError(Throwable e) {
            // A server-side ApiException keeps the server's code; any other Throwable, such as a
            // network failure, gets -99.
            if (e instanceof BaseManager.ApiException) {
                callback.onFailure(new ErrorResponse(((BaseManager.ApiException) e).getCode(), e.getMessage()), e);
            } else {
                callback.onFailure(new ErrorResponse(-99, e.getMessage()), e);
            }
        }
    }
}
