/*
 * Lists coupons in a RecyclerView with a status filter: the caller's list is kept whole, and a
 * separate filtered copy is what the rows and clicks read, rebuilt by filterByStatus and redrawn
 * at once. Each row is styled by status, where -1 gets a grey expired look with a grayscale logo
 * and any other status the active look, and only status 1 passes a tap to the listener. The
 * expiration string is parsed with up to three patterns to choose between a days-left notice for 0
 * to 3 days and a formatted end date.
 */
package ly.warp.sdk.io.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ly.warp.sdk.R;
import ly.warp.sdk.io.models.Coupon;
import ly.warp.sdk.utils.GrayscaleTransformation;
import ly.warp.sdk.utils.TopRoundedCornersTransformation;
import ly.warp.sdk.utils.WarpUtils;

public class CouponAdapter extends RecyclerView.Adapter<CouponAdapter.CouponViewHolder> {

    /**
     * The caller's list, kept by reference; the filtered copy is built from it only in the
     * constructor and in filterByStatus, so later changes to it show once the filter runs again.
     */
    private final ArrayList<Coupon> allCouponItems;
    private final Context context;
    private OnCouponClickListener listener;
    private ArrayList<Coupon> filteredCouponItems;

    public interface OnCouponClickListener {
        /**
         * position is the coupon's place in the filtered list, which can differ from its place in
         * the caller's list once a filter has left rows out.
         */
        void onCouponClick(Coupon coupon, int position);
    }

    public CouponAdapter(Context context, ArrayList<Coupon> couponItems) {
        this.context = context;
        this.allCouponItems = couponItems;
        this.filteredCouponItems = new ArrayList<>(couponItems);
    }

    public void setOnCouponClickListener(OnCouponClickListener listener) {
        this.listener = listener;
    }

    /**
     * 0 shows every coupon; any other value keeps exact matches only, so filterByStatus(-1) leaves
     * the expired rows and a status no coupon has leaves the list empty. The copy is cleared and
     * refilled in place, and the whole list is redrawn since any row may have moved.
     */
    public void filterByStatus(int status) {
        filteredCouponItems.clear();
        if (status == 0) {
            // Show all
            filteredCouponItems.addAll(allCouponItems);
        } else {
            // Filter by status
            for (Coupon coupon : allCouponItems) {
                if (status == coupon.getStatus()) {
                    filteredCouponItems.add(coupon);
                }
            }
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public CouponViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.demo_item_coupon, parent, false);
        return new CouponViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CouponViewHolder holder, int position) {
        Coupon couponItem = filteredCouponItems.get(position);
        holder.bind(couponItem, position);
    }

    @Override
    public int getItemCount() {
        return filteredCouponItems.size();
    }

    /**
     * An inner class, not static, so each holder reads the adapter's context, listener and current
     * filtered list.
     */
    class CouponViewHolder extends RecyclerView.ViewHolder {
        private final ImageView ivLogo;
        private final TextView tvMerchant;
        private final TextView tvTitle;
        private final TextView tvDescription;
        private final TextView tvEndDate;
        private final LinearLayout llDate;
        private final LinearLayout llDateExpired;
        private final TextView tvExpiredLabel;
        private final LinearLayout llArrow;

        CouponViewHolder(@NonNull View itemView) {
            super(itemView);
            ivLogo = itemView.findViewById(R.id.iv_logo);
            tvMerchant = itemView.findViewById(R.id.tv_merchant);
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvDescription = itemView.findViewById(R.id.tv_description);
            tvEndDate = itemView.findViewById(R.id.tv_coupon_end_date);
            llDate = itemView.findViewById(R.id.ll_date);
            llDateExpired = itemView.findViewById(R.id.ll_date_expired);
            tvExpiredLabel = itemView.findViewById(R.id.tv_expired_label);
            // llArrow holds the header_layout view, which bind hides for status -1 coupons.
            llArrow = itemView.findViewById(R.id.header_layout);

            // Fonts do not depend on the coupon, so they are set once per holder here rather than
            // on every bind.
            WarpUtils.renderCustomFont(context, R.font.ping_lcg_bold, tvTitle, tvMerchant, tvEndDate, tvExpiredLabel);
            WarpUtils.renderCustomFont(context, R.font.ping_lcg_regular, tvDescription);

            itemView.setOnClickListener(v -> {
                // The position is read at tap time, so it matches the filtered list as it is now;
                // NO_POSITION, given while the row is being removed or laid out again, is ignored.
                int position = getAdapterPosition();
                if (listener != null && position != RecyclerView.NO_POSITION) {
                    Coupon clickedCoupon = filteredCouponItems.get(position);
                    // Only status 1 coupons are clickable; the -1 rows and any other status ignore
                    // taps.
                    if (clickedCoupon.getStatus() == 1) {
                        listener.onCouponClick(clickedCoupon, position);
                    }
                }
            });
        }

