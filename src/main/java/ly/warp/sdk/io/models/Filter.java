/*
 * Carries the filter options, offer categories and region names, parsed from JSON and passed
 * between components as a Parcel. Each OfferCategory is a tree node whose children are parsed
 * recursively from nested JSON arrays. OfferCategory is not Parcelable, so Filter writes the
 * category list to the parcel as a single JSON string through toJSONObject. On reading, it parses
 * that string back with the OfferCategory JSON constructor. That round trip only works while
 * toJSONObject and the JSON constructor use the same keys and null handling.
 */
package ly.warp.sdk.io.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 *	Filter object
 *
 */
public class Filter implements Parcelable, Serializable {

	private static final long serialVersionUID = 3312345678901234567L;

	/**
	 * Category node for offers; parent stores a string reference rather than an object, and
	 * children holds nested nodes of the same type.
	 */
	public static class OfferCategory implements Serializable {
		private static final String ADMIN_NAME = "admin_name";
		private static final String NAME = "name";
		private static final String IMAGE = "image";
		private static final String UUID = "uuid";
		private static final String PARENT = "parent";
		private static final String CHILDREN = "children";

		private String adminName;
		private String name;
		private String image;
		private String uuid;
		private String parent;
		private ArrayList<OfferCategory> children;
		
		/**
		 * Helper function to safely get a string field that could be null in JSON.
		 */
		private static String optNullableString(JSONObject json, String key) {
			// A missing key and an explicit JSON null both yield null; other values are returned
			// as text by optString.
			if (json.isNull(key)) {
				return null;
			}
			return json.optString(key);
		}

		/**
		 * Empty Constructor
		 */
		public OfferCategory() {
			this.adminName = null;
			this.name = null;
			this.image = null;
			this.uuid = null;
			this.parent = null;
			// The empty constructor starts with an empty child list, so getChildren is non-null
			// for objects built this way.
			this.children = new ArrayList<OfferCategory>();
		}
		
		/**
		 * Constructor with JSONObject
		 */
		public OfferCategory(JSONObject json) {
			// With a null json every field, children included, stays null; toJSONObject copes with
			// that by writing an empty array.
			if (json != null) {
				this.adminName = optNullableString(json, ADMIN_NAME);
				this.name = optNullableString(json, NAME);
				this.image = optNullableString(json, IMAGE);
				this.uuid = optNullableString(json, UUID);
				this.parent = optNullableString(json, PARENT);
				this.children = new ArrayList<OfferCategory>();
				
				// Entries that are not objects are skipped, and each child recurses into this
				// constructor, so the depth of the tree follows the nesting depth of the JSON.
				JSONArray childrenArray = json.optJSONArray(CHILDREN);
				if (childrenArray != null) {
					for (int i = 0; i < childrenArray.length(); i++) {
						JSONObject childJson = childrenArray.optJSONObject(i);
						if (childJson != null) {
							this.children.add(new OfferCategory(childJson));
						}
					}
				}
			}
		}
		
		/**
		 * Writes null fields as JSONObject.NULL rather than leaving the key out, so the JSON
		 * constructor reads them back as null and the parcel round trip keeps null apart from an
		 * empty string.
		 */
		public JSONObject toJSONObject() {
			JSONObject jObj = new JSONObject();
			
			try {
				jObj.put(ADMIN_NAME, this.adminName != null ? this.adminName : JSONObject.NULL);
				jObj.put(NAME, this.name != null ? this.name : JSONObject.NULL);
				jObj.put(IMAGE, this.image != null ? this.image : JSONObject.NULL);
				jObj.put(UUID, this.uuid != null ? this.uuid : JSONObject.NULL);
				jObj.put(PARENT, this.parent != null ? this.parent : JSONObject.NULL);
				
				JSONArray childrenArray = new JSONArray();
				if (this.children != null) {
					for (OfferCategory child : this.children) {
						childrenArray.put(child.toJSONObject());
					}
				}
				jObj.put(CHILDREN, childrenArray);
			} catch ( JSONException e ) {
				e.printStackTrace();
			}
			
			return jObj;
		}
		
		public String getAdminName() {
			return adminName;
		}

		public String getName() {
			return name;
		}

		public String getImage() {
			return image;
		}

		public String getUuid() {
			return uuid;
		}

