/*
 * Holds one coupon set record and moves it between three forms: JSON from the Warp API, an Android
 * Parcel, and JSON again for output. Both JSONObject constructors read keys through
 * optNullableString and the org.json opt methods, so an absent or null value becomes null, false
 * or 0 and does not throw. The one that also takes a boolean reads a smaller key set plus
 * couponset_type. The Parcel constructor and writeToParcel must handle fields in the same order
 * and encoding: JSON containers travel as text, and a null sorting travels as Integer.MIN_VALUE.
 * toJSONObject writes a key for every key constant, using JSONObject.NULL for null references, and
 * toString and toHumanReadableString print that object.
 */
package ly.warp.sdk.io.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.constants.WarpConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Couponset class which represents Warp's Couponset object.
 */
public class Couponset implements Parcelable, Serializable {
    /**
     * Fixes the stream identity for Java serialization; changing it makes instances serialized
     * under the old value fail to deserialize.
     */
    private static final long serialVersionUID = -4754964462459705285L;
    
    // Warp API JSON properties
    private static final String UUID = "uuid";
    /**
     * These keys are shared by both JSON constructors and by toJSONObject, so renaming one changes
     * both what is read and what is written. The couponset_type key is not among them: only the
     * boolean-flag JSON constructor reads it, as a literal.
     */
    private static final String ADMIN_NAME = "admin_name";
    private static final String CREATED = "created";
    private static final String UPDATED = "updated";
    private static final String APP_UUID = "app_uuid";
    private static final String IMG = "img";
    private static final String IMG_PREVIEW = "img_preview";
    private static final String SORTING = "sorting";
    private static final String ACTIVE = "active";
    private static final String VISIBLE = "visible";
    private static final String BUYABLE = "buyable";
    private static final String USER_GENERATED = "user_generated";
    private static final String LIMITS = "limits";
    private static final String POINTS = "points";
    private static final String POINTS_CAUSE = "points_cause";
    private static final String EXPIRATION = "expiration";
    private static final String THIRD_PARTY_SERVICE = "third_party_service";
    private static final String NAME = "name";
    private static final String DESCRIPTION = "description";
    private static final String SHORT_DESCRIPTION = "short_description";
    private static final String DISCOUNT = "discount";
    private static final String CATEGORY = "category";
    private static final String TERMS = "terms";
    private static final String AVAILABILITY = "availability";
    private static final String MERCHANT_UUID = "merchant_uuid";
    private static final String INNER_TEXT = "inner_text";
    private static final String FINAL_PRICE = "final_price";
    private static final String DISCOUNT_TYPE = "discount_type";
    private static final String EXTRA_FIELDS = "extra_fields";
    private static final String IS_NEW = "is_new";
    private static final String PROMOTED = "promoted";
    private static final String PERSONALIZED = "personalized";
    private static final String LOCKED = "locked";
    private static final String UNLOCK_ACTION = "unlock_action";
    private static final String UNLOCK_MESSAGE = "unlock_message";
    private static final String ELIGIBILITIES = "eligibilities";
    private static final String START_DATE = "start_date";
    private static final String END_DATE = "end_date";
    private static final String HIDE_CONDITION = "hide_condition";
    private static final String SHOW_AS_BANNER = "show_as_banner";
    private static final String SEGMENT = "segment";
    private static final String OFFER_CATEGORY = "offer_category";
    private static final String TAGGING = "tagging";
    private static final String REGIONS = "regions";
    private static final String MERCHANT_ADMIN_NAME = "merchant_admin_name";
    private static final String MERCHANT_IMG_PREVIEW = "merchant_img_preview";
    private static final String MERCHANT_DETAILS = "merchant_details";
    private static final String MERCHANT_WEBSITE = "merchant_website";
    private static final String SCORE = "score";
    private static final String APP_IMG_PREVIEW = "app_img_preview";
    private static final String APP_IMGS = "app_imgs";

    // Instance properties
    private String uuid;
    /**
     * Each field below defaults to null, false or 0 when its JSON key is missing or null.
     * Reference fields may stay null for the object's whole life, so callers must check.
     */
    private String admin_name;
    private String created;
    private String updated;
    private String app_uuid;
    private JSONArray img;
    private String img_preview;
    /**
     * Boxed so that "no sorting" stays apart from a sorting of 0: null in JSON, Integer.MIN_VALUE
     * inside a Parcel.
     */
    private Integer sorting;
    private boolean active;
    private boolean visible;
    private boolean buyable;
    private boolean user_generated;
    private JSONObject limits;
    private int points;
    private String points_cause;
    private JSONObject expiration;
    private boolean third_party_service;
    private String name;
    private String description;
    private String short_description;
    private String discount;
    private String category;
    private String terms;
    private int availability;
    private String merchantUuid;
    private String innerText;
    private String discount_type;
    /**
     * Stays 0 when final_price is missing or null. A non-numeric value reaches optDouble and gives
     * NaN.
     */
    private double final_price;
    /**
     * Filled only by the boolean-flag JSON constructor, the Parcel constructor or the setter.
     * toJSONObject never writes it, so it survives a Parcel round trip but not a JSON one.
     */
    private String couponsetType;
    private JSONObject extraFields;
    private boolean isNew;
    private boolean promoted;
    private boolean personalized;
    private boolean locked;
    private String unlockAction;
    private String unlockMessage;
    private JSONObject eligibilities;
    private String startDate;
    private String endDate;
    private JSONObject hideCondition;
    private JSONObject showAsBanner;
    private JSONObject segment;
    private String offerCategory;
    private JSONObject tagging;
    private JSONArray regions;
    /**
     * Never read from or written to JSON. It is set only through setMerchant or the Parcel
     * constructor.
     */
    private Merchant merchant;
    private String merchantAdminName;
    private String merchantImgPreview;
    private String merchantWebsite;
    private MerchantDetails merchantDetails;
    private int score;
    private String appImgPreview;
    private JSONArray appImgs;