        void bind(Coupon couponItem, int position) {

            // Both branches set the same background, colours and visibility, so a recycled holder
            // never keeps the previous coupon's look.
            if (couponItem.getStatus() == -1) {
                // Grayed out coupon
                itemView.setBackgroundResource(R.drawable.shape_rounded_grey_grey_border);
                tvMerchant.setTextColor(ContextCompat.getColor(context, R.color.custom_grey9));
                tvTitle.setTextColor(ContextCompat.getColor(context, R.color.custom_grey9));
                tvDescription.setTextColor(ContextCompat.getColor(context, R.color.custom_grey9));
                llArrow.setVisibility(View.GONE);
                llDate.setVisibility(View.GONE);
                llDateExpired.setVisibility(View.VISIBLE);
            } else {
                // Active coupon
                itemView.setBackgroundResource(R.drawable.shape_rounded_skyblue_skyblue_border);
                tvMerchant.setTextColor(ContextCompat.getColor(context, R.color.custom_grey3));
                tvTitle.setTextColor(ContextCompat.getColor(context, R.color.custom_black6));
                tvDescription.setTextColor(ContextCompat.getColor(context, R.color.custom_grey3));
                llArrow.setVisibility(View.VISIBLE);
                llDate.setVisibility(View.VISIBLE);
                llDateExpired.setVisibility(View.GONE);
            }

            // Merchant Name
            tvMerchant.setText(!TextUtils.isEmpty(couponItem.getMerchantDetails().getName()) ? couponItem.getMerchantDetails().getName().trim() : "");
            // Coupon Title
            tvTitle.setText(!TextUtils.isEmpty(couponItem.getCouponsetDetails().getName()) ? couponItem.getCouponsetDetails().getName().trim() : "");
            // Description
            tvDescription.setText(!TextUtils.isEmpty(couponItem.getCouponsetDetails().getShort_description()) ? couponItem.getCouponsetDetails().getShort_description().trim() : "");

            // Expiration Date, e.g. 2025-06-27 12:00:00
            if (couponItem.getExpiration() != null && !couponItem.getExpiration().isEmpty()) {
                String endDate = couponItem.getExpiration().trim();
                Date expirationDate = parseDate(endDate);

                if (expirationDate != null) {
                    // Both calendars are set to midnight so the difference counts calendar days:
                    // checked at 23:00 for a coupon ending tomorrow at 09:00, the raw gap of 10
                    // hours would round to 0 days, while midnight to midnight gives 1.
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);

                    Calendar expCalendar = Calendar.getInstance();
                    expCalendar.setTime(expirationDate);
                    expCalendar.set(Calendar.HOUR_OF_DAY, 0);
                    expCalendar.set(Calendar.MINUTE, 0);
                    expCalendar.set(Calendar.SECOND, 0);
                    expCalendar.set(Calendar.MILLISECOND, 0);

                    long diffInMillis = expCalendar.getTimeInMillis() - calendar.getTimeInMillis();
                    // A coupon expiring tomorrow at 12:00 is 86,400,000 ms after today's midnight,
                    // which is 1 day. Rounding keeps a day with a daylight-saving change whole.
                    long diffInDays = Math.round(diffInMillis / (1000.0 * 60 * 60 * 24));

                    // From 0 to 3 days left, including a coupon ending today, the row shows a gold
                    // days-left notice such as "2 days" in demo_valid_days; a past date gives a
                    // negative count and, like 4 days or more, falls to the end date.
                    if (diffInDays >= 0 && diffInDays <= 3) {
                        String validDaysText = context.getString(R.string.demo_valid_days, diffInDays + " days");
                        tvEndDate.setText(validDaysText);

                        llDate.setBackgroundResource(R.drawable.demo_shape_yellow_border_yellow);
                        tvEndDate.setTextColor(ContextCompat.getColor(context, R.color.custom_gold));
                    } else {
                        String validUntil = context.getString(R.string.demo_valid_until, formatValidityDate(endDate));
                        tvEndDate.setText(validUntil);

                        llDate.setBackgroundResource(R.drawable.demo_shape_grey_border_grey);
                        tvEndDate.setTextColor(ContextCompat.getColor(context, R.color.custom_black7));
                    }
                } else {
                    // parseDate matched no pattern, and formatValidityDate tries the same patterns
                    // in the same order, so the row shows the expiration string as it came.
                    String validUntil = context.getString(R.string.demo_valid_until, formatValidityDate(endDate));
                    tvEndDate.setText(validUntil);

                    llDate.setBackgroundResource(R.drawable.demo_shape_grey_border_grey);
                    tvEndDate.setTextColor(ContextCompat.getColor(context, R.color.custom_black7));
                }
            } else {
                // No expiration: a recycled holder must not keep the previous coupon's date.
                tvEndDate.setText("");
                // Removing the background also drops the grey or gold border set by the other
                // branches.
                llDate.setBackground(null);
            }

