/*
 * Shows one dealer's details on a map screen with a collapsible bottom sheet. The dealer comes
 * from the launching intent, and its "lat,lon" coordinates string is split and parsed again
 * wherever a position is needed. The map is prepared asynchronously through the map fragment. The
 * device's last known network location, if permission allows, feeds the distance label and the
 * navigation link. A background task loads the dealer's picture by partner id and falls back to a
 * bundled placeholder image. The buttons hand off to the maps, dialer and messaging apps.
 */
package com.beldafen.mobile.activity.c_fragments.dealerships;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.beldafen.mobile.R;
import com.beldafen.mobile.helper.Odoo;
import com.beldafen.mobile.model.Dealers;
import com.beldafen.mobile.utils.Tools;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

public class DealerDetails extends AppCompatActivity {
    private BottomSheetBehavior bottomSheetBehavior;
    private android.location.LocationManager locationManager;
    /**
     * Stays null while the position is unknown; both the distance label and the directions button
     * check for null before using it.
     */
    private LatLng current_location = null;
    /**
     * Null until onMapReady runs; the camera handlers wrap their calls in try so a tap before then
     * is swallowed.
     */
    private GoogleMap mMap;
    private Dealers dealer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bottom_sheet_map);
        // Every later step reads fields of dealer, so the "data" extra must be present.
        dealer = getIntent().getParcelableExtra("data");
        locationManager = (android.location.LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // The position is read only when both location permissions are already granted; otherwise
        // they are requested and the answer arrives in onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Returns a cached fix only, which can be null when the network provider has none yet.
            android.location.Location location = locationManager.getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER);
            if (location != null) {
                current_location = new LatLng(location.getLatitude(), location.getLongitude());
            }
        } else {
            String[] permission = {android.Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
            // The request code 1337 is the one onRequestPermissionsResult matches.
            ActivityCompat.requestPermissions(this, permission, 1337);
        }

        // The map callback fires later, so initComponent runs before the marker exists.
        initMapFragment(dealer.coordinates);
        initComponent();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Other request codes are ignored. A location found here updates the field used by the
        // directions button, but the distance label set in initComponent is not recomputed.
        if (requestCode == 1337) {
            String permission[] = new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION};
            // A denial of either permission is accepted: the location stays unknown and nothing
            // is asked again.
            if (checkSelfPermission(permission[0]) != PackageManager.PERMISSION_DENIED && checkSelfPermission(permission[1]) != PackageManager.PERMISSION_DENIED) {
                android.location.Location location = locationManager.getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER);
                if (location != null) {
                    current_location = new LatLng(location.getLatitude(), location.getLongitude());
                }
            }
        }
    }

    private void initComponent() {
        LinearLayout lytBottomSheet = (LinearLayout) findViewById(R.id.bottom_sheet);
        ((TextView) findViewById(R.id.dealer_detail_name)).setText(dealer.name);
        ((TextView) findViewById(R.id.dealer_detail_address)).setText(dealer.address);
        ((TextView) findViewById(R.id.dealer_detail_mobile)).setText(dealer.contact);
        ((TextView) findViewById(R.id.dealer_detail_phone)).setText("");
        // Runs alongside the rest of setup; the image view is filled when the task finishes.
        new AsyncFetchDealers(dealer.dealer_id).execute();

        // Exact, case-sensitive match: only the string "YES" shows the home service row.
        if (dealer.home_service.equals("YES")) {
            ((LinearLayout) findViewById(R.id.dealer_detail_lyt_home_service)).setVisibility(View.VISIBLE);
        } else {
            ((LinearLayout) findViewById(R.id.dealer_detail_lyt_home_service)).setVisibility(View.GONE);
        }

        // Depends on current_location having been set in onCreate before this call.
        if (current_location != null) {
            // Coordinates are expected as "lat,lon", for example "14.5,121.0" giving "14.5" and
            // "121.0"; a value without a comma fails on index 1.
            String lat = dealer.coordinates.split(",")[0];
            String lon = dealer.coordinates.split(",")[1];
            LatLng finish_location = new LatLng(Double.valueOf(lat), Double.valueOf(lon));
            // distanceBetween writes the distance in meters into results[0]; the other slots
            // receive bearings.
            float[] results = new float[3];
            // Float meters are divided by 1000 and rounded. For example, 12600 m gives 12.6 and is
            // shown as "13 KM"; 400 m gives 0.4 and is shown as "0 KM".
            Location.distanceBetween(current_location.latitude, current_location.longitude, finish_location.latitude, finish_location.longitude, results);
            ((TextView) findViewById(R.id.dealer_detail_distance)).setText(String.valueOf(Math.round(results[0]/1000)) + " KM");
        } else {
            ((TextView) findViewById(R.id.dealer_detail_distance)).setText("Unknown");
        }

        ((ImageButton) findViewById(R.id.dealer_details_btn_direction)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String lat = dealer.coordinates.split(",")[0];
                String lon = dealer.coordinates.split(",")[1];
                LatLng finish_location = new LatLng(Double.valueOf(lat), Double.valueOf(lon));
                // without a known position the start address is left to the maps app
                String saddr = current_location != null ? "saddr=" + current_location.latitude + "," + current_location.longitude + "&" : "";
                // For example, start 1.0,2.0 and dealer 3.0,4.0 produce
                // maps?saddr=1.0,2.0&daddr=3.0,4.0.
                Intent navigation = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://maps.google.com/maps?" + saddr + "daddr=" + finish_location.latitude + "," + finish_location.longitude));
                navigation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                navigation.addCategory(Intent.CATEGORY_LAUNCHER);
                // Names the maps app's activity explicitly, so the intent goes to that component
                // rather than to a chooser.
                navigation.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                startActivity(navigation);
            }
        });

        ((ImageButton) findViewById(R.id.dealer_details_btn_call)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL only fills in the number in the dialer and does not place the call
                // itself.
                Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+dealer.contact));
                startActivity(dialIntent);
            }
        });
        ((ImageButton) findViewById(R.id.dealer_details_btn_chat)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sms: scheme opens a messaging app addressed to the dealer's contact number.
                Intent message = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"+dealer.contact));
                startActivity(message);
            }
        });
        ((ImageButton) findViewById(R.id.dealer_details_btn_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // configure bottom sheet
        bottomSheetBehavior = BottomSheetBehavior.from(lytBottomSheet);
        // The sheet starts collapsed; the callback below reacts to nothing.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View view, int i) {

            }

            @Override
            public void onSlide(@NonNull View view, float v) {

            }
        });
        FloatingActionButton fab_directions = (FloatingActionButton) findViewById(R.id.fab_directions);
        fab_directions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Collapses the sheet first so the re-centered map is not covered, then animates
                // back to the dealer at the same zoom as the initial view.
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                try {
                    String lat = dealer.coordinates.split(",")[0];
                    String lon = dealer.coordinates.split(",")[1];
                    mMap.animateCamera(zoomingLocation(Double.valueOf(lat), Double.valueOf(lon)));
                } catch (Exception e) {}
            }
        });
    }

    private void initMapFragment(String coordinates) {
        ((SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // The map returned by Tools.configActivityMaps is the one kept in mMap and used by
                // the camera handlers.
                mMap = Tools.configActivityMaps(googleMap);
                String lat = coordinates.split(",")[0];
                String lon = coordinates.split(",")[1];
                MarkerOptions markerDot = new MarkerOptions().position(new LatLng(Double.valueOf(lat), Double.valueOf(lon)));
                mMap.addMarker(markerDot);
                // moveCamera jumps instantly for the first view, while the click handlers animate.
                mMap.moveCamera(zoomingLocation(Double.valueOf(lat), Double.valueOf(lon)));

                mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        try {
                            mMap.animateCamera(zoomingLocation(Double.valueOf(lat), Double.valueOf(lon)));
                        } catch (Exception e) {}
                        // Returning true consumes the click, so the map's default marker behavior
                        // does not run.
                        return true;
                    }
                });
            }
        });
    }

    /**
     * Shared by the initial view and both re-center actions, so all of them use zoom level 13.
     */
    private CameraUpdate zoomingLocation(double lat, double lon) {
        return CameraUpdateFactory.newLatLngZoom(new LatLng(lat,lon), 13);
    }


    /**
     * doInBackground returns a boxed Boolean, and onPostExecute branches on it on the UI thread.
     */
    private class AsyncFetchDealers extends AsyncTask<Object, Object, Object> {
        private int id = -1;
        /**
         * Filled on the background thread and read in onPostExecute only when the result is true.
         */
        private String imageData = "";

        public AsyncFetchDealers(int id) {
            this.id = id;
        }

        @Override
        protected void onPostExecute(Object o) {
            // equals(true) autoboxes the literal, so only a Boolean TRUE result matches.
            if (o.equals(true)) {
                try {
                    // Text that is not valid Base64 throws, and the catch then shows the
                    // placeholder.
                    byte[] imageBytes = Base64.decode(imageData, Base64.DEFAULT);
                    Drawable d = new BitmapDrawable(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length));
                    ((ImageView) findViewById(R.id.dealer_detail_image)).setImageDrawable(d);
                } catch (Exception e) {
                    Drawable d = getResources().getDrawable(R.drawable.image_1);
                    ((ImageView) findViewById(R.id.dealer_detail_image)).setImageDrawable(d);
                }
            } else {
                Drawable d = getResources().getDrawable(R.drawable.image_1);
                ((ImageView) findViewById(R.id.dealer_detail_image)).setImageDrawable(d);
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean status = false;
            // status stays false, and the placeholder is shown, unless Odoo.ready is true after
            // this construction.
            Odoo odoo = new Odoo(Odoo.url);
            if (Odoo.ready) {
                ArrayList domain = new ArrayList();
                // The filter is a list wrapping one list of conditions, whose single condition is
                // the triple id = this dealer's id.
                domain.add(Arrays.asList(Arrays.asList("id","=",id)));
                ArrayList field = new ArrayList();
                field.add("id");
                field.add("image");
                // Only the id and image fields are requested for the matching res.partner records.
                Object[] returns = odoo.fetch("res.partner", "search_read", domain, field, 0, 0);
                // An empty result leaves status false, and the placeholder is shown.
                for (Object obj : returns) {
                    try {
                        Gson gson = new Gson();
                        // Each record goes through Gson to JSON text and back into a JSONObject
                        // just to read "image"; a missing key throws, clears status and stops the
                        // loop. With several records, the last one read supplies imageData.
                        JSONObject object = new JSONObject(gson.toJson(obj));
                        imageData = object.getString("image");
                        status = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        status = false;
                        break;
                    }
                }
            }
            return status;
        }
    }

    @Override
    public void onBackPressed() {
        // Closes the screen the same way as the back button in the layout.
        finish();
    }
}
