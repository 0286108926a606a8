/*
 * Holds one carousel entry as eight nullable strings read from a JSON object. The same values can
 * also travel through an Android Parcel or Java serialization. The JSON constructor goes through
 * optNullableString, so keys that are absent or set to JSON null become Java null. writeToParcel
 * and the Parcel constructor must handle the fields in the same order, because a Parcel holds no
 * field names.
 */
package ly.warp.sdk.io.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.json.JSONObject;

/**
 *
 *	Carousel Content object
 *
 */
public class CarouselItem implements Parcelable, Serializable {

	private static final long serialVersionUID = 7812345678901234567L;
	/**
	 * Keys looked up in the incoming JSON; renaming one silently leaves its field null.
	 */
	private static final String APP_IMG = "app_img";
	private static final String APP_URL = "app_url";
	private static final String ENTITY = "entity";
	private static final String NAME = "name";
	private static final String URL = "url";
	private static final String UUID = "uuid";
	private static final String WEB_IMG = "web_img";
	private static final String WEB_IMG_RESPONSIVE = "web_img_responsive";

	private String appImg;
	private String appUrl;
	private String entity;
	private String name;
	private String url;
	private String uuid;
	private String webImg;
	private String webImgResponsive;
	
	/**
	 * Helper function to safely get a string field that could be null in JSON.
	 */
	private static String optNullableString(JSONObject json, String key) {
		// isNull is true both for a missing key and for an explicit JSON null, so both give null
		// here. Any other value is turned into text by optString, so a number 5 becomes "5".
		if (json.isNull(key)) {
			return null;
		}
		return json.optString(key);
	}

	/**
	 * Empty Constructor
	 */
	public CarouselItem() {
		this.appImg = null;
		this.appUrl = null;
		this.entity = null;
		this.name = null;
		this.url = null;
		this.uuid = null;
		this.webImg = null;
		this.webImgResponsive = null;
	}
	
	/**
	 * Constructor with JSONObject
	 */
	public CarouselItem(JSONObject json) {
		// A null json leaves every field null, which matches the empty constructor.
		if (json != null) {
			this.appImg = optNullableString(json, APP_IMG);
			this.appUrl = optNullableString(json, APP_URL);
			this.entity = optNullableString(json, ENTITY);
			this.name = optNullableString(json, NAME);
			this.url = optNullableString(json, URL);
			this.uuid = optNullableString(json, UUID);
			this.webImg = optNullableString(json, WEB_IMG);
			this.webImgResponsive = optNullableString(json, WEB_IMG_RESPONSIVE);
		}
	}

	/**
	 * Reads strings in exactly the order writeToParcel wrote them; adding, removing or moving a
	 * field in one method without the other shifts every later value.
	 */
	public CarouselItem(Parcel p) {
		this.appImg = p.readString();
		this.appUrl = p.readString();
		this.entity = p.readString();
		this.name = p.readString();
		this.url = p.readString();
		this.uuid = p.readString();
		this.webImg = p.readString();
		this.webImgResponsive = p.readString();
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order here is the read order in the Parcel constructor, from appImg through
		// webImgResponsive.
		out.writeString(this.appImg);
		out.writeString(this.appUrl);
		out.writeString(this.entity);
		out.writeString(this.name);
		out.writeString(this.url);
		out.writeString(this.uuid);
		out.writeString(this.webImg);
		out.writeString(this.webImgResponsive);


	}

	@Override
	public int describeContents() {
		// Zero means the parcel carries no file descriptors.
		return 0;
	}

	/**
	 * Android finds this static field by reflection to rebuild instances and arrays from a Parcel,
	 * so it must stay public static final and keep the name CREATOR.
	 */
	public static final Parcelable.Creator<CarouselItem> CREATOR = new Parcelable.Creator<CarouselItem>() {
		public CarouselItem createFromParcel(Parcel partial) {
			return new CarouselItem(partial);
		}

		public CarouselItem[] newArray(int size) {
			return new CarouselItem[size];
		}
	};

	public String getAppImg() {
		return appImg;
	}

	public String getAppUrl() {
		return appUrl;
	}

	public String getEntity() {
		return entity;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	public String getUuid() {
		return uuid;
	}

	public String getWebImg() {
		return webImg;
	}

	public String getWebImgResponsive() {
		return webImgResponsive;
	}

	public void setAppImg(String appImg) {
		this.appImg = appImg;
	}

	public void setAppUrl(String appUrl) {
		this.appUrl = appUrl;
	}

	public void setEntity(String entity) {
		this.entity = entity;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public void setWebImg(String webImg) {
		this.webImg = webImg;
	}

	public void setWebImgResponsive(String webImgResponsive) {
		this.webImgResponsive = webImgResponsive;
	}
}
