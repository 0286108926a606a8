/*
 * Static entry points that build signed JSON requests through Retrofit for login, logout, the user
 * profile, coupons, coupon sets, stores, campaigns, carousel slides, filters and questionnaire
 * answers. Each request carries a fresh timestamp, a signature of the API key plus that timestamp,
 * and device and app headers; most user calls also send the access token stored in WarplyDBHelper.
 * Login, logout, getUser and retrieveCoupon answer their receiver straight from the Retrofit
 * callback. The other public methods run private *Retro helpers that complete Guava
 * SettableFutures, join them with allAsList, merge on a per-call pool and post the result to the
 * main thread. Results are cached in WarplyManagerHelper, and coupon set grouping reads the user
 * that getUser cached there.
 */
package ly.warp.sdk.utils.managers;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.ArrayMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ly.warp.sdk.Warply;
import ly.warp.sdk.db.WarplyDBHelper;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.models.BannerItem;
import ly.warp.sdk.io.models.Campaign;
import ly.warp.sdk.io.models.CarouselItem;
import ly.warp.sdk.io.models.Content;
import ly.warp.sdk.io.models.Coupon;
import ly.warp.sdk.io.models.Couponset;
import ly.warp.sdk.io.models.Filter;
import ly.warp.sdk.io.models.Merchant;
import ly.warp.sdk.io.models.User;
import ly.warp.sdk.io.request.WarplyRefreshTokenRequest;
import ly.warp.sdk.io.volley.ApiClient;
import ly.warp.sdk.io.volley.ApiService;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyDeviceInfoCollector;
import ly.warp.sdk.utils.WarplyManagerHelper;
import ly.warp.sdk.utils.WarplyProperty;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Holds only static methods and one constant, so it keeps no state of its own: tokens live in
 * WarplyDBHelper and fetched results are cached through WarplyManagerHelper setters. Failures
 * reach receivers as an int. The value 2 stands for transport errors, unreadable replies and
 * replies without status "1", while some paths pass the HTTP status code on unchanged. A receiver
 * therefore cannot assume one failure value.
 */
public class WarplyManager {

    /**
     * Retry budget for the 401 paths of the coupon set, personalized campaign and user coupon
     * fetches. It is compared against a tries counter that starts at 0 and grows only when a
     * refresh does not report status 1. If every refresh fails, the request goes out at tries 0,
     * 1, 2 and 3, and the fourth 401 fails the future because 3 < 3 is false.
     */
    private static final int MAX_RETRIES = 3;

