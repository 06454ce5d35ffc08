/*
 * Base for manager classes: gives them the system and user databases and the account from
 * KuaipaiService, a per-class LRU cache shared across the process, and Loader, which runs invoke()
 * on a background AsyncTask and hands the result first to onSuccess and then to a CallBack on the
 * main thread.
 */
package im.kuaipai.commons.manager;

import android.os.AsyncTask;
import android.support.v4.util.ArrayMap;

import com.belvinor.flying.bitmap.core.LruMemoryCache;
import com.belvinor.flying.core.FlyingDB;
import com.belvinor.flying.log.Logger;

import im.kuaipai.model.Account;
import im.kuaipai.service.KuaipaiService;

import java.util.Map;

public class BaseManager {

    /**
     * Keyed by class name and kept for the whole process, so every manager asking with the same
     * class gets the same cache.
     */
    private static final Map<String, MemoryCache> MEMORY_CACHE_MAP = new ArrayMap<>();

    protected final Logger logger = Logger.getInstance(this.getClass().getSimpleName());

    public FlyingDB getSysDB() {
        return KuaipaiService.getInstance().getFlyingSysDB();
    }

    public FlyingDB getUserDB() {
        return KuaipaiService.getInstance().getFlyingUserDB();
    }

    public Account getAccount() {
        Account account = KuaipaiService.getInstance().getAccount();
        // Never returns null: when the service has no account it returns a new, empty Account,
        // which is not stored back.
        if (account == null) {
            account = new Account();
        }
        return account;
    }

    protected MemoryCache getMemoryCache(Class clz) {
        MemoryCache cache = MEMORY_CACHE_MAP.get(clz.getName());
        if (cache == null) {
            // Capacity 30 with sizeOf giving 1 per entry, so the cache holds at most 30 values;
            // putting a 31st evicts the least recently used one.
            cache = new MemoryCache(30);
            MEMORY_CACHE_MAP.put(clz.getName(), cache);
        }
        return cache;
    }

    public class MemoryCache<T> {
        private final LruMemoryCache<String, T> mMemoryCache;

        public MemoryCache(int max) {
            mMemoryCache = new LruMemoryCache<String, T>(max) {
                @Override
                protected int sizeOf(String key, T value) {
                    return 1;
                }
            };
        }

        public T get(String key) {
            return mMemoryCache.get(key);
        }

        public void put(String key, T t) {
            mMemoryCache.put(key, t);
        }

        public void remove(String key) {
            mMemoryCache.remove(key);
        }

    }

    public abstract class Loader<Result> {

        public CallBack<Result> mCallBack;

        public Loader() {
        }

        public Loader(CallBack callBack) {
            mCallBack = callBack;
        }

        /**
         * Replaces any callback given to the constructor; each call starts a new AsyncTask.
         */
        public void excute(CallBack callBack) {
            this.mCallBack = callBack;
            excute();
        }

        public void excute() {
            new AsyncTask<Void, Void, Result>() {

                @Override
                protected void onPreExecute() {
                }

                @Override
                protected Result doInBackground(Void... params) {
                    Result value = null;
                    try {
                        value = invoke();
                    } catch (Exception e) {
                        logger.e("[Loader-doInBackground] invoke error", e);
                        value = null;
                    }
                    return value;
                }

                @Override
                protected void onPostExecute(Result result) {
                    onSuccess(result);
                    if (mCallBack != null) {
                        mCallBack.onSuccess(result);
                    }
                }
            }.execute();
        }

        public abstract Result invoke();

        public void onSuccess(Result result) {
        }
    }

    /************************************************
     * callback
     ***********************************************/
    public static abstract class CallBack<T> {

        public abstract void onSuccess(T result);

        /**
         * Optional hooks with empty bodies; only onSuccess must be implemented.
         */
        public void onSuccessCache(T result) {
        }

        public void onFailed(int errorCode, String msg) {
        }
    }


}