	/**
	 * Helper method to safely opt a nullable string.
	 * Returns null if the JSON value is NULL, otherwise returns the string value.
	 */
	private static String optNullableString(JSONObject json, String key) {
		// isNull is true both for a missing key and for an explicit JSON null, so either yields
		// null. Any other value goes through optString, which turns non-strings into text; for
		// example {"name": 5} gives "5".
		return json.isNull(key) ? null : json.optString(key);
	}

    /**
     * Empty Constructor
     */
    public Couponset() {
    	// Warp API JSON properties
        uuid = null;
        // Assigns the same null, false and 0 values Java would give these fields anyway, so this
        // is just an all-empty record.
        admin_name = null;
        created = null;
        updated = null;
        app_uuid = null;
        img = null;
        img_preview = null;
        sorting = null;
        active = false;
        visible = false;
        buyable = false;
        user_generated = false;
        limits = null;
        points = 0;
        points_cause = null;
        expiration = null;
        third_party_service = false;
        name = null;
        description = null;
        short_description = null;
        discount = null;
        category = null;
        terms = null;
        availability = 0;
        merchantUuid = null;
        innerText = null;
        discount_type = null;
        final_price = 0;
        couponsetType = null;
        extraFields = null;
        isNew = false;
        promoted = false;
        personalized = false;
        locked = false;
        unlockAction = null;
	    unlockMessage = null;
        eligibilities = null;
        startDate = null;
        endDate = null;
        hideCondition = null;
        showAsBanner = null;
        segment = null;
        offerCategory = null;
        tagging = null;
        regions = null;
        merchant = null;
        merchantAdminName = null;
        merchantImgPreview = null;
        merchantWebsite = null;
        merchantDetails = null;
        score = 0;
        appImgPreview = null;
        appImgs = null;
    }

    /**
     * Constructs a Couponset instance and set its basic properties.
     *
     * @param isUniversal this is not used, just to differentiate from the empty constructor
     */
    public Couponset(boolean isUniversal) {
        // Warp API JSON properties
        uuid = null;
        // Resets only a subset of fields, but every field left out (app_uuid, visible, points and
        // others) still holds its Java default. The result is therefore in the same state as the
        // no-argument constructor, and the flag's value plays no part.
        admin_name = null;
        active = false;
        buyable = false;
        category = null;
        created = null;
        discount = null;
        discount_type = null;
        name = null;
        img = null;
        img_preview = null;
        short_description = null;
        terms = null;
        updated = null;
        couponsetType = null;
        innerText = null;
        final_price = 0;
        extraFields = null;
        isNew = false;
        promoted = false;
        personalized = false;
        locked = false;
        unlockAction = null;
        unlockMessage = null;
        eligibilities = null;
        startDate = null;
        endDate = null;
        hideCondition = null;
        showAsBanner = null;
        segment = null;
        offerCategory = null;
        tagging = null;
        regions = null;
        merchantAdminName = null;
        merchantImgPreview = null;
        merchantWebsite = null;
        merchantDetails = null;
        score = 0;
        appImgPreview = null;
        appImgs = null;
    }

    /**
     * Constructs a Couponset instance from json string.
     * 
     * @param couponsetString - The json string to be parsed
     * @throws JSONException - When there is a parsing error or invalid parameters
     */
	public Couponset(String couponsetString) throws JSONException {
        // This is the only JSON constructor that can throw. Malformed text makes the JSONObject
        // constructor throw JSONException, which passes to the caller before any field is set.
        this(new JSONObject(couponsetString));
	}

