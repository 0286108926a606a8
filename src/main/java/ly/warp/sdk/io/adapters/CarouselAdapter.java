/*
 * Adapts a list of CarouselItems for a RecyclerView, showing each item's app image cropped to fill
 * the row with 13dp rounded top corners, in the same item_banner layout the banner list uses. A
 * tap hands the whole item to the one listener, which is read at click time, so it may be set
 * after rows are bound.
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
import ly.warp.sdk.io.models.CarouselItem;
import ly.warp.sdk.utils.TopRoundedCornersTransformation;

public class CarouselAdapter extends RecyclerView.Adapter<CarouselAdapter.BannerViewHolder> {

    private final Context mContext;
    /**
     * Held by reference, not copied: getItemCount reads the caller's list each time, so changes to
     * it need a notify call from the caller.
     */
    private final ArrayList<CarouselItem> mBannerItems;
    private OnBannerClickListener mListenerBanner;

    public CarouselAdapter(Context context, ArrayList<CarouselItem> carouselItems) {
        this.mContext = context;
        this.mBannerItems = carouselItems;
    }

    public void setOnBannerClickListener(OnBannerClickListener listener) {
        this.mListenerBanner = listener;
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

        CarouselItem bannerItem = mBannerItems.get(position);
        int radiusInPixels = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 13,
                mContext.getResources().getDisplayMetrics());
        // A null entry still counts as a row but gets no image load and no click listener from
        // this bind.
        if (bannerItem != null) {
            Glide.with(mContext)
                    .load(bannerItem.getAppImg())
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .transform(new CenterCrop(), new TopRoundedCornersTransformation(radiusInPixels, true))
                    .into(holder.imageView);

            // The lambda captures this bind's item, and the next bind of the holder replaces the
            // listener, so a recycled row reports its current item.
            holder.itemView.setOnClickListener(v -> {
                if (mListenerBanner != null) {
                    mListenerBanner.onBannerClick(bannerItem);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mBannerItems.size();
    }

    public interface OnBannerClickListener {
        void onBannerClick(CarouselItem item);
    }
}
