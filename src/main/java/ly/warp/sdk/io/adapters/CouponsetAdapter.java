/*
 * Binds a list of Couponset models to RecyclerView rows. The row uses either a grid or a list item
 * layout, chosen once when the adapter is built. onCreateViewHolder inflates a row, and its holder
 * caches the child views, applies fonts and installs a click handler once. onBindViewHolder then
 * passes the item at each position to the holder's bind, which fills the text, the validity line,
 * both images and the lock icon. The adapter keeps the caller's list by reference and reads the
 * listener field only at click time, so a listener set after rows exist still receives clicks.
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
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ly.warp.sdk.R;
import ly.warp.sdk.io.models.Couponset;
import ly.warp.sdk.utils.TopRoundedCornersTransformation;
import ly.warp.sdk.utils.WarpUtils;

/**
 * Adapter for displaying couponsets in a RecyclerView.
 */
public class CouponsetAdapter extends RecyclerView.Adapter<CouponsetAdapter.CouponsetViewHolder> {

    /**
     * Held by reference, not copied, so a caller that changes this list must notify the adapter
     * before the RecyclerView asks for counts or binds again.
     */
    private final List<Couponset> couponsets;
    private final Context context;
    /**
     * Fixed per instance; it decides which layout onCreateViewHolder inflates for every row.
     */
    private final boolean isGrid;
    /**
     * Optional and replaceable at any time; while it is null, the row click handler does nothing.
     */
    private OnCouponsetClickListener listener;

    /**
     * Interface for handling couponset click events.
     */
    public interface OnCouponsetClickListener {
        /**
         * position is the adapter position looked up at the moment of the click, not the one the
         * row was bound with.
         */
        void onCouponsetClick(Couponset couponset, int position);
    }

    /**
     * Constructor for CouponsetAdapter with default list layout.
     *
     * @param context    The context for accessing resources.
     * @param couponsets The list of couponsets to display.
     */
    public CouponsetAdapter(Context context, List<Couponset> couponsets) {
        this.context = context;
        this.couponsets = couponsets;
        // The two-argument form always produces the list layout.
        this.isGrid = false;
    }

    /**
     * Constructor for CouponsetAdapter with configurable layout.
     *
     * @param context    The context for accessing resources.
     * @param couponsets The list of couponsets to display.
     * @param isGrid     True for grid layout, false for list layout.
     */
    public CouponsetAdapter(Context context, List<Couponset> couponsets, boolean isGrid) {
        this.context = context;
        this.couponsets = couponsets;
        this.isGrid = isGrid;
    }

    /**
     * Sets the click listener for couponset items.
     *
     * @param listener The callback listener.
     */
    public void setOnCouponsetClickListener(OnCouponsetClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public CouponsetViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layoutRes = isGrid ? R.layout.demo_item_offer_grid : R.layout.demo_item_offer;
        // attachToRoot is false because RecyclerView adds the row to the parent itself; parent is
        // still passed so the layout params resolve against it.
        View view = LayoutInflater.from(context)
                .inflate(layoutRes, parent, false);
        return new CouponsetViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CouponsetViewHolder holder, int position) {
        Couponset couponset = couponsets.get(position);
        holder.bind(couponset, position);
    }

    @Override
    public int getItemCount() {
        return couponsets.size();
    }

    /**
     * ViewHolder for couponset items.
     */
    public class CouponsetViewHolder extends RecyclerView.ViewHolder {

        private final ImageView ivOfferImage;
        private final ImageView ivLogo;
        private final TextView tvPrice;
        private final TextView tvTitle;
        private final TextView tvDescription;
        private final TextView tvValidity;
        private final ImageView ivLock;

        CouponsetViewHolder(@NonNull View itemView) {
            super(itemView);

            // Looked up once per holder and reused across every later bind of recycled rows.
            ivOfferImage = itemView.findViewById(R.id.iv_offer_image);
            ivLogo = itemView.findViewById(R.id.iv_logo);
            tvPrice = itemView.findViewById(R.id.tv_price);
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvDescription = itemView.findViewById(R.id.tv_description);
            tvValidity = itemView.findViewById(R.id.tv_validity);
            ivLock = itemView.findViewById(R.id.iv_lock);

            // Fonts are set here rather than in bind because they never vary per item, so recycled
            // holders keep them.
            WarpUtils.renderCustomFont(context, R.font.ping_lcg_bold,
                    tvPrice, tvTitle);
            WarpUtils.renderCustomFont(context,
                    R.font.ping_lcg_regular, tvDescription, tvValidity);

            itemView.setOnClickListener(v -> {
                // Reading the position at click time keeps it correct after items move;
                // NO_POSITION appears while the row is being removed or a layout is pending, and
                // those clicks are dropped.
                int position = getAdapterPosition();
                if (listener != null && position != RecyclerView.NO_POSITION) {
                    listener.onCouponsetClick(couponsets.get(position), position);
                }
            });
        }