    /**
     * Exchanges the stored refresh data for new tokens by posting the JSON of a
     * WarplyRefreshTokenRequest to the "token" path through Warply.postReceiveMicroappData. The
     * 401 branches of getUser and of the coupon set, personalized campaign and user coupon fetches
     * call it and then resend their request. That resend reads the access token from the database
     * again, so it only picks up the new token because saveAuthAccess runs before the receiver
     * hears of success.
     */
    private static void refreshToken(WarplyRefreshTokenRequest request, final CallbackReceiver<JSONObject> receiver) {
        WarpUtils.log("************* WARPLY Refresh Authorize Request ********************");
        WarpUtils.log("[WARP Trace] WARPLY Refresh Authorize Request is active");
        WarpUtils.log("**************************************************");

        Warply.postReceiveMicroappData(false, "token", request.toJson(), new CallbackReceiver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                // A reply counts as a token grant only if it has "token_type". A missing
                // access_token or refresh_token is saved as an empty string rather than rejected,
                // so a partial grant still overwrites the stored pair.
                if (result.has("token_type")) {
                    (WarplyDBHelper.getInstance(Warply.getWarplyContext())).saveAuthAccess(result.optString("access_token", ""), result.optString("refresh_token", ""));

                    // The receiver gets a fixed object with status 1 and message "Success" instead
                    // of the server reply. This is why every caller tests optInt("status", 2) == 1
                    // and none of them sees the tokens themselves.
                    JSONObject newResult = new JSONObject();
                    try {
                        newResult.putOpt("status", 1);
                        newResult.putOpt("message", "Success");
                        receiver.onSuccess(newResult);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        receiver.onFailure(2);
                    }
                } else {
                    receiver.onFailure(2);
                }
            }

            @Override
            public void onFailure(int errorCode) {
                // A 401 from the token endpoint clears both the stored auth and the stored client
                // before the 401 is passed on. Later calls then have no stored tokens to send.
                // Any other failure is passed on with the stored data kept.
                if (errorCode == 401) {
                    (WarplyDBHelper.getInstance(Warply.getWarplyContext())).deleteAuth();
                    (WarplyDBHelper.getInstance(Warply.getWarplyContext())).deleteClient();
                }
                receiver.onFailure(errorCode);
            }
        });
    }

    /**
     * =================================================================================
     * LOGOUT
     * ---------------------------------------------------------------------------------
     * This function invalidates the user's tokens and clears the stored auth and client data.
     */
    public static void logout(final CallbackReceiver<JSONObject> receiver) {
        WarpUtils.log("************* WARPLY Logout ********************");
        WarpUtils.log("[WARP Trace] WARPLY Logout is active");
        WarpUtils.log("**************************************************");

        // Each call creates a fresh ApiService proxy from the Retrofit instance returned by
        // ApiClient; the request methods below differ only in which ApiService method they invoke.
        final ApiService service = ApiClient.getRetrofitInstance().create(ApiService.class);

        // The timestamp string is built once and used both as a request header and as the
        // signature input apiKey + timeStamp, so the header and the signed value always carry the
        // same text.
        final String timeStamp = DateFormat.format("yyyy-MM-dd hh:mm:ss",
                System.currentTimeMillis()).toString();

        final String apiKey = WarpUtils.getApiKey(Warply.getWarplyContext());

        final String webId = WarpUtils.getWebId(Warply.getWarplyContext());

        // The body sends the stored access token twice, as "access_token" and as "token", together
        // with the refresh token and the stored client id and secret. All of these are read from
        // the database now, before the success branch below deletes them.
        final Map<String, Object> jsonParams = new ArrayMap<>();
        jsonParams.put("access_token", (WarplyDBHelper.getInstance(Warply.getWarplyContext())).getAuthValue("access_token"));
        jsonParams.put("refresh_token", (WarplyDBHelper.getInstance(Warply.getWarplyContext())).getAuthValue("refresh_token"));
        jsonParams.put("token", (WarplyDBHelper.getInstance(Warply.getWarplyContext())).getAuthValue("access_token"));
        jsonParams.put("client_id", (WarplyDBHelper.getInstance(Warply.getWarplyContext())).getClientValue("client_id"));
        jsonParams.put("client_secret", (WarplyDBHelper.getInstance(Warply.getWarplyContext())).getClientValue("client_secret"));

        final RequestBody loginRequest = RequestBody.create(MediaType.get("application/json; charset=utf-8"), (new JSONObject(jsonParams)).toString());

        final Call<ResponseBody> logoutCall;
        // The JWT and plain logout endpoints take identical arguments, and WarpUtils.isJWTEnabled
        // picks one at call time. The arguments are, in order: the app uuid, the body, the
        // timestamp, "android:" plus the package name, the device id, "mobile", the web id, the
        // signature and the bearer header.
        if (WarpUtils.isJWTEnabled(Warply.getWarplyContext())) {
            logoutCall = service.logoutUserJwt(WarplyProperty.getAppUuid(Warply.getWarplyContext()), loginRequest, timeStamp, "android" + ":" + Warply.getWarplyContext().getPackageName(), (new WarplyDeviceInfoCollector(Warply.getWarplyContext())).getUniqueDeviceId(), "mobile", webId, WarpUtils.produceSignature(apiKey + timeStamp), ("Bearer " + (WarplyDBHelper.getInstance(Warply.getWarplyContext())).getAuthValue("access_token")));
        } else {
            logoutCall = service.logoutUser(WarplyProperty.getAppUuid(Warply.getWarplyContext()), loginRequest, timeStamp, "android" + ":" + Warply.getWarplyContext().getPackageName(), (new WarplyDeviceInfoCollector(Warply.getWarplyContext())).getUniqueDeviceId(), "mobile", webId, WarpUtils.produceSignature(apiKey + timeStamp), ("Bearer " + (WarplyDBHelper.getInstance(Warply.getWarplyContext())).getAuthValue("access_token")));
        }

        logoutCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                // Only a 200 with a body clears the stored auth and client. The body is never
                // read, so its content does not change the outcome. Any other HTTP code, 401
                // included, goes to the receiver unchanged and leaves the tokens stored.
                if (response.code() == 200 && response.body() != null) {
                    (WarplyDBHelper.getInstance(Warply.getWarplyContext())).deleteAuth();
                    (WarplyDBHelper.getInstance(Warply.getWarplyContext())).deleteClient();

                    JSONObject newResult = new JSONObject();
                    try {
                        newResult.putOpt("status", 1);
                        newResult.putOpt("message", "Success");
                        receiver.onSuccess(newResult);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        receiver.onFailure(2);
                    }
                } else {
                    receiver.onFailure(response.code());
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                // A transport error, where no HTTP reply arrived, is reported as 2 and keeps the
                // stored tokens.
                receiver.onFailure(2);
            }
        });
    }

    /**
     * =================================================================================
     * LOGIN
     * ---------------------------------------------------------------------------------
     * This function logs the user in by email and stores the returned client and auth tokens.
     */
    public static void login(String email, CallbackReceiver<JSONObject> receiver) {
        WarpUtils.log("************* WARPLY Login Request ********************");
        WarpUtils.log("[WARP Trace] WARPLY Login is active");
        WarpUtils.log("**************************************************");

        // Login builds its own service proxy and, unlike the other calls, sends neither the app
        // uuid nor a bearer header. It reads nothing from the database and only writes to it.
        final ApiService service = ApiClient.getRetrofitInstance().create(ApiService.class);

        final String timeStamp = DateFormat.format("yyyy-MM-dd hh:mm:ss",
                System.currentTimeMillis()).toString();

        final String apiKey = WarpUtils.getApiKey(Warply.getWarplyContext());

        final String webId = WarpUtils.getWebId(Warply.getWarplyContext());

        // The body carries only the email. An empty or null email is sent as given, since no check
        // happens before the request.
        final Map<String, Object> jsonParams = new ArrayMap<>();
        jsonParams.put("email", email);

        final RequestBody loginRequest = RequestBody.create(MediaType.get("application/json; charset=utf-8"), (new JSONObject(jsonParams)).toString());

        final Call<ResponseBody> loginCall = service.loginUser(loginRequest, timeStamp, "android" + ":" + Warply.getWarplyContext().getPackageName(), (new WarplyDeviceInfoCollector(Warply.getWarplyContext())).getUniqueDeviceId(), "mobile", webId, WarpUtils.produceSignature(apiKey + timeStamp));

        loginCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                if (response.code() == 200 && response.body() != null) {
                    JSONObject jobjLoginResponse = null;
                    try {
                        // If the body cannot be read or parsed, the exception is printed and the
                        // object stays null. The status check below then turns that into failure 2
                        // instead of letting the exception escape the callback.
                        jobjLoginResponse = new JSONObject((response.body()).string());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // optString turns a numeric status 1 into "1", so both a number and a string
                    // pass. A reply without "status" fails on has() before the default "2" is ever
                    // used.
                    if (jobjLoginResponse != null &&
                            jobjLoginResponse.has("status") &&
                            jobjLoginResponse.optString("status", "2").equals("1")
                    ) {
                        // The client credentials are saved before the auth tokens. A reply with
                        // status 1 but no "tokens" object stores nothing and fails with 2. Fields
                        // missing inside "tokens" are saved as empty strings.
                        final JSONObject tokens = jobjLoginResponse.optJSONObject("tokens");

                        if (tokens != null) {
                            (WarplyDBHelper.getInstance(Warply.getWarplyContext())).saveClientAccess(tokens.optString("client_id", ""), tokens.optString("client_secret", ""));
                            (WarplyDBHelper.getInstance(Warply.getWarplyContext())).saveAuthAccess(tokens.optString("access_token", ""), tokens.optString("refresh_token", ""));

                            JSONObject newResult = new JSONObject();
                            try {
                                newResult.putOpt("status", 1);
                                newResult.putOpt("message", "Success");
                                receiver.onSuccess(newResult);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                receiver.onFailure(2);
                            }
                        } else {
                            receiver.onFailure(2);
                        }
                    } else {
                        receiver.onFailure(2);
                    }
                } else {
                    // Non-200 codes go to the receiver as they are. Login has no refresh path, so
                    // a 401 here is final.
                    receiver.onFailure(response.code());
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                receiver.onFailure(2);
            }
        });
    }

    /**
     * =================================================================================
     * GET USER
     * ---------------------------------------------------------------------------------
     * This function is used to get user data
     */
    public static void getUser(final CallbackReceiver<User> receiver) {
        WarpUtils.log("************* WARPLY User Request ********************");
        WarpUtils.log("[WARP Trace] WARPLY User Request is active");
        WarpUtils.log("**************************************************");

        // getUser answers its receiver directly from the Retrofit callback, with no future or
        // pool, so the receiver runs on whatever thread Retrofit uses for callbacks.
        final ApiService service = ApiClient.getRetrofitInstance().create(ApiService.class);

        final String timeStamp = DateFormat.format("yyyy-MM-dd hh:mm:ss", System.currentTimeMillis()).toString();

        final String apiKey = WarpUtils.getApiKey(Warply.getWarplyContext());

        final String webId = WarpUtils.getWebId(Warply.getWarplyContext());

        // The request nests {action: "handle_user_details", process: "get"} under "consumer_data".
        // saveQuestionnaireRetro uses the same envelope with process "questionnaire".
        final Map<String, Object> jsonParamsUser = new ArrayMap<>();
        final Map<String, Object> jsonParams = new ArrayMap<>();
        jsonParams.put("action", "handle_user_details");
        jsonParams.put("process", "get");
        jsonParamsUser.put("consumer_data", jsonParams);

        final RequestBody userRequest = RequestBody.create(MediaType.get("application/json; charset=utf-8"), (new JSONObject(jsonParamsUser)).toString());

        final Call<ResponseBody> profileCall = service.getUser(WarplyProperty.getAppUuid(Warply.getWarplyContext()), userRequest, timeStamp, "android" + ":" + Warply.getWarplyContext().getPackageName(), (new WarplyDeviceInfoCollector(Warply.getWarplyContext())).getUniqueDeviceId(), "mobile", webId, WarpUtils.produceSignature(apiKey + timeStamp), ("Bearer " + (WarplyDBHelper.getInstance(Warply.getWarplyContext())).getAuthValue("access_token")));

        profileCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                if (response.code() == 200 && response.body() != null) {
                    JSONObject jobjUserResponse = null;
                    try {
                        jobjUserResponse = new JSONObject((response.body()).string());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (
                            jobjUserResponse != null &&
                                    jobjUserResponse.has("status") &&
                                    jobjUserResponse.optString("status", "2").equals("1")
                    ) {
                        JSONObject jUserBody = null;
                        try {
                            jUserBody = jobjUserResponse.optJSONObject("result");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The User built from "result" is cached through
                        // WarplyManagerHelper.setUser before the receiver runs.
                        // mergeCouponsetsResults later reads this cached user's segments, so
                        // calling getUser before getCouponsets changes how offers are grouped.
                        if (jUserBody != null) {
                            final User user = new User(jUserBody);
                            WarplyManagerHelper.setUser(user);
                            receiver.onSuccess(user);
                        } else {
                            receiver.onFailure(2);
                        }
                    } else {
                        receiver.onFailure(2);
                    }
                } else if (response.code() == 401) {
                    // On a 401 the token is refreshed once. If the refresh reports status 1,
                    // getUser starts over with the same receiver, and the new request reads the
                    // new access token. Any other status is passed on as the failure code, and a
                    // failed refresh ends with 2. By that point refreshToken's own 401 handling
                    // may already have cleared the stored tokens.
                    refreshToken(new WarplyRefreshTokenRequest(), new CallbackReceiver<JSONObject>() {
                        @Override
                        public void onSuccess(JSONObject result) {
                            final int status = result.optInt("status", 2);

                            if (status == 1) {
                                getUser(receiver);
                            } else {
                                receiver.onFailure(status);
                            }
                        }

                        @Override
                        public void onFailure(int errorCode) {
                            receiver.onFailure(2);
                        }
                    });
                } else if (String.valueOf(response.code()).startsWith("5")) {
                    receiver.onFailure(2);
                } else {
                    receiver.onFailure(response.code());
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                receiver.onFailure(2);
            }
        });
    }

    /**
     * =================================================================================
     * GET COUPONS
     * ---------------------------------------------------------------------------------
     * This function is used to get the coupons, that the user has earned
     */
    public static void getCoupons(final CallbackReceiver<ArrayList<Coupon>> receiver) {
        WarpUtils.log("************* WARPLY User Coupons Request ********************");
        WarpUtils.log("[WARP Trace] WARPLY User Coupons Request is active");
        WarpUtils.log("**************************************************");

        final ApiService service = ApiClient.getRetrofitInstance().create(ApiService.class);

        // Each call gets its own single-thread pool. It runs the unwrap step and the final
        // callback, and it is shut down in whichever callback branch runs.
        final ListeningExecutorService executorService = MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(1));

        // The future is created here and handed to getCouponsUniversalRetro. That method completes
        // this same object, even after token-refresh retries, and returns it, so futureCoupons and
        // futureUniversal are one future.
        final SettableFuture<ArrayList<Coupon>> futureUniversal = SettableFuture.create();
        final ListenableFuture<ArrayList<Coupon>> futureCoupons = getCouponsUniversalRetro(service, 0, futureUniversal);

        // allAsList over one future only repackages its value as element 0 of a list, and a
        // failure of that future fails the list. The transform casts element 0 back and resubmits
        // it to the pool, so the callback below receives the coupon list on the pool thread.
        final ListenableFuture<List<Object>> allResultsFuture =
                Futures.allAsList(futureCoupons);
        final ListenableFuture<ArrayList<Coupon>> mergedResultFuture =
                Futures.transformAsync(allResultsFuture, results -> {
                    final ArrayList<Coupon> resultCoupons = (ArrayList<Coupon>) results.get(0);

                    return executorService.submit(() -> resultCoupons);
                }, executorService);

        // Success and failure are both posted to the main looper through a new Handler, so the
        // receiver always runs on the main thread. Every cause of failure collapses to code 2, so
        // the receiver never learns the HTTP status.
        Futures.addCallback(mergedResultFuture, new FutureCallback<ArrayList<Coupon>>() {
            @Override
            public void onSuccess(ArrayList<Coupon> mergedResult) {
                // handle success
                executorService.shutdownNow();
                new Handler(Looper.getMainLooper()).post(() -> receiver.onSuccess(mergedResult));
            }

            @Override
            public void onFailure(Throwable throwable) {
                // handle failure
                executorService.shutdownNow();
                new Handler(Looper.getMainLooper()).post(() -> receiver.onFailure(2));
            }
        }, executorService);
    }

    /**
     * Sorts coupon sets into an ordered map of display sections and caches that map through
     * WarplyManagerHelper.setCouponsetCategorizedMap on every path. getCouponsets runs it on its
     * pool once both the coupon set list and the Filter are in.
     */
    private static LinkedHashMap<String, ArrayList<Couponset>> mergeCouponsetsResults(ArrayList<Couponset> resultCouponsets, Filter resultFilter) {
        final LinkedHashMap<String, ArrayList<Couponset>> categorizedMap = new LinkedHashMap<>();

        // Null or empty input still replaces the cached map with an empty one, so an older
        // grouping does not outlive a fetch that returned nothing.
        if (resultCouponsets == null || resultCouponsets.isEmpty()) {
            WarplyManagerHelper.setCouponsetCategorizedMap(categorizedMap);
            return categorizedMap;
        }

        // Maps each child category's admin name to its parent's admin name, taken from the filter.
        // Only direct children of the top-level categories are read. If a child name appears under
        // two parents, the parent read later wins because put overwrites. With no filter, or a
        // Filter without categories, the map stays empty and every coupon set keeps its own
        // category.
        final HashMap<String, String> childToParentMap = new HashMap<>();

        if (resultFilter != null && resultFilter.getOfferCategories() != null) {
            for (Filter.OfferCategory parent : resultFilter.getOfferCategories()) {
                if (parent.getChildren() != null) {
                    for (Filter.OfferCategory child : parent.getChildren()) {
                        if (child.getAdminName() != null && parent.getAdminName() != null) {
                            childToParentMap.put(child.getAdminName(), parent.getAdminName());
                        }
                    }
                }
            }
        }

        // Segments come from the user cached by getUser. With no cached user or no segment list,
        // the list stays empty: no coupon set then matches a segment, and every "sustainability"
        // offer is dropped.
        ArrayList<String> userSegments = new ArrayList<>();
        final User user = WarplyManagerHelper.getUser();
        if (user != null && user.getUserSegmentsList() != null) {
            userSegments = user.getUserSegmentsList();
        }

        // The "GreenPass" segment only decides whether "sustainability" offers are shown. Both
        // this test and the segment match below are exact, case-sensitive string comparisons.
        final boolean userHasGreenPass = userSegments.contains("GreenPass");

        final LinkedHashMap<String, ArrayList<Couponset>> eligibilityGroups = new LinkedHashMap<>();
        final ArrayList<Couponset> topOffers = new ArrayList<>();
        final ArrayList<Couponset> green = new ArrayList<>();
        final LinkedHashMap<String, ArrayList<Couponset>> categoryGroups = new LinkedHashMap<>();

        // Each coupon set lands in at most one section, tested in this order: sustainability (kept
        // in Green only for GreenPass users, otherwise dropped), a segment value the user holds,
        // promoted, and then category. So a promoted offer whose segment the user holds goes to
        // that segment's section, not to Top offers.
        for (Couponset couponset : resultCouponsets) {
            String segmentValue = couponset.getSegmentValue();

            if ("sustainability".equals(segmentValue)) {
                if (userHasGreenPass) {
                    green.add(couponset);
                }
                continue;
            }

            if (segmentValue != null && !segmentValue.isEmpty() &&
                userSegments.contains(segmentValue)) {
                eligibilityGroups.computeIfAbsent(segmentValue, k -> new ArrayList<>()).add(couponset);
                continue;
            }

            if (couponset.isPromoted()) {
                topOffers.add(couponset);
                continue;
            }

            String category = couponset.getOfferCategory();
            // A null or empty category is filed under "Other". The parent lookup runs after this,
            // so "Other" is also remapped if the filter lists it as a child.
            if (category == null || category.isEmpty()) {
                category = "Other";
            }

            // Only one level is resolved. A child's parent name is used as it stands, even when
            // that name itself appears as a child elsewhere.
            if (childToParentMap.containsKey(category)) {
                category = childToParentMap.get(category);
            }
            categoryGroups.computeIfAbsent(category, k -> new ArrayList<>()).add(couponset);
        }

        // Sections are written in a fixed order: segment sections in the order their first coupon
        // set appeared, then "Top offers", then "Green", then category sections by first
        // appearance. Example: the user has segments GreenPass and S1, and the sets are A
        // "sustainability", B segment S1, C promoted, D category "Coffee" whose parent is "Food",
        // and E with no category. The keys come out as S1, Top offers, Green, Food, Other. Inside
        // each section the server's order is kept.
        for (Map.Entry<String, ArrayList<Couponset>> entry : eligibilityGroups.entrySet()) {
            if (!entry.getValue().isEmpty()) {
                categorizedMap.put(entry.getKey(), entry.getValue());
            }
        }

        if (!topOffers.isEmpty()) {
            categorizedMap.put("Top offers", topOffers);
        }

        if (!green.isEmpty()) {
            categorizedMap.put("Green", green);
        }

        for (Map.Entry<String, ArrayList<Couponset>> entry : categoryGroups.entrySet()) {
            if (!entry.getValue().isEmpty()) {
                categorizedMap.put(entry.getKey(), entry.getValue());
            }
        }

        WarplyManagerHelper.setCouponsetCategorizedMap(categorizedMap);
        return categorizedMap;
    }

    /**
     * =================================================================================
     * GET STORES
     * ---------------------------------------------------------------------------------
     * This function is used to get the stores, optionally of a single merchant
     */
    public static void getStores(String merchantUuid, final CallbackReceiver<ArrayList<Merchant>> receiver) {
        WarpUtils.log("************* WARPLY Stores Request ********************");
        WarpUtils.log("[WARP Trace] WARPLY Stores Request is active");
        WarpUtils.log("**************************************************");

        final ApiService service = ApiClient.getRetrofitInstance().create(ApiService.class);

        // Same single-future pattern as getCoupons: a one-thread pool runs the unwrap step and the
        // callback, and it is shut down in the callback.
        final ListeningExecutorService executorService = MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(1));

        // getStoresRetro leaves merchant_uuid out of the request when merchantUuid is null or
        // empty, so the request then carries no merchant filter.
        final ListenableFuture<ArrayList<Merchant>> futureStores = getStoresRetro(merchantUuid, service);

        final ListenableFuture<List<Object>> allResultsFuture =
                Futures.allAsList(futureStores);
        final ListenableFuture<ArrayList<Merchant>> mergedResultFuture =
                Futures.transformAsync(allResultsFuture, results -> {
                    final ArrayList<Merchant> resultStores = (ArrayList<Merchant>) results.get(0);

                    return executorService.submit(() -> resultStores);
                }, executorService);

        Futures.addCallback(mergedResultFuture, new FutureCallback<ArrayList<Merchant>>() {
            @Override
            public void onSuccess(ArrayList<Merchant> mergedResult) {
                // handle success
                executorService.shutdownNow();
                // The store list is posted to the main thread. Any failure of getStoresRetro, such
                // as a 401, a 4xx or a transport error, reaches the receiver as 2.
                new Handler(Looper.getMainLooper()).post(() -> receiver.onSuccess(mergedResult));
            }

            @Override
            public void onFailure(Throwable throwable) {
                // handle failure
                executorService.shutdownNow();
                new Handler(Looper.getMainLooper()).post(() -> receiver.onFailure(2));
            }
        }, executorService);
    }

    /**
     * =================================================================================
     * GET COUPONSETS
     * ---------------------------------------------------------------------------------
     * This function is used to get the active and visible coupon sets, optionally filtered
     * by region and offer category, grouped into categories.
     */
    public static void getCouponsets(@Nullable String region, @Nullable String offerCategory, final CallbackReceiver<LinkedHashMap<String, ArrayList<Couponset>>> receiver) {
        WarpUtils.log("************* WARPLY Couponsets Request ********************");
        WarpUtils.log("[WARP Trace] WARPLY Couponsets Request is active");
        WarpUtils.log("**************************************************");

        final ApiService service = ApiClient.getRetrofitInstance().create(ApiService.class);

        // The pool runs only the merge step and the final callback. Both fetches below are started
        // at once through Retrofit, so they proceed in parallel, and neither waits for the other.
        final ListeningExecutorService executorService = MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(2));

        // tries starts at 0, so the full MAX_RETRIES budget applies if this fetch meets a 401.
        final ListenableFuture<ArrayList<Couponset>> futureCouponsets = getCouponsetsRetro(region, offerCategory, service, 0);
        final ListenableFuture<Filter> futureFilters = getFiltersRetro(service);

        ListenableFuture<LinkedHashMap<String, ArrayList<Couponset>>> mergedResultFuture;

        // allAsList keeps the argument order, so element 0 is the coupon set list and element 1 is
        // the Filter. If either future fails, the whole result fails and the receiver gets 2, even
        // when the other fetch succeeded. Server errors and unusable replies resolve with empty
        // values instead, so they still reach the merge.
        final ListenableFuture<List<Object>> allResultsFuture =
                Futures.allAsList(futureCouponsets, futureFilters);
        mergedResultFuture =
                Futures.transformAsync(allResultsFuture, results -> {
                    final ArrayList<Couponset> resultCouponsets = (ArrayList<Couponset>) results.get(0);
                    final Filter resultFilter = (Filter) results.get(1);

                    // The merge needs both results together because parent category names come
                    // from the Filter. It also reads the user cached by getUser, and it caches its
                    // map before the receiver is called.
                    return executorService.submit(() -> mergeCouponsetsResults(resultCouponsets, resultFilter));
                }, executorService);

        Futures.addCallback(mergedResultFuture, new FutureCallback<LinkedHashMap<String, ArrayList<Couponset>>>() {
            @Override
            public void onSuccess(LinkedHashMap<String, ArrayList<Couponset>> mergedResult) {
                // handle success
                executorService.shutdownNow();
                // The grouped map reaches the receiver on the main thread, already cached in
                // WarplyManagerHelper.
                new Handler(Looper.getMainLooper()).post(() -> receiver.onSuccess(mergedResult));
            }

            @Override
            public void onFailure(Throwable throwable) {
                // handle failure
                executorService.shutdownNow();
                new Handler(Looper.getMainLooper()).post(() -> receiver.onFailure(2));
            }
        }, executorService);
    }

    /**
     * Fetches the active, visible coupon sets in the configured language into a new future. The
     * future resolves with a list, an empty list or an exception, and tries counts the retries
     * spent after failed refreshes.
     */
    private static ListenableFuture<ArrayList<Couponset>> getCouponsetsRetro(@Nullable String region, @Nullable String offerCategory, final ApiService service, int tries) {
        final SettableFuture<ArrayList<Couponset>> future = SettableFuture.create();
        final String timeStamp = DateFormat.format("yyyy-MM-dd hh:mm:ss", System.currentTimeMillis()).toString();

        final String apiKey = WarpUtils.getApiKey(Warply.getWarplyContext());

        final String webId = WarpUtils.getWebId(Warply.getWarplyContext());

        final Map<String, Object> jsonParamsCouponsets = new ArrayMap<>();
        final Map<String, Object> jsonParams = new ArrayMap<>();
        jsonParams.put("action", "get_offers");
        jsonParams.put("active", true);
        jsonParams.put("visible", true);
        jsonParams.put("language", WarplyProperty.getLanguage(Warply.getWarplyContext()));
        // TextUtils.isEmpty treats null and "" alike, so either one leaves region out of the
        // request. The same holds for offerCategory below.
        if (!TextUtils.isEmpty(region)) {
            jsonParams.put("region", region);
        }
        if (!TextUtils.isEmpty(offerCategory)) {
            jsonParams.put("offer_category", offerCategory);
        }

        jsonParamsCouponsets.put("coupon", jsonParams);

        final RequestBody couponsetsRequest = RequestBody.create(MediaType.get("application/json; charset=utf-8"), (new JSONObject(jsonParamsCouponsets)).toString());

        // This request sends the stored access token as the bearer header, which is why it is the
        // one fetch in getCouponsets with a 401 branch.
        final Call<ResponseBody> couponsetsCall = service.getCouponsets(WarplyProperty.getAppUuid(Warply.getWarplyContext()), couponsetsRequest, timeStamp, "android" + ":" + Warply.getWarplyContext().getPackageName(), (new WarplyDeviceInfoCollector(Warply.getWarplyContext())).getUniqueDeviceId(), "mobile", webId, WarpUtils.produceSignature(apiKey + timeStamp), ("Bearer " + (WarplyDBHelper.getInstance(Warply.getWarplyContext())).getAuthValue("access_token")));
        couponsetsCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                // A 200 without a body skips this branch. It is neither 401 nor 5xx, so it fails
                // the future in the last branch.
                if (response.code() == 200 && response.body() != null) {
                    JSONObject jobjCouponsetsResponse = null;
                    try {
                        jobjCouponsetsResponse = new JSONObject((response.body()).string());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (jobjCouponsetsResponse != null &&
                            jobjCouponsetsResponse.has("status") &&
                            jobjCouponsetsResponse.optString("status", "2").equals("1")
                    ) {
                        JSONArray jCouponsetsBody = null;
                        try {
                            jCouponsetsBody = jobjCouponsetsResponse.optJSONArray("result");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Parsing runs on a one-off single-thread executor that is shut down after
                        // it completes the future. An exception from any Couponset constructor
                        // fails the whole future, not just that entry. optJSONObject returns null
                        // for a non-object element, and that null is passed to the constructor as
                        // it is.
                        if (jCouponsetsBody != null) {
                            final ArrayList<Couponset> mCouponsetList = new ArrayList<>();
                            final ExecutorService executorCouponsets = Executors.newFixedThreadPool(1);
                            final JSONArray finalJCouponsetsBody = jCouponsetsBody;

                            executorCouponsets.submit(() -> {
                                try {
                                    for (int i = 0; i < finalJCouponsetsBody.length(); i++) {
                                        final Couponset tempCouponset = new Couponset(finalJCouponsetsBody.optJSONObject(i));
                                        mCouponsetList.add(tempCouponset);
                                    }

                                    future.set(mCouponsetList);
                                } catch (Exception e) {
                                    future.setException(e);
                                }
                                executorCouponsets.shutdownNow();
                            });
                        } else {
                            future.set(new ArrayList<>());
                        }
                    } else {
                        // A reply without status 1, or without its result array, resolves with an
                        // empty list, not an error. Server errors (5xx) do the same below, so
                        // callers see "no coupon sets" rather than a failure.
                        future.set(new ArrayList<>());
                    }
                } else if (response.code() == 401) {
                    // The token is refreshed before the retry. A refresh with status 1 retries
                    // with the same tries value, while a refresh that fails, or reports another
                    // status, costs one try. setFuture makes this future take the outcome of the
                    // new request, so getCouponsets keeps waiting on the object it already holds.
                    refreshToken(new WarplyRefreshTokenRequest(), new CallbackReceiver<JSONObject>() {
                        @Override
                        public void onSuccess(JSONObject result) {
                            final int status = result.optInt("status", 2);

                            // the retried request completes the future the caller is waiting on
                            if (status == 1) {
                                future.setFuture(getCouponsetsRetro(region, offerCategory, service, tries));
                            } else {
                                if (tries < MAX_RETRIES) {
                                    future.setFuture(getCouponsetsRetro(region, offerCategory, service, tries + 1));
                                } else {
                                    future.setException(new Throwable());
                                }
                            }
                        }

                        @Override
                        public void onFailure(int errorCode) {
                            if (tries < MAX_RETRIES) {
                                future.setFuture(getCouponsetsRetro(region, offerCategory, service, tries + 1));
                            } else {
                                future.setException(new Throwable());
                            }
                        }
                    });
                } else if (String.valueOf(response.code()).startsWith("5")) {
                    future.set(new ArrayList<>());
                } else {
                    // Other codes such as 403 or 404, and a 200 without a body, fail the future
                    // with a bare Throwable. getCouponsets then reports 2 even if the filter fetch
                    // succeeded.
                    future.setException(new Throwable());
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                // On a transport error the future fails with a new Throwable, and the original
                // cause t is not attached.
                future.setException(new Throwable());
            }
        });

        return future;
    }

    //not used
    private static ListenableFuture<ArrayList<Merchant>> getMerchantsRetro(final ApiService service) {
        // Requests the shop list with action "retrieve_multilingual" under "shops", without a
        // bearer header. The future resolves with Merchant objects read from
        // context.MAPP_SHOPS.result.
        final SettableFuture<ArrayList<Merchant>> future = SettableFuture.create();
        final String timeStamp = DateFormat.format("yyyy-MM-dd hh:mm:ss", System.currentTimeMillis()).toString();

        final String apiKey = WarpUtils.getApiKey(Warply.getWarplyContext());

        final String webId = WarpUtils.getWebId(Warply.getWarplyContext());

        final Map<String, Object> jsonParamsMerchants = new ArrayMap<>();
        final Map<String, Object> jsonParams = new ArrayMap<>();
        jsonParams.put("action", "retrieve_multilingual");
        jsonParams.put("language", WarplyProperty.getLanguage(Warply.getWarplyContext()));

        jsonParamsMerchants.put("shops", jsonParams);

        final RequestBody merchantsRequest = RequestBody.create(MediaType.get("application/json; charset=utf-8"), (new JSONObject(jsonParamsMerchants)).toString());

        final Call<ResponseBody> merchantsCall = service.getMerchants(WarplyProperty.getAppUuid(Warply.getWarplyContext()), merchantsRequest, timeStamp, "android" + ":" + Warply.getWarplyContext().getPackageName(), (new WarplyDeviceInfoCollector(Warply.getWarplyContext())).getUniqueDeviceId(), "mobile", webId, WarpUtils.produceSignature(apiKey + timeStamp));
        merchantsCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                if (response.code() == 200 && response.body() != null) {
                    JSONObject jobjMerchantsResponse = null;
                    try {
                        jobjMerchantsResponse = new JSONObject((response.body()).string());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (jobjMerchantsResponse != null &&
                            jobjMerchantsResponse.has("status") &&
                            jobjMerchantsResponse.optString("status", "2").equals("1")
                    ) {
                        JSONArray jMerchantsBody = null;
                        try {
                            // If "context" or "MAPP_SHOPS" is missing, the chained call throws on
                            // null. The catch leaves the body null, and the future resolves with
                            // an empty list.
                            jMerchantsBody = jobjMerchantsResponse.optJSONObject("context").optJSONObject("MAPP_SHOPS").optJSONArray("result");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (jMerchantsBody != null) {
                            final ArrayList<Merchant> mMerchantList = new ArrayList<>();
                            final ExecutorService executorCouponsets = Executors.newFixedThreadPool(1);
                            final JSONArray finalJMerchantsBody = jMerchantsBody;

                            // Merchants are parsed on a one-off executor. A constructor exception
                            // fails the whole future, and the executor is shut down after either
                            // outcome.
                            executorCouponsets.submit(() -> {
                                try {
                                    for (int i = 0; i < finalJMerchantsBody.length(); i++) {
                                        final Merchant tempMerchant = new Merchant(finalJMerchantsBody.optJSONObject(i));
                                        mMerchantList.add(tempMerchant);
                                    }

                                    future.set(mMerchantList);
                                } catch (Exception e) {
                                    future.setException(e);
                                }
                                executorCouponsets.shutdownNow();
                            });
                        } else {
                            future.set(new ArrayList<>());
                        }

                    } else {
                        future.set(new ArrayList<>());
                    }
                } else if (String.valueOf(response.code()).startsWith("5")) {
                    future.set(new ArrayList<>());
                } else {
                    future.setException(new Throwable());
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                future.setException(new Throwable());
            }
        });

        return future;
    }

    /**
     * Requests stores with action "retrieve_stores" under "shops", in the configured language and
     * without a bearer header. The future resolves with Merchant objects.
     */
    private static ListenableFuture<ArrayList<Merchant>> getStoresRetro(String merchantUuid, final ApiService service) {
        final SettableFuture<ArrayList<Merchant>> future = SettableFuture.create();
        final String timeStamp = DateFormat.format("yyyy-MM-dd hh:mm:ss", System.currentTimeMillis()).toString();

        final String apiKey = WarpUtils.getApiKey(Warply.getWarplyContext());

        final String webId = WarpUtils.getWebId(Warply.getWarplyContext());

        final Map<String, Object> jsonParamsMerchants = new ArrayMap<>();
        final Map<String, Object> jsonParams = new ArrayMap<>();
        jsonParams.put("action", "retrieve_stores");
        jsonParams.put("language", WarplyProperty.getLanguage(Warply.getWarplyContext()));
        // The merchant filter is added only for a non-empty uuid. Null and "" both produce an
        // unfiltered request.
        if (!TextUtils.isEmpty(merchantUuid)) {
            jsonParams.put("merchant_uuid", merchantUuid);
        }

        jsonParamsMerchants.put("shops", jsonParams);

        final RequestBody merchantsRequest = RequestBody.create(MediaType.get("application/json; charset=utf-8"), (new JSONObject(jsonParamsMerchants)).toString());

        final Call<ResponseBody> merchantsCall = service.getStores(WarplyProperty.getAppUuid(Warply.getWarplyContext()), merchantsRequest, timeStamp, "android" + ":" + Warply.getWarplyContext().getPackageName(), (new WarplyDeviceInfoCollector(Warply.getWarplyContext())).getUniqueDeviceId(), "mobile", webId, WarpUtils.produceSignature(apiKey + timeStamp));
        merchantsCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                if (response.code() == 200 && response.body() != null) {
                    JSONObject jobjMerchantsResponse = null;
                    try {
                        jobjMerchantsResponse = new JSONObject((response.body()).string());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (jobjMerchantsResponse != null &&
                            jobjMerchantsResponse.has("status") &&
                            jobjMerchantsResponse.optString("status", "2").equals("1")
                    ) {
                        JSONArray jMerchantsBody = null;
                        try {
                            // Stores are read from context.MAPP_SHOPS.result. A missing
                            // intermediate object throws on the chained call and is caught, and
                            // the reply resolves with an empty list.
                            jMerchantsBody = jobjMerchantsResponse.optJSONObject("context").optJSONObject("MAPP_SHOPS").optJSONArray("result");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Parsing runs on a one-off executor that is shut down after it completes
                        // the future. A failing Merchant constructor fails the future, and
                        // getStores reports 2.
                        if (jMerchantsBody != null) {
                            final ArrayList<Merchant> mMerchantList = new ArrayList<>();
                            final ExecutorService executorCouponsets = Executors.newFixedThreadPool(1);
                            final JSONArray finalJMerchantsBody = jMerchantsBody;

                            executorCouponsets.submit(() -> {
                                try {
                                    for (int i = 0; i < finalJMerchantsBody.length(); i++) {
                                        final Merchant tempMerchant = new Merchant(finalJMerchantsBody.optJSONObject(i));
                                        mMerchantList.add(tempMerchant);
                                    }

                                    future.set(mMerchantList);
                                } catch (Exception e) {
                                    future.setException(e);
                                }
                                executorCouponsets.shutdownNow();
                            });
                        } else {
                            future.set(new ArrayList<>());
                        }

                    } else {
                        future.set(new ArrayList<>());
                    }
                } else if (String.valueOf(response.code()).startsWith("5")) {
                    future.set(new ArrayList<>());
                } else {
                    future.setException(new Throwable());
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                future.setException(new Throwable());
            }
        });

        return future;
    }

    /**
     * Merges the campaigns and the carousel articles into a single list of banner items.
     */
    private static ArrayList<BannerItem> mergeCampaignResults(ArrayList<Campaign> resultCampaigns, ArrayList<Content> resultArticles) {
        final ArrayList<BannerItem> allItems = new ArrayList<>();

        // The campaigns are copied into a new list, so the removeIf and sort below never change
        // the list the caller passed in.
        final ArrayList<Campaign> newCampaignList = new ArrayList<>();
        final ArrayList<Campaign> campaignLoyaltyList = new ArrayList<>();

        if (resultCampaigns != null && !resultCampaigns.isEmpty()) {
            newCampaignList.addAll(resultCampaigns);
        }

        // A campaign passes when its type or its offer category is exactly "contest". A null in
        // either field simply fails that half of the test.
        if (newCampaignList != null && !newCampaignList.isEmpty()) {
            // Only contests stay.
            newCampaignList.removeIf((item) -> !("contest".equals(item.getType()) || "contest".equals(item.getOfferCategory())));

            // sort based on sorting
            newCampaignList.sort((obj1, obj2) -> Integer.compare(obj1.getSorting(), obj2.getSorting()));

            // remove duplicates
            final Set<Campaign> set = new LinkedHashSet<>(newCampaignList);
            // ArrayList.sort is stable, so campaigns with equal sorting values keep the server
            // order. The LinkedHashSet then drops any later copy that Campaign's equals treats as
            // equal, keeping the first one in sorted order. Example: contests with sorting 3, 1
            // and 2 come out as 1, 2, 3.
            campaignLoyaltyList.addAll(set);
        }

        // Add loyalty campaigns to the list
        if (campaignLoyaltyList != null && !campaignLoyaltyList.isEmpty()) {
            // Campaign banners come first, then article banners in fetch order. Two contests and
            // three Carousel articles give five items, with the campaigns at indexes 0 and 1.
            for (Campaign campaign : campaignLoyaltyList) {
                allItems.add(new BannerItem(campaign));
            }
        }

        // Add content items to the list
        if (resultArticles != null && !resultArticles.isEmpty()) {
            for (Content content : resultArticles) {
                allItems.add(new BannerItem(content));
            }
        }

        // The merged list is cached before it is returned, so WarplyManagerHelper already holds it
        // when getCampaigns posts it to the receiver.
        WarplyManagerHelper.setBannerList(allItems);
        return allItems;
    }

    /**
     * =================================================================================
     * GET CAROUSEL
     * ---------------------------------------------------------------------------------
     * This function is used to get all carousel slides
     */
    public static void getCarousel(final CallbackReceiver<ArrayList<CarouselItem>> receiver) {
        WarpUtils.log("************* WARPLY Get Carousel Request ********************");
        WarpUtils.log("[WARP Trace] WARPLY Get Carousel Request is active");
        WarpUtils.log("**************************************************");

        final ApiService service = ApiClient.getRetrofitInstance().create(ApiService.class);

        // Same single-future pattern as getCoupons: a one-thread pool unwraps the result and runs
        // the callback, and it is shut down there.
        final ListeningExecutorService executorService = MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(1));

        final ListenableFuture<ArrayList<CarouselItem>> futureCarousel = getCarouselRetro(service);

        final ListenableFuture<List<Object>> allResultsFuture =
                Futures.allAsList(futureCarousel);
        final ListenableFuture<ArrayList<CarouselItem>> mergedResultFuture =
                Futures.transformAsync(allResultsFuture, results -> {
                    final ArrayList<CarouselItem> resultCarousel = (ArrayList<CarouselItem>) results.get(0);

                    return executorService.submit(() -> resultCarousel);
                }, executorService);

        Futures.addCallback(mergedResultFuture, new FutureCallback<ArrayList<CarouselItem>>() {
            @Override
            public void onSuccess(ArrayList<CarouselItem> mergedResult) {
                // handle success
                executorService.shutdownNow();
                // The carousel list reaches the receiver on the main thread. Any failure of
                // getCarouselRetro, such as a 401 or a transport error, becomes 2.
                new Handler(Looper.getMainLooper()).post(() -> receiver.onSuccess(mergedResult));
            }

            @Override
            public void onFailure(Throwable throwable) {
                // handle failure
                executorService.shutdownNow();
                new Handler(Looper.getMainLooper()).post(() -> receiver.onFailure(2));
            }
        }, executorService);
    }

    /**
     * =================================================================================
     * GET CAMPAIGNS
     * ---------------------------------------------------------------------------------
     * This function is used to get the campaigns together with the carousel articles
     */
    public static void getCampaigns(final CallbackReceiver<ArrayList<BannerItem>> receiver) {
        WarpUtils.log("************* WARPLY Get Campaigns Request ********************");
        WarpUtils.log("[WARP Trace] WARPLY Get Campaigns Request is active");
        WarpUtils.log("**************************************************");

        final ApiService service = ApiClient.getRetrofitInstance().create(ApiService.class);

        // The pool runs the merge and the callback. Both fetches start at once through Retrofit.
        final ListeningExecutorService executorService = MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(2));

        final ListenableFuture<ArrayList<Campaign>> futureCampaigns = getCampaignsRetro(service);
        // The articles are limited to the "Carousel" category through a one-element JSON array. An
        // empty array would make getArticlesRetro send no category filter at all.
        final ListenableFuture<ArrayList<Content>> futureArticles = getArticlesRetro(service, (new JSONArray()).put("Carousel"));

        // Element 0 holds the campaigns and element 1 the articles. If either future fails, the
        // receiver gets 2. Both fetches turn 5xx replies and unusable bodies into empty lists, so
        // those still reach the merge.
        final ListenableFuture<List<Object>> allResultsFuture =
                Futures.allAsList(futureCampaigns, futureArticles);
        final ListenableFuture<ArrayList<BannerItem>> mergedResultFuture =
                Futures.transformAsync(allResultsFuture, results -> {
                    final ArrayList<Campaign> resultCampaigns = (ArrayList<Campaign>) results.get(0);
                    final ArrayList<Content> resultArticles = (ArrayList<Content>) results.get(1);

                    // The merge runs on the pool, filters, sorts and deduplicates the campaigns,
                    // and caches the banner list before the callback posts it.
                    return executorService.submit(() -> mergeCampaignResults(resultCampaigns, resultArticles));
                }, executorService);

        Futures.addCallback(mergedResultFuture, new FutureCallback<ArrayList<BannerItem>>() {
            @Override
            public void onSuccess(ArrayList<BannerItem> mergedResult) {
                // handle success
                executorService.shutdownNow();
                new Handler(Looper.getMainLooper()).post(() -> receiver.onSuccess(mergedResult));
            }

            @Override
            public void onFailure(Throwable throwable) {
                // handle failure
                executorService.shutdownNow();
                new Handler(Looper.getMainLooper()).post(() -> receiver.onFailure(2));
            }
        }, executorService);
    }

    /**
     * Fetches campaigns without a bearer header and without 401 handling. The language comes from
     * WarpUtils.getApplicationLocale, not from the WarplyProperty.getLanguage that the coupon and
     * store fetches use.
     */
    private static ListenableFuture<ArrayList<Campaign>> getCampaignsRetro(final ApiService service) {
        final SettableFuture<ArrayList<Campaign>> future = SettableFuture.create();
        final String timeStamp = DateFormat.format("yyyy-MM-dd hh:mm:ss", System.currentTimeMillis()).toString();

        final String apiKey = WarpUtils.getApiKey(Warply.getWarplyContext());

        final String webId = WarpUtils.getWebId(Warply.getWarplyContext());

        final Map<String, Object> jsonParamsCampaigns = new ArrayMap<>();
        final Map<String, Object> jsonParams = new ArrayMap<>();
        jsonParams.put("action", "retrieve");
        // An empty "filters" object is always sent, so the request never narrows the campaign set
        // by filter.
        jsonParams.put("filters", new JSONObject());
        jsonParams.put("language", WarpUtils.getApplicationLocale(Warply.getWarplyContext()));
        jsonParamsCampaigns.put("campaigns", jsonParams);

        final RequestBody campaignsRequest = RequestBody.create(MediaType.get("application/json; charset=utf-8"), (new JSONObject(jsonParamsCampaigns)).toString());

        final Call<ResponseBody> campaignsCall = service.getCampaigns(WarplyProperty.getAppUuid(Warply.getWarplyContext()), campaignsRequest, timeStamp, "android" + ":" + Warply.getWarplyContext().getPackageName(), (new WarplyDeviceInfoCollector(Warply.getWarplyContext())).getUniqueDeviceId(), "mobile", webId, WarpUtils.produceSignature(apiKey + timeStamp));
        campaignsCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                if (response.code() == 200 && response.body() != null) {
                    JSONObject jobjCampaignsResponse = null;

                    try {
                        jobjCampaignsResponse = new JSONObject((response.body()).string());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (jobjCampaignsResponse != null &&
                            jobjCampaignsResponse.has("status") &&
                            jobjCampaignsResponse.optString("status", "2").equals("1")) {
                        JSONArray jCampaignsBody = null;

                        try {
                            // A missing "context" or "MAPP_CAMPAIGNING" object makes the chained
                            // call throw on null. The catch leaves the body null, and the reply
                            // resolves with an empty list.
                            jCampaignsBody = jobjCampaignsResponse.optJSONObject("context").optJSONObject("MAPP_CAMPAIGNING").optJSONArray("campaigns");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Campaigns are parsed on a one-off executor. An exception from any
                        // Campaign constructor fails the whole future, and getCampaigns then
                        // reports 2.
                        if (jCampaignsBody != null) {
                            final ArrayList<Campaign> mCampaignsList = new ArrayList<>();
                            final ExecutorService executorCampaigns = Executors.newFixedThreadPool(1);
                            final JSONArray finalCampaignsJBody = jCampaignsBody;

                            executorCampaigns.submit(() -> {
                                try {
                                    for (int i = 0; i < finalCampaignsJBody.length(); i++) {
                                        final Campaign camp = new Campaign(finalCampaignsJBody.optJSONObject(i));
                                        mCampaignsList.add(camp);
                                    }

                                    future.set(mCampaignsList);

                                } catch (Exception e) {
                                    future.setException(e);
                                }
                                executorCampaigns.shutdownNow();
                            });
                        } else {
                            future.set(new ArrayList<>());
                        }
                    } else {
                        future.set(new ArrayList<>());
                    }
                } else if (String.valueOf(response.code()).startsWith("5")) {
                    future.set(new ArrayList<>());
                } else {
                    future.setException(new Throwable());
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                future.setException(new Throwable());
            }
        });

        return future;
    }

    /**
     * Requests carousel slides with content.action "get_carousel" and the stored bearer header.
     * There is no refresh path, so a 401 fails the future and getCarousel reports 2.
     */
    private static ListenableFuture<ArrayList<CarouselItem>> getCarouselRetro(final ApiService service) {
        final SettableFuture<ArrayList<CarouselItem>> future = SettableFuture.create();
        final String timeStamp = DateFormat.format("yyyy-MM-dd hh:mm:ss", System.currentTimeMillis()).toString();

        final String apiKey = WarpUtils.getApiKey(Warply.getWarplyContext());

        final String webId = WarpUtils.getWebId(Warply.getWarplyContext());

        final Map<String, Object> jsonParamsCarousel = new ArrayMap<>();
        final Map<String, Object> jsonParams = new ArrayMap<>();
        jsonParams.put("action", "get_carousel");
        jsonParamsCarousel.put("content", jsonParams);

        final RequestBody carouselRequest = RequestBody.create(MediaType.get("application/json; charset=utf-8"), (new JSONObject(jsonParamsCarousel)).toString());

        final Call<ResponseBody> carouselCall = service.getCarousel(WarplyProperty.getAppUuid(Warply.getWarplyContext()), carouselRequest, timeStamp, "android" + ":" + Warply.getWarplyContext().getPackageName(), (new WarplyDeviceInfoCollector(Warply.getWarplyContext())).getUniqueDeviceId(), "mobile", webId, WarpUtils.produceSignature(apiKey + timeStamp), ("Bearer " + (WarplyDBHelper.getInstance(Warply.getWarplyContext())).getAuthValue("access_token")));
        carouselCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                if (response.code() == 200 && response.body() != null) {
                    JSONObject jobjCarouselResponse = null;
                    try {
                        jobjCarouselResponse = new JSONObject((response.body()).string());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (jobjCarouselResponse != null &&
                            jobjCarouselResponse.has("status") &&
                            jobjCarouselResponse.optString("status", "2").equals("1")
                    ) {
                        JSONArray jCarouselBody = null;
                        try {
                            jCarouselBody = jobjCarouselResponse.optJSONArray("result");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (jCarouselBody != null) {
                            final ArrayList<CarouselItem> mBannerList = new ArrayList<>();
                            final ExecutorService executorCarousel = Executors.newFixedThreadPool(1);
                            final JSONArray finalCarouselJBody = jCarouselBody;

                            executorCarousel.submit(() -> {
                                try {
                                    for (int i = 0; i < finalCarouselJBody.length(); i++) {
                                        final CarouselItem banner = new CarouselItem(finalCarouselJBody.optJSONObject(i));
                                        mBannerList.add(banner);
                                    }
                                    // The slides are cached before the future is set, so
                                    // WarplyManagerHelper already holds them by the time
                                    // getCarousel's receiver runs on the main thread.
                                    WarplyManagerHelper.setCarouselList(mBannerList);
                                    future.set(mBannerList);
                                } catch (Exception e) {
                                    future.setException(e);
                                }
                                executorCarousel.shutdownNow();
                            });
                        } else {
                            // A status 1 reply without a "result" array resolves with an empty
                            // list, the same outcome as a non-success status or a 5xx.
                            future.set(new ArrayList<>());
                        }
                    } else {
                        future.set(new ArrayList<>());
                    }
                } else if (String.valueOf(response.code()).startsWith("5")) {
                    future.set(new ArrayList<>());
                } else {
                    future.setException(new Throwable());
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                future.setException(new Throwable());
            }
        });

        return future;
    }

    // not used
    private static ListenableFuture<ArrayList<Campaign>> getCampaignsPersonalizedRetro(final ApiService service, int tries) {
        // Sends the same body as getCampaignsRetro to the getCampaignsPersonalized endpoint with
        // the stored bearer header. On 401 it uses the same refresh-and-retry scheme as
        // getCouponsetsRetro.
        final SettableFuture<ArrayList<Campaign>> future = SettableFuture.create();
        final String timeStamp = DateFormat.format("yyyy-MM-dd hh:mm:ss", System.currentTimeMillis()).toString();

        final String apiKey = WarpUtils.getApiKey(Warply.getWarplyContext());

        final String webId = WarpUtils.getWebId(Warply.getWarplyContext());

        final Map<String, Object> jsonParamsCampaigns = new ArrayMap<>();
        final Map<String, Object> jsonParams = new ArrayMap<>();
        jsonParams.put("action", "retrieve");
        jsonParams.put("filters", new JSONObject());
        jsonParams.put("language", WarpUtils.getApplicationLocale(Warply.getWarplyContext()));
        jsonParamsCampaigns.put("campaigns", jsonParams);

        final RequestBody campaignsPersonalizedRequest = RequestBody.create(MediaType.get("application/json; charset=utf-8"), (new JSONObject(jsonParamsCampaigns)).toString());

        final Call<ResponseBody> campaignsPersonalizedCall = service.getCampaignsPersonalized(WarplyProperty.getAppUuid(Warply.getWarplyContext()), campaignsPersonalizedRequest, timeStamp, "android" + ":" + Warply.getWarplyContext().getPackageName(), (new WarplyDeviceInfoCollector(Warply.getWarplyContext())).getUniqueDeviceId(), "mobile", webId, WarpUtils.produceSignature(apiKey + timeStamp), ("Bearer " + (WarplyDBHelper.getInstance(Warply.getWarplyContext())).getAuthValue("access_token")));
        campaignsPersonalizedCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                if (response.code() == 200 && response.body() != null) {
                    JSONObject jobjCampaignsResponse = null;

                    try {
                        jobjCampaignsResponse = new JSONObject((response.body()).string());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (jobjCampaignsResponse != null &&
                            jobjCampaignsResponse.has("status") &&
                            jobjCampaignsResponse.optString("status", "2").equals("1")) {
                        JSONArray jCampaignsBody = null;

                        try {
                            // A missing "context" or "MAPP_CAMPAIGNING" object throws on the
                            // chained call. The catch leaves the body null, and the future
                            // resolves with an empty list.
                            jCampaignsBody = jobjCampaignsResponse.optJSONObject("context").optJSONObject("MAPP_CAMPAIGNING").optJSONArray("campaigns");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (jCampaignsBody != null) {
                            final ArrayList<Campaign> mCampaignsList = new ArrayList<>();
                            final ExecutorService executorPersonalizedCampaigns = Executors.newFixedThreadPool(1);
                            final JSONArray finalCampaignsJBody = jCampaignsBody;

                            // Campaigns are parsed on a one-off executor that is shut down once it
                            // completes the future. An exception from any entry fails the whole
                            // future.
                            executorPersonalizedCampaigns.submit(() -> {
                                try {
                                    for (int i = 0; i < finalCampaignsJBody.length(); i++) {
                                        final Campaign camp = new Campaign(finalCampaignsJBody.optJSONObject(i));
                                        mCampaignsList.add(camp);
                                    }

                                    future.set(mCampaignsList);

                                } catch (Exception e) {
                                    future.setException(e);
                                }
                                executorPersonalizedCampaigns.shutdownNow();
                            });
                        } else {
                            future.set(new ArrayList<>());
                        }
                    } else {
                        future.set(new ArrayList<>());
                    }
                } else if (response.code() == 401) {
                    // The token is refreshed before any retry. Status 1 retries with the same
                    // tries value, while a failed or non-1 refresh costs one try, up to
                    // MAX_RETRIES. setFuture chains the retried request into the future the caller
                    // already holds.
                    refreshToken(new WarplyRefreshTokenRequest(), new CallbackReceiver<JSONObject>() {
                        @Override
                        public void onSuccess(JSONObject result) {
                            final int status = result.optInt("status", 2);

                            // the retried request completes the future the caller is waiting on
                            if (status == 1) {
                                future.setFuture(getCampaignsPersonalizedRetro(service, tries));
                            } else {
                                if (tries < MAX_RETRIES) {
                                    future.setFuture(getCampaignsPersonalizedRetro(service, tries + 1));
                                } else {
                                    future.setException(new Throwable());
                                }
                            }
                        }

                        @Override
                        public void onFailure(int errorCode) {
                            if (tries < MAX_RETRIES) {
                                future.setFuture(getCampaignsPersonalizedRetro(service, tries + 1));
                            } else {
                                future.setException(new Throwable());
                            }
                        }
                    });
                } else if (String.valueOf(response.code()).startsWith("5")) {
                    // Server errors yield an empty list. Codes other than 200, 401 and 5xx fail
                    // the future.
                    future.set(new ArrayList<>());
                } else {
                    future.setException(new Throwable());
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                future.setException(new Throwable());
            }
        });

        return future;
    }

    /**
     * Fetches content items with action "retrieve_multilingual" under "content", without a bearer
     * header. The future resolves with Content objects read from context.CONTENT.
     */
    private static ListenableFuture<ArrayList<Content>> getArticlesRetro(final ApiService service, final JSONArray categories) {
        final SettableFuture<ArrayList<Content>> future = SettableFuture.create();
        final String timeStamp = DateFormat.format("yyyy-MM-dd hh:mm:ss", System.currentTimeMillis()).toString();

        final String apiKey = WarpUtils.getApiKey(Warply.getWarplyContext());

        final String webId = WarpUtils.getWebId(Warply.getWarplyContext());

        final Map<String, Object> jsonParamsArticles = new ArrayMap<>();
        final Map<String, Object> jsonParams = new ArrayMap<>();
        jsonParams.put("action", "retrieve_multilingual");
        // A null or empty categories array leaves "category" out of the request, so the request
        // then carries no category filter.
        if (categories != null && categories.length() > 0) {
            jsonParams.put("category", categories);
        }
        jsonParams.put("language", WarpUtils.getApplicationLocale(Warply.getWarplyContext()));
        jsonParamsArticles.put("content", jsonParams);

        final RequestBody articlesRequest = RequestBody.create(MediaType.get("application/json; charset=utf-8"), (new JSONObject(jsonParamsArticles)).toString());

        final Call<ResponseBody> articlesCall = service.getArticles(WarplyProperty.getAppUuid(Warply.getWarplyContext()), articlesRequest, timeStamp, "android" + ":" + Warply.getWarplyContext().getPackageName(), (new WarplyDeviceInfoCollector(Warply.getWarplyContext())).getUniqueDeviceId(), "mobile", webId, WarpUtils.produceSignature(apiKey + timeStamp));
        articlesCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                if (response.code() == 200 && response.body() != null) {
                    JSONObject jobjArticlesResponse = null;

                    try {
                        jobjArticlesResponse = new JSONObject((response.body()).string());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (jobjArticlesResponse != null &&
                            jobjArticlesResponse.has("status") &&
                            jobjArticlesResponse.optString("status", "2").equals("1")) {
                        JSONArray jArticlesBody = null;

                        try {
                            // Articles are read from context.CONTENT. A missing context throws on
                            // the chained call and is caught, and the reply resolves with an empty
                            // list.
                            jArticlesBody = jobjArticlesResponse.optJSONObject("context").optJSONArray("CONTENT");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Articles are parsed on a one-off executor. An exception from any Content
                        // constructor fails the whole future, and the executor is shut down either
                        // way.
                        if (jArticlesBody != null) {
                            final ArrayList<Content> mArticlesList = new ArrayList<>();
                            final ExecutorService executorArticles = Executors.newFixedThreadPool(1);
                            final JSONArray finalArticlesJBody = jArticlesBody;

                            executorArticles.submit(() -> {
                                try {
                                    for (int i = 0; i < finalArticlesJBody.length(); i++) {
                                        mArticlesList.add(new Content(finalArticlesJBody.optJSONObject(i)));
                                    }

                                    future.set(mArticlesList);

                                } catch (Exception e) {
                                    future.setException(e);
                                }
                                executorArticles.shutdownNow();
                            });
                        } else {
                            future.set(new ArrayList<>());
                        }
                    } else {
                        future.set(new ArrayList<>());
                    }
                } else if (String.valueOf(response.code()).startsWith("5")) {
                    future.set(new ArrayList<>());
                } else {
                    future.setException(new Throwable());
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                future.setException(new Throwable());
            }
        });

        return future;
    }

    /**
     * Fetches the user's coupons, sorted by expiration date, into the given future.
     */
    private static ListenableFuture<ArrayList<Coupon>> getCouponsUniversalRetro(final ApiService service, int tries, final SettableFuture<ArrayList<Coupon>> future) {
        // Unlike the other fetchers, this one completes a future handed in by its caller. Its 401
        // retries call the method again with that same future instead of chaining a new one
        // through setFuture. The future it returns is always the argument.
        final String timeStamp = DateFormat.format("yyyy-MM-dd hh:mm:ss", System.currentTimeMillis()).toString();

        final String apiKey = WarpUtils.getApiKey(Warply.getWarplyContext());

        final String webId = WarpUtils.getWebId(Warply.getWarplyContext());

        final Map<String, Object> jsonParamsCoupons = new ArrayMap<>();
        final Map<String, Object> jsonParams = new ArrayMap<>();
        jsonParams.put("action", "user_coupons");

        final JSONArray jArr = new JSONArray();
        jArr.put("merchant");
        jsonParams.put("details", jArr);

        jsonParamsCoupons.put("coupon", jsonParams);

        final RequestBody couponsRequest = RequestBody.create(MediaType.get("application/json; charset=utf-8"), (new JSONObject(jsonParamsCoupons)).toString());

        // This request sends the stored access token as the bearer header. A 401 is therefore
        // handled by refreshing it below.
        final Call<ResponseBody> couponsCall = service.getUserCoupons(WarplyProperty.getAppUuid(Warply.getWarplyContext()), couponsRequest, timeStamp, "android" + ":" + Warply.getWarplyContext().getPackageName(), (new WarplyDeviceInfoCollector(Warply.getWarplyContext())).getUniqueDeviceId(), "mobile", webId, WarpUtils.produceSignature(apiKey + timeStamp), ("Bearer " + (WarplyDBHelper.getInstance(Warply.getWarplyContext())).getAuthValue("access_token")));
        couponsCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                if (response.code() == 200 && response.body() != null) {
                    JSONObject jobjCouponsResponse = null;

                    try {
                        jobjCouponsResponse = new JSONObject((response.body()).string());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (jobjCouponsResponse != null &&
                            jobjCouponsResponse.has("status") &&
                            jobjCouponsResponse.optString("status", "2").equals("1")) {
                        JSONArray jCouponsBody = null;
                        try {
                            jCouponsBody = jobjCouponsResponse.optJSONArray("result");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (jCouponsBody != null) {
                            final ArrayList<Coupon> mCouponList = new ArrayList<>();
                            final ExecutorService executorCoupons = Executors.newFixedThreadPool(1);
                            final JSONArray finalJCouponsBody = jCouponsBody;

                            executorCoupons.submit(() -> {
                                try {
                                    for (int i = 0; i < finalJCouponsBody.length(); i++) {
                                        final Coupon tempCoupon = new Coupon(finalJCouponsBody.optJSONObject(i), true);
                                        mCouponList.add(tempCoupon);
                                    }
                                    // The list goes to WarplyManagerHelper.setCoupons before
                                    // sorting, and the same local list object is then sorted in
                                    // place.
                                    WarplyManagerHelper.setCoupons(mCouponList);

                                    // Coupons are sorted ascending by the natural order of
                                    // getExpirationDate, so the coupon that expires first comes
                                    // first. An exception from building any Coupon or from this
                                    // comparison fails the future, and getCoupons reports 2.
                                    Collections.sort(mCouponList, (coupon1, coupon2) -> coupon1.getExpirationDate().compareTo(coupon2.getExpirationDate()));

                                    future.set(mCouponList);
                                } catch (Exception e) {
                                    future.setException(e);
                                }
                                executorCoupons.shutdownNow();
                            });
                        } else {
                            future.set(new ArrayList<>());
                        }
                    } else {
                        future.set(new ArrayList<>());
                    }
                } else if (response.code() == 401) {
                    // The token is refreshed before any retry. Status 1 resends with the same
                    // tries value, while a failed or non-1 refresh costs one try, until tries
                    // reaches MAX_RETRIES and the future fails.
                    refreshToken(new WarplyRefreshTokenRequest(), new CallbackReceiver<JSONObject>() {
                        @Override
                        public void onSuccess(JSONObject result) {
                            final int status = result.optInt("status", 2);

                            if (status == 1) {
                                getCouponsUniversalRetro(service, tries, future);
                            } else {
                                if (tries < MAX_RETRIES) {
                                    getCouponsUniversalRetro(service, tries + 1, future);
                                } else {
                                    future.setException(new Throwable());
                                }
                            }
                        }

                        @Override
                        public void onFailure(int errorCode) {
                            if (tries < MAX_RETRIES) {
                                getCouponsUniversalRetro(service, tries + 1, future);
                            } else {
                                future.setException(new Throwable());
                            }
                        }
                    });
                } else {
                    // There is no 5xx branch here. Every code other than a 200 with a body or a
                    // 401, 500 included, fails the future, and a 200 without a body does the same.
                    future.setException(new Throwable());
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                future.setException(new Throwable());
            }
        });

        return future;
    }

    /**
     * =================================================================================
     * GET EVENT BY ID
     * ---------------------------------------------------------------------------------
     * This function is used to retrieve an event according to session uuid.
     */
    public static void getSingleCampaign(String sessionUuid) {
        WarpUtils.log("************* WARPLY Get Event Request ********************");
        WarpUtils.log("[WARP Trace] WARPLY Get Event Request is active");
        WarpUtils.log("**************************************************");
        // The URL is the configured base URL, then "/api/session/", then the session uuid as
        // given, with no encoding. A null uuid becomes the text "null".
        final String url = WarplyProperty.getBaseUrl(Warply.getWarplyContext()) + "/api/session/" + sessionUuid;

        // Both callbacks are empty and the method returns void, so its caller learns nothing of
        // the outcome. Any effect of the call lies inside Warply.INSTANCE.getSingleCampaign.
        Warply.INSTANCE.getSingleCampaign(null, url, new CallbackReceiver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {

            }

            @Override
            public void onFailure(int errorCode) {

            }
        }, null);
    }

    /**
     * =================================================================================
     * RETRIEVE COUPON
     * ---------------------------------------------------------------------------------
     * This function is used to retrieve a coupon from a coupon set.
     */
    public static void retrieveCoupon(@NonNull String couponsetUuid, final CallbackReceiver<JSONObject> receiver) {
        WarpUtils.log("************* WARPLY Retrieve Coupon Request ********************");
        WarpUtils.log("[WARP Trace] WARPLY Retrieve Coupon Request is active");
        WarpUtils.log("**************************************************");

        final ApiService service = ApiClient.getRetrofitInstance().create(ApiService.class);

        final String timeStamp = DateFormat.format("yyyy-MM-dd hh:mm:ss", System.currentTimeMillis()).toString();

        final String apiKey = WarpUtils.getApiKey(Warply.getWarplyContext());

        final String webId = WarpUtils.getWebId(Warply.getWarplyContext());

        // The body is {coupon: {action: "retrieve_coupon", coupon_set: uuid}}, and the uuid is
        // sent exactly as passed.
        final Map<String, Object> jsonParamsRetrieve = new ArrayMap<>();
        final Map<String, Object> jsonParams = new ArrayMap<>();
        jsonParams.put("action", "retrieve_coupon");
        jsonParams.put("coupon_set", couponsetUuid);

        jsonParamsRetrieve.put("coupon", jsonParams);

        final RequestBody retrieveRequest = RequestBody.create(MediaType.get("application/json; charset=utf-8"), (new JSONObject(jsonParamsRetrieve)).toString());

        // The request sends the stored bearer header but has no refresh path, so an expired token
        // comes back as a 401 failure code.
        final Call<ResponseBody> retrieveCall = service.retrieveCoupon(WarplyProperty.getAppUuid(Warply.getWarplyContext()), retrieveRequest, timeStamp, "android" + ":" + Warply.getWarplyContext().getPackageName(), (new WarplyDeviceInfoCollector(Warply.getWarplyContext())).getUniqueDeviceId(), "mobile", webId, WarpUtils.produceSignature(apiKey + timeStamp), ("Bearer " + (WarplyDBHelper.getInstance(Warply.getWarplyContext())).getAuthValue("access_token")));
        retrieveCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                if (response.code() == 200 && response.body() != null) {
                    JSONObject jobjRetrieveResponse = null;

                    try {
                        jobjRetrieveResponse = new JSONObject((response.body()).string());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (jobjRetrieveResponse != null &&
                            jobjRetrieveResponse.has("status") &&
                            jobjRetrieveResponse.optString("status", "2").equals("1")) {
                        // On success the server's "result" object is passed on as it is, unlike
                        // login and logout, which answer with a fixed success object. A status 1
                        // reply without a "result" object fails with 2.
                        final JSONObject result = jobjRetrieveResponse.optJSONObject("result");
                        if (result != null) {
                            receiver.onSuccess(result);
                        } else {
                            receiver.onFailure(2);
                        }
                    } else {
                        receiver.onFailure(2);
                    }
                } else {
                    // Every non-200 code, 401 and 5xx included, goes to the receiver unchanged.
                    // The receiver runs on Retrofit's callback thread, because nothing here posts
                    // to the main looper.
                    receiver.onFailure(response.code());
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                receiver.onFailure(2);
            }
        });
    }

    /**
     * =================================================================================
     * GET FILTERS
     * ---------------------------------------------------------------------------------
     * This function is used to get all filters
     */
    public static void getFilters(final CallbackReceiver<Filter> receiver) {
        WarpUtils.log("************* WARPLY Filters Request ********************");
        WarpUtils.log("[WARP Trace] WARPLY Filters Request is active");
        WarpUtils.log("**************************************************");

        final ApiService service = ApiClient.getRetrofitInstance().create(ApiService.class);

        // Same single-future pattern as getCoupons: a one-thread pool unwraps the result and runs
        // the callback, and it is shut down in the callback.
        final ListeningExecutorService executorService = MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(1));

        final ListenableFuture<Filter> futureFilters = getFiltersRetro(service);

        final ListenableFuture<List<Object>> allResultsFuture =
                Futures.allAsList(futureFilters);
        final ListenableFuture<Filter> mergedResultFuture =
                Futures.transformAsync(allResultsFuture, results -> {
                    final Filter resultFilters = (Filter) results.get(0);

                    return executorService.submit(() -> resultFilters);
                }, executorService);

        Futures.addCallback(mergedResultFuture, new FutureCallback<Filter>() {
            @Override
            public void onSuccess(Filter mergedResult) {
                // handle success
                executorService.shutdownNow();
                // The Filter reaches the receiver on the main thread. A soft failure in
                // getFiltersRetro arrives here as an empty Filter, not as onFailure.
                new Handler(Looper.getMainLooper()).post(() -> receiver.onSuccess(mergedResult));
            }

            @Override
            public void onFailure(Throwable throwable) {
                // handle failure
                executorService.shutdownNow();
                new Handler(Looper.getMainLooper()).post(() -> receiver.onFailure(2));
            }
        }, executorService);
    }

    /**
     * Fetches the offer category filter with action "get_filters" in the configured language,
     * using the stored bearer header. getFilters uses it on its own, and getCouponsets runs it
     * beside the coupon set fetch.
     */
    private static ListenableFuture<Filter> getFiltersRetro(final ApiService service) {
        final SettableFuture<Filter> future = SettableFuture.create();
        final String timeStamp = DateFormat.format("yyyy-MM-dd hh:mm:ss", System.currentTimeMillis()).toString();

        final String apiKey = WarpUtils.getApiKey(Warply.getWarplyContext());

        final String webId = WarpUtils.getWebId(Warply.getWarplyContext());

        final Map<String, Object> jsonParamsFilters = new ArrayMap<>();
        final Map<String, Object> jsonParams = new ArrayMap<>();
        jsonParams.put("action", "get_filters");
        jsonParams.put("language", WarplyProperty.getLanguage(Warply.getWarplyContext()));
        jsonParamsFilters.put("coupon", jsonParams);

        final RequestBody filtersRequest = RequestBody.create(MediaType.get("application/json; charset=utf-8"), (new JSONObject(jsonParamsFilters)).toString());

        final Call<ResponseBody> filtersCall = service.getFilters(WarplyProperty.getAppUuid(Warply.getWarplyContext()), filtersRequest, timeStamp, "android" + ":" + Warply.getWarplyContext().getPackageName(), (new WarplyDeviceInfoCollector(Warply.getWarplyContext())).getUniqueDeviceId(), "mobile", webId, WarpUtils.produceSignature(apiKey + timeStamp), ("Bearer " + (WarplyDBHelper.getInstance(Warply.getWarplyContext())).getAuthValue("access_token")));
        filtersCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                if (response.code() == 200 && response.body() != null) {
                    JSONObject jobjFiltersResponse = null;

                    try {
                        jobjFiltersResponse = new JSONObject((response.body()).string());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (jobjFiltersResponse != null &&
                            jobjFiltersResponse.has("status") &&
                            jobjFiltersResponse.optString("status", "2").equals("1")) {
                        JSONObject jFiltersBody = null;
                        try {
                            jFiltersBody = jobjFiltersResponse.optJSONObject("result");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // A Filter is cached with setFilter only when it is built from a real
                        // result. A constructor exception fails the future, and inside
                        // getCouponsets that fails the whole grouping with 2.
                        if (jFiltersBody != null) {
                            try {
                                final Filter filter = new Filter(jFiltersBody);
                                WarplyManagerHelper.setFilter(filter);
                                future.set(filter);
                            } catch (Exception e) {
                                future.setException(e);
                            }
                        } else {
                            future.set(new Filter());
                        }

                    } else {
                        // A non-success reply, one without its result, or a 5xx resolves with an
                        // empty Filter. In getCouponsets that yields no parent mapping, and the
                        // coupon sets are grouped under their own category names.
                        future.set(new Filter());
                    }
                } else if (String.valueOf(response.code()).startsWith("5")) {
                    future.set(new Filter());
                } else {
                    // A 401 or any other non-5xx code fails the future, since there is no refresh
                    // here. In getCouponsets, a 401 from this call therefore fails the request
                    // even when the coupon set fetch refreshes and succeeds.
                    future.setException(new Throwable());
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                future.setException(new Throwable());
            }
        });

        return future;
    }

    /**
     * =================================================================================
     * SAVE QUESTIONNAIRE
     * ---------------------------------------------------------------------------------
     * This function is used to save the questionnaire
     */
    public static void saveQuestionnaire(ArrayList<User.QuestionnaireAnswer> answers, String questionnaireId, final CallbackReceiver<JSONObject> receiver) {
        WarpUtils.log("************* WARPLY Questionnaire Request ********************");
        WarpUtils.log("[WARP Trace] WARPLY Questionnaire Request is active");
        WarpUtils.log("**************************************************");

        final ApiService service = ApiClient.getRetrofitInstance().create(ApiService.class);

        // Same single-future pattern as getCoupons, with a one-thread pool that is shut down in
        // the callback.
        final ListeningExecutorService executorService = MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(1));

        final ListenableFuture<JSONObject> futureFilters = saveQuestionnaireRetro(answers, questionnaireId, service);

        final ListenableFuture<List<Object>> allResultsFuture =
                Futures.allAsList(futureFilters);
        final ListenableFuture<JSONObject> mergedResultFuture =
                Futures.transformAsync(allResultsFuture, results -> {
                    final JSONObject resultFilters = (JSONObject) results.get(0);

                    return executorService.submit(() -> resultFilters);
                }, executorService);

        Futures.addCallback(mergedResultFuture, new FutureCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject mergedResult) {
                // handle success
                executorService.shutdownNow();
                // Soft failures of saveQuestionnaireRetro resolve with an empty JSONObject, so
                // onSuccess can receive an object without "status", and the receiver must check
                // it. Only transport errors and non-5xx error codes reach onFailure as 2.
                new Handler(Looper.getMainLooper()).post(() -> receiver.onSuccess(mergedResult));
            }

            @Override
            public void onFailure(Throwable throwable) {
                // handle failure
                executorService.shutdownNow();
                new Handler(Looper.getMainLooper()).post(() -> receiver.onFailure(2));
            }
        }, executorService);
    }

    /**
     * Sends questionnaire answers under "consumer_data" with process "questionnaire". The future
     * resolves with a fixed success object, an empty object, or an exception.
     */
    private static ListenableFuture<JSONObject> saveQuestionnaireRetro(ArrayList<User.QuestionnaireAnswer> answers, String questionnaireId, final ApiService service) {
        final SettableFuture<JSONObject> future = SettableFuture.create();
        final String timeStamp = DateFormat.format("yyyy-MM-dd hh:mm:ss", System.currentTimeMillis()).toString();

        final String apiKey = WarpUtils.getApiKey(Warply.getWarplyContext());

        final String webId = WarpUtils.getWebId(Warply.getWarplyContext());

        // answers must not be null: the enhanced for loop throws NullPointerException before any
        // request is made. This runs synchronously inside saveQuestionnaire, so the exception
        // escapes to its caller. An empty list sends an empty array.
        JSONArray answersJsonArray = new JSONArray();
        for (User.QuestionnaireAnswer answer : answers) {
            answersJsonArray.put(answer.toJSONObject());
        }

        final Map<String, Object> jsonParamsDetails = new ArrayMap<>();
        final Map<String, Object> jsonParams = new ArrayMap<>();
        // This is the same "handle_user_details" envelope that getUser uses, with the answers, the
        // questionnaire id and a false first_write flag nested under "data", and del_empty set to
        // false.
        jsonParams.put("action", "handle_user_details");
        jsonParams.put("process", "questionnaire");
        jsonParams.put("del_empty", false);
        final Map<String, Object> jsonParamsQuestionnaireAnswers = new ArrayMap<>();
        jsonParamsQuestionnaireAnswers.put("questionnaire_answers", answersJsonArray);
        jsonParamsQuestionnaireAnswers.put("questionnaire_id", questionnaireId);
        jsonParamsQuestionnaireAnswers.put("first_write", false);
        jsonParams.put("data", jsonParamsQuestionnaireAnswers);
        jsonParamsDetails.put("consumer_data", jsonParams);

        final RequestBody detailsRequest = RequestBody.create(MediaType.get("application/json; charset=utf-8"), (new JSONObject(jsonParamsDetails)).toString());

        // The stored bearer header goes with the request, but there is no refresh path, so a 401
        // fails the future and saveQuestionnaire reports 2.
        final Call<ResponseBody> detailsCall = service.saveQuestionnaire(WarplyProperty.getAppUuid(Warply.getWarplyContext()), detailsRequest, timeStamp, "android" + ":" + Warply.getWarplyContext().getPackageName(), (new WarplyDeviceInfoCollector(Warply.getWarplyContext())).getUniqueDeviceId(), "mobile", webId, WarpUtils.produceSignature(apiKey + timeStamp), ("Bearer " + (WarplyDBHelper.getInstance(Warply.getWarplyContext())).getAuthValue("access_token")));
        detailsCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                if (response.code() == 200 && response.body() != null) {
                    JSONObject jobjDetailsResponse = null;

                    try {
                        jobjDetailsResponse = new JSONObject((response.body()).string());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (jobjDetailsResponse != null &&
                            jobjDetailsResponse.has("status") &&
                            jobjDetailsResponse.optString("status", "2").equals("1")) {

                        // Success is reported as status 1 with the message "Success", and the
                        // server reply is dropped. If building that object throws, the future
                        // still resolves, with an empty object.
                        JSONObject newResult = new JSONObject();
                        try {
                            newResult.putOpt("status", 1);
                            newResult.putOpt("message", "Success");
                            future.set(newResult);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            future.set(new JSONObject());
                        }

                    } else {
                        // A reply without status "1", or one whose body cannot be parsed, resolves
                        // with an empty JSONObject rather than failing. The public method passes
                        // it to onSuccess.
                        future.set(new JSONObject());
                    }
                } else if (String.valueOf(response.code()).startsWith("5")) {
                    future.set(new JSONObject());
                } else {
                    // Codes other than 200 and 5xx, and a 200 without a body, fail the future with
                    // a bare Throwable, which saveQuestionnaire reports as 2.
                    future.setException(new Throwable());
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                future.setException(new Throwable());
            }
        });

        return future;
    }
}