    /**
     * Constructs a Couponset instance from json object.
     *
     * @param couponsetJSONObj - The json object to be parsed
     */
    public Couponset(JSONObject couponsetJSONObj) {
        // A null object is skipped without error and every field keeps its Java default, the same
        // state as the no-argument constructor.
        if (couponsetJSONObj != null) {
            this.uuid = optNullableString(couponsetJSONObj, UUID);
            this.admin_name = optNullableString(couponsetJSONObj, ADMIN_NAME);
            this.created = optNullableString(couponsetJSONObj, CREATED);
            this.updated = optNullableString(couponsetJSONObj, UPDATED);
            this.app_uuid = optNullableString(couponsetJSONObj, APP_UUID);

            // img is parsed from the value's text form, so it accepts both a real JSON array and a
            // string holding array text: "img": "[\"a.png\"]" and "img": ["a.png"] each give a
            // one-element array. A missing key or text that is not an array makes the constructor
            // throw, and the catch leaves img null.
            try {
                this.img = new JSONArray(couponsetJSONObj.optString(IMG));
            } catch (JSONException e) {
                this.img = null;
            }

            this.img_preview = optNullableString(couponsetJSONObj, IMG_PREVIEW);
            // Null when the key is missing or null; otherwise optInt, which gives 0 for a value
            // that cannot be read as a number.
            this.sorting = couponsetJSONObj.isNull(SORTING) ? null : couponsetJSONObj.optInt(SORTING);
            // Each optBoolean yields false when the key is missing or not boolean, so a record
            // without flags reads as inactive, hidden and not buyable.
            this.active = couponsetJSONObj.optBoolean(ACTIVE);
            this.visible = couponsetJSONObj.optBoolean(VISIBLE);
            this.buyable = couponsetJSONObj.optBoolean(BUYABLE);
            this.isNew = couponsetJSONObj.optBoolean(IS_NEW);
            this.promoted = couponsetJSONObj.optBoolean(PROMOTED);
            this.personalized = couponsetJSONObj.optBoolean(PERSONALIZED);
            this.locked = couponsetJSONObj.optBoolean(LOCKED);
            this.unlockAction = optNullableString(couponsetJSONObj, UNLOCK_ACTION);
	        this.unlockMessage = optNullableString(couponsetJSONObj, UNLOCK_MESSAGE);
            this.user_generated = couponsetJSONObj.optBoolean(USER_GENERATED);
            // optJSONObject gives null both when the key is missing and when the value is not a
            // JSON object, for example a plain string.
            this.limits = couponsetJSONObj.optJSONObject(LIMITS);
            // Missing or non-numeric points read as 0, the same value as a real zero.
            this.points = couponsetJSONObj.optInt(POINTS);
            this.points_cause = optNullableString(couponsetJSONObj, POINTS_CAUSE);
            this.expiration = couponsetJSONObj.optJSONObject(EXPIRATION);
            this.third_party_service = couponsetJSONObj.optBoolean(THIRD_PARTY_SERVICE);
            this.name = optNullableString(couponsetJSONObj, NAME);
            this.description = optNullableString(couponsetJSONObj, DESCRIPTION);
            this.short_description = optNullableString(couponsetJSONObj, SHORT_DESCRIPTION);
            this.discount = optNullableString(couponsetJSONObj, DISCOUNT);
            this.category = optNullableString(couponsetJSONObj, CATEGORY);
            this.terms = optNullableString(couponsetJSONObj, TERMS);
            this.availability = couponsetJSONObj.optInt(AVAILABILITY);
            this.merchantUuid = optNullableString(couponsetJSONObj, MERCHANT_UUID);
            this.innerText = optNullableString(couponsetJSONObj, INNER_TEXT);
            this.discount_type = optNullableString(couponsetJSONObj, DISCOUNT_TYPE);
            // The isNull check keeps a missing or null final_price at 0. Without it, optDouble
            // would return NaN for a missing key.
            this.final_price = couponsetJSONObj.isNull(FINAL_PRICE) ? 0 : couponsetJSONObj.optDouble(FINAL_PRICE);
            this.extraFields = couponsetJSONObj.optJSONObject(EXTRA_FIELDS);
            this.eligibilities = couponsetJSONObj.optJSONObject(ELIGIBILITIES);
            this.startDate = optNullableString(couponsetJSONObj, START_DATE);
            this.endDate = optNullableString(couponsetJSONObj, END_DATE);
            this.hideCondition = couponsetJSONObj.optJSONObject(HIDE_CONDITION);
	        this.showAsBanner = couponsetJSONObj.optJSONObject(SHOW_AS_BANNER);
            this.segment = couponsetJSONObj.optJSONObject(SEGMENT);
            this.offerCategory = optNullableString(couponsetJSONObj, OFFER_CATEGORY);
            this.tagging = couponsetJSONObj.optJSONObject(TAGGING);
            // Unlike img, regions is taken only as a real JSON array; a string holding array text
            // gives null here.
            this.regions = couponsetJSONObj.optJSONArray(REGIONS);

            this.merchantAdminName = optNullableString(couponsetJSONObj, MERCHANT_ADMIN_NAME);
            this.merchantImgPreview = optNullableString(couponsetJSONObj, MERCHANT_IMG_PREVIEW);
            this.merchantWebsite = optNullableString(couponsetJSONObj, MERCHANT_WEBSITE);

            // MerchantDetails is built only when merchant_details is a JSON object. A missing,
            // null or non-object value leaves the field null.
            JSONObject merchantDetailsJSONObj = couponsetJSONObj.optJSONObject(MERCHANT_DETAILS);
            this.merchantDetails = (merchantDetailsJSONObj != null) ? new MerchantDetails(merchantDetailsJSONObj) : null;
            // score falls back to 0 when missing or non-numeric, matching the other int fields.
            this.score = couponsetJSONObj.optInt(SCORE, 0);
            this.appImgPreview = optNullableString(couponsetJSONObj, APP_IMG_PREVIEW);
            this.appImgs = couponsetJSONObj.optJSONArray(APP_IMGS);
        }
    }