            // Merchant Logo
            loadMerchantLogo(couponItem.getMerchantDetails().getAppImgPreview(), couponItem.getStatus());
        }


        /**
         * Tries the three input patterns of parseDate in the same order and writes the match as
         * the full English month name, the day without padding and the four-digit year; if no
         * pattern parses, the string comes back unchanged.
         */
        private String formatValidityDate(String endDate) {
            try {
                // Trying different date formats
                SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                Date date = inputFormat.parse(endDate);
                SimpleDateFormat outputFormat = new SimpleDateFormat("MMMM d, yyyy", Locale.ENGLISH);
                return outputFormat.format(date);
            } catch (ParseException e) {
                try {
                    SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
                    Date date = inputFormat.parse(endDate);
                    SimpleDateFormat outputFormat = new SimpleDateFormat("MMMM d, yyyy", Locale.ENGLISH);
                    return outputFormat.format(date);
                } catch (ParseException e2) {
                    try {
                        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                        Date date = inputFormat.parse(endDate);
                        SimpleDateFormat outputFormat = new SimpleDateFormat("MMMM d, yyyy", Locale.ENGLISH);
                        return outputFormat.format(date);
                    } catch (ParseException e3) {
                        return endDate;
                    }
                }
            }
        }

        // Parses the supported date formats, e.g. 2025-06-27 12:00:00
        private Date parseDate(String endDate) {
            // The pattern with seconds goes first because parse reads from the start and ignores
            // trailing text: tried first, "yyyy-MM-dd HH:mm" would accept a value with seconds and
            // silently drop them.
            String[] formats = {
                    "yyyy-MM-dd HH:mm:ss",    // 2025-06-27 12:00:00
                    "yyyy-MM-dd HH:mm",       // 2025-06-27 12:00
                    "yyyy-MM-dd'T'HH:mm:ss"   // 2025-06-27T12:00:00
            };

            for (String format : formats) {
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
                    return sdf.parse(endDate);
                } catch (ParseException ignored) {
                    // Keep trying
                }
            }
            // No pattern matched; bind then shows the raw string with the plain end-date style.
            return null;
        }

        /**
         * Corners here use 10dp, against 13dp in the banner adapters. For status -1 a grayscale
         * transformation is appended after the crop and rounding, matching the grey row, while
         * every other status keeps the logo's colours.
         */
        private void loadMerchantLogo(String logoUrl, int status) {
            // A null or empty URL starts no load and clears ivLogo, which a recycled holder may
            // still fill with another merchant's logo.
            if (logoUrl != null && !logoUrl.isEmpty()) {
                int radiusInPixels = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 10,
                        context.getResources().getDisplayMetrics());

                if (status == -1) {
                    // Logo grayed out
                    Glide.with(context)
                            .load(logoUrl)
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .transform(new CenterCrop(),
                                    new TopRoundedCornersTransformation(radiusInPixels, true),
                                    new GrayscaleTransformation())
                            .into(ivLogo);
                } else {
                    Glide.with(context)
                            .load(logoUrl)
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .transform(new CenterCrop(),
                                    new TopRoundedCornersTransformation(radiusInPixels, true))
                            .into(ivLogo);
                }

            } else {
                Glide.with(context).clear(ivLogo);
            }
        }
    }
}
