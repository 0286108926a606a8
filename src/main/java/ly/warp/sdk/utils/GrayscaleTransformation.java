/*
 * A Glide transformation that draws the bitmap through a colour matrix with zero saturation. It
 * has no parameters, so equals, hashCode and the disk cache key depend only on the class ID. Every
 * instance therefore shares Glide's cached results.
 */
package ly.warp.sdk.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Turns a picture grey, as expired coupons show their logos.
 */
public class GrayscaleTransformation extends BitmapTransformation {

    private static final String ID = "ly.warp.sdk.utils.GrayscaleTransformation";

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // Keeps the source size and ignores outWidth and outHeight. Glide's pool returns a cleared
        // bitmap, so transparent parts of the source stay transparent.
        final Bitmap result = pool.get(toTransform.getWidth(), toTransform.getHeight(), Bitmap.Config.ARGB_8888);
        final ColorMatrix matrix = new ColorMatrix();
        // Saturation 0 turns each pixel into its luminance grey and leaves alpha as it is.
        matrix.setSaturation(0f);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(result).drawBitmap(toTransform, 0, 0, paint);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GrayscaleTransformation;
    }

    @Override
    public int hashCode() {
        return ID.hashCode();
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // Only the ID goes into the key, so every grey result shares one cache entry per source
        // image.
        messageDigest.update(ID.getBytes(StandardCharsets.UTF_8));
    }
}
