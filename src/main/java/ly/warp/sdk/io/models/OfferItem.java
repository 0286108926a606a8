/*
 * An immutable offer row for OfferAdapter, filled from the constructor and read through getters.
 */
package ly.warp.sdk.io.models;

/**
 * An offer as OfferAdapter shows it. The images are drawable names.
 */
public class OfferItem {

    private final String title;
    private final String description;
    private final String value;
    private final String endDate;
    private final String imageUrl;
    private final String logoUrl;

    /**
     * @param endDate "dd/MM/yyyy"
     */
    public OfferItem(String title, String description, String value, String endDate, String imageUrl, String logoUrl) {
        // Values are kept exactly as passed, with nothing checked or parsed, so a badly formatted
        // endDate is shown as it is.
        this.title = title;
        this.description = description;
        this.value = value;
        this.endDate = endDate;
        this.imageUrl = imageUrl;
        this.logoUrl = logoUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getValue() {
        return value;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getLogoUrl() {
        return logoUrl;
    }
}
