/*
 * Shows a single coupon that arrives as a serialized Coupon in the launching intent. onCreate
 * stores it in mOfferItem, and only then calls initViews, which reads it to bind views, set fonts,
 * fill the texts, pick the expiry badge style and wire the more, copy and terms controls. Back,
 * shops and website taps go through onClick; the other controls have their own listeners. Two
 * flags hold the expand state of the description and the terms, and only their toggle methods
 * change them.
 */
package ly.warp.sdk.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ly.warp.sdk.R;
import ly.warp.sdk.io.models.Coupon;
import ly.warp.sdk.utils.WarpUtils;

/**
 * The activity itself listens for the back, shops and website taps; the copy, more and terms
 * controls get anonymous listeners in their setup methods.
 */
public class SingleCouponActivity extends Activity implements View.OnClickListener {

    /**
     * Intent key for the Coupon object, which is read with getSerializableExtra in onCreate.
     */
    public static final String EXTRA_OFFER_ITEM = "coupon_item";
    /**
     * Key under which the merchant uuid is handed to ShopsActivity.
     */
    public static final String EXTRA_MERCHANT_UUID = "merchant_uuid";

    private ImageView mIvBack;
    private Coupon mOfferItem;
    private TextView mTvSmallDescription;
    private TextView mTvFullDescription;
    private TextView mTvEndDate;

    private LinearLayout mLlDate;
    private LinearLayout mLlShopsButton;
    private LinearLayout mLlWebsiteButton;
    private TextView mTvValue;
    private TextView mTvMoreButton;
    private ImageView mIvImage;
    /**
     * Changed only by toggleDescriptionExpansion; false means the next tap on the more button
     * expands the text.
     */
    private boolean mIsDescriptionExpanded = false;

    // Coupon code section
    private ImageView mIvCopyCode;
    private TextView mTvCouponCode;
    private TextView mTvCouponCodeTitle;
    private TextView mTvMerchantName;
    private ImageView mIvQrCode;

