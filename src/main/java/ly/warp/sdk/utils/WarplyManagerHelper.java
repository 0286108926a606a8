/*
 * Holds, in static fields, the user, coupons, carousel, categorized couponsets, filter and banners
 * that the fetch code stores through the setters and the screens read through the getters. It also
 * builds the campaign page URL from the SDK's app uuid and the tokens in the auth database.
 * Nothing here copies or guards the lists, so a caller reading a getter shares the same list the
 * last setter stored, and a getter returns null until its setter has run.
 */
package ly.warp.sdk.utils;

import android.net.Uri;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import ly.warp.sdk.Warply;
import ly.warp.sdk.db.WarplyDBHelper;
import ly.warp.sdk.io.models.BannerItem;
import ly.warp.sdk.io.models.CarouselItem;
import ly.warp.sdk.io.models.Coupon;
import ly.warp.sdk.io.models.Couponset;
import ly.warp.sdk.io.models.Filter;
import ly.warp.sdk.io.models.User;

/**
 * Keeps what WarplyManager last fetched, for the screens to read.
 */
public class WarplyManagerHelper {

    private static User sUser;
    /**
     * Unlike the other fields, this one starts as an empty list, so getCoupons returns a list even
     * before any fetch has stored one.
     */
    private static ArrayList<Coupon> sCoupons = new ArrayList<>();
    private static ArrayList<CarouselItem> sCarouselList;
    private static LinkedHashMap<String, ArrayList<Couponset>> sCouponsetCategorizedMap;
    private static Filter sFilter;
    private static ArrayList<BannerItem> sBannerList;

    /**
     * The campaign page's URL with what it needs to know the session: the app uuid and the stored
     * tokens.
     */
    public static String constructCampaignUrl(String url) {
        // The app uuid is always appended, as the first query parameter after any the URL already
        // carries.
        final WarplyDBHelper db = WarplyDBHelper.getInstance(Warply.getWarplyContext());
        final Uri.Builder builder = Uri.parse(url).buildUpon()
                .appendQueryParameter("app_uuid", WarplyProperty.getAppUuid(Warply.getWarplyContext()));
        final String accessToken = db.getAuthValue("access_token");
        final String refreshToken = db.getAuthValue("refresh_token");
        if (accessToken != null && refreshToken != null) {
            builder.appendQueryParameter("access_token", accessToken)
                    .appendQueryParameter("refresh_token", refreshToken);
        }
        // Uri.Builder encodes each parameter value, so tokens holding reserved characters still
        // arrive intact.
        return builder.build().toString();
    }

    public static User getUser() {
        return sUser;
    }

    public static void setUser(User user) {
        sUser = user;
    }

    public static ArrayList<Coupon> getCoupons() {
        return sCoupons;
    }

    public static void setCoupons(ArrayList<Coupon> coupons) {
        sCoupons = coupons;
    }

    public static ArrayList<CarouselItem> getCarouselList() {
        return sCarouselList;
    }

    public static void setCarouselList(ArrayList<CarouselItem> carouselList) {
        sCarouselList = carouselList;
    }

    public static LinkedHashMap<String, ArrayList<Couponset>> getCouponsetCategorizedMap() {
        return sCouponsetCategorizedMap;
    }

    public static void setCouponsetCategorizedMap(LinkedHashMap<String, ArrayList<Couponset>> couponsetCategorizedMap) {
        sCouponsetCategorizedMap = couponsetCategorizedMap;
    }

    public static Filter getFilter() {
        return sFilter;
    }

    public static void setFilter(Filter filter) {
        sFilter = filter;
    }

    public static void setBannerList(ArrayList<BannerItem> bannerList) {
        sBannerList = bannerList;
    }
}