    /**
     * Constructs a Couponset instance from JSONObject of universal Couponset.
     *
     * @param couponsetJSONObj the json object to be converted to a Couponset object
     * @param isUniversal this is not used, just to differentiate from the normal
     *                    Couponset json
     */
    public Couponset(JSONObject couponsetJSONObj, boolean isUniversal) {
        // Reads a smaller key set than the other JSONObject constructor. app_uuid, sorting,
        // visible, user_generated, limits, points, points_cause, expiration, third_party_service,
        // availability and merchant_uuid are ignored and keep their Java defaults. The null check
        // and the img parsing work the same way here.
        if (couponsetJSONObj != null) {
            this.uuid = optNullableString(couponsetJSONObj, UUID);
            this.admin_name = optNullableString(couponsetJSONObj, ADMIN_NAME);
            this.created = optNullableString(couponsetJSONObj, CREATED);
            this.updated = optNullableString(couponsetJSONObj, UPDATED);

            try {
                this.img = new JSONArray(couponsetJSONObj.optString(IMG));
            } catch (JSONException e) {
                this.img = null;
            }

            this.isNew = couponsetJSONObj.optBoolean(IS_NEW);
            this.promoted = couponsetJSONObj.optBoolean(PROMOTED);
            this.personalized = couponsetJSONObj.optBoolean(PERSONALIZED);
            this.locked = couponsetJSONObj.optBoolean(LOCKED);
            this.unlockAction = optNullableString(couponsetJSONObj, UNLOCK_ACTION);
	        this.unlockMessage = optNullableString(couponsetJSONObj, UNLOCK_MESSAGE);
		        this.active = couponsetJSONObj.optBoolean(ACTIVE);
            this.buyable = couponsetJSONObj.optBoolean(BUYABLE);
            this.name = optNullableString(couponsetJSONObj, NAME);
            this.description = optNullableString(couponsetJSONObj, DESCRIPTION);
            this.short_description = optNullableString(couponsetJSONObj, SHORT_DESCRIPTION);
            this.discount = optNullableString(couponsetJSONObj, DISCOUNT);
            this.category = optNullableString(couponsetJSONObj, CATEGORY);
            this.terms = optNullableString(couponsetJSONObj, TERMS);
            this.discount_type = optNullableString(couponsetJSONObj, DISCOUNT_TYPE);
            // The only place couponset_type is read; the other JSONObject constructor leaves
            // couponsetType null.
            this.couponsetType = optNullableString(couponsetJSONObj, "couponset_type");
            this.img_preview = optNullableString(couponsetJSONObj, IMG_PREVIEW);
            this.innerText = optNullableString(couponsetJSONObj, INNER_TEXT);
            // Same null handling as the other constructor: 0 for missing or null, NaN only for a
            // non-numeric value.
            this.final_price = couponsetJSONObj.isNull(FINAL_PRICE) ? 0 : couponsetJSONObj.optDouble(FINAL_PRICE);
            this.extraFields = couponsetJSONObj.optJSONObject(EXTRA_FIELDS);
            this.eligibilities = couponsetJSONObj.optJSONObject(ELIGIBILITIES);
            this.startDate = optNullableString(couponsetJSONObj, START_DATE);
            this.endDate = optNullableString(couponsetJSONObj, END_DATE);
            this.hideCondition = couponsetJSONObj.optJSONObject(HIDE_CONDITION);
	        this.showAsBanner = couponsetJSONObj.optJSONObject(SHOW_AS_BANNER);
            this.segment = couponsetJSONObj.optJSONObject(SEGMENT);
            this.offerCategory = optNullableString(couponsetJSONObj, OFFER_CATEGORY);
            this.tagging = couponsetJSONObj.optJSONObject(TAGGING);
            this.regions = couponsetJSONObj.optJSONArray(REGIONS);

            this.merchantAdminName = optNullableString(couponsetJSONObj, MERCHANT_ADMIN_NAME);
            this.merchantImgPreview = optNullableString(couponsetJSONObj, MERCHANT_IMG_PREVIEW);
            this.merchantWebsite = optNullableString(couponsetJSONObj, MERCHANT_WEBSITE);

            JSONObject merchantDetailsJSONObj = couponsetJSONObj.optJSONObject(MERCHANT_DETAILS);
            this.merchantDetails = (merchantDetailsJSONObj != null) ? new MerchantDetails(merchantDetailsJSONObj) : null;
            this.score = couponsetJSONObj.optInt(SCORE, 0);
            this.appImgPreview = optNullableString(couponsetJSONObj, APP_IMG_PREVIEW);
            this.appImgs = couponsetJSONObj.optJSONArray(APP_IMGS);
        }
    }

    /**
     * Constructor that takes a parcel and gives you an object populated with
     * it's values
     *
     * @param source - The parcel to extract this object from
     */
    public Couponset(Parcel source) {
        // Warp API JSON properties
        this.uuid = source.readString();
        // Each read must match writeToParcel in position and type. Adding, removing or reordering
        // a field on only one side shifts every later read and corrupts the rest of the object.
        this.admin_name = source.readString();
        this.created = source.readString();
        this.updated = source.readString();
        this.app_uuid = source.readString();

        try {
            // JSON containers travel as their text. A null string means the field was null, and
            // text that no longer parses also yields null, so unparceling does not fail.
            String imgStr = source.readString();
            this.img = (imgStr != null) ? new JSONArray(imgStr) : null;
        } catch (JSONException e) {
            this.img = null;
        }

        this.img_preview = source.readString();
        // Decodes the sentinel that writeToParcel uses for null. A real sorting of
        // Integer.MIN_VALUE therefore comes back as null.
        int sortingVal = source.readInt();
        this.sorting = (sortingVal == Integer.MIN_VALUE) ? null : sortingVal;
        // Booleans travel as single bytes: 1 for true, 0 for false. Any non-zero byte reads as
        // true.
        this.active = (source.readByte() != 0) ? true : false;
        this.visible = (source.readByte() != 0) ? true : false;
        this.buyable = (source.readByte() != 0) ? true : false;
        this.user_generated = (source.readByte() != 0) ? true : false;

        try {
            String limitsStr = source.readString();
            // Same text-to-JSON pattern as img, but as an object; each JSON field below repeats it
            // with its own fallback to null.
            this.limits = (limitsStr != null) ? new JSONObject(limitsStr) : null;
        } catch (JSONException e) {
            this.limits = null;
        }

        this.points = source.readInt();
        this.points_cause = source.readString();

        try {
            String expirationStr = source.readString();
            this.expiration = (expirationStr != null) ? new JSONObject(expirationStr) : null;
        } catch (JSONException e) {
            this.expiration = null;
        }

        this.third_party_service = (source.readByte() != 0) ? true : false;
        this.name = source.readString();
        this.description = source.readString();
        this.short_description = source.readString();
        this.discount = source.readString();
        this.category = source.readString();
        this.terms = source.readString();
        this.availability = source.readInt();
        this.merchantUuid = source.readString();
        this.innerText = source.readString();
        this.discount_type = source.readString();
        // final_price travels as a raw double, so a NaN or any other value comes back unchanged.
        this.final_price = source.readDouble();
        this.couponsetType = source.readString();

        try {
            String extraFieldsStr = source.readString();
            this.extraFields = (extraFieldsStr != null) ? new JSONObject(extraFieldsStr) : null;
        } catch (JSONException e) {
            this.extraFields = null;
        }

        this.isNew = (source.readByte() != 0) ? true : false;
        this.promoted = (source.readByte() != 0) ? true : false;
        this.personalized = (source.readByte() != 0) ? true : false;
        this.locked = (source.readByte() != 0) ? true : false;
        this.unlockAction = source.readString();
	    this.unlockMessage = source.readString();

        try {
            String eligibilitiesStr = source.readString();
            this.eligibilities = (eligibilitiesStr != null) ? new JSONObject(eligibilitiesStr) : null;
        } catch (JSONException e) {
            this.eligibilities = null;
        }

        this.startDate = source.readString();
        this.endDate = source.readString();

        try {
            String hideConditionStr = source.readString();
            this.hideCondition = (hideConditionStr != null) ? new JSONObject(hideConditionStr) : null;
        } catch (JSONException e) {
            this.hideCondition = null;
        }

	    try {
		    String showAsBannerStr = source.readString();
		    this.showAsBanner = (showAsBannerStr != null) ? new JSONObject(showAsBannerStr) : null;
	    } catch (JSONException e) {
		    this.showAsBanner = null;
	    }

        try {
            String segmentStr = source.readString();
            this.segment = (segmentStr != null) ? new JSONObject(segmentStr) : null;
        } catch (JSONException e) {
            this.segment = null;
        }

        this.offerCategory = source.readString();

        try {
            String taggingStr = source.readString();
            this.tagging = (taggingStr != null) ? new JSONObject(taggingStr) : null;
        } catch (JSONException e) {
            this.tagging = null;
        }

        try {
            String regionsStr = source.readString();
            this.regions = (regionsStr != null) ? new JSONArray(regionsStr) : null;
        } catch (JSONException e) {
            this.regions = null;
        }

        // Uses Merchant's class loader so the parcelable can be found. A null written by
        // writeToParcel reads back as null.
        this.merchant = (Merchant) source.readParcelable(Merchant.class.getClassLoader());
        this.merchantAdminName = source.readString();
        this.merchantImgPreview = source.readString();
        this.merchantWebsite = source.readString();

        // Same nested pattern as merchant; the generic readParcelable needs no cast here.
        this.merchantDetails = source.readParcelable(MerchantDetails.class.getClassLoader());
        this.score = source.readInt();
	    this.appImgPreview = source.readString();

        try {
            String appImgsStr = source.readString();
            // appImgs is the last value written, so it is also read last.
            this.appImgs = (appImgsStr != null) ? new JSONArray(appImgsStr) : null;
        } catch (JSONException e) {
            this.appImgs = null;
        }
    }

