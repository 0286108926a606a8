/*
 * Shows a full-screen map of one merchant's stores, each drawn as a pin marker and, where the
 * store has a preview image, with that image drawn onto the pin. onCreate reads the merchant uuid
 * and asks for the map; onMapReady configures the map and registers the load and marker callbacks;
 * onMapLoaded frames the camera and only then requests the stores. The stores callback loads the
 * pin bitmap with Glide for every store that has coordinates, then either overlays the store image
 * via overlayBitmaps or uses the plain pin. Each marker is tagged with its Merchant, and an empty
 * store list opens a dialog instead.
 */
package ly.warp.sdk.activities;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;

import java.util.ArrayList;

import ly.warp.sdk.R;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.models.Merchant;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.constants.WarpConstants;
import ly.warp.sdk.utils.managers.WarplyManager;

/**
 * Acts as its own map, marker, cluster and click listener, so every callback below runs on this
 * activity and shares its fields.
 */
public class ShopsActivity extends FragmentActivity implements View.OnClickListener, OnMapReadyCallback,
        GoogleMap.OnMapLoadedCallback, ClusterManager.OnClusterClickListener<Merchant>, GoogleMap.OnMarkerClickListener {

    /**
     * Used both as the map's minimum zoom preference, so the user cannot zoom out below it, and as
     * the public default zoom level.
     */
    public static final float DEFAULT_LOCATION_ZOOM = 6.2f;

    private ImageView mIvBack;
    private SupportMapFragment mMapView;
    private GoogleMap mMap;
    private ClusterManager<Merchant> mClusterManager;

    private TextView mTvHeaderTitle, mTvSearchTitle;
    /**
     * Kept so the dialog shown for an empty store list stays referenced by the activity.
     */
    private AlertDialog mAlertDialogNoShopsAvailable;

    private Merchant mMerchant;
    private Merchant mMerchantParent;
    /**
     * Holds a copy of the last non-empty store list; it is cleared and refilled on each successful
     * reply.
     */
    private ArrayList<Merchant> mMerchantList = new ArrayList<>();
    /**
     * Set from the intent in initViews; if the extra is missing it becomes null, which
     * TextUtils.isEmpty treats like empty, so no stores are requested.
     */
    private String mMerchantUuid = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, because findViewById returns null for views
        // that are not yet inflated.
        setContentView(R.layout.activity_shops);
        initViews();

        mMapView = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mv_shops);
        // Map setup is asynchronous: onMapReady runs later with the GoogleMap, so mMap stays null
        // until then.
        mMapView.getMapAsync(this);

        mIvBack.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.iv_back) {
            onBackPressed();
        }
    }

    @Override
    public void onMapReady(@NonNull GoogleMap googleMap) {
        mMap = googleMap;

        // My-location is turned on only when both location permissions are granted; otherwise it
        // is set off explicitly.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mMap.setMyLocationEnabled(true);
            }
        } else {
            mMap.setMyLocationEnabled(false);
        }

        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        mMap.setMinZoomPreference(DEFAULT_LOCATION_ZOOM);

        // Keeps the camera target inside GREECE_BOUNDS, so panning cannot move the centre outside
        // that box.
        mMap.setLatLngBoundsForCameraTarget(WarpConstants.GREECE_BOUNDS);

        mMap.getUiSettings().setZoomControlsEnabled(true);
        mMap.getUiSettings().setZoomGesturesEnabled(true);
        mMap.getUiSettings().setCompassEnabled(false);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.getUiSettings().setMapToolbarEnabled(false);

        mMap.getUiSettings().setTiltGesturesEnabled(false);
        mMap.getUiSettings().setRotateGesturesEnabled(false);

        // Registering the load callback here guarantees that mMap is already set when onMapLoaded
        // runs and fetches the stores.
        mMap.setOnMapLoadedCallback(this);
        mMap.setOnMarkerClickListener(this);
    }

    @Override
    public void onMapLoaded() {
        if (mMap != null) {
            // Fits GREECE_BOUNDS into the view with 48 pixels of padding; newLatLngBounds needs
            // the map laid out, which is why it waits for onMapLoaded.
            final CameraUpdate camUpdate = CameraUpdateFactory.newLatLngBounds(WarpConstants.GREECE_BOUNDS, 48);
            mMap.animateCamera(camUpdate);
        }
        // Stores are fetched only after the map has loaded, so markers built from the reply have a
        // map to be added to.
        if (!TextUtils.isEmpty(mMerchantUuid)) {
            WarplyManager.getStores(mMerchantUuid, mStoresCallback);
        }
    }

    @Override
    public boolean onClusterClick(Cluster<Merchant> cluster) {
        if (mMap != null) {
            // Zooms one whole level in on the cluster centre over 300 ms, e.g. a zoom of 7.4 gives
            // floor(8.4) = 8; returning true consumes the click.
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(cluster.getPosition(), (float) Math
                            .floor(mMap.getCameraPosition().zoom + 1)), 300,
                    null);
        }
        return true;
    }

    @Override
    public boolean onMarkerClick(@NonNull Marker marker) {
        // Returning true consumes the tap, so the map skips its default behaviour of centring on
        // the marker and opening an info window.
        return true;
    }

    private void initViews() {

        // The uuid is read here, before any map callback, so it is ready when onMapLoaded checks
        // it.
        mMerchantUuid = getIntent().getStringExtra("merchant_uuid");

        mIvBack = findViewById(R.id.iv_back);

        mTvHeaderTitle = findViewById(R.id.tv_header_title);
        mTvSearchTitle = findViewById(R.id.tv_search_title);

        WarpUtils.renderCustomFont(this, R.font.ping_lcg_bold, mTvHeaderTitle);
        WarpUtils.renderCustomFont(this, R.font.ping_lcg_regular, mTvSearchTitle);
    }

    /**
     * Draws poiImage, resized, onto a copy of staticImage and returns the copy; neither input
     * bitmap is changed.
     */
    private Bitmap overlayBitmaps(Bitmap staticImage, Bitmap poiImage, int poiImageWidth, int poiImageHeight, float scale) {
        int staticImageWidth = 0;
        int staticImageHeight = 0;

        Bitmap resizedPoiImage;
        // A zero scale uses the given size, otherwise the POI image is scaled by the factor
        if (scale == 0) {
            staticImageWidth = poiImageWidth;
            staticImageHeight = poiImageHeight;

            resizedPoiImage = Bitmap.createScaledBitmap(poiImage, staticImageWidth, staticImageHeight,
                    false);
        } else {
            staticImageWidth = (int) (poiImage.getWidth() * scale);
            staticImageHeight = (int) (poiImage.getHeight() * scale);

            resizedPoiImage = Bitmap.createScaledBitmap(poiImage, staticImageWidth, staticImageHeight,
                    false);
        }

        // The result has the size and config of the static image, so anything of the POI image
        // outside those bounds is clipped.
        Bitmap combinedBitmap = Bitmap.createBitmap(staticImage.getWidth(), staticImage.getHeight(),
                staticImage.getConfig());
        Canvas canvas = new Canvas(combinedBitmap);

        canvas.drawBitmap(staticImage, 0, 0, null);

        // Centres the POI horizontally; e.g. a 75 px wide pin and a 48 px image give (75 - 48) / 2
        // = 13 with integer division.
        final int left = (staticImage.getWidth() - resizedPoiImage.getWidth()) / 2;
        // Places the POI a third of the way down the free space rather than centred, e.g. a 90 px
        // tall pin and 48 px image give (90 - 48) / 3 = 14; if the POI is larger than the pin the
        // offset goes negative.
        final int top = (staticImage.getHeight() - resizedPoiImage.getHeight())/3;

        canvas.drawBitmap(resizedPoiImage, left, top, null);

        return combinedBitmap;
    }

    private void showNoShopsAvailableDialog() {
        // Showing a dialog on a finishing activity would fail because its window is going away, so
        // nothing is shown then.
        if (!isFinishing()) {
            // Not cancelable, so back presses and outside taps do not close it; only the OK button
            // dismisses it.
            mAlertDialogNoShopsAvailable = new AlertDialog.Builder(ShopsActivity.this)
                    .setTitle(R.string.lbl_stores)
                    .setMessage(R.string.lbl_no_shops)
                    .setCancelable(false)
                    .setPositiveButton(R.string.lbl_ok, (dialogPositive, whichPositive) -> {
                        dialogPositive.dismiss();
                    }).show();
        }
    }

    /**
     * Receives the stores for mMerchantUuid and turns each store with coordinates into one map
     * marker, added later from Glide's callbacks.
     */
    private final CallbackReceiver<ArrayList<Merchant>> mStoresCallback =
            new CallbackReceiver<ArrayList<Merchant>>() {
                @Override
                public void onSuccess(ArrayList<Merchant> result) {
                    // A reply that arrives after the screen is destroyed is dropped, because Glide
                    // refuses to start loads for a destroyed activity.
                    if (isDestroyed()) {
                        return;
                    }

                    // An empty reply shows the dialog and leaves mMerchantList and the map as they
                    // were.
                    if (result.isEmpty()) {
                        showNoShopsAvailableDialog();
                        return;
                    }

                    mMerchantList.clear();
                    mMerchantList.addAll(result);

                    // Markers are added asynchronously as each image load finishes, so their order
                    // on the map does not follow the list order.
                    for (Merchant merch : result) {
                        // Stores with a missing latitude or longitude get no marker, since a
                        // LatLng cannot be built from them.
                        if (merch.getLatitude() != null && merch.getLongitude() != null) {
                            // Show the POI PIN in all cases. Check if we also need to show the image over it
                            Glide.with(ShopsActivity.this).asBitmap()
                                    .load(R.drawable.demo_map_pin)
                                    .into(new CustomTarget<Bitmap>() {
                                        @Override
                                        public void onResourceReady(@NonNull Bitmap staticImage,
                                                                    @Nullable Transition<? super Bitmap> transition) {
                                            // Shrinks the pin to 75% with filtering, e.g. 100x120
                                            // becomes 75x90; this scaled pin is the base for the
                                            // overlay and the fallback icon.
                                            final Bitmap scaledPin = Bitmap.createScaledBitmap(staticImage,
                                                    (int) (staticImage.getWidth() * 0.75f),
                                                    (int) (staticImage.getHeight() * 0.75f), true);
                                            if (!TextUtils.isEmpty(merch.getImgPreview())) {
                                                Glide.with(ShopsActivity.this)
                                                        .asBitmap()
                                                        .load(merch.getImgPreview())
                                                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                                                        .into(new CustomTarget<Bitmap>() {

                                                            @Override
                                                            public void onResourceReady(@NonNull Bitmap poiImage,
                                                                                        @Nullable Transition<? super Bitmap> transition) {
                                                                // Overlay the images

                                                                Bitmap combinedBitmap = overlayBitmaps(scaledPin, poiImage, 48, 48, 0f);


                                                                if (mMap != null) {
                                                                    // The anchor (0.5, 1) puts the bottom centre of the
                                                                    // icon on the store's coordinates, so the pin tip
                                                                    // marks the spot.
                                                                    Marker m = mMap.addMarker(new MarkerOptions().position(
                                                                                    new LatLng(merch.getLatitude(), merch.getLongitude()))
                                                                            .icon(BitmapDescriptorFactory.fromBitmap(combinedBitmap))
                                                                            .anchor(0.5f, 1f));

                                                                    if (m != null) {
                                                                        // The Merchant tag lets marker handlers map a marker
                                                                        // back to its store.
                                                                        m.setTag(merch);
                                                                    }
                                                                }
                                                            }

                                                            @Override
                                                            public void onLoadCleared(@Nullable Drawable placeholder) {
                                                                if (mMap != null) {
                                                                    Marker m = mMap.addMarker(new MarkerOptions().position(
                                                                            new LatLng(merch.getLatitude(), merch.getLongitude()))
                                                                            .icon(BitmapDescriptorFactory.fromBitmap(scaledPin))
                                                                            .anchor(0.5f, 1f));

                                                                    if (m != null) {
                                                                        m.setTag(merch);
                                                                    }
                                                                }
                                                            }

                                                            @Override
                                                            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                                                if (mMap != null) {
                                                                    Marker m = mMap.addMarker(new MarkerOptions().position(
                                                                                    new LatLng(merch.getLatitude(), merch.getLongitude()))
                                                                            .icon(BitmapDescriptorFactory.fromBitmap(scaledPin))
                                                                            .anchor(0.5f, 1f));

                                                                    if (m != null) {
                                                                        m.setTag(merch);
                                                                    }
                                                                }
                                                            }
                                                        });
                                            } else {
                                                // Stores without a preview image get the plain
                                                // scaled pin straight away, with no second load.
                                                if (mMap != null) {
                                                    Marker m = mMap.addMarker(new MarkerOptions().position(
                                                                    new LatLng(merch.getLatitude(), merch.getLongitude()))
                                                            .icon(BitmapDescriptorFactory.fromBitmap(scaledPin))
                                                            .anchor(0.5f, 1f));

                                                    if (m != null) {
                                                        m.setTag(merch);
                                                    }
                                                }
                                            }
                                        }

                                        @Override
                                        public void onLoadCleared(@Nullable Drawable placeholder) {
                                            if (mMap != null) {
                                                Marker m = mMap.addMarker(new MarkerOptions().position(
                                                        new LatLng(merch.getLatitude(), merch.getLongitude()))
                                                        .anchor(0.5f, 1f));

                                                if (m != null) {
                                                    m.setTag(merch);
                                                }
                                            }
                                        }
                                    });
                        }
                    }
                }

                @Override
                public void onFailure(int errorCode) {
                    // A failed request shows only a short toast; the map keeps whatever markers it
                    // already had.
                    Toast.makeText(ShopsActivity.this, "STORES ERROR", Toast.LENGTH_SHORT).show();
                }
            };
}
