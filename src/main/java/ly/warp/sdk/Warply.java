/*
 * Keeps the application context the SDK is set up with and sends requests straight through the
 * shared OkHttp client, outside the Retrofit service. init must run first, because the URLs and
 * the DB helper read sContext. postReceiveMicroappData and getSingleCampaign each build a Request
 * and pass it to send. send enqueues the request on OkHttp's threads and parses a 200 reply into
 * JSON. It then posts the outcome to the main looper, so receivers never run on a network thread.
 */
package ly.warp.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.io.IOException;

import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.volley.ApiClient;
import ly.warp.sdk.utils.WarplyProperty;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * The SDK's entry: it keeps the application context it is set up with and makes the requests that
 * go past the API service. Receivers are called on the main thread.
 */
public enum Warply {
    INSTANCE;

    /**
     * Static, so it does not depend on the enum's single instance. It holds the application
     * context, not the caller's, so an activity passed to init is not kept.
     */
    private static Context sContext;

    /**
     * Sets the SDK up; the app calls it once, before any other SDK call.
     */
    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static Context getWarplyContext() {
        return sContext;
    }

    /**
     * Posts the data to the backend endpoint of the micro-app ("token" for the token refresh) and
     * hands the reply's JSON on, or the HTTP status when it is not 200.
     *
     * @param force kept for the callers; every post is sent at once
     */
    public static void postReceiveMicroappData(boolean force, String microappName, JSONObject data, CallbackReceiver<JSONObject> receiver) {
        // For example, microappName "token" gives <base url>/oauth/<app uuid>/token.
        final String url = WarplyProperty.getBaseUrl(sContext) + "/oauth/" + WarplyProperty.getAppUuid(sContext) + "/" + microappName;
        // data must not be null; its JSON text becomes the body.
        final RequestBody body = RequestBody.create(MediaType.get("application/json; charset=utf-8"), data.toString());
        send(new Request.Builder().url(url).post(body).build(), receiver);
    }

    /**
     * Gets the campaign at the URL and hands its JSON on.
     */
    public void getSingleCampaign(Context context, String url, CallbackReceiver<JSONObject> receiver, String requestTag) {
        // The tag is attached to the request, so the call can be matched later by requestTag.
        send(new Request.Builder().url(url).tag(requestTag).get().build(), receiver);
    }

    private static void send(Request request, final CallbackReceiver<JSONObject> receiver) {
        // The handler is created on the calling thread but bound to the main looper, so the
        // receiver lands on the main thread wherever send is called from.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        ApiClient.getHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                int code = response.code();
                JSONObject result = null;
                try {
                    // Only a 200 with a body is parsed. Any other status leaves result null, so
                    // that status becomes the error code; a 401, for example, reaches
                    // onFailure(401).
                    if (code == 200 && response.body() != null) {
                        result = new JSONObject(response.body().string());
                    }
                } catch (Exception e) {
                    // A 200 body that fails to read or isn't a JSON object becomes the generic
                    // code 2.
                    code = 2;
                } finally {
                    // Closed on every path, also after string() has consumed the body, so the
                    // connection is released.
                    response.close();
                }
                // Copied into final locals so the lambda posted to the main thread can capture
                // them.
                final JSONObject finalResult = result;
                final int finalCode = code;
                mainHandler.post(() -> {
                    if (finalResult != null) {
                        receiver.onSuccess(finalResult);
                    } else {
                        receiver.onFailure(finalCode);
                    }
                });
            }

            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // Network errors, timeouts and cancellation all report code 2 and carry no HTTP
                // status.
                mainHandler.post(() -> receiver.onFailure(2));
            }
        });
    }
}
