/*
 * Parses one content article from JSON: its sort order, its list of image URLs and its preview
 * image.
 */
package ly.warp.sdk.io.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An article of the content micro-app.
 */
public class Content {

    private static final String SORTING = "sorting";
    private static final String IMG = "img";
    private static final String IMG_PREVIEW = "img_preview";

    private int sorting;
    private final ArrayList<String> img = new ArrayList<>();
    private String imgPreview;

    /**
     * A null json gives sorting 0, an empty image list and a null preview.
     */
    public Content(JSONObject json) {
        if (json != null) {
            this.sorting = json.optInt(SORTING);
            final JSONArray images = json.optJSONArray(IMG);
            if (images != null) {
                // Entries keep the array's order and are read as text.
                for (int i = 0; i < images.length(); i++) {
                    img.add(images.optString(i));
                }
            }
            // A missing key and JSON null both give null rather than "" or "null" text.
            this.imgPreview = json.isNull(IMG_PREVIEW) ? null : json.optString(IMG_PREVIEW);
        }
    }

    public int getSorting() {
        return sorting;
    }

    /**
     * The article's image URLs; empty, never null, when it has none.
     */
    public ArrayList<String> getImg() {
        return img;
    }

    public String getImgPreview() {
        return imgPreview;
    }
}