        private void bind(Couponset couponset, int position) {
            // A null field becomes an empty string rather than being skipped, so a recycled row
            // never shows the previous item's text.
            tvTitle.setText(couponset.getName() != null ? couponset.getName().trim() : "");
            tvDescription
                    .setText(couponset.getShortDescription() != null ? couponset.getShortDescription().trim() : "");
            tvPrice.setText(couponset.getDiscount() != null ? couponset.getDiscount().trim() : "");

            // A null or empty end date hides the line with GONE, which also frees its space in the
            // layout.
            if (couponset.getEndDate() != null && !couponset.getEndDate().isEmpty()) {
                tvValidity.setText(formatValidityDate(couponset.getEndDate()).trim());
                tvValidity.setVisibility(View.VISIBLE);
            } else {
                tvValidity.setVisibility(View.GONE);
            }

            // Called even for a null or empty URL, because that branch clears whatever the
            // recycled view was showing.
            loadCouponsetImage(couponset.getAppImgPreview());

            // The logo needs both the merchant details and a preview image; otherwise it is hidden
            // here, before loadMerchantLogo can run.
            if (couponset.getMerchantDetails() != null && couponset.getMerchantDetails().getPreviewImg() != null) {
                loadMerchantLogo(couponset.getMerchantDetails().getPreviewImg());
            } else {
                ivLogo.setVisibility(View.GONE);
            }

            // Set in both branches because a recycled holder may still show the previous item's
            // lock state.
            if (couponset.isLocked()) {
                ivLock.setVisibility(View.VISIBLE);
            } else {
                ivLock.setVisibility(View.GONE);
            }
        }

        /**
         * Tries a pattern with seconds, then one without, and returns the raw string if neither
         * parses. Either way the result keeps only the two-digit day and month joined by a hyphen,
         * after the word until.
         */
        private String formatValidityDate(String endDate) {
            try {
                SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                Date date = inputFormat.parse(endDate);

                SimpleDateFormat outputFormat = new SimpleDateFormat("dd-MM", Locale.getDefault());
                return "until " + outputFormat.format(date);
            } catch (ParseException e) {
                try {
                    SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
                    Date date = inputFormat.parse(endDate);

                    SimpleDateFormat outputFormat = new SimpleDateFormat("dd-MM", Locale.getDefault());
                    return "until " + outputFormat.format(date);
                } catch (ParseException e2) {
                    // Unparseable input is shown as received, so the validity line never turns
                    // blank because of format changes.
                    return endDate;
                }
            }
        }

        private void loadCouponsetImage(String imageUrl) {
            // The 12dp radius is converted with the screen density and truncated; at density 3.0
            // it becomes 36 px, and at 2.625 the value 31.5 becomes 31.
            if (imageUrl != null && !imageUrl.isEmpty()) {
                // 12dp in pixels
                int radiusInPixels = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 12,
                        context.getResources().getDisplayMetrics());

                // DATA caches the downloaded source on disk, so the crop and corner rounding are
                // re-applied from that cache. Cropping runs first so the rounded corners land on
                // the final bitmap.
                Glide.with(context)
                        .load(imageUrl)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .transform(new CenterCrop(),
                                new TopRoundedCornersTransformation(radiusInPixels))
                        .into(ivOfferImage);
            } else {
                // A recycled holder must not keep, or still receive, the previous item's image.
                Glide.with(context).clear(ivOfferImage);
            }
        }

        private void loadMerchantLogo(String logoUrl) {
            if (logoUrl != null && !logoUrl.isEmpty()) {
                // Made visible before loading because an earlier bind of this holder may have
                // hidden it.
                ivLogo.setVisibility(View.VISIBLE);
                Glide.with(context)
                        .load(logoUrl)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .into(ivLogo);
            } else {
                ivLogo.setVisibility(View.GONE);
            }
        }
    }
}