    /**
     *
     * @see Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Warp API JSON properties
        dest.writeString(this.uuid);
        // Writes in the exact order the Parcel constructor reads. Every JSON container is written
        // as its toString text, or as a null string when absent, so the reader can tell the two
        // apart.
        dest.writeString(this.admin_name);
        dest.writeString(this.created);
        dest.writeString(this.updated);
        dest.writeString(this.app_uuid);
        // img is written as array text, which the Parcel constructor parses back with new
        // JSONArray.
        dest.writeString((this.img != null) ? (this.img.toString()) : null);
        dest.writeString(this.img_preview);
        // A null sorting cannot be written as an int, so Integer.MIN_VALUE stands in for it and
        // the reader turns it back into null.
        dest.writeInt((this.sorting != null) ? this.sorting : Integer.MIN_VALUE);
        // Each boolean becomes one byte, 1 or 0, matching the readByte != 0 test on the reading
        // side.
        dest.writeByte((byte) (this.active ? 1 : 0));
        dest.writeByte((byte) (this.visible ? 1 : 0));
        dest.writeByte((byte) (this.buyable ? 1 : 0));
        dest.writeByte((byte) (this.user_generated ? 1 : 0));
        dest.writeString((this.limits != null) ? (this.limits.toString()) : null);
        dest.writeInt(this.points);
        dest.writeString(this.points_cause);
        dest.writeString((this.expiration != null) ? (this.expiration.toString()) : null);
        dest.writeByte((byte) (this.third_party_service ? 1 : 0));
        dest.writeString(this.name);
        dest.writeString(this.description);
        dest.writeString(this.short_description);
        dest.writeString(this.discount);
        dest.writeString(this.category);
        dest.writeString(this.terms);
        dest.writeInt(this.availability);
        dest.writeString(this.merchantUuid);
        dest.writeString(this.innerText);
        dest.writeString(this.discount_type);
        dest.writeDouble(this.final_price);
        dest.writeString(this.couponsetType);
        dest.writeString((this.extraFields != null) ? (this.extraFields.toString()) : null);
        dest.writeByte((byte) (this.isNew ? 1 : 0));
        dest.writeByte((byte) (this.promoted ? 1 : 0));
        dest.writeByte((byte) (this.personalized ? 1 : 0));
        dest.writeByte((byte) (this.locked ? 1 : 0));
        dest.writeString(this.unlockAction);
	    dest.writeString(this.unlockMessage);
        dest.writeString((this.eligibilities != null) ? (this.eligibilities.toString()) : null);
        dest.writeString(this.startDate);
        dest.writeString(this.endDate);
        dest.writeString((this.hideCondition != null) ? (this.hideCondition.toString()) : null);
	    dest.writeString((this.showAsBanner != null) ? (this.showAsBanner.toString()) : null);
        dest.writeString((this.segment != null) ? (this.segment.toString()) : null);
        dest.writeString(this.offerCategory);
        dest.writeString((this.tagging != null) ? (this.tagging.toString()) : null);
        dest.writeString((this.regions != null) ? (this.regions.toString()) : null);

        // The nested parcelables get the same flags as this object. A null merchant or
        // merchantDetails is written as null.
        dest.writeParcelable(this.merchant, flags);
        dest.writeString(this.merchantAdminName);
        dest.writeString(this.merchantImgPreview);
        dest.writeString(this.merchantWebsite);

        dest.writeParcelable(this.merchantDetails, flags);
        dest.writeInt(this.score);
	    dest.writeString(this.appImgPreview);
        dest.writeString((this.appImgs != null) ? (this.appImgs.toString()) : null);
    }

    /**
     *
     * @see Parcelable.Creator
     */
    public static final Parcelable.Creator<Couponset> CREATOR = new Parcelable.Creator<Couponset>() {
        // Android finds this public static CREATOR by name when unparceling, and it hands the
        // whole Parcel to the Parcel constructor.
        public Couponset createFromParcel(Parcel in) {
            return new Couponset(in);
        }

        // Returns an array of the given size whose slots are all null.
        public Couponset[] newArray(int size) {
            return new Couponset[size];
        }
    };

