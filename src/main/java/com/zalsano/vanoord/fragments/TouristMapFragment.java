/*
 * Shows tourist items from the local database as markers on a Google map, opens an item's details
 * from its info window, and moves the camera to fit all markers, a configured default area or one
 * item. onCreateView adds a new SupportMapFragment as a child, and when the map is ready it sets
 * up location, a custom info window, click handling and a load callback, then calls initMarkers.
 * initMarkers reads tag filters and item rows, fills the map and the mapIcons table, and sets the
 * subtitle. focusToDefault and focusOnTourist may be called before the map has loaded; they store
 * the request in shouldShow, which the load callback replays.
 */
package com.zalsano.vanoord.fragments;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.activities.TouristInfoDetailsActivity;
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.interfaces.UpdateInterface;
import com.zalsano.vanoord.models.mainmodels.TouristInfoModel;
import com.zalsano.vanoord.network.Network;
import com.zalsano.vanoord.utils.ConfigUnits;
import com.zalsano.vanoord.utils.ImageUtils;
import com.zalsano.vanoord.utils.LFUtils;
import com.zalsano.vanoord.widgets.MapTriangleView;
import com.zalsano.vanoord.widgets.dialogs.CancelableSnackBar;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

public class TouristMapFragment extends BaseFragment {

    /**
     * Both views are found together in onCreateView, and each camera callback hides them once its
     * animation finishes or is cancelled.
     */
    private View emptyView, progressView;

    private SupportMapFragment mapFragment;
    private GoogleMap map;
    /**
     * Links each marker added by initMarkers to its item id; the info window and click handlers
     * act only on markers found here, and it is cleared together with the map on each initMarkers
     * run.
     */
    private HashMap<Marker, Integer> mapIcons = new HashMap<>();
    /**
     * Focus request made before the map loaded: null means none, a negative value means the
     * default area, anything else is an item id.
     */
    private Integer shouldShow = null;
    /**
     * Set true only by the map's load callback; until then the focus methods just record their
     * request.
     */
    private boolean isInitialized = false;
    /**
     * Raised by one per marker and not reset between initMarkers runs, so each new marker draws
     * above all earlier ones.
     */
    private float zIndex = 0;
    /**
     * Set by initMarkers to the filter-on text or null, and read through getSubTitle.
     */
    private String subTitle;

    private UpdateInterface updateSubTitleInterface;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // check is internet available
        if (!Network.isNetworkAvailable(getActivity())) {
            CancelableSnackBar.show(getRootView(), getActivity(), R.string.network_unavailable, Snackbar.LENGTH_SHORT).show();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.map_fragment, container, false);

        emptyView = view.findViewById(R.id.empty_view);
        progressView = view.findViewById(R.id.progress);

        //map
        mapFragment = new SupportMapFragment();
        // The callback runs after this method returns, so every map setup step inside it happens
        // once the map object exists.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;

