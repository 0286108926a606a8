/*
 * Parses one campaign from its JSON object, reading every field once in the constructor. Equality
 * is by session uuid, so campaigns from different lists can be matched, or put in hash sets, by
 * session.
 */
package ly.warp.sdk.io.models;

import org.json.JSONObject;

/**
 * A campaign, one session of the campaigning micro-app.
 */
public class Campaign {

    private static final String SESSION_UUID = "session_uuid";
    private static final String TYPE = "type";
    private static final String OFFER_CATEGORY = "offer_category";
    private static final String SORTING = "sorting";
    private static final String EXTRA_FIELDS = "extra_fields";
    private static final String LOGO_URL = "logo_url";

    private String sessionUuid;
    private String type;
    private String offerCategory;
    private int sorting;
    private JSONObject extraFields;
    private String logoUrl;

    /**
     * isNull is true for a missing key as well as for JSON null, so both give null. optString
     * alone would give "" or "null" text.
     */
    private static String optNullableString(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    /**
     * A null json leaves the strings and extraFields null and sorting 0. A missing or non-numeric
     * sorting also gives 0.
     */
    public Campaign(JSONObject json) {
        if (json != null) {
            this.sessionUuid = optNullableString(json, SESSION_UUID);
            this.type = optNullableString(json, TYPE);
            this.offerCategory = optNullableString(json, OFFER_CATEGORY);
            this.sorting = json.optInt(SORTING);
            this.extraFields = json.optJSONObject(EXTRA_FIELDS);
            this.logoUrl = optNullableString(json, LOGO_URL);
        }
    }

    /**
     * Campaigns are the same campaign when they are the same session.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Campaign)) return false;
        final Campaign other = (Campaign) o;
        // Two campaigns that both lack a session uuid count as equal.
        return sessionUuid != null ? sessionUuid.equals(other.sessionUuid) : other.sessionUuid == null;
    }

    @Override
    public int hashCode() {
        // Hashes only the uuid, matching equals; a null uuid hashes to 0.
        return sessionUuid != null ? sessionUuid.hashCode() : 0;
    }

    public String getType() {
        return type;
    }

    public String getOfferCategory() {
        return offerCategory;
    }

    public int getSorting() {
        return sorting;
    }

    public JSONObject getExtraFields() {
        return extraFields;
    }

    public String getLogoUrl() {
        return logoUrl;
    }
}