    @Override
    public int describeContents() {
        // Reports no special contents such as file descriptors for this parcel.
        return 0;
    }

    /**
     * Gets the Couponset JSON json object representation
     *
     * @return The Couponset JSON json object representation
     */
    public JSONObject toJSONObject() {
        // JSONObject.NULL is written for null references so that every key is present in the
        // output with an explicit null; putting a Java null would drop the key instead. Primitives
        // go through putOpt boxed, so they are never null and are always written.
        Object nullValue = JSONObject.NULL;
        JSONObject jObj = new JSONObject();
        
        try {
            // Warp API JSON properties
            jObj.put(UUID, (this.uuid != null) ? this.uuid : nullValue);
            jObj.put(ADMIN_NAME, (this.admin_name != null) ?  this.admin_name : nullValue);
            jObj.put(CREATED, (this.created != null) ? this.created : nullValue);
            jObj.put(UPDATED, (this.updated != null) ? this.updated : nullValue);
            jObj.put(APP_UUID, (this.app_uuid != null) ? this.app_uuid : nullValue);
            // img goes out as a real JSON array. Both JSONObject constructors read it back through
            // its text, so the round trip keeps it.
            jObj.put(IMG, (this.img != null) ? this.img : nullValue);
            jObj.put(IMG_PREVIEW, (this.img_preview != null) ? this.img_preview : nullValue);
            // A null sorting becomes JSON null, which the JSON constructor turns back into null
            // through its isNull check.
            jObj.put(SORTING, (this.sorting != null) ? this.sorting : nullValue);
            jObj.putOpt(ACTIVE, this.active);
            jObj.putOpt(VISIBLE, this.visible);
            jObj.putOpt(BUYABLE, this.buyable);
            jObj.putOpt(USER_GENERATED, this.user_generated);
            jObj.put(LIMITS, (this.limits != null) ? this.limits : nullValue);
            jObj.putOpt(POINTS, this.points);
            jObj.put(POINTS_CAUSE, (this.points_cause != null) ? this.points_cause : nullValue);
            jObj.put(EXPIRATION, (this.expiration != null) ? this.expiration : nullValue);
            jObj.putOpt(THIRD_PARTY_SERVICE, this.third_party_service);
            jObj.put(NAME, (this.name != null) ? this.name : nullValue);
            jObj.put(DESCRIPTION, (this.description != null) ? this.description : nullValue);
            jObj.put(SHORT_DESCRIPTION, (this.short_description != null) ? this.short_description : nullValue);
            jObj.put(DISCOUNT, (this.discount != null) ? this.discount : nullValue);
            jObj.put(CATEGORY, (this.category != null) ? this.category : nullValue);
            jObj.put(TERMS, (this.terms != null) ? this.terms : nullValue);
            jObj.putOpt(AVAILABILITY, this.availability);
            jObj.put(MERCHANT_UUID, (this.merchantUuid != null) ? this.merchantUuid : nullValue);
            jObj.put(INNER_TEXT, (this.innerText != null) ? this.innerText : nullValue);
            jObj.put(DISCOUNT_TYPE, (this.discount_type != null) ? this.discount_type : nullValue);
            // Android's org.json rejects NaN and infinite numbers, so such a final_price makes the
            // put throw. The catch then returns the object holding only the keys written before
            // it.
            jObj.putOpt(FINAL_PRICE, this.final_price);
            jObj.put(EXTRA_FIELDS, (this.extraFields != null) ? this.extraFields : nullValue);
            jObj.putOpt(IS_NEW, this.isNew);
            jObj.putOpt(PROMOTED, this.promoted);
            jObj.putOpt(PERSONALIZED, this.personalized);
            jObj.putOpt(LOCKED, this.locked);
            jObj.put(UNLOCK_ACTION, (this.unlockAction != null) ? this.unlockAction : nullValue);
            jObj.put(UNLOCK_MESSAGE, (this.unlockMessage != null) ? this.unlockMessage : nullValue);
            jObj.put(ELIGIBILITIES, (this.eligibilities != null) ? this.eligibilities : nullValue);
            jObj.put(START_DATE, (this.startDate != null) ? this.startDate : nullValue);
            jObj.put(END_DATE, (this.endDate != null) ? this.endDate : nullValue);
            jObj.put(HIDE_CONDITION, (this.hideCondition != null) ? this.hideCondition : nullValue);
	        jObj.put(SHOW_AS_BANNER, (this.showAsBanner != null) ? this.showAsBanner : nullValue);
            jObj.put(SEGMENT, (this.segment != null) ? this.segment : nullValue);
            jObj.put(OFFER_CATEGORY, (this.offerCategory != null) ? this.offerCategory : nullValue);
            jObj.put(TAGGING, (this.tagging != null) ? this.tagging : nullValue);
            jObj.put(REGIONS, (this.regions != null) ? this.regions : nullValue);

            jObj.put(MERCHANT_ADMIN_NAME, (this.merchantAdminName != null) ? this.merchantAdminName : nullValue);
            jObj.put(MERCHANT_IMG_PREVIEW, (this.merchantImgPreview != null) ? this.merchantImgPreview : nullValue);
            jObj.put(MERCHANT_WEBSITE, (this.merchantWebsite != null) ? this.merchantWebsite : nullValue);

            // merchantDetails is added by parsing its toString text into a new JSONObject, so this
            // relies on that text being a JSON object. If parsing fails, the catch skips score,
            // app_img_preview and app_imgs.
            jObj.put(MERCHANT_DETAILS, (this.merchantDetails != null) ? new JSONObject(this.merchantDetails.toString()) : nullValue);
            jObj.putOpt(SCORE, this.score);
	        jObj.put(APP_IMG_PREVIEW, (this.appImgPreview != null) ? this.appImgPreview : nullValue);
            jObj.put(APP_IMGS, (this.appImgs != null) ? this.appImgs : nullValue);
        } catch (JSONException e) {
            // Failures are printed only in debug builds. The partly filled object is still
            // returned, so this method never returns null.
            if (WarpConstants.DEBUG) {
                e.printStackTrace();
            }
        }

        return jObj;
    }

