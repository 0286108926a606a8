/*
 * Holds a merchant's four nullable string fields, built from JSON, from a Parcel or through
 * setters. toString writes them back out as JSON text. Parsing uses optNullableString, so absent
 * keys and JSON nulls both become Java null. The Parcel constructor reads the fields in the order
 * writeToParcel writes them.
 */
package ly.warp.sdk.io.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.json.JSONObject;

/**
 *
 *	Merchant Details object
 *
 */
public class MerchantDetails implements Parcelable, Serializable {

	private static final long serialVersionUID = 3891274651234567890L;
	private static final String ADMIN_NAME = "admin_name";
	private static final String PREVIEW_IMG = "preview_img";
	private static final String UUID = "uuid";
	private static final String WEBSITE = "website";

	private String adminName;
	private String previewImg;
	private String uuid;
	private String website;

	/**
	 * Helper function to safely get a string field that could be null in JSON.
	 */
	private static String optNullableString(JSONObject json, String key) {
		// isNull covers both a missing key and JSON null; any other value is returned by optString
		// as text.
		if (json.isNull(key)) {
			return null;
		}
		return json.optString(key);
	}

	/**
	 * Empty Constructor
	 */
	public MerchantDetails() {
		this.adminName = null;
		this.previewImg = null;
		this.uuid = null;
		this.website = null;
	}
	
	/**
	 * Constructor with JSONObject
	 */
	public MerchantDetails(JSONObject json) {
		// A null json leaves all four fields null, the same state as the empty constructor.
		if (json != null) {
			this.adminName = optNullableString(json, ADMIN_NAME);
			this.previewImg = optNullableString(json, PREVIEW_IMG);
			this.uuid = optNullableString(json, UUID);
			this.website = optNullableString(json, WEBSITE);
		}
	}
	
	/**
	 * The read order adminName, previewImg, uuid, website must match writeToParcel, since a Parcel
	 * stores values by position only.
	 */
	public MerchantDetails(Parcel p) {
		this.adminName = p.readString();
		this.previewImg = p.readString();
		this.uuid = p.readString();
		this.website = p.readString();
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(this.adminName);
		out.writeString(this.previewImg);
		out.writeString(this.uuid);
		out.writeString(this.website);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<MerchantDetails> CREATOR = new Parcelable.Creator<MerchantDetails>() {
		public MerchantDetails createFromParcel(Parcel partial) {
			return new MerchantDetails(partial);
		}

		public MerchantDetails[] newArray(int size) {
			return new MerchantDetails[size];
		}
	};

	@Override
	public String toString() {
		// Builds a JSON object in which null fields appear as JSON null, so a merchant with only
		// adminName "A" set prints with "preview_img", "uuid" and "website" all null, not left
		// out.
		JSONObject jObj = new JSONObject();
		try {
			jObj.put(ADMIN_NAME, this.adminName != null ? this.adminName : JSONObject.NULL);
			jObj.put(PREVIEW_IMG, this.previewImg != null ? this.previewImg : JSONObject.NULL);
			jObj.put(UUID, this.uuid != null ? this.uuid : JSONObject.NULL);
			jObj.put(WEBSITE, this.website != null ? this.website : JSONObject.NULL);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jObj.toString();
	}

	public String getAdminName() {
		return adminName;
	}

	public String getPreviewImg() {
		return previewImg;
	}

	public String getUuid() {
		return uuid;
	}

	public String getWebsite() {
		return website;
	}

	public void setAdminName( String adminName ) {
		this.adminName = adminName;
	}
	
	public void setPreviewImg( String previewImg ) {
		this.previewImg = previewImg;
	}

	public void setUuid( String uuid ) {
		this.uuid = uuid;
	}

	public void setWebsite( String website ) {
		this.website = website;
	}
}
