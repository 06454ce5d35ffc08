/*
 * Makes Retrofit service proxies for the net managers. Each proxy gets its base address, the
 * shared OkHttpClient, an RxJava call adapter so calls return Observables, and a Gson converter.
 * The singleton and the client are both created lazily with double-checked locking.
 */
package im.kuaipai.net;

import com.belvinor.live.top.constant.BusinessDomain;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Makes the Retrofit services of the net managers. Each service is bound to the address that
 * BusinessDomain holds when it is made: BIZ for queries and actions, UPCDN for uploads. All
 * services share one OkHttpClient.
 */
public class HttpApi {
    /**
     * volatile so that a thread that sees a non-null instance also sees it fully constructed,
     * which the unsynchronized first check in getInstance relies on.
     */
    private static volatile HttpApi instance;
    private volatile OkHttpClient okHttpClient;

    public static HttpApi getInstance() {
        if (instance == null) {
            synchronized (HttpApi.class) {
                if (instance == null) {
                    instance = new HttpApi();
                }
            }
        }
        return instance;
    }

    /**
     * Builds the one client on first use: 30 s to connect, 60 s each for reads and writes. Every
     * service shares it, and with it one connection pool.
     */
    public OkHttpClient getOkHttpClientInstance() {
        if (okHttpClient == null) {
            synchronized (this) {
                if (okHttpClient == null) {
                    okHttpClient = new OkHttpClient.Builder()
                            .connectTimeout(30, TimeUnit.SECONDS)
                            .readTimeout(60, TimeUnit.SECONDS)
                            .writeTimeout(60, TimeUnit.SECONDS)
                            .build();
                }
            }
        }
        return okHttpClient;
    }

    /**
     * Each call builds a new Retrofit and proxy, so callers keep the result; the managers store
     * theirs once in setApi.
     */
    public <S> S getServiceInstance(Class<S> service) {
        return createService(BusinessDomain.BIZ, service);
    }

    public <S> S getUpServiceInstance(Class<S> service) {
        return createService(BusinessDomain.UPCDN, service);
    }

    /**
     * Retrofit rejects a base URL whose path does not end in a slash, so one is appended when
     * missing: "host/v1" becomes "host/v1/", while "host/v1/" is used as it is.
     */
    private <S> S createService(String baseUrl, Class<S> service) {
        return new Retrofit.Builder().client(getOkHttpClientInstance())
                .baseUrl(baseUrl.endsWith("/") ? baseUrl : baseUrl + "/")
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(service);
    }
}