    public String getExpirationValue() {
        // Reads the "value" entry of the expiration object. Returns null when expiration is absent
        // or has no such key; a non-string entry comes back as text, for example 30 gives "30".
        return (this.expiration != null) ? this.expiration.optString("value", null) : null;
    }

    public String getExpirationType() {
        // Same lookup as getExpirationValue but for the "type" entry, with the same null cases.
        return (this.expiration != null) ? this.expiration.optString("type", null) : null;
    }
    
    /**
     * Gets the JSON serialized Couponset string.
     * 
     */
	@Override
	public String toString() {
        // Builds the JSON object twice, once for the check and once for the text, and returns its
        // compact form. Null references appear as explicit nulls.
        return (this.toJSONObject() != null) ? this.toJSONObject().toString() : null;
	}

    /**
     * Gets the human readable JSON serialized Couponset string.
     *
     */
    public String toHumanReadableString() {
        String humanReadableString = null;

        try {
            // Indents nested levels by two spaces. A JSONException is logged as a warning and
            // leaves the result null.
            humanReadableString = this.toJSONObject().toString(2);
        } catch (JSONException e) {
            WarpUtils.warn("Failed converting Couponset JSON object to String", e);
        }

        return humanReadableString;
    }

    public String getUuid() {
        return this.uuid;
    }

    /**
     * getAdminName and getAdmin_name both return admin_name; either name can be used.
     */
    public String getAdminName() {
        return this.admin_name;
    }

    public String getAdmin_name() {
        return this.admin_name;
    }

    public String getCreated() {
        return this.created;
    }

    public String getUpdated() {
        return this.updated;
    }

    public String getAppUuid() {
        return this.app_uuid;
    }

    /**
     * Returns the stored array itself, so changes made by the caller also change this object and
     * what it later writes to JSON or a Parcel.
     */
    public JSONArray getImg() {
        return this.img;
    }

    /**
     * getImgPreview and getImg_preview both return img_preview.
     */
    public String getImgPreview() {
        return this.img_preview;
    }

    public String getImg_preview() {
        return this.img_preview;
    }

    /**
     * May be null, so unboxing it straight into an int throws NullPointerException.
     */
    public Integer getSorting() {
        return this.sorting;
    }

