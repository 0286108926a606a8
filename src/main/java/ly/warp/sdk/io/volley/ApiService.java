package ly.warp.sdk.io.volley;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface ApiService {

    /**
     * Call for login
     *
     * @param request     - RequestBody object
     * @param loyaltyDate - String loyalty-date
     * @param bundleID    - String loyalty-bundle-id
     * @param uniqueID    - String unique-device-id
     * @param channel    - String channel
     * @param tokens      - String tokens
     * @return - Response
     */
    @Headers({"Content-Type: application/json"})
    @POST("/partners/dei/app_login")
    Call<ResponseBody> loginUser(@Body RequestBody request, @Header("loyalty-date") String loyaltyDate, @Header("loyalty-bundle-id") String bundleID, @Header("unique-device-id") String uniqueID, @Header("channel") String channel, @Header("loyalty-web-id") String tokens, @Header("loyalty-signature") String signature);

    /**
     * Call for getting the User
     *
     * @param appUUID     - appUUID
     * @param request     - RequestBody object
     * @param loyaltyDate - String loyalty-date
     * @param bundleID    - String loyalty-bundle-id
     * @param uniqueID    - String unique-device-id
     * @param channel    - String channel
     * @param tokens      - String tokens
     * @param auth        - String auth
     * @return - Response
     */
    @Headers({"Content-Type: application/json"})
    @POST("/oauth/{appUuid}/context")
    Call<ResponseBody> getUser(@Path("appUuid") String appUUID, @Body RequestBody request, @Header("loyalty-date") String loyaltyDate, @Header("loyalty-bundle-id") String bundleID, @Header("unique-device-id") String uniqueID, @Header("channel") String channel, @Header("loyalty-web-id") String tokens, @Header("loyalty-signature") String signature, @Header("Authorization") String auth);

    /**
     * Call to logout a User
     *
     * @param appUUID     - appUUID
     * @param request     - RequestBody object
     * @param loyaltyDate - String loyalty-date
     * @param bundleID    - String loyalty-bundle-id
     * @param uniqueID    - String unique-device-id
     * @param channel    - String channel
     * @param tokens      - String tokens
     * @param auth        - String auth
     * @return - Response
     */
    @Headers({"Content-Type: application/json"})
    @POST("/oauth/{appUuid}/logout")
    Call<ResponseBody> logoutUser(@Path("appUuid") String appUUID, @Body RequestBody request, @Header("loyalty-date") String loyaltyDate, @Header("loyalty-bundle-id") String bundleID, @Header("unique-device-id") String uniqueID, @Header("channel") String channel, @Header("loyalty-web-id") String tokens, @Header("loyalty-signature") String signature, @Header("Authorization") String auth);

    /**
     * Call to logout a User
     *
     * @param appUUID     - appUUID
     * @param request     - RequestBody object
     * @param loyaltyDate - String loyalty-date
     * @param bundleID    - String loyalty-bundle-id
     * @param uniqueID    - String unique-device-id
     * @param channel    - String channel
     * @param tokens      - String tokens
     * @param auth        - String auth
     * @return - Response
     */
    @Headers({"Content-Type: application/json"})
    @POST("/user/v5/{appUuid}/logout")
    Call<ResponseBody> logoutUserJwt(@Path("appUuid") String appUUID, @Body RequestBody request, @Header("loyalty-date") String loyaltyDate, @Header("loyalty-bundle-id") String bundleID, @Header("unique-device-id") String uniqueID, @Header("channel") String channel, @Header("loyalty-web-id") String tokens, @Header("loyalty-signature") String signature, @Header("Authorization") String auth);

    /**
     * Call for getting the Coupons of the User
     *
     * @param appUUID     - appUUID
     * @param request     - RequestBody object
     * @param loyaltyDate - String loyalty-date
     * @param bundleID    - String loyalty-bundle-id
     * @param uniqueID    - String unique-device-id
     * @param channel    - String channel
     * @param tokens      - String tokens
     * @param auth        - String auth
     * @return - Response
     */
    @Headers({"Content-Type: application/json"})
    @POST("/oauth/{appUuid}/context")
    Call<ResponseBody> getUserCoupons(@Path("appUuid") String appUUID, @Body RequestBody request, @Header("loyalty-date") String loyaltyDate, @Header("loyalty-bundle-id") String bundleID, @Header("unique-device-id") String uniqueID, @Header("channel") String channel, @Header("loyalty-web-id") String tokens, @Header("loyalty-signature") String signature, @Header("Authorization") String auth);

    /**
     * Call for getting a Coupon
     *
     * @param appUUID     - appUUID
     * @param request     - RequestBody object
     * @param loyaltyDate - String loyalty-date
     * @param bundleID    - String loyalty-bundle-id
     * @param uniqueID    - String unique-device-id
     * @param channel    - String channel
     * @param tokens      - String tokens
     * @param auth        - String auth
     * @return - Response
     */
    @Headers({"Content-Type: application/json"})
    @POST("/oauth/{appUuid}/context")
    Call<ResponseBody> retrieveCoupon(@Path("appUuid") String appUUID, @Body RequestBody request, @Header("loyalty-date") String loyaltyDate, @Header("loyalty-bundle-id") String bundleID, @Header("unique-device-id") String uniqueID, @Header("channel") String channel, @Header("loyalty-web-id") String tokens, @Header("loyalty-signature") String signature, @Header("Authorization") String auth);

    /**
     * Call for getting Campaigns
     *
     * @param appUUID     - appUUID
     * @param request     - RequestBody object
     * @param loyaltyDate - String loyalty-date
     * @param bundleID    - String loyalty-bundle-id
     * @param uniqueID    - String unique-device-id
     * @param channel    - String channel
     * @param tokens      - String tokens
     * @return - Response
     */
    @Headers({"Content-Type: application/json"})
    @POST("/api/mobile/v2/{appUuid}/context/")
    Call<ResponseBody> getCampaigns(@Path("appUuid") String appUUID, @Body RequestBody request, @Header("loyalty-date") String loyaltyDate, @Header("loyalty-bundle-id") String bundleID, @Header("unique-device-id") String uniqueID, @Header("channel") String channel, @Header("loyalty-web-id") String tokens, @Header("loyalty-signature") String signature);

    /**
     * Call for getting Articles
     *
     * @param appUUID     - appUUID
     * @param request     - RequestBody object
     * @param loyaltyDate - String loyalty-date
     * @param bundleID    - String loyalty-bundle-id
     * @param uniqueID    - String unique-device-id
     * @param channel    - String channel
     * @param tokens      - String tokens
     * @return - Response
     */
    @Headers({"Content-Type: application/json"})
    @POST("/api/mobile/v2/{appUuid}/context/")
    Call<ResponseBody> getArticles(@Path("appUuid") String appUUID, @Body RequestBody request, @Header("loyalty-date") String loyaltyDate, @Header("loyalty-bundle-id") String bundleID, @Header("unique-device-id") String uniqueID, @Header("channel") String channel, @Header("loyalty-web-id") String tokens, @Header("loyalty-signature") String signature);

    /**
     * Call for getting personalized Campaigns
     *
     * @param appUUID     - appUUID
     * @param request     - RequestBody object
     * @param loyaltyDate - String loyalty-date
     * @param bundleID    - String loyalty-bundle-id
     * @param uniqueID    - String unique-device-id
     * @param channel    - String channel
     * @param tokens      - String tokens
     * @param auth        - String auth
     * @return - Response
     */
    @Headers({"Content-Type: application/json"})
    @POST("/oauth/{appUuid}/context")
    Call<ResponseBody> getCampaignsPersonalized(@Path("appUuid") String appUUID, @Body RequestBody request, @Header("loyalty-date") String loyaltyDate, @Header("loyalty-bundle-id") String bundleID, @Header("unique-device-id") String uniqueID, @Header("channel") String channel, @Header("loyalty-web-id") String tokens, @Header("loyalty-signature") String signature, @Header("Authorization") String auth);

    /**
     * Call for getting Carousel
     *
     * @param appUUID     - appUUID
     * @param request     - RequestBody object
     * @param loyaltyDate - String loyalty-date
     * @param bundleID    - String loyalty-bundle-id
     * @param uniqueID    - String unique-device-id
     * @param channel    - String channel
     * @param tokens      - String tokens
     * @param auth        - String auth
     * @return - Response
     */
    @Headers({"Content-Type: application/json"})
    @POST("/oauth/{appUuid}/context")
    Call<ResponseBody> getCarousel(@Path("appUuid") String appUUID, @Body RequestBody request, @Header("loyalty-date") String loyaltyDate, @Header("loyalty-bundle-id") String bundleID, @Header("unique-device-id") String uniqueID, @Header("channel") String channel, @Header("loyalty-web-id") String tokens, @Header("loyalty-signature") String signature, @Header("Authorization") String auth);

    /**
     * Call for getting Couponsets
     *
     * @param appUUID     - appUUID
     * @param request     - RequestBody object
     * @param loyaltyDate - String loyalty-date
     * @param bundleID    - String loyalty-bundle-id
     * @param uniqueID    - String unique-device-id
     * @param channel    - String channel
     * @param tokens      - String tokens
     * @param auth        - String auth
     * @return - Response
     */
    @Headers({"Content-Type: application/json"})
    @POST("/oauth/{appUuid}/context")
    Call<ResponseBody> getCouponsets(@Path("appUuid") String appUUID, @Body RequestBody request, @Header("loyalty-date") String loyaltyDate, @Header("loyalty-bundle-id") String bundleID, @Header("unique-device-id") String uniqueID, @Header("channel") String channel, @Header("loyalty-web-id") String tokens, @Header("loyalty-signature") String signature, @Header("Authorization") String auth);

    /**
     * Call for getting Merchants
     *
     * @param appUUID     - appUUID
     * @param request     - RequestBody object
     * @param loyaltyDate - String loyalty-date
     * @param bundleID    - String loyalty-bundle-id
     * @param uniqueID    - String unique-device-id
     * @param channel    - String channel
     * @param tokens      - String tokens
     * @return - Response
     */
    @Headers({"Content-Type: application/json"})
    @POST("/api/mobile/v2/{appUuid}/context/")
    Call<ResponseBody> getMerchants(@Path("appUuid") String appUUID, @Body RequestBody request, @Header("loyalty-date") String loyaltyDate, @Header("loyalty-bundle-id") String bundleID, @Header("unique-device-id") String uniqueID, @Header("channel") String channel, @Header("loyalty-web-id") String tokens, @Header("loyalty-signature") String signature);

    /**
     * Call for getting Stores
     *
     * @param appUUID     - appUUID
     * @param request     - RequestBody object
     * @param loyaltyDate - String loyalty-date
     * @param bundleID    - String loyalty-bundle-id
     * @param uniqueID    - String unique-device-id
     * @param channel    - String channel
     * @param tokens      - String tokens
     * @return - Response
     */
    @Headers({"Content-Type: application/json"})
    @POST("/api/mobile/v2/{appUuid}/context/")
    Call<ResponseBody> getStores(@Path("appUuid") String appUUID, @Body RequestBody request, @Header("loyalty-date") String loyaltyDate, @Header("loyalty-bundle-id") String bundleID, @Header("unique-device-id") String uniqueID, @Header("channel") String channel, @Header("loyalty-web-id") String tokens, @Header("loyalty-signature") String signature);

    /**
     * Call for getting Filters
     *
     * @param appUUID     - appUUID
     * @param request     - RequestBody object
     * @param loyaltyDate - String loyalty-date
     * @param bundleID    - String loyalty-bundle-id
     * @param uniqueID    - String unique-device-id
     * @param channel    - String channel
     * @param tokens      - String tokens
     * @param auth        - String auth
     * @return - Response
     */
    @Headers({"Content-Type: application/json"})
    @POST("/oauth/{appUuid}/context")
    Call<ResponseBody> getFilters(@Path("appUuid") String appUUID, @Body RequestBody request, @Header("loyalty-date") String loyaltyDate, @Header("loyalty-bundle-id") String bundleID, @Header("unique-device-id") String uniqueID, @Header("channel") String channel, @Header("loyalty-web-id") String tokens, @Header("loyalty-signature") String signature, @Header("Authorization") String auth);

    /**
     * Call to load a Questionnaire
     *
     * @param appUUID     - appUUID
     * @param request     - RequestBody object
     * @param loyaltyDate - String loyalty-date
     * @param bundleID    - String loyalty-bundle-id
     * @param uniqueID    - String unique-device-id
     * @param channel    - String channel
     * @param tokens      - String tokens
     * @param auth        - String auth
     * @return - Response
     */
    @Headers({"Content-Type: application/json"})
    @POST("/oauth/{appUuid}/context")
    Call<ResponseBody> getQuestionnaire(@Path("appUuid") String appUUID, @Body RequestBody request, @Header("loyalty-date") String loyaltyDate, @Header("loyalty-bundle-id") String bundleID, @Header("unique-device-id") String uniqueID, @Header("channel") String channel, @Header("loyalty-web-id") String tokens, @Header("loyalty-signature") String signature, @Header("Authorization") String auth);

    /**
     * Call to save Questionnaire
     *
     * @param appUUID     - appUUID
     * @param request     - RequestBody object
     * @param loyaltyDate - String loyalty-date
     * @param bundleID    - String loyalty-bundle-id
     * @param uniqueID    - String unique-device-id
     * @param channel    - String channel
     * @param tokens      - String tokens
     * @param auth        - String auth
     * @return - Response
     */
    @Headers({"Content-Type: application/json"})
    @POST("/oauth/{appUuid}/context")
    Call<ResponseBody> saveQuestionnaire(@Path("appUuid") String appUUID, @Body RequestBody request, @Header("loyalty-date") String loyaltyDate, @Header("loyalty-bundle-id") String bundleID, @Header("unique-device-id") String uniqueID, @Header("channel") String channel, @Header("loyalty-web-id") String tokens, @Header("loyalty-signature") String signature, @Header("Authorization") String auth);

}