		public String getParent() {
			return parent;
		}

		/**
		 * Returns the live list, so changes made by callers affect this node and whatever gets
		 * serialized afterwards.
		 */
		public ArrayList<OfferCategory> getChildren() {
			return children;
		}

		public void setAdminName( String adminName ) {
			this.adminName = adminName;
		}
		
		public void setName( String name ) {
			this.name = name;
		}

		public void setImage( String image ) {
			this.image = image;
		}

		public void setUuid( String uuid ) {
			this.uuid = uuid;
		}

		public void setParent( String parent ) {
			this.parent = parent;
		}

		public void setChildren( ArrayList<OfferCategory> children ) {
			this.children = children;
		}
	}

	private static final String OFFER_CATEGORIES = "offer_categories";
	private static final String REGIONS = "regions";

	private ArrayList<OfferCategory> offerCategories;
	private ArrayList<String> regions;

	/**
	 * Empty Constructor
	 */
	public Filter() {
		this.offerCategories = new ArrayList<OfferCategory>();
		this.regions = new ArrayList<String>();
	}
	
	/**
	 * Constructor with JSONObject
	 */
	public Filter(JSONObject json) {
		// Both lists are created before the null check, so after this constructor they are never
		// null, even for null or empty json.
		this.offerCategories = new ArrayList<OfferCategory>();
		this.regions = new ArrayList<String>();
		
		if (json != null) {
			JSONArray categoriesArray = json.optJSONArray(OFFER_CATEGORIES);
			if (categoriesArray != null) {
				for (int i = 0; i < categoriesArray.length(); i++) {
					JSONObject categoryJson = categoriesArray.optJSONObject(i);
					if (categoryJson != null) {
						this.offerCategories.add(new OfferCategory(categoryJson));
					}
				}
			}
			
			// Region entries come back as text; null or empty ones are dropped, so ["A", "", "B"]
			// gives two regions.
			JSONArray regionsArray = json.optJSONArray(REGIONS);
			if (regionsArray != null) {
				for (int i = 0; i < regionsArray.length(); i++) {
					String region = regionsArray.optString(i, null);
					if (region != null && !region.isEmpty()) {
						this.regions.add(region);
					}
				}
			}
		}
	}
	
	/**
	 * Reads the region list first and then the categories' JSON string, the same order
	 * writeToParcel uses.
	 */
	public Filter(Parcel p) {
		this.regions = new ArrayList<String>();
		p.readStringList(this.regions);

		this.offerCategories = new ArrayList<OfferCategory>();
		// A malformed categories string is caught and printed, leaving whatever categories were
		// parsed before the error.
		try {
			String categoriesStr = p.readString();
			if (categoriesStr != null) {
				// Rebuilds each top-level category, and through recursion its children, from the
				// JSON text written by writeToParcel.
				JSONArray categoriesArray = new JSONArray(categoriesStr);
				for(int i = 0; i < categoriesArray.length(); i++){
					JSONObject categoryJson = categoriesArray.optJSONObject(i);
					if (categoryJson != null) {
						this.offerCategories.add(new OfferCategory(categoryJson));
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Regions must go first, because the Parcel constructor calls readStringList before
		// readString.
		out.writeStringList(this.regions);

		// Categories are flattened to one JSON array string because OfferCategory has no Parcel
		// form; a null list is written as "[]" and read back as an empty list.
		JSONArray categoriesArray = new JSONArray();
		if (this.offerCategories != null) {
			for(OfferCategory category : this.offerCategories) {
				categoriesArray.put(category.toJSONObject());
			}
		}
		out.writeString(categoriesArray.toString());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<Filter> CREATOR = new Parcelable.Creator<Filter>() {
		public Filter createFromParcel(Parcel partial) {
			return new Filter(partial);
		}

		public Filter[] newArray(int size) {
			return new Filter[size];
		}
	};
	
	/**
	 * Both getters return the live lists, not copies.
	 */
	public ArrayList<OfferCategory> getOfferCategories() {
		return offerCategories;
	}

	public ArrayList<String> getRegions() {
		return regions;
	}

	public void setOfferCategories( ArrayList<OfferCategory> offerCategories ) {
		this.offerCategories = offerCategories;
	}
	
	public void setRegions( ArrayList<String> regions ) {
		this.regions = regions;
	}
}