    public boolean isActive() {
        return this.active;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public boolean isBuyable() {
        return this.buyable;
    }

    public boolean isUserGenerated() {
        return this.user_generated;
    }

    /**
     * Like the other JSONObject getters, this returns the live object, or null when the record had
     * none.
     */
    public JSONObject getLimits() {
        return this.limits;
    }

    public int getPoints() {
        return this.points;
    }

    public String getPointsCause() {
        return this.points_cause;
    }

    public JSONObject getExpiration() {
        return this.expiration;
    }

    public boolean isThirdPartyService() {
        return this.third_party_service;
    }

    public String getName() {
        return this.name;
    }

    public String getDescription() {
        return this.description;
    }

    public String getShortDescription() {
        return this.short_description;
    }

    /**
     * getShortDescription and getShort_description both return short_description.
     */
    public String getShort_description() {
        return this.short_description;
    }

    public String getDiscount() {
        return this.discount;
    }

    public String getCategory() {
        return this.category;
    }

    public String getTerms() {
        return this.terms;
    }

    public int getAvailability() {
        return this.availability;
    }

    public String getMerchantUuid() {
        return this.merchantUuid;
    }

    public String getInnerText() {
        return this.innerText;
    }

    public String getDiscount_type() {
        return this.discount_type;
    }

    /**
     * 0 when the JSON had no usable final_price; NaN only if the API sent a non-numeric value.
     */
    public double getFinal_price() {
        return this.final_price;
    }

    /**
     * Null unless the object came from the boolean-flag JSON constructor, a Parcel or
     * setCouponsetType.
     */
    public String getCouponsetType() {
        return this.couponsetType;
    }

    public JSONObject getExtraFields() {
        return this.extraFields;
    }

    /**
     * Backed by the isNew field, which setNew assigns.
     */
    public boolean isNew() {
        return this.isNew;
    }

    public boolean isPromoted() {
        return this.promoted;
    }

    public boolean isPersonalized() {
        return this.personalized;
    }

    public boolean isLocked() {
        return this.locked;
    }

    public String getUnlockAction() {
        return this.unlockAction;
    }

	/**
	 * Returns the unlock message text.
	 *
	 * @return the unlock message string
	 */
	public String getUnlockMessage() {
		// Null when unlock_message was missing or null in the JSON.
		return this.unlockMessage;
	}

	public JSONObject getEligibilities() {
        return this.eligibilities;
    }

    public String getStartDate() {
        return this.startDate;
    }

    public String getEndDate() {
        return this.endDate;
    }

    public JSONObject getHideCondition() {
        return this.hideCondition;
    }

	public JSONObject getShowAsBanner() {
		return this.showAsBanner;
	}

    public JSONObject getSegment() {
        return this.segment;
    }

    /**
     * Reads the "value" entry of segment. Returns null when segment is absent or lacks the key;
     * non-string values come back as text.
     */
    public String getSegmentValue() {
        return (this.segment != null) ? this.segment.optString("value", null) : null;
    }

    public String getOfferCategory() {
        return this.offerCategory;
    }

    public JSONObject getTagging() {
        return this.tagging;
    }

    /**
     * Null when regions was missing or held array text instead of a real array.
     */
    public JSONArray getRegions() {
        return this.regions;
    }

    /**
     * Null for any object built only from JSON, because no JSON key feeds this field.
     */
    public Merchant getMerchant() {
        return this.merchant;
    }

    public String getMerchantAdminName() {
        return this.merchantAdminName;
    }

    public String getMerchantImgPreview() {
        return this.merchantImgPreview;
    }

    public String getMerchantWebsite() {
        return this.merchantWebsite;
    }

    /**
     * Null unless merchant_details was a JSON object, a Parcel carried one, or it was set
     * directly.
     */
    public MerchantDetails getMerchantDetails() {
        return this.merchantDetails;
    }

    public int getScore() {
        return this.score;
    }

	public String getAppImgPreview() {
		return this.appImgPreview;
	}

    /**
     * Returns the live array, or null when app_imgs was missing or not an array.
     */
    public JSONArray getAppImgs() {
        return this.appImgs;
    }

    public void setUuid(String uuid) {
        // Setters assign without any check, so null and any value are accepted as given.
        this.uuid = uuid;
    }

    public void setAdmin_name(String admin_name) {
        this.admin_name = admin_name;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    public void setApp_uuid(String app_uuid) {
        this.app_uuid = app_uuid;
    }

    public void setImg(JSONArray img) {
        this.img = img;
    }

    public void setImg_preview(String img_preview) {
        this.img_preview = img_preview;
    }

    /**
     * Null is allowed and is written as JSON null, or as Integer.MIN_VALUE in a Parcel.
     */
    public void setSorting(Integer sorting) {
        this.sorting = sorting;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setBuyable(boolean buyable) {
        this.buyable = buyable;
    }

    public void setUser_generated(boolean user_generated) {
        this.user_generated = user_generated;
    }

    public void setLimits(JSONObject limits) {
        this.limits = limits;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public void setPoints_cause(String points_cause) {
        this.points_cause = points_cause;
    }

    public void setExpiration(JSONObject expiration) {
        // Replaces the object that getExpirationValue and getExpirationType read from; null makes
        // both return null.
        this.expiration = expiration;
    }

    public void setThird_party_service(boolean third_party_service) {
        this.third_party_service = third_party_service;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setShort_description(String short_description) {
        this.short_description = short_description;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setTerms(String terms) {
        this.terms = terms;
    }

    public void setAvailability(int availability) {
        this.availability = availability;
    }

    public void setMerchantUuid(String merchantUuid) {
        this.merchantUuid = merchantUuid;
    }

    public void setInnerText(String innerText) {
        this.innerText = innerText;
    }

    public void setDiscount_type(String discount_type) {
        this.discount_type = discount_type;
    }

    public void setFinal_price(double final_price) {
        // NaN or infinity is accepted here, but toJSONObject then cannot write this key or any key
        // after it.
        this.final_price = final_price;
    }

    public void setCouponsetType(String couponsetType) {
        // The only way besides the boolean-flag JSON constructor or a Parcel to give couponsetType
        // a value; toJSONObject still leaves it out.
        this.couponsetType = couponsetType;
    }

    public void setExtraFields(JSONObject extraFields) {
        this.extraFields = extraFields;
    }

    public void setNew(boolean aNew) {
        // Assigns the isNew field that isNew() returns.
        isNew = aNew;
    }

    public void setPromoted(boolean promoted) {
        this.promoted = promoted;
    }

    public void setPersonalized(boolean personalized) {
        this.personalized = personalized;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setUnlockAction(String unlockAction) {
        this.unlockAction = unlockAction;
    }

	/**
	 * Sets the unlock message text.
	 *
	 * @param unlockMessage the unlock message string to set
	 */
	public void setUnlockMessage(String unlockMessage) {
		// Assigns the value that getUnlockMessage returns and that toJSONObject writes under
		// unlock_message.
		this.unlockMessage = unlockMessage;
	}

    public void setEligibilities(JSONObject eligibilities) {
        this.eligibilities = eligibilities;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public void setHideCondition(JSONObject hideCondition) {
        this.hideCondition = hideCondition;
    }

	public void setShowAsBanner(JSONObject showAsBanner) {
		this.showAsBanner = showAsBanner;
	}

    public void setSegment(JSONObject segment) {
        // Replaces the object getSegmentValue reads from; null makes it return null.
        this.segment = segment;
    }

    public void setOfferCategory(String offerCategory) {
        this.offerCategory = offerCategory;
    }

    public void setTagging(JSONObject tagging) {
        this.tagging = tagging;
    }

    public void setRegions(JSONArray regions) {
        this.regions = regions;
    }

    public void setMerchant(Merchant merchant) {
        // Stored object is written to a Parcel by writeParcelable but never to JSON.
        this.merchant = merchant;
    }

    public void setMerchantAdminName(String merchantAdminName) {
        this.merchantAdminName = merchantAdminName;
    }

    public void setMerchantImgPreview(String merchantImgPreview) {
        this.merchantImgPreview = merchantImgPreview;
    }

    public void setMerchantWebsite(String merchantWebsite) {
        this.merchantWebsite = merchantWebsite;
    }

    public void setMerchantDetails(MerchantDetails merchantDetails) {
        // toJSONObject later parses this object's toString as JSON, so its text must be a JSON
        // object for the output to be complete.
        this.merchantDetails = merchantDetails;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setAppImgPreview(String appImgPreview) {
        this.appImgPreview = appImgPreview;
    }

    public void setAppImgs(JSONArray appImgs) {
        // appImgs is written as array text to a Parcel and as a real array to JSON.
        this.appImgs = appImgs;
    }
}
