/*
 * Binds OfferItem models to RecyclerView rows that use a single item layout. Images are found
 * among the app's drawable resources by name rather than fetched from URLs. Each holder caches its
 * views and sets fonts and a click handler once. bind then fills the title, description, value and
 * a reformatted validity date on every reuse, and resolves the offer and logo images by name.
 * Clicks reach the listener field, which is read at click time.
 */
package ly.warp.sdk.io.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ly.warp.sdk.R;
import ly.warp.sdk.io.models.OfferItem;
import ly.warp.sdk.utils.TopRoundedCornersTransformation;
import ly.warp.sdk.utils.WarpUtils;

/**
 * Adapter for displaying offers in a RecyclerView.
 */
public class OfferAdapter extends RecyclerView.Adapter<OfferAdapter.OfferViewHolder> {

    /**
     * Held by reference, so changes made by the caller need an adapter notification before the
     * next layout.
     */
    private final List<OfferItem> offerItems;
    private final Context context;
    /**
     * While null, row clicks are ignored.
     */
    private OnOfferClickListener listener;

    /**
     * Interface for handling offer click events.
     */
    public interface OnOfferClickListener {
        void onOfferClick(OfferItem offerItem, int position);
        void onFavoriteClick(OfferItem offerItem, int position);
    }

    /**
     * Constructor for OfferAdapter.
     * @param context The context for accessing resources.
     * @param offerItems The list of offers to display.
     */
    public OfferAdapter(Context context, List<OfferItem> offerItems) {
        this.context = context;
        this.offerItems = offerItems;
    }

    /**
     * Sets the click listener for offer items.
     * @param listener The callback listener.
     */
    public void setOnOfferClickListener(OnOfferClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public OfferViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.demo_item_offer, parent, false);
        return new OfferViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull OfferViewHolder holder, int position) {
        OfferItem offerItem = offerItems.get(position);
        holder.bind(offerItem, position);
    }

    @Override
    public int getItemCount() {
        return offerItems.size();
    }

    /**
     * ViewHolder for offer items.
     */
    class OfferViewHolder extends RecyclerView.ViewHolder {

        private final ImageView ivOfferImage;
        private final ImageView ivLogo;
        private final TextView tvPrice;
        private final TextView tvTitle;
        private final TextView tvDescription;
        private final TextView tvValidity;

        OfferViewHolder(@NonNull View itemView) {
            super(itemView);

            // Found once per holder and reused across binds.
            ivOfferImage = itemView.findViewById(R.id.iv_offer_image);
            ivLogo = itemView.findViewById(R.id.iv_logo);
            tvPrice = itemView.findViewById(R.id.tv_price);
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvDescription = itemView.findViewById(R.id.tv_description);
            tvValidity = itemView.findViewById(R.id.tv_validity);

            // Fonts never depend on the item, so they are applied only when the holder is created.
            WarpUtils.renderCustomFont(context, R.font.ping_lcg_bold,
                    tvPrice, tvTitle);
            WarpUtils.renderCustomFont(context,
                    R.font.ping_lcg_regular, tvDescription, tvValidity);

            itemView.setOnClickListener(v -> {
                // The position is taken at click time; NO_POSITION, seen during removal or a
                // pending layout, skips the callback.
                int position = getAdapterPosition();
                if (listener != null && position != RecyclerView.NO_POSITION) {
                    listener.onOfferClick(offerItems.get(position), position);
                }
            });
        }

        void bind(OfferItem offerItem, int position) {
            tvTitle.setText(offerItem.getTitle());
            tvDescription.setText(offerItem.getDescription());
            tvPrice.setText(offerItem.getValue());
            tvValidity.setText(formatValidityDate(offerItem.getEndDate()));

            loadOfferImage(offerItem.getImageUrl());
            loadLogoImage(offerItem.getLogoUrl());
        }

        /**
         * Expects day/month/year with slashes and rewrites it as the two-digit day and month
         * joined by a hyphen, after a prefix word; input that fails to parse is returned
         * unchanged.
         */
        private String formatValidityDate(String endDate) {
            try {
                SimpleDateFormat inputFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                Date date = inputFormat.parse(endDate);
                
                SimpleDateFormat outputFormat = new SimpleDateFormat("dd-MM", Locale.getDefault());
                return "έως " + outputFormat.format(date);
            } catch (ParseException e) {
                return endDate;
            }
        }

        private void loadOfferImage(String imageName) {
            try {
                // Strips only the last extension, since resource names carry none; for example,
                // promo.banner.png becomes promo.banner.
                if (imageName.contains(".")) {
                    imageName = imageName.substring(0, imageName.lastIndexOf('.'));
                }
                
                // getIdentifier returns 0 when no drawable has that name, which the next check
                // relies on.
                int resourceId = context.getResources().getIdentifier(
                    imageName, "drawable", context.getPackageName());
                
                // The 9dp radius scales with density; at density 2.0 it becomes 18 px.
                if (resourceId != 0) {
                    // 9dp in pixels
                    int radiusInPixels = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 9,
                        context.getResources().getDisplayMetrics());
                    
                    // Loading by resource id still goes through Glide so the center crop and
                    // top-corner rounding apply, in that order.
                    Glide.with(context)
                        .load(resourceId)
                        .transform(new CenterCrop(), 
                            new TopRoundedCornersTransformation(radiusInPixels))
                        .into(ivOfferImage);
                }
            } catch (Exception e) {
                // Any failure, including a null name, is only printed, and the row keeps whatever
                // image it already had.
                e.printStackTrace();
            }
        }

        private void loadLogoImage(String imageName) {
            try {
                if (imageName.contains(".")) {
                    imageName = imageName.substring(0, imageName.lastIndexOf('.'));
                }
                
                int resourceId = context.getResources().getIdentifier(
                    imageName, "drawable", context.getPackageName());
                
                if (resourceId != 0) {
                    // The logo is set directly, with no crop or rounding.
                    ivLogo.setImageResource(resourceId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
