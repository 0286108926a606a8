/*
 * Builds the token-refresh body from the stored token and client credentials. They are read fresh
 * from WarplyDBHelper on every toJson call, so Warply.init must have run first.
 */
package ly.warp.sdk.io.request;

import ly.warp.sdk.Warply;
import ly.warp.sdk.db.WarplyDBHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The body of the token refresh: the stored refresh token and client credentials.
 */
public class WarplyRefreshTokenRequest {

    private static final String GRANT_TYPE = "grant_type";
    private static final String REFRESH_TOKEN = "refresh_token";
    private static final String CLIENT_ID = "client_id";
    private static final String CLIENT_SECRET = "client_secret";

    public JSONObject toJson() {
        final WarplyDBHelper db = WarplyDBHelper.getInstance(Warply.getWarplyContext());
        final JSONObject json = new JSONObject();
        try {
            // The value is the refresh_token constant, so the body carries
            // "grant_type":"refresh_token".
            json.put(GRANT_TYPE, REFRESH_TOKEN);
            // putOpt skips null values, so a missing token or credential leaves its key out
            // instead of sending JSON null.
            json.putOpt(REFRESH_TOKEN, db.getAuthValue(REFRESH_TOKEN));
            json.putOpt(CLIENT_ID, db.getClientValue(CLIENT_ID));
            json.putOpt(CLIENT_SECRET, db.getClientValue(CLIENT_SECRET));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
