/*
 * Adapts a list of BannerItems for a RecyclerView, each shown as one image cropped to fill the
 * view with rounded top corners. Every item is either a campaign or a content item, and isCampaign
 * picks which image source and which of the two click listeners serve it. The list is the caller's
 * own, held by reference, so the caller must change it and notify the adapter together.
 */
package ly.warp.sdk.io.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;

import java.util.ArrayList;

import ly.warp.sdk.R;
import ly.warp.sdk.io.models.BannerItem;
import ly.warp.sdk.io.models.Campaign;
import ly.warp.sdk.io.models.Content;
import ly.warp.sdk.utils.TopRoundedCornersTransformation;

public class BannerAdapter extends RecyclerView.Adapter<BannerAdapter.BannerViewHolder> {

    private final Context mContext;
    private final ArrayList<BannerItem> mBannerItems;
    private OnBannerCampaignClickListener mListenerCampaign;
    private OnBannerContentClickListener mListenerContent;

    public BannerAdapter(Context context, ArrayList<BannerItem> campaigns) {
        this.mContext = context;
        this.mBannerItems = campaigns;
    }

    public void setOnBannerCampaignClickListener(OnBannerCampaignClickListener listener) {
        this.mListenerCampaign = listener;
    }

    public void setOnBannerContentClickListener(OnBannerContentClickListener listener) {
        this.mListenerContent = listener;
    }

    static class BannerViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;

        BannerViewHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.iv_banner);
        }
    }

    @NonNull
    @Override
    public BannerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_banner, parent, false);
        return new BannerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull BannerViewHolder holder, int position) {

        BannerItem bannerItem = mBannerItems.get(position);

        // Converts 13dp to pixels for the corner radius, truncating the fraction; at a density of
        // 2.625 this is 34.125, stored as 34.
        int radiusInPixels = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 13,
                mContext.getResources().getDisplayMetrics());
        if (bannerItem.isCampaign()) {
            Glide.with(mContext)
                    .load(getCampaignImage(bannerItem))
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .transform(new CenterCrop(), new TopRoundedCornersTransformation(radiusInPixels, true))
                    .into(holder.imageView);

            holder.itemView.setOnClickListener(v -> {
                // The listener is read when the tap happens, not when the row is bound, so one set
                // after binding still receives clicks; with none set a tap does nothing.
                if (mListenerCampaign != null) {
                    mListenerCampaign.onBannerCampaignClick(bannerItem.getCampaign());
                }
            });
        } else {
            Glide.with(mContext)
                    .load(getContentImage(bannerItem))
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .transform(new CenterCrop(), new TopRoundedCornersTransformation(radiusInPixels, true))
                    .into(holder.imageView);

            holder.itemView.setOnClickListener(v -> {
                if (mListenerContent != null) {
                    mListenerContent.onBannerContentClick(bannerItem.getContent());
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mBannerItems.size();
    }

    public interface OnBannerCampaignClickListener {
        void onBannerCampaignClick(Campaign campaign);
    }

    public interface OnBannerContentClickListener {
        void onBannerContentClick(Content content);
    }

    private String getCampaignImage(BannerItem bannerItem) {
        // isNull is true both for a missing key and for a JSON null, so either case, like missing
        // extra fields, falls back to the logo URL; a present value is returned as it is, even if
        // empty.
        if (bannerItem.getCampaign().getExtraFields() != null && !bannerItem.getCampaign().getExtraFields().isNull("banner_img_mobile")) {
            return bannerItem.getCampaign().getExtraFields().optString("banner_img_mobile", "");
        } else {
            return bannerItem.getCampaign().getLogoUrl();
        }
    }

    private String getContentImage(BannerItem bannerItem) {
        // Uses the first entry of a non-empty image list; with an empty list the preview image is
        // loaded instead.
        if (!bannerItem.getContent().getImg().isEmpty()) {
            return bannerItem.getContent().getImg().get(0);
        } else {
            return bannerItem.getContent().getImgPreview();
        }
    }
}
