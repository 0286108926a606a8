/*
 * One coupon parsed from the backend's JSON. The constructor builds the nested couponset and
 * merchant and parses the expiration once into a Date used for ordering. Java serialization writes
 * the plain fields and the merchant by default. writeObject and readObject carry the transient
 * couponset as JSON text and rebuild it on read.
 */
package ly.warp.sdk.io.models;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One coupon of the user's, with the couponset it was issued from and its merchant.
 */
public class Coupon implements Serializable {

    private static final long serialVersionUID = 5184926730518427361L;

    private static final String COUPON = "coupon";
    private static final String STATUS = "status";
    private static final String EXPIRATION = "expiration";
    private static final String MERCHANT_UUID = "merchant_uuid";
    private static final String COUPONSET_DETAILS = "couponset_details";
    private static final String MERCHANT_DETAILS = "merchant_details";
    private static final String EXPIRATION_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private String coupon;
    private int status;
    private String expiration;
    private Date expirationDate;
    private String merchantUuid;
    /**
     * Transient, so default serialization skips it; writeObject and readObject carry it instead.
     */
    private transient Couponset couponsetDetails;
    private Merchant merchantDetails;

    private static String optNullableString(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    /**
     * @param isUniversal this is not used, just to differentiate from other constructors
     */
    public Coupon(JSONObject json, boolean isUniversal) {
        if (json != null) {
            this.coupon = optNullableString(json, COUPON);
            this.status = json.optInt(STATUS);
            this.expiration = optNullableString(json, EXPIRATION);
            this.merchantUuid = optNullableString(json, MERCHANT_UUID);
            // Both nested objects are built whenever json is not null, even from a missing key, so
            // the getters return objects rather than null. Merchant(null) leaves all its fields
            // null.
            this.couponsetDetails = new Couponset(json.optJSONObject(COUPONSET_DETAILS));
            this.merchantDetails = new Merchant(json.optJSONObject(MERCHANT_DETAILS));
        }
        // A coupon whose expiration is missing or unreadable sorts after every dated one.
        this.expirationDate = new Date(Long.MAX_VALUE);
        if (this.expiration != null) {
            try {
                // The text is trimmed first, so surrounding spaces don't fail the parse. It is
                // read in the device's default time zone, with a new formatter on every call
                // because SimpleDateFormat is not thread-safe.
                this.expirationDate = new SimpleDateFormat(EXPIRATION_FORMAT, Locale.US).parse(this.expiration.trim());
            } catch (ParseException e) {
                // On a parse failure expirationDate keeps the new Date(Long.MAX_VALUE) set above.
                e.printStackTrace();
            }
        }
    }

    /**
     * The couponset travels as its JSON text, since its JSON fields are not Serializable.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // The default fields are written first, and readObject must read them back in the same
        // order.
        out.defaultWriteObject();
        // Writes null when there is no couponset, so readObject can tell that case apart.
        out.writeObject(couponsetDetails != null ? couponsetDetails.toString() : null);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        final String couponsetJson = (String) in.readObject();
        try {
            // The text goes back through Couponset's String constructor; a stored null comes back
            // as null.
            couponsetDetails = couponsetJson != null ? new Couponset(couponsetJson) : null;
        } catch (JSONException e) {
            // Malformed stored JSON fails the whole read as a stream error.
            throw new InvalidObjectException(e.getMessage());
        }
    }

    /**
     * 1 for an active coupon, -1 for an expired one.
     */
    public int getStatus() {
        return status;
    }

    public String getCoupon() {
        return coupon;
    }

    /**
     * The expiration as the backend sends it, "yyyy-MM-dd HH:mm:ss".
     */
    public String getExpiration() {
        return expiration;
    }

    public Date getExpirationDate() {
        // Never null after construction; a missing or unreadable expiration reads as new
        // Date(Long.MAX_VALUE).
        return expirationDate;
    }

    public String getMerchantUuid() {
        return merchantUuid;
    }

    public Couponset getCouponsetDetails() {
        return couponsetDetails;
    }

    public Merchant getMerchantDetails() {
        return merchantDetails;
    }
}
