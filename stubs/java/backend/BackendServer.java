/*
 * Backend replacement (a stand-in, not the real loyalty backend): a small HTTP server that
 * answers the SDK's requests (ApiService, the "token" micro-app post and the session GET) from
 * stubs/backend-data.json, keeping what the calls change in memory. Tests start it in-process;
 * `mvn -q test-compile exec:java` starts it by hand (README).
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer {

    public static final int PORT = 18089;
    public static final String DATA_FILE = "stubs/backend-data.json";
    private static final long TOKEN_LIFETIME_MILLIS = 60 * 60 * 1000L;

    /** One login: the user's client and its refresh token, until it logs out. */
    private static class Session {
        String email;
        String refreshToken;
        String clientId;
        String clientSecret;
    }

    /** An access token: the login it was issued to, until it expires. */
    private static class AccessToken {
        final Session session;
        long expiresAt = System.currentTimeMillis() + TOKEN_LIFETIME_MILLIS;

        AccessToken(Session session) {
            this.session = session;
        }
    }

    private final HttpServer server;
    private final JSONObject data;
    private final Map<String, AccessToken> accessTokens = new HashMap<>();
    private final Map<String, Session> byRefreshToken = new HashMap<>();

    public static BackendServer start(int port, String dataFile) throws IOException, JSONException {
        return new BackendServer(port, dataFile);
    }

    private BackendServer(int port, String dataFile) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Makes every access token issued so far expired, as time would. */
    public synchronized void expireAccessTokens() {
        for (AccessToken accessToken : accessTokens.values()) {
            accessToken.expiresAt = 0;
        }
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : PORT, args.length > 1 ? args[1] : DATA_FILE);
        System.out.println("Backend replacement listening on http://localhost:" + (args.length > 0 ? args[0] : PORT));
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        Object reply;
        try {
            final String path = exchange.getRequestURI().getPath();
            final String[] parts = path.split("/");
            if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("/api/session/")) {
                reply = findBy(data.getJSONArray("campaigns"), "session_uuid", parts[parts.length - 1]);
                if (reply == null) {
                    code = 404;
                }
            } else {
                final JSONObject body = new JSONObject(readBody(exchange.getRequestBody()));
                final String auth = exchange.getRequestHeaders().getFirst("Authorization");
                if (path.equals("/partners/dei/app_login")) {
                    reply = login(body.optString("email"));
                } else if (path.matches("/oauth/[^/]+/token")) {
                    reply = refresh(body);
                    code = reply == null ? 401 : 200;
                } else if (path.matches("/(oauth|user/v5)/[^/]+/logout")) {
                    final Session session = session(auth);
                    code = session == null ? 401 : 200;
                    reply = session == null ? null : revoke(session);
                } else if (path.matches("/oauth/[^/]+/context")) {
                    final Session session = isAppContent(body) ? loggedIn(auth) : session(auth);
                    code = session == null ? 401 : 200;
                    reply = session == null ? null : userContext(session, body);
                } else if (path.matches("/api/mobile/v2/[^/]+/context/?")) {
                    reply = appContext(body);
                } else {
                    reply = null;
                    code = 404;
                }
            }
        } catch (JSONException e) {
            code = 400;
            reply = null;
        }
        final byte[] bytes = (reply != null ? reply.toString() : "{\"status\":" + code + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject login(String email) throws JSONException {
        if (findBy(data.getJSONArray("users"), "email", email) == null) {
            return new JSONObject().put("status", 2).put("msg", "Unknown user");
        }
        final Session session = new Session();
        session.email = email;
        session.clientId = newToken();
        session.clientSecret = newToken();
        session.refreshToken = newToken();
        byRefreshToken.put(session.refreshToken, session);
        return new JSONObject().put("status", 1).put("tokens", new JSONObject()
                .put("access_token", issueAccessToken(session)).put("refresh_token", session.refreshToken)
                .put("client_id", session.clientId).put("client_secret", session.clientSecret));
    }

    /**
     * Issues a new access token for a refresh token of that client; null when it can't. The refresh
     * token stays valid until logout, so concurrent refreshes with it all succeed.
     */
    private JSONObject refresh(JSONObject body) throws JSONException {
        final Session session = byRefreshToken.get(body.optString("refresh_token"));
        if (session == null || !session.clientId.equals(body.optString("client_id"))
                || !session.clientSecret.equals(body.optString("client_secret"))) {
            return null;
        }
        return new JSONObject().put("token_type", "Bearer").put("access_token", issueAccessToken(session))
                .put("refresh_token", session.refreshToken).put("expires_in", TOKEN_LIFETIME_MILLIS / 1000);
    }

    private String issueAccessToken(Session session) {
        final String accessToken = newToken();
        accessTokens.put(accessToken, new AccessToken(session));
        return accessToken;
    }

    private JSONObject revoke(Session session) throws JSONException {
        accessTokens.values().removeIf(accessToken -> accessToken.session == session);
        byRefreshToken.remove(session.refreshToken);
        return new JSONObject().put("status", 1);
    }

    /** The session of a Bearer token this server issued that has not expired; else null. */
    private Session session(String authorization) {
        final AccessToken accessToken = accessToken(authorization);
        return accessToken != null && accessToken.expiresAt > System.currentTimeMillis() ? accessToken.session : null;
    }

    /** The session of a Bearer token this server issued, expired or not, until it logs out; else null. */
    private Session loggedIn(String authorization) {
        final AccessToken accessToken = accessToken(authorization);
        return accessToken != null ? accessToken.session : null;
    }

    private AccessToken accessToken(String authorization) {
        return authorization == null || !authorization.startsWith("Bearer ") ? null : accessTokens.get(authorization.substring("Bearer ".length()));
    }

    /**
     * The carousel and the filters are the app's content, not the user's, and the SDK does not
     * refresh the token for them, so an expired token of a session that has not logged out gets them.
     */
    private static boolean isAppContent(JSONObject body) {
        final JSONObject coupon = body.optJSONObject("coupon");
        final JSONObject content = body.optJSONObject("content");
        return coupon != null && "get_filters".equals(coupon.optString("action"))
                || content != null && "get_carousel".equals(content.optString("action"));
    }

    /** The requests made with the user's token, on /oauth/{appUuid}/context. */
    private JSONObject userContext(Session session, JSONObject body) throws JSONException {
        final JSONObject user = findBy(data.getJSONArray("users"), "email", session.email);
        final JSONObject consumerData = body.optJSONObject("consumer_data");
        final JSONObject coupon = body.optJSONObject("coupon");
        final JSONObject content = body.optJSONObject("content");
        if (consumerData != null && "get".equals(consumerData.optString("process"))) {
            return success().put("result", user);
        } else if (consumerData != null && "questionnaire".equals(consumerData.optString("process"))) {
            final JSONObject answers = consumerData.getJSONObject("data");
            user.put("questionnaire_answers", answers.getJSONArray("questionnaire_answers"));
            return success();
        } else if (coupon != null && "user_coupons".equals(coupon.optString("action"))) {
            return success().put("result", userCoupons(session.email, coupon.optJSONArray("details")));
        } else if (coupon != null && "retrieve_coupon".equals(coupon.optString("action"))) {
            return retrieveCoupon(session.email, coupon.optString("coupon_set"));
        } else if (coupon != null && "get_offers".equals(coupon.optString("action"))) {
            return success().put("result", offers(coupon.optString("region", null), coupon.optString("offer_category", null)));
        } else if (coupon != null && "get_filters".equals(coupon.optString("action"))) {
            return success().put("result", data.getJSONObject("filters"));
        } else if (content != null && "get_carousel".equals(content.optString("action"))) {
            return success().put("result", data.getJSONArray("carousel"));
        }
        return new JSONObject().put("status", 2).put("msg", "Unknown request");
    }

    /** The requests made without a token, on /api/mobile/v2/{appUuid}/context/. */
    private JSONObject appContext(JSONObject body) throws JSONException {
        final JSONObject campaigns = body.optJSONObject("campaigns");
        final JSONObject content = body.optJSONObject("content");
        final JSONObject shops = body.optJSONObject("shops");
        if (campaigns != null && "retrieve".equals(campaigns.optString("action"))) {
            return success().put("context", new JSONObject().put("MAPP_CAMPAIGNING",
                    new JSONObject().put("campaigns", data.getJSONArray("campaigns"))));
        } else if (content != null && "retrieve_multilingual".equals(content.optString("action"))) {
            final JSONArray categories = content.optJSONArray("category");
            final JSONArray articles = new JSONArray();
            for (JSONObject article : each(data.getJSONArray("articles"))) {
                if (categories == null || contains(categories, article.optString("category"))) {
                    articles.put(article);
                }
            }
            return success().put("context", new JSONObject().put("CONTENT", articles));
        } else if (shops != null && "retrieve_stores".equals(shops.optString("action"))) {
            final String merchantUuid = shops.optString("merchant_uuid", null);
            final JSONArray stores = new JSONArray();
            for (JSONObject store : each(data.getJSONArray("stores"))) {
                if (merchantUuid == null || merchantUuid.equals(store.optString("merchant_uuid"))) {
                    stores.put(store);
                }
            }
            return success().put("context", new JSONObject().put("MAPP_SHOPS", new JSONObject().put("result", stores)));
        }
        return new JSONObject().put("status", 2).put("msg", "Unknown request");
    }

    /** The user's coupons, with their couponset, and with their merchant when asked for. */
    private JSONArray userCoupons(String email, JSONArray details) throws JSONException {
        final String now = format(new Date());
        final JSONArray result = new JSONArray();
        for (JSONObject stored : each(data.getJSONArray("coupons"))) {
            if (!email.equals(stored.optString("email"))) {
                continue;
            }
            final JSONObject couponset = findBy(data.getJSONArray("couponsets"), "uuid", stored.getString("couponset_uuid"));
            final String merchantUuid = couponset.optString("merchant_uuid");
            final JSONObject coupon = new JSONObject()
                    .put("coupon", stored.getString("coupon"))
                    .put("expiration", stored.getString("expiration"))
                    .put("status", stored.getString("expiration").compareTo(now) > 0 ? 1 : -1)
                    .put("couponset_uuid", couponset.getString("uuid"))
                    .put("merchant_uuid", merchantUuid)
                    .put("couponset_details", couponset);
            if (details != null && contains(details, "merchant")) {
                coupon.put("merchant_details", findBy(data.getJSONArray("merchants"), "uuid", merchantUuid));
            }
            result.put(coupon);
        }
        return result;
    }

    /** Issues the user a new coupon of an active couponset, valid until the couponset ends. */
    private JSONObject retrieveCoupon(String email, String couponsetUuid) throws JSONException {
        final JSONObject couponset = findBy(data.getJSONArray("couponsets"), "uuid", couponsetUuid);
        if (couponset == null || !couponset.optBoolean("active")) {
            return new JSONObject().put("status", 2).put("msg", "No such couponset");
        }
        final JSONObject coupon = new JSONObject()
                .put("email", email)
                .put("coupon", newToken().substring(0, 8).toUpperCase(Locale.US))
                .put("couponset_uuid", couponsetUuid)
                .put("expiration", couponset.getString("end_date"));
        data.getJSONArray("coupons").put(coupon);
        return success().put("result", new JSONObject().put("coupon", coupon.get("coupon"))
                .put("couponset_uuid", couponsetUuid).put("expiration", coupon.get("expiration")));
    }

    /** The active, visible couponsets of the region and offer category, when those are given. */
    private JSONArray offers(String region, String offerCategory) throws JSONException {
        final JSONArray result = new JSONArray();
        for (JSONObject couponset : each(data.getJSONArray("couponsets"))) {
            final JSONArray regions = couponset.optJSONArray("regions");
            if (!couponset.optBoolean("active") || !couponset.optBoolean("visible")
                    || (region != null && (regions == null || !contains(regions, region)))
                    || (offerCategory != null && !offerCategory.equals(couponset.optString("offer_category")))) {
                continue;
            }
            final JSONObject offer = new JSONObject(couponset.toString());
            final JSONObject merchant = findBy(data.getJSONArray("merchants"), "uuid", couponset.optString("merchant_uuid"));
            if (merchant != null) {
                offer.put("merchant_details", new JSONObject().put("uuid", merchant.get("uuid"))
                        .put("admin_name", merchant.opt("name")).put("preview_img", merchant.opt("img_preview"))
                        .put("website", merchant.opt("website")));
            }
            result.put(offer);
        }
        return result;
    }

    private static JSONObject success() throws JSONException {
        return new JSONObject().put("status", 1);
    }

    private static JSONObject findBy(JSONArray array, String key, String value) {
        for (JSONObject item : each(array)) {
            if (value != null && value.equals(item.optString(key, null))) {
                return item;
            }
        }
        return null;
    }

    private static boolean contains(JSONArray array, String value) {
        for (int i = 0; i < array.length(); i++) {
            if (value.equals(array.optString(i))) {
                return true;
            }
        }
        return false;
    }

    private static Iterable<JSONObject> each(JSONArray array) {
        final List<JSONObject> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            items.add(array.optJSONObject(i));
        }
        return items;
    }

    private static String format(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String readBody(InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        final String body = out.toString("UTF-8");
        return body.isEmpty() ? "{}" : body;
    }
}
