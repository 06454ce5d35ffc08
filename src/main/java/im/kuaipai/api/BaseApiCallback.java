package im.kuaipai.api;

/**
 * Answer of a StickerApi call, delivered on the main thread.
 */
public abstract class BaseApiCallback<R, E> {
    public abstract void onSuccess(R res);

    public abstract void onFailure(E res, Throwable error);
}