                if (null != map) {
                    // show current location (if permissions granted)
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                        map.setMyLocationEnabled(true);
                    else
                        enableLocation();

                    map.getUiSettings().setMyLocationButtonEnabled(true);
                    map.getUiSettings().setZoomControlsEnabled(false);
                    map.getUiSettings().setRotateGesturesEnabled(false);


                    // Prepares the Maps factories such as BitmapDescriptorFactory and
                    // CameraUpdateFactory that initMarkers uses right after.
                    MapsInitializer.initialize(getActivity());

                    // sets a custom info window layout
                    map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                        @Override
                        public View getInfoWindow(Marker marker) {

                            if (mapIcons.containsKey(marker)) {
                                View view = inflater.inflate(R.layout.map_preview_dialog, null);
                                // A helper is taken for each window build and released in the
                                // finally block even when the query throws.
                                SQLiteDataHelper helper = getHelperInternal();

                                try {
                                    int color = LFUtils.getActionBarColor(helper);

                                    TouristInfoModel model = helper.getTouristDAO().queryForId(mapIcons.get(marker));
                                    if (model != null) {
                                        // The card background is a layer list, and only its layer
                                        // with id background is tinted with the action bar colour,
                                        // which the triangle below repeats.
                                        GradientDrawable gd = (GradientDrawable) ((LayerDrawable) view.findViewById(R.id.parent).getBackground()).findDrawableByLayerId(R.id.background);
                                        gd.setColor(color);

                                        // remove cancel btn
                                        view.findViewById(R.id.cancel).setVisibility(View.GONE);
                                        TextView title = ((TextView) view.findViewById(R.id.title));
                                        title.setText(model.getTitle());

                                        TextView description = ((TextView) view.findViewById(R.id.description));
                                        // TextUtils.isEmpty is true for null or "", so the address
                                        // is shown whenever the brief description is missing.
                                        description.setText(TextUtils.isEmpty(model.getBriefDescription()) ? model.getAddress() : model.getBriefDescription());

                                        ImageView image = ((ImageView) view.findViewById(R.id.image));

                                        // An item whose image id equals the configured default has
                                        // no picture of its own, so the image is hidden; otherwise
                                        // the file is shown only if it exists on disk.
                                        if (model.getImageId() != ConfigUnits.getInt(helper, "imagesDefaultTouristicInfoId")) {
                                            File file = ImageUtils.getImageFile(model.getImageId());
                                            if (file.exists()) {
                                                image.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
                                            }
                                        } else {
                                            image.setVisibility(View.GONE);
                                        }

                                        MapTriangleView triangle = ((MapTriangleView) view.findViewById(R.id.triangle));
                                        triangle.setPaintColor(color);
                                        triangle.setVisibility(View.VISIBLE);
                                    }
                                } finally {
                                    if (helper != null)
                                        OpenHelperManager.releaseHelper();
                                }

                                // Returned even when no model is found, in which case the layout
                                // appears with its default content.
                                return view;
                            }

                            return null;
                        }

                        @Override
                        public View getInfoContents(Marker marker) {
                            return null;
                        }
                    });

                    map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                        @Override
                        public void onInfoWindowClick(Marker marker) {
                            if (mapIcons.containsKey(marker)) {
                                // Sends the item id and the hosting activity's own title extra;
                                // the request goes through the activity, so result code 10001
                                // arrives in the activity's onActivityResult.
                                getActivity().startActivityForResult(new Intent(getActivity(), TouristInfoDetailsActivity.class).putExtra("id", mapIcons.get(marker)).putExtra("title", getActivity().getIntent().getStringExtra("title")), 10001);
                            } else {
                                CancelableSnackBar.show(getRootView(), getActivity(), R.string.map_loading_error, Snackbar.LENGTH_SHORT).show();
                            }
                        }
                    });

                    map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                        @Override
                        public void onMapLoaded() {
                            // Replays a stored request once: a negative value animates to the
                            // default area, any other value focuses that item, then the request is
                            // cleared.
                            isInitialized = true;
                            if (shouldShow != null) {

                                if (shouldShow < 0)
                                    focusToDefault(true);
                                else
                                    focusOnTourist(shouldShow);

                                shouldShow = null;
                            }
                        }
                    });


                    // Runs before the load callback, so markers exist by the time a stored item
                    // focus is replayed.
                    initMarkers();
                }
            }
        });

        getChildFragmentManager().beginTransaction().replace(R.id.map_container, mapFragment).addToBackStack(null).commit();

        return view;
    }


    /**
     * Stores the listener told after each marker load that the subtitle may have changed; returns
     * this so it can be chained on creation.
     */
    public TouristMapFragment setData(UpdateInterface subTitle) {
        this.updateSubTitleInterface = subTitle;
        return this;
    }

    /**
     * Uses map directly, so it must run after onMapReady; with map still null the exception is
     * caught and printed and nothing is drawn.
     */
    public void initMarkers() {
        Cursor cursor = null;
        SQLiteDataHelper helper = getHelperInternal();

        try {
            boolean isFilter = false;

            // The three tag sets for action type 15 differ only in their boolean flags;
            // includeTags and excludeConditionalTags decide whether the filter is on, and
            // includeConditionalTags, built from them, chooses the items.
            Set<Integer> includeTags = helper.getPreparedQueries().tagsByActionType(15, null, null, 0, false, Global.currentLanguage, true, false, false, false, null);
            Set<Integer> includeConditionalTags = null;
            Set<Integer> excludeTags = helper.getPreparedQueries().tagsByActionType(15, null, null, 0, false, Global.currentLanguage, false, false, false, true, null);
            Set<Integer> excludeConditionalTags = helper.getPreparedQueries().tagsByActionType(15, null, null, 0, false, Global.currentLanguage, true, false, false, true, null);

            includeConditionalTags = helper.getPreparedQueries().getItemsWithConditionalTags(15, Global.currentLanguage, includeTags, excludeConditionalTags);

            mapIcons.clear();
            map.clear();

            // Table-qualified names are read back below under the bare names image and _id.
            String[] cols = new String[]{"latitude", "longitude", "localizedTitle", "MI.image", "T._id"};

            // The filter counts as on when either set has any entry.
            if (!includeTags.isEmpty() || !excludeConditionalTags.isEmpty()) {
                isFilter = true;
            }

            subTitle = isFilter ? getString(R.string.tags_filter_on) : null;

            // with the filter on, items are only loaded when some of them match it
            if (!isFilter || (includeConditionalTags != null && !includeConditionalTags.isEmpty())) {
                // An empty set is passed as null, so getTouristsForMap gets no tag restriction.
                // With the filter on but no matching items the cursor stays null and the default
                // area is shown.
                if (includeConditionalTags.isEmpty()) {
                    cursor = helper.getPreparedQueries().getTouristsForMap(Global.currentLanguage, null, false, true, null, cols);
                } else {
                    cursor = helper.getPreparedQueries().getTouristsForMap(Global.currentLanguage, includeConditionalTags, false, true, null, cols);
                }
            }

            if (cursor != null && cursor.moveToFirst()) {
                ArrayList<Double> longitude = new ArrayList<>();
                ArrayList<Double> latitude = new ArrayList<>();

                do {
                    double lat = cursor.getDouble(cursor.getColumnIndex("latitude"));
                    double lng = cursor.getDouble(cursor.getColumnIndex("longitude"));
                    String title = cursor.getString(cursor.getColumnIndex("localizedTitle"));
                    int image = cursor.getInt(cursor.getColumnIndex("image"));
                    int touristId = cursor.getInt(cursor.getColumnIndex("_id"));

                    LatLng pos = new LatLng(lat, lng);


                    MarkerOptions options = new MarkerOptions().position(pos).title(title);

                    // An image id of 0 keeps the map's default marker icon.
                    if (image != 0) {
                        addIconToMarkerOptions(options, ImageUtils.getImageFile(image));
                    }

                    options.zIndex(zIndex);
                    zIndex++;

                    Marker marker = map.addMarker(options);

                    mapIcons.put(marker, touristId);

                    // A row with 999 in either coordinate still gets a marker but is left out of
                    // the bounds below.
                    if (lng != 999 && lat != 999) {
                        longitude.add(lng);
                        latitude.add(lat);
                    }

                } while (cursor.moveToNext());

                double lng1 = Collections.max(longitude);
                double lng2 = Collections.min(longitude);
                double lat1 = Collections.max(latitude);
                double lat2 = Collections.min(latitude);

                // Example: latitudes 52.0 and 52.4 give diffLat 0.4 and centre 52.2; with a
                // configured delta of 0.1 diffLat becomes 0.5 and the corners sit at 51.7 and
                // 52.7, since each corner is the centre plus or minus the whole widened spread.
                double diffLat = lat1 - lat2;
                double centralLat = lat2 + diffLat / 2;

                double diffLng = lng1 - lng2;
                double centralLng = lng2 + diffLng / 2;


                // widen the bounds by the configured deltas
                diffLat += ConfigUnits.getFloat(helper, "mapLatitudeDelta");
                diffLng += ConfigUnits.getFloat(helper, "mapLongitudeDelta");

                final LatLngBounds bounds = new LatLngBounds.Builder()
                        .include(new LatLng(centralLat + diffLat, centralLng + diffLng))
                        .include(new LatLng(centralLat + diffLat, centralLng - diffLng))
                        .include(new LatLng(centralLat - diffLat, centralLng - diffLng))
                        .include(new LatLng(centralLat - diffLat, centralLng + diffLng))
                        .build();

                // This runs from onMapReady, before the map is laid out, so the screen's size is
                // given instead of the map's, which isn't known yet.
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, getResources().getDisplayMetrics().widthPixels,
                        getResources().getDisplayMetrics().heightPixels, 0);
                // The camera jumps first and the same update is animated after; hiding the
                // progress and empty views waits for that animation's onFinish or onCancel.
                map.moveCamera(cu);
                map.animateCamera(cu, 2000, new GoogleMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                        if (emptyView != null) {
                            progressView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onCancel() {
                        if (emptyView != null) {
                            progressView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.GONE);
                        }
                    }
                });
            } else {
                // No rows, or no query at all, falls back to the configured default area, which is
                // stored as -1 if the map has not loaded yet.
                focusToDefault(true);
            }

            // Called after subTitle is set, including when no markers were added, but skipped if
            // an exception was thrown earlier.
            if (updateSubTitleInterface != null)
                updateSubTitleInterface.update();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed and the helper released on both the normal and the exception
            // paths.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

            if (helper != null)
                releaseHelperInternal();
        }
    }

    /**
     * Before load it records -1 only when no item id is pending, so focusOnTourist(7) followed by
     * focusToDefault still focuses item 7 after load.
     */
    public void focusToDefault(boolean animate) {
        if (!isInitialized) {
            if (shouldShow == null || shouldShow < 0)
                shouldShow = -1;
            return;
        }

        SQLiteDataHelper helper = getHelperInternal();
        try {
            double lat = ConfigUnits.getFloat(helper, "mapLatitude");
            double lng = ConfigUnits.getFloat(helper, "mapLongitude");

            double diffLat = ConfigUnits.getFloat(helper, "mapLatitudeDelta");
            double diffLng = ConfigUnits.getFloat(helper, "mapLongitudeDelta");

            LatLng c = new LatLng(lat, lng);

            // Example: centre latitude 50.0 with delta 0.2 gives a box from 49.8 to 50.2; the
            // centre point lies inside it already.
            final LatLngBounds bounds = new LatLngBounds.Builder()
                    .include(new LatLng(lat + diffLat, lng + diffLng))
                    .include(new LatLng(lat + diffLat, lng - diffLng))
                    .include(new LatLng(lat - diffLat, lng - diffLng))
                    .include(new LatLng(lat - diffLat, lng + diffLng))
                    .include(c)
                    .build();

            // With animate false the camera is left where it is and only the network check below
            // runs.
            if (animate) {
                // The size-free overload needs a laid-out map, which holds here because
                // isInitialized is only set after the map has loaded.
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 0);
                map.moveCamera(cu);
                map.animateCamera(cu, new GoogleMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                        if (emptyView != null) {
                            emptyView.setVisibility(View.GONE);
                            progressView.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onCancel() {
                        if (emptyView != null) {
                            emptyView.setVisibility(View.GONE);
                            progressView.setVisibility(View.GONE);
                        }
                    }
                });
            }

            if (!Network.isNetworkAvailable(getActivity()))
                CancelableSnackBar.show(getRootView(), getActivity(), R.string.network_unavailable, Snackbar.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }

    /**
     * Leaves the default icon when the file is null, missing, empty or fails to decode; otherwise
     * the bitmap is scaled to 36 by 41 dp without filtering.
     */
    private void addIconToMarkerOptions(final MarkerOptions options, File image) {
        // add icon
        if (image != null && image.exists() && image.length() > 0) {
            Bitmap bitmap = BitmapFactory.decodeFile(image.getAbsolutePath());
            if (bitmap != null) options.icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(bitmap, (int) ImageUtils.dpToPx(getActivity(), 36), (int) ImageUtils.dpToPx(getActivity(), 41), false)));
        }
    }

    /**
     * Before load it stores the id, replacing any pending default request; after load it scans
     * every marker for the id, and an id with no marker moves nothing and leaves the progress
     * views as they are.
     */
    public void focusOnTourist(int touristId) {
        if (!isInitialized) {
            shouldShow = touristId;
            return;
        }

        // check is internet available
        if (!Network.isNetworkAvailable(getActivity())) {
            CancelableSnackBar.show(getRootView(), getActivity(), R.string.network_unavailable, Snackbar.LENGTH_SHORT).show();
        }

        for (Marker marker : mapIcons.keySet()) {
            // mapIcons.get returns an Integer that is unboxed here, so == compares numbers and not
            // object identity.
            if (mapIcons.get(marker) == touristId) {
                // The camera jumps to the marker at zoom 15 and the animation to the same zoom
                // supplies the callback that hides the progress views.
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 15));
                map.animateCamera(CameraUpdateFactory.zoomTo(15), 2000, new GoogleMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                        if (emptyView != null) {
                            emptyView.setVisibility(View.GONE);
                            progressView.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onCancel() {
                        if (emptyView != null) {
                            emptyView.setVisibility(View.GONE);
                            progressView.setVisibility(View.GONE);
                        }
                    }
                });
                marker.showInfoWindow();
                break;
            }
        }
    }

    /**
     * Null while the tag filter is off or before initMarkers has run.
     */
    public String getSubTitle() {
        return subTitle;
    }

    /**
     * Does nothing before onMapReady has set map, and turns on the location layer only when both
     * fine and coarse location are granted.
     */
    public void enableLocation() {
        if (map != null) {
            if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                map.setMyLocationEnabled(true);
            }
        }
    }


}
