/*
 * Exercises WarplyManager's network calls end to end against the local backend. It covers login
 * and logout, token refresh and its failures, and the parsing, sorting, grouping and caching of
 * coupons, couponsets, carousel, filters, stores and campaigns, plus coupon retrieval,
 * questionnaire saving, request signing and single campaigns. Each call hands an Outcome to the
 * SDK and awaits it, so results come through the same callbacks the app uses. Some tests put a
 * small HttpServer answering fixed status codes on the same port, to reach refresh and empty-reply
 * paths. Serialization round trips check models that travel as intent extras.
 */
package ly.warp.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import backend.BackendServer;
import ly.warp.sdk.db.WarplyDBHelper;
import ly.warp.sdk.io.models.BannerItem;
import ly.warp.sdk.io.models.CarouselItem;
import ly.warp.sdk.io.models.Coupon;
import ly.warp.sdk.io.models.Couponset;
import ly.warp.sdk.io.models.Filter;
import ly.warp.sdk.io.models.Merchant;
import ly.warp.sdk.io.models.User;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyManagerHelper;
import ly.warp.sdk.utils.WarplyProperty;
import ly.warp.sdk.utils.managers.WarplyManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WarplyManagerTest extends SdkTestBase {

    /**
     * Set only by replaceBackend and stopped after each test.
     */
    private HttpServer replacement;

    /**
     * Fetches the user and blocks until the callback; null if the call failed.
     */
    private static User getUser() {
        Outcome<User> outcome = new Outcome<>();
        WarplyManager.getUser(outcome);
        return outcome.await();
    }

    private static ArrayList<Coupon> getCoupons() {
        Outcome<ArrayList<Coupon>> outcome = new Outcome<>();
        WarplyManager.getCoupons(outcome);
        return outcome.await();
    }

    /** Puts a server in the backend's place: the token endpoint answers tokenCode, every other call code and body. */
    private void replaceBackend(int tokenCode, int code, String body) throws Exception {
        // The backend has to stop first because the replacement binds the same port.
        backend.stop();
        // Set to null so the base class teardown does not stop it again.
        backend = null;
        replacement = HttpServer.create(new InetSocketAddress(BackendServer.PORT), 0);
        replacement.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // Requests whose path ends in /token get tokenCode, so a refresh can fail differently
            // from the call that set it off.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().endsWith("/token") ? tokenCode : code, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        replacement.start();
    }

    /**
     * JUnit runs this before the base class teardown; stop(0) frees the port without waiting for
     * exchanges in progress.
     */
    @After
    public void stopReplacement() {
        if (replacement != null) {
            replacement.stop(0);
        }
    }

    /**
     * Java serialization out and back in, the same way a Serializable intent extra is packed and
     * unpacked.
     */
    @SuppressWarnings("unchecked")
    private static <T> T roundTrip(T value) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(value);
        return (T) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }

    /**
     * Null region and category leave the couponsets unnarrowed.
     */
    private static LinkedHashMap<String, ArrayList<Couponset>> getCouponsets(String region, String category) {
        Outcome<LinkedHashMap<String, ArrayList<Couponset>>> outcome = new Outcome<>();
        WarplyManager.getCouponsets(region, category, outcome);
        return outcome.await();
    }

    @Test
    public void logoutRevokesTheSessionAndClearsTheStoredTokens() {
        login(DEMO_USER);
        // The tokens and client credentials are captured so they can be put back after logout.
        String access = storedAuth("access_token");
        String refresh = storedAuth("refresh_token");
        WarplyDBHelper db = WarplyDBHelper.getInstance(app);
        String clientId = db.getClientValue("client_id");
        String clientSecret = db.getClientValue("client_secret");

        Outcome<JSONObject> logout = new Outcome<>();
        WarplyManager.logout(logout);
        // The reply reports status 1, and the tokens and client credentials are gone locally.
        assertEquals(1, logout.await().optInt("status"));
        assertNull(storedAuth("access_token"));
        assertNull(db.getClientValue("client_id"));

        // Putting the old tokens back shows the backend revoked them: the call fails with code 2
        // and the tokens are cleared again.
        db.saveClientAccess(clientId, clientSecret);
        db.saveAuthAccess(access, refresh);
        Outcome<User> user = new Outcome<>();
        WarplyManager.getUser(user);
        assertEquals(2, user.awaitError());
        assertNull(storedAuth("access_token"));
    }

    @Test
    public void couponsComeWithTheirCouponsetAndMerchantSortedByExpiryAndCached() {
        login(DEMO_USER);
        ArrayList<Coupon> coupons = getCoupons();

        // This user has three coupons; ordering by expiry puts PIZZA2025 first.
        assertEquals(3, coupons.size());
        assertEquals("PIZZA2025", coupons.get(0).getCoupon());
        assertEquals(-1, coupons.get(0).getStatus());
        assertEquals("MOVIE2027", coupons.get(1).getCoupon());
        assertEquals(1, coupons.get(1).getStatus());
        // Each coupon comes with its couponset and merchant joined in.
        assertEquals("Movie ticket", coupons.get(1).getCouponsetDetails().getName());
        assertEquals("Star Cinema", coupons.get(1).getMerchantDetails().getName());
        assertEquals("m-cinema", coupons.get(1).getMerchantUuid());
        assertTrue(coupons.get(1).getExpirationDate().before(coupons.get(2).getExpirationDate()));
        // The cache holds this same list object, not a copy.
        assertSame(coupons, WarplyManagerHelper.getCoupons());
    }

    @Test
    public void aCouponSurvivesTheSerializationOfAnIntentExtra() throws Exception {
        login(DEMO_USER);
        Coupon coupon = getCoupons().get(1);
        // The nested couponset, the merchant and the expiry date must all survive the copy.
        Coupon copy = roundTrip(coupon);

        assertEquals("Movie ticket", copy.getCouponsetDetails().getName());
        assertEquals("Star Cinema", copy.getMerchantDetails().getName());
        assertEquals(coupon.getExpirationDate(), copy.getExpirationDate());
    }

    @Test
    public void anExpiredTokenIsRefreshedAndTheRequestRetried() {
        login(DEMO_USER);
        String access = storedAuth("access_token");
        String refresh = storedAuth("refresh_token");
        // Makes the stored access token invalid, so the next call goes through the refresh path.
        backend.expireAccessTokens();

        assertEquals(3, getCoupons().size());
        // A new access token replaced the old one, while the refresh token is kept.
        assertNotEquals(access, storedAuth("access_token"));
        assertEquals(refresh, storedAuth("refresh_token"));

        // A second expiry on a different call shows that refresh also works for other endpoints.
        backend.expireAccessTokens();
        assertEquals(DEMO_USER, getUser().getEmail());
    }

    @Test
    public void aRefreshTheBackendRefusesEndsInFailureAndClearsTheSession() {
        Outcome<ArrayList<Coupon>> coupons = new Outcome<>();
        // No login has happened yet, so there are no tokens and the call fails with code 2.
        WarplyManager.getCoupons(coupons);
        assertEquals(2, coupons.awaitError());

        login(DEMO_USER);
        // Keeps the access token but swaps in a refresh token the backend never issued, so the
        // refresh is refused.
        WarplyDBHelper.getInstance(app).saveAuthAccess(storedAuth("access_token"), "not-issued");
        backend.expireAccessTokens();
        Outcome<User> user = new Outcome<>();
        WarplyManager.getUser(user);
        assertEquals(2, user.awaitError());
        // A refused refresh clears the session, including the refresh token and the client secret.
        assertNull(storedAuth("refresh_token"));
        assertNull(WarplyDBHelper.getInstance(app).getClientValue("client_secret"));
    }

    @Test
    public void aRefreshThatFailsWithoutA401EndsInFailureAndKeepsTheSession() throws Exception {
        login(DEMO_USER);
        // Every call answers 401 and the token endpoint answers 500, so the refresh fails without
        // a 401.
        replaceBackend(500, 401, "{}");

        Outcome<User> user = new Outcome<>();
        WarplyManager.getUser(user);
        assertEquals(2, user.awaitError());
        // Unlike a refused refresh, this failure leaves the stored session in place.
        assertNotNull(storedAuth("refresh_token"));
    }

    @Test
    public void statusOneRepliesWithoutTheirDataResolveEmpty() throws Exception {
        // Every reply is status 1 with no data; each call must resolve with an empty result
        // instead of failing.
        replaceBackend(500, 200, "{\"status\":1}");

        assertTrue(getCouponsets(null, null).isEmpty());
        Outcome<ArrayList<Merchant>> stores = new Outcome<>();
        WarplyManager.getStores("m-pizza", stores);
        assertTrue(stores.await().isEmpty());
        Outcome<ArrayList<BannerItem>> banners = new Outcome<>();
        WarplyManager.getCampaigns(banners);
        assertTrue(banners.await().isEmpty());
        Outcome<ArrayList<CarouselItem>> carousel = new Outcome<>();
        WarplyManager.getCarousel(carousel);
        assertTrue(carousel.await().isEmpty());
        Outcome<Filter> filter = new Outcome<>();
        WarplyManager.getFilters(filter);
        // The filter resolves to an object whose category list is empty.
        assertTrue(filter.await().getOfferCategories().isEmpty());
    }

    @Test
    public void couponsetsAreGroupedBySegmentTopOffersGreenAndParentCategory() {
        login(USER_WITH_ANSWERS);
        getUser();
        LinkedHashMap<String, ArrayList<Couponset>> groups = getCouponsets(null, null);

        // The group keys keep their insertion order: top offers first, then the categories, then
        // the catch-all group.
        assertEquals("[Top offers, Food, Shopping, Other]", groups.keySet().toString());
        assertEquals(7, groups.get("Food").size());
        assertSame(groups, WarplyManagerHelper.getCouponsetCategorizedMap());
        // Fetching couponsets also caches the grouped map and a filter with four categories.
        assertEquals(4, WarplyManagerHelper.getFilter().getOfferCategories().size());

        // Narrowing by region and category leaves a single group, headed by the books couponset.
        LinkedHashMap<String, ArrayList<Couponset>> narrowed = getCouponsets("Thessaloniki", "Shopping");
        assertEquals("[Shopping]", narrowed.keySet().toString());
        assertEquals("cs-books", narrowed.get("Shopping").get(0).getUuid());
    }

    @Test
    public void carouselFiltersAndStoresAreFetchedParsedAndCached() throws Exception {
        login(DEMO_USER);
        Outcome<ArrayList<CarouselItem>> carousel = new Outcome<>();
        WarplyManager.getCarousel(carousel);
        assertEquals("offer", carousel.await().get(0).getEntity());
        // Calling await again returns the stored result without waiting.
        assertSame(carousel.await(), WarplyManagerHelper.getCarouselList());

        Outcome<Filter> filter = new Outcome<>();
        WarplyManager.getFilters(filter);
        assertEquals("Coffee", filter.await().getOfferCategories().get(0).getChildren().get(0).getAdminName());
        assertSame(filter.await(), WarplyManagerHelper.getFilter());
        assertEquals("Coffee", roundTrip(filter.await()).getOfferCategories().get(0).getChildren().get(0).getAdminName());

        Outcome<ArrayList<Merchant>> stores = new Outcome<>();
        WarplyManager.getStores("m-pizza", stores);
        assertEquals(2, stores.await().size());
        // A store without coordinates parses with a null latitude; the shops screen test relies on
        // this when it expects one pin.
        assertNull(stores.await().get(1).getLatitude());
    }

    @Test
    public void contestCampaignsAreSortedDeduplicatedAndFollowedByCarouselArticles() {
        Outcome<ArrayList<BannerItem>> banners = new Outcome<>();
        WarplyManager.getCampaigns(banners);
        // No login is done before fetching campaigns.
        List<BannerItem> items = banners.await();

        // Two campaigns come back sorted, quiz before contest, followed by one carousel article.
        assertEquals(3, items.size());
        assertEquals("quiz", items.get(0).getCampaign().getType());
        assertEquals("contest", items.get(1).getCampaign().getType());
        assertTrue(items.get(2).isContent());
        // The article keeps its sorting value of 3.
        assertEquals(3, items.get(2).getContent().getSorting());
    }

    @Test
    public void retrieveCouponGivesTheUserANewCouponOfThatSet() {
        login(DEMO_USER);
        Outcome<JSONObject> retrieved = new Outcome<>();
        WarplyManager.retrieveCoupon("cs-pizza", retrieved);
        // The reply carries the code of the newly issued coupon.
        String code = retrieved.await().optString("coupon");

        assertFalse(code.isEmpty());
        ArrayList<Coupon> coupons = getCoupons();
        // The retrieved coupon is listed after the three existing ones.
        assertEquals(4, coupons.size());
        assertEquals(code, coupons.get(3).getCoupon());

        Outcome<JSONObject> unknown = new Outcome<>();
        WarplyManager.retrieveCoupon("cs-none", unknown);
        // An unknown couponset uuid fails with code 2.
        assertEquals(2, unknown.awaitError());
    }

    @Test
    public void savedQuestionnaireAnswersComeBackWithTheUser() throws Exception {
        login(DEMO_USER);
        // One answer to question 2, version 1, with a single choice.
        User.QuestionnaireAnswer answer = new User.QuestionnaireAnswer(new JSONObject()
                .put("question_id", 2).put("version", 1).put("answer", new JSONArray().put("Pizza")));
        ArrayList<User.QuestionnaireAnswer> answers = new ArrayList<>();
        answers.add(answer);

        Outcome<JSONObject> saved = new Outcome<>();
        WarplyManager.saveQuestionnaire(answers, "q-lifestyle", saved);
        assertEquals(1, saved.await().optInt("status"));
        // The saved answer list comes back with the user on the next fetch.
        assertEquals("[Pizza]", getUser().getQuestionnaireAnswers().get(0).getAnswerList().toString());
    }

    @Test
    public void requestsAreSignedWithTheHexSha256OfTheirInput() {
        // The input is hashed with SHA-256 and hex-encoded, so comparing with a fixed string
        // catches any change to either step.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", WarpUtils.produceSignature("abc"));
    }

    @Test
    public void singleCampaignIsFetchedBySessionUuid() {
        // Builds the session URL from the configured base URL, because the call takes the full
        // URL.
        String base = WarplyProperty.getBaseUrl(app) + "/api/session/";
        Outcome<JSONObject> campaign = new Outcome<>();
        Warply.INSTANCE.getSingleCampaign(null, base + "sess-survey", campaign, null);
        assertEquals("Tell us more", campaign.await().optString("title"));

        Outcome<JSONObject> unknown = new Outcome<>();
        Warply.INSTANCE.getSingleCampaign(null, base + "sess-none", unknown, null);
        // An unknown session resolves as a failure with code 404.
        assertEquals(404, unknown.awaitError());
        WarplyManager.getSingleCampaign("sess-survey");
    }
}
