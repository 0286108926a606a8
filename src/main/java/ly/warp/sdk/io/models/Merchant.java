/*
 * A merchant or store read once from JSON. It can be passed between screens as a Parcelable or
 * stored by Java serialization. As a Maps clustering ClusterItem it puts a marker at its
 * coordinates, titled with its name. Both Parcel methods must keep the same field order, or the
 * values land in the wrong fields.
 */
package ly.warp.sdk.io.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A merchant, or one of its stores with the store's coordinates.
 */
public class Merchant implements Parcelable, Serializable, ClusterItem {

    private static final long serialVersionUID = 2290461874120957316L;
    private static final String UUID = "uuid";
    private static final String NAME = "name";
    private static final String IMG_PREVIEW = "img_preview";
    private static final String APP_IMG_PREVIEW = "app_img_preview";
    private static final String WEBSITE = "website";
    private static final String LATITUDE = "latitude";
    private static final String LONGITUDE = "longitude";

    private String uuid;
    private String name;
    private String imgPreview;
    private String appImgPreview;
    private String website;
    /**
     * Boxed, so a missing coordinate is null and distinct from 0.0.
     */
    private Double latitude;
    private Double longitude;

    private static String optNullableString(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    /**
     * A missing or non-numeric coordinate stays null.
     */
    private static Double optNullableDouble(JSONObject json, String key) {
        // optDouble returns NaN for a missing key, JSON null or a non-numeric string. A numeric
        // string such as "37.9" is converted.
        final double value = json.optDouble(key);
        return Double.isNaN(value) ? null : value;
    }

    /**
     * A null json leaves every field null, so getPosition returns null.
     */
    public Merchant(JSONObject json) {
        if (json != null) {
            this.uuid = optNullableString(json, UUID);
            this.name = optNullableString(json, NAME);
            this.imgPreview = optNullableString(json, IMG_PREVIEW);
            this.appImgPreview = optNullableString(json, APP_IMG_PREVIEW);
            this.website = optNullableString(json, WEBSITE);
            this.latitude = optNullableDouble(json, LATITUDE);
            this.longitude = optNullableDouble(json, LONGITUDE);
        }
    }

    /**
     * Reads follow the order of writeToParcel.
     */
    public Merchant(Parcel source) {
        this.uuid = source.readString();
        this.name = source.readString();
        this.imgPreview = source.readString();
        this.appImgPreview = source.readString();
        this.website = source.readString();
        // readValue returns the null that writeValue wrote for a missing coordinate, which
        // readDouble could not do.
        this.latitude = (Double) source.readValue(Double.class.getClassLoader());
        this.longitude = (Double) source.readValue(Double.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.uuid);
        dest.writeString(this.name);
        dest.writeString(this.imgPreview);
        dest.writeString(this.appImgPreview);
        dest.writeString(this.website);
        // writeValue writes a type marker before the value, so a null coordinate survives the
        // round trip.
        dest.writeValue(this.latitude);
        dest.writeValue(this.longitude);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds this field by name to rebuild a Merchant from a parcel, so it must stay
     * public, static and named CREATOR.
     */
    public static final Parcelable.Creator<Merchant> CREATOR = new Parcelable.Creator<Merchant>() {
        public Merchant createFromParcel(Parcel source) {
            return new Merchant(source);
        }

        public Merchant[] newArray(int size) {
            return new Merchant[size];
        }
    };

    @Override
    public LatLng getPosition() {
        // A store is placed only when both coordinates are known; with either one missing the
        // position is null.
        return (latitude != null && longitude != null) ? new LatLng(latitude, longitude) : null;
    }

    @Override
    public String getTitle() {
        return name;
    }

    @Override
    public String getSnippet() {
        // No snippet and no z-index are set on the item.
        return null;
    }

    @Override
    public Float getZIndex() {
        return null;
    }

    public String getName() {
        return name;
    }

    public String getImgPreview() {
        return imgPreview;
    }

    public String getAppImgPreview() {
        return appImgPreview;
    }

    public String getWebsite() {
        return website;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }
}
