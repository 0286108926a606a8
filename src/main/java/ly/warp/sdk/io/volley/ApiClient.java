/*
 * Holds one OkHttpClient, shared by Retrofit and by Warply's direct calls so both use the same
 * connection pool, and builds the Retrofit lazily on first use.
 */
package ly.warp.sdk.io.volley;

import android.os.Handler;
import android.os.Looper;

import ly.warp.sdk.Warply;
import ly.warp.sdk.utils.WarplyProperty;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

/**
 * Builds the Retrofit that ApiService runs on, against the SDK's base URL. Callbacks run on the
 * main thread, as Retrofit runs them on a device.
 */
public class ApiClient {

    private static final OkHttpClient sHttpClient = new OkHttpClient();
    private static Retrofit sRetrofit;

    /**
     * The base URL is read once, on the first call. Warply.init must have run before that, and
     * later changes to the URL are not picked up.
     */
    public static synchronized Retrofit getRetrofitInstance() {
        if (sRetrofit == null) {
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            sRetrofit = new Retrofit.Builder()
                    .baseUrl(WarplyProperty.getBaseUrl(Warply.getWarplyContext()))
                    .client(sHttpClient)
                    .callbackExecutor(mainHandler::post)
                    .build();
        }
        return sRetrofit;
    }

    public static OkHttpClient getHttpClient() {
        return sHttpClient;
    }
}
