/*
 * A Glide transformation that rounds corners through TransformationUtils.roundedCorners: always
 * the top two, and the bottom two when mAllCorners is set. The radius and the flag both feed
 * equals, hashCode and the disk cache key, so each radius and corner choice is cached separately.
 */
package ly.warp.sdk.utils;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Rounds the top corners of a picture by the given radius, or all four corners when asked to.
 */
public class TopRoundedCornersTransformation extends BitmapTransformation {

    private static final String ID = "ly.warp.sdk.utils.TopRoundedCornersTransformation";

    private final int mRadius;
    private final boolean mAllCorners;

    public TopRoundedCornersTransformation(int radius) {
        this(radius, false);
    }

    /**
     * @param allCorners true rounds the bottom corners too
     */
    public TopRoundedCornersTransformation(int radius, boolean allCorners) {
        mRadius = radius;
        mAllCorners = allCorners;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // A bottom radius of 0 leaves those corners square. For example, radius 16 without
        // allCorners passes 16, 16, 0, 0.
        final float bottom = mAllCorners ? mRadius : 0;
        // The arguments are top-left, top-right, bottom-right and bottom-left radii, in pixels.
        return TransformationUtils.roundedCorners(pool, toTransform, mRadius, mRadius, bottom, bottom);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TopRoundedCornersTransformation)) return false;
        final TopRoundedCornersTransformation other = (TopRoundedCornersTransformation) o;
        return mRadius == other.mRadius && mAllCorners == other.mAllCorners;
    }

    @Override
    public int hashCode() {
        // For example, radius 16 with all corners adds 16 * 31 + 1 = 497 to the ID's hash.
        return ID.hashCode() + mRadius * 31 + (mAllCorners ? 1 : 0);
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(ID.getBytes(StandardCharsets.UTF_8));
        // Five bytes: the radius as a big-endian int, then 1 or 0 for the flag. Two instances get
        // different keys exactly when equals tells them apart.
        messageDigest.update(ByteBuffer.allocate(5).putInt(mRadius).put((byte) (mAllCorners ? 1 : 0)).array());
    }
}
