/*
 * Shows one couponset's details. onCreate reads the Couponset from the start intent, initViews
 * binds it to the layout, and the header is then padded for edge-to-edge drawing. The back arrow
 * goes through onClick to the normal back behaviour. Without the extra, the screen keeps its
 * layout and fonts but shows no data.
 */
package ly.warp.sdk.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import ly.warp.sdk.R;
import ly.warp.sdk.io.models.Couponset;
import ly.warp.sdk.utils.WarpUtils;

/**
 * Shows the couponset it is started with, under the extra "offer_item" as a Parcelable.
 */
public class SingleCouponsetActivity extends Activity implements View.OnClickListener {

    /**
     * Callers put the Couponset under this key; onCreate reads it only when the key is present.
     */
    public static final String EXTRA_OFFER_ITEM = "offer_item";

    private ImageView mIvBack;
    private Couponset mCouponset;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_couponset);

        Intent intent = getIntent();
        if (intent != null && intent.hasExtra(EXTRA_OFFER_ITEM)) {
            // mCouponset stays null when the extra is missing, and initViews then stops after
            // setting the fonts.
            mCouponset = intent.getParcelableExtra(EXTRA_OFFER_ITEM);
        }
        // Must come after setContentView, since initViews looks views up in that layout, and after
        // reading the extra, since it binds mCouponset.
        initViews();

        // Passing null for the bottom view pads only the header, by the status bar height.
        WarpUtils.applyEdgeToEdge(this, findViewById(R.id.header_layout), null);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) {
            onBackPressed();
        }
    }

    private void initViews() {
        mIvBack = findViewById(R.id.iv_back);
        mIvBack.setOnClickListener(this);

        ImageView ivImage = findViewById(R.id.iv_couponset_image);
        TextView tvName = findViewById(R.id.tv_couponset_name);
        TextView tvDiscount = findViewById(R.id.tv_couponset_discount);
        TextView tvShortDescription = findViewById(R.id.tv_couponset_short_description);
        TextView tvDescription = findViewById(R.id.tv_couponset_description);
        TextView tvTerms = findViewById(R.id.tv_couponset_terms);
        TextView tvEndDate = findViewById(R.id.tv_couponset_end_date);

        // Fonts are applied before the null check, so they are set even when no couponset arrived.
        WarpUtils.renderCustomFont(this, R.font.ping_lcg_bold, tvName, tvDiscount);
        WarpUtils.renderCustomFont(this, R.font.ping_lcg_regular, tvShortDescription, tvDescription, tvTerms, tvEndDate);

        if (mCouponset == null) {
            return;
        }

        // Glide is skipped for a null or empty URL, so the image view keeps what the layout gives
        // it.
        if (!TextUtils.isEmpty(mCouponset.getAppImgPreview())) {
            // DATA caches the downloaded original rather than the resized result.
            Glide.with(this).load(mCouponset.getAppImgPreview()).diskCacheStrategy(DiskCacheStrategy.DATA).into(ivImage);
        }
        tvName.setText(mCouponset.getName());
        tvDiscount.setText(mCouponset.getDiscount());
        tvShortDescription.setText(mCouponset.getShortDescription());
        // Description and terms arrive as HTML and are rendered with compact spacing. When either
        // is empty, its text view keeps the layout's text.
        if (!TextUtils.isEmpty(mCouponset.getDescription())) {
            tvDescription.setText(HtmlCompat.fromHtml(mCouponset.getDescription(), HtmlCompat.FROM_HTML_MODE_COMPACT));
        }
        if (!TextUtils.isEmpty(mCouponset.getTerms())) {
            tvTerms.setText(HtmlCompat.fromHtml(mCouponset.getTerms(), HtmlCompat.FROM_HTML_MODE_COMPACT));
        }
        tvEndDate.setText(mCouponset.getEndDate());
    }
}