    // Terms section
    private LinearLayout mTermsContainer;
    private LinearLayout mTermsHeader;
    private LinearLayout mTermsContent;
    private ImageView mIvTermsArrow;
    private TextView mTvTermsText;
    /**
     * Changed only by toggleTermsExpansion; false means the next tap shows mTermsContent and turns
     * the arrow to 180 degrees.
     */
    private boolean mIsTermsExpanded = false;
    private TextView mTvTermsTitle;
    private TextView mTvShopsTitle;
    private TextView mTvWebsiteTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_coupon);

        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra(EXTRA_OFFER_ITEM)) {
                // If the intent or the extra is missing, mOfferItem stays null, and initViews then
                // binds the views but fills in nothing.
                mOfferItem = (Coupon)intent.getSerializableExtra(EXTRA_OFFER_ITEM);

            }
        }
        // Must run after mOfferItem is read, because initViews decides everything from it.
        initViews();

        //support for edge to edge
        WarpUtils.applyEdgeToEdge(this, findViewById(R.id.header_layout), null);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) {
            onBackPressed();
        }else if(v.getId() == R.id.ll_shops && mOfferItem != null) {
            Intent myIntent = new Intent(this, ShopsActivity.class);
            myIntent.putExtra(EXTRA_MERCHANT_UUID, mOfferItem.getMerchantUuid());
            startActivity(myIntent);
        }else if(v.getId() == R.id.ll_website) {
            if (mOfferItem != null && mOfferItem.getMerchantDetails() != null
                    && !TextUtils.isEmpty(mOfferItem.getMerchantDetails().getWebsite())
                    && mOfferItem.getMerchantDetails().getWebsite().length() > 8
            ) {
                // If no installed app can handle the URI, startActivity throws
                // ActivityNotFoundException; it is caught and printed, so the tap does nothing.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(mOfferItem.getMerchantDetails().getWebsite()));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void initViews() {
        mIvBack = findViewById(R.id.iv_back);
        mIvBack.setOnClickListener(this);

        mLlShopsButton = findViewById(R.id.ll_shops);
        mLlShopsButton.setOnClickListener(this);

        mLlWebsiteButton = findViewById(R.id.ll_website);
        mLlWebsiteButton.setOnClickListener(this);

        mTvSmallDescription = findViewById(R.id.tv_coupon_small_description);
        mTvFullDescription = findViewById(R.id.tv_coupon_full_description);
        mTvEndDate = findViewById(R.id.tv_coupon_end_date);
        mLlDate = findViewById(R.id.ll_date);
        mTvValue = findViewById(R.id.tv_coupon_value);
        mIvImage = findViewById(R.id.iv_coupon_image);
        mTvMoreButton = findViewById(R.id.tv_more_button);

        // Initialize coupon code section views
        mIvCopyCode = findViewById(R.id.iv_copy_code);
        mTvCouponCode = findViewById(R.id.tv_coupon_code);
        mTvCouponCodeTitle = findViewById(R.id.tv_coupon_code_title);
        mIvQrCode = findViewById(R.id.iv_qr_code);

        // Initialize terms section views
        mTermsContainer = findViewById(R.id.terms_container);
        mTermsHeader = findViewById(R.id.terms_header);
        mTermsContent = findViewById(R.id.terms_content);
        mIvTermsArrow = findViewById(R.id.iv_terms_arrow);
        mTvTermsText = findViewById(R.id.tv_terms_text);
        mTvTermsTitle = findViewById(R.id.tv_terms_title);
        mTvShopsTitle = findViewById(R.id.tv_shops_title);
        mTvWebsiteTitle = findViewById(R.id.tv_website_title);
        mTvMerchantName = findViewById(R.id.tv_merchant_value);

        // Bold face for titles, value, code, merchant, date and the more button; regular face for
        // the descriptions, terms and the two row titles.
        WarpUtils.renderCustomFont(this, R.font.ping_lcg_bold, mTvValue, mTvCouponCode, mTvTermsTitle, mTvCouponCodeTitle, mTvMerchantName, mTvEndDate, mTvMoreButton);
        WarpUtils.renderCustomFont(this, R.font.ping_lcg_regular, mTvSmallDescription, mTvFullDescription, mTvTermsText, mTvShopsTitle, mTvWebsiteTitle);

        // With no coupon, the views keep their layout defaults, and the more, copy and terms
        // listeners are never attached.
        if (mOfferItem != null) {
            if (mOfferItem.getExpiration() != null && !mOfferItem.getExpiration().isEmpty()) {
                // Trimmed so surrounding whitespace cannot break the pattern match in parseDate
                // and formatValidityDate.
                String rawDate = mOfferItem.getExpiration().trim();
                Date endDate = parseDate(rawDate);
                
                // A null result means none of the three patterns matched, and the else branch
                // shows the text in grey.
                if (endDate != null) {
                    Calendar today = Calendar.getInstance();
                    today.set(Calendar.HOUR_OF_DAY, 0);
                    today.set(Calendar.MINUTE, 0);
                    today.set(Calendar.SECOND, 0);
                    today.set(Calendar.MILLISECOND, 0);

                    Calendar expirationDate = Calendar.getInstance();
                    expirationDate.setTime(endDate);
                    expirationDate.set(Calendar.HOUR_OF_DAY, 0);
                    expirationDate.set(Calendar.MINUTE, 0);
                    expirationDate.set(Calendar.SECOND, 0);
                    expirationDate.set(Calendar.MILLISECOND, 0);

                    long diffInMillis = expirationDate.getTimeInMillis() - today.getTimeInMillis();
                    // Both calendars were cut to local midnight, so this counts whole calendar
                    // days: an expiry three days ahead gives 259,200,000 ms / 86,400,000 = 3.
                    // Rounding keeps a span with a daylight-saving change (71 or 73 hours) at 3.
                    long daysRemaining = Math.round(diffInMillis / (1000.0 * 60 * 60 * 24));

                    // Expiring today through three days ahead gets the gold "valid days" badge,
                    // e.g. daysRemaining 0 shows "0 days". A past date (for example -1) or 4 or
                    // more days falls to the grey "valid until" style.
                    if (daysRemaining >= 0 && daysRemaining <= 3) {
                        mTvEndDate.setText(getString(R.string.demo_valid_days, daysRemaining + " days"));
                        mLlDate.setBackgroundResource(R.drawable.demo_shape_yellow_border_yellow);
                        mTvEndDate.setTextColor(ContextCompat.getColor(this, R.color.custom_gold));
                    } else {
                        mTvEndDate.setText(getString(R.string.demo_valid_until, formatValidityDate(rawDate)));
                        mLlDate.setBackgroundResource(R.drawable.demo_shape_grey_border_grey);
                        mTvEndDate.setTextColor(ContextCompat.getColor(this, R.color.custom_black7));
                    }
                } else {
                    // formatValidityDate tries the same first two patterns as parseDate in the
                    // same locale, so when parseDate failed it also fails, and the trimmed raw
                    // string is shown unchanged.
                    mTvEndDate.setText(getString(R.string.demo_valid_until, formatValidityDate(rawDate)));
                    mLlDate.setBackgroundResource(R.drawable.demo_shape_grey_border_grey);
                    mTvEndDate.setTextColor(ContextCompat.getColor(this, R.color.custom_black7));
                }
            }

            if (mOfferItem.getCouponsetDetails() != null
                    && mOfferItem.getCouponsetDetails().getImg_preview() != null
                    && !TextUtils.isEmpty(mOfferItem.getCouponsetDetails().getImg_preview())) {
                // DATA keeps the original downloaded bytes in the disk cache rather than the
                // resized result.
                Glide.with(this).load(mOfferItem.getCouponsetDetails().getImg_preview()).diskCacheStrategy(DiskCacheStrategy.DATA).into(mIvImage);
            }

            if (mOfferItem.getMerchantDetails() != null
                    && mOfferItem.getMerchantDetails().getName() != null
                    && !TextUtils.isEmpty(mOfferItem.getMerchantDetails().getName())) {
                mTvMerchantName.setText(mOfferItem.getMerchantDetails().getName());
            }

            if (mOfferItem.getCouponsetDetails() != null
                    && mOfferItem.getCouponsetDetails().getName() != null
                    && !TextUtils.isEmpty(mOfferItem.getCouponsetDetails().getName())) {
                mTvValue.setText(mOfferItem.getCouponsetDetails().getName());
            }

            if (mOfferItem.getCouponsetDetails() != null
                    && mOfferItem.getCouponsetDetails().getShort_description() != null
                    && !TextUtils.isEmpty(mOfferItem.getCouponsetDetails().getShort_description())) {
                mTvSmallDescription.setText(mOfferItem.getCouponsetDetails().getShort_description());
            }

            if (mOfferItem.getCouponsetDetails() != null
                    && mOfferItem.getCouponsetDetails().getDescription() != null
                    && !TextUtils.isEmpty(mOfferItem.getCouponsetDetails().getDescription())) {
                // Description and terms arrive as HTML and are rendered as styled text in compact
                // mode.
                mTvFullDescription.setText(HtmlCompat.fromHtml(mOfferItem.getCouponsetDetails().getDescription(), HtmlCompat.FROM_HTML_MODE_COMPACT));
            }

            if (mOfferItem.getCouponsetDetails() != null
                    && mOfferItem.getCouponsetDetails().getTerms() != null
                    && !TextUtils.isEmpty(mOfferItem.getCouponsetDetails().getTerms())) {
                mTvTermsText.setText(HtmlCompat.fromHtml(mOfferItem.getCouponsetDetails().getTerms(), HtmlCompat.FROM_HTML_MODE_COMPACT));
            }

            // setupMoreButton must come after the description text is set, since it measures the
            // wrapped line count of that text.
            setupMoreButton();
            setupCouponCodeSection();
            setupTermsSection();
        }
    }

    /**
     * Parses the date in the device locale and re-renders it as full English month name, unpadded
     * day and four-digit year, whatever the device language. If neither pattern parses, the input
     * string is returned as is.
     */
    private String formatValidityDate(String endDate){
        String result = endDate;

        try{
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date date = sdf.parse(endDate);
            SimpleDateFormat sdf1 = new SimpleDateFormat("MMMM d, yyyy", Locale.ENGLISH);
            result = sdf1.format(date);
        }catch (ParseException pe){
            try{
                //try one last time with another format
                SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
                Date date = sdf2.parse(endDate);
                SimpleDateFormat sdf3 = new SimpleDateFormat("MMMM d, yyyy", Locale.ENGLISH);
                result = sdf3.format(date);
            }catch (ParseException pe2){ /*Ignore*/}
        }

        return result;
    }
    /**
     * Tries each pattern in turn and returns the first successful parse, or null if all fail.
     * SimpleDateFormat.parse(String) only needs a leading match, so input with seconds is taken by
     * the first pattern, while the 'T'-separated form fails the first two and reaches the third.
     */
    private Date parseDate(String endDate){
        Date result = null;
        String[] formats = {
                "yyyy-MM-dd HH:mm:ss",
                "yyyy-MM-dd HH:mm",
                "yyyy-MM-dd'T'HH:mm:ss"
        };

        for (String format : formats) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
                result = sdf.parse(endDate);
                break; // Success, exit loop
            } catch (ParseException e) {
                // Try next format
            }
        }

        return result;
    }

    /**
     * Called only when mOfferItem is non-null, from initViews.
     */
    private void setupCouponCodeSection() {
        // Set coupon code text
        mTvCouponCode.setText(mOfferItem.getCoupon());

        // Setup copy button click listener
        mIvCopyCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyCouponCodeToClipboard();
            }
        });
    }

    private void copyCouponCodeToClipboard() {
        // Reads the code from the TextView, so it copies exactly what is displayed.
        String couponCode = mTvCouponCode.getText().toString();
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Coupon Code", couponCode);
        clipboard.setPrimaryClip(clip);

        // Show user feedback
        Toast.makeText(this, R.string.demo_copy_success, Toast.LENGTH_SHORT).show();
    }

    /**
     * post defers the check until after layout; before layout getLineCount returns 0, and the
     * button would never appear.
     */
    private void setupMoreButton() {
        // Post a runnable to check after layout is complete
        mTvFullDescription.post(new Runnable() {
            @Override
            public void run() {
                // Get the number of lines in the description
                int lineCount = mTvFullDescription.getLineCount();

                // Show More button only if text exceeds 3 lines
                if (lineCount > 3) {
                    mTvMoreButton.setVisibility(View.VISIBLE);
                    mTvMoreButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            toggleDescriptionExpansion();
                        }
                    });
                }
            }
        });
    }

    /**
     * Collapsing sets 4 lines; expanding lifts the limit with Integer.MAX_VALUE. The button label
     * is swapped to match each state.
     */
    private void toggleDescriptionExpansion() {
        if (mIsDescriptionExpanded) {
            // Collapse to 4 lines
            mTvFullDescription.setMaxLines(4);
            mTvMoreButton.setText(R.string.demo_more);
            mIsDescriptionExpanded = false;
        } else {
            // Expand to show all text
            mTvFullDescription.setMaxLines(Integer.MAX_VALUE);
            mTvMoreButton.setText(R.string.demo_less);
            mIsDescriptionExpanded = true;
        }
    }

    /**
     * The same listener goes on the header and on the outer container, so a tap anywhere on the
     * section toggles the terms.
     */
    private void setupTermsSection() {
         View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleTermsExpansion();
            }
        };

        // Set click listener on the header container
        mTermsHeader.setOnClickListener(listener);

        // Set click listener on the main container
        mTermsContainer.setOnClickListener(listener);

    }

    /**
     * Visibility changes at once, while the arrow rotates over 200 ms to 0 when closed and 180
     * when open.
     */
    private void toggleTermsExpansion() {
        if (mIsTermsExpanded) {
            // Collapse the content
            mTermsContent.setVisibility(View.GONE);
            mIvTermsArrow.animate().rotation(0).setDuration(200).start();
            mIsTermsExpanded = false;
        } else {
            // Expand the content
            mTermsContent.setVisibility(View.VISIBLE);
            mIvTermsArrow.animate().rotation(180).setDuration(200).start();
            mIsTermsExpanded = true;
        }
    }

}
