/*
 * Wraps either a Campaign or a Content so that both can sit in one banner list and be told apart
 * through the type field and the isCampaign/isContent checks. Each constructor sets the matching
 * reference, nulls the other, and copies that item's sorting value.
 */
package ly.warp.sdk.io.models;

public class BannerItem {
    public enum ItemType {
        CAMPAIGN,
        CONTENT
    }

    private ItemType type;
    private Campaign campaign;
    private Content content;
    private int sorting;

    public BannerItem(Campaign campaign) {
        this.type = ItemType.CAMPAIGN;
        this.campaign = campaign;
        this.content = null;
        // The int sorting value is copied once here, so later changes to the campaign's sorting
        // are not reflected; a null argument throws NullPointerException on this call.
        this.sorting = campaign.getSorting();
    }

    public BannerItem(Content content) {
        this.type = ItemType.CONTENT;
        this.content = content;
        this.campaign = null;
        this.sorting = content.getSorting();
    }

    public ItemType getType() {
        return type;
    }

    public Campaign getCampaign() {
        return campaign;
    }

    public Content getContent() {
        return content;
    }

    public boolean isCampaign() {
        return type == ItemType.CAMPAIGN;
    }

    public boolean isContent() {
        return type == ItemType.CONTENT;
    }
}
