/*
 * Shows a searchable list of dealers read from a remote partner table through the Odoo helper,
 * with a nearby mode that keeps only dealers within about 100 km of the device. Typing a filter,
 * pressing nearby, or opening the screen with no saved list all go through fetchData, which locks
 * the search controls, clears the list and starts an AsyncFetchDealers task. The task reads
 * records off the UI thread into its own list; onPostExecute then filters by distance if asked,
 * sorts by name, builds a new adapter and unlocks the controls. The dealers list and
 * current_location are the shared state: dealers survives recreation through the saved instance
 * state, and current_location comes from the last network fix only when both location permissions
 * are held. Buttons inside each card call back into this fragment to dial, text or open the
 * details screen.
 */
package com.beldafen.mobile.activity.c_fragments.dealerships;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.beldafen.mobile.R;
import com.beldafen.mobile.adapters.AdapterListDealers;
import com.beldafen.mobile.helper.Odoo;
import com.beldafen.mobile.model.Dealers;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONObject;

/**
 * Registered as the controls listener on each adapter that shows data, so the call, chat and info
 * buttons of every card reach the three onXxxClick methods below.
 */
public class FragDealers extends Fragment implements AdapterListDealers.OnControlsClickListener {

    private static final String EXTRA_FROM_NOTIF = "key.EXTRA_FROM_NOTIF";
    private static final String EXTRA_URL = "key.EXTRA_URL";
    private View parentView;
    private RecyclerView recyclerView;
    private AdapterListDealers mAdapter;
    private FirebaseFirestore db;
    private LocationManager locationManager;
    /**
     * Device position from the last network fix; it stays null until both location permissions are
     * held and a cached fix exists, and while it is null the nearby filter keeps no dealer.
     */
    private LatLng current_location;

    private StorageReference mStorageRef;
    private FirebaseAuth mAuth;

    /**
     * List behind the screen: restored in onCreate, replaced by fetchData and onPostExecute,
     * sorted in place there, and saved under the key articles when it is not empty.
     */
    private ArrayList<Dealers> dealers;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is kept in parentView because initComponent, lockSearchBar and the task
        // all look their views up from it.
        View view = inflater.inflate(R.layout.fragment_chery, container, false);
        parentView = view;
        db = FirebaseFirestore.getInstance();

        mAuth = FirebaseAuth.getInstance();
        mStorageRef = FirebaseStorage.getInstance().getReference();

        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        // Both fine and coarse permission must be held before the last known location is read;
        // only the network provider's cached fix is used, so no new location request is made and
        // the result can be null or old.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location != null) {
                current_location = new LatLng(location.getLatitude(), location.getLongitude());
            }
        } else {
            // Request code 1337 is matched in onRequestPermissionsResult; the answer arrives after
            // initComponent has started the first load, which does not use the location, so a
            // grant only helps later nearby searches.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1337);

        }

        initComponent();
        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The grant state is read with checkSelfPermission rather than from grantResults, so the
        // outcome is the same whether this prompt or an earlier one granted the permissions.
        if (requestCode == 1337) {

            String permission1 = Manifest.permission.ACCESS_FINE_LOCATION;


            String permission2 = Manifest.permission.ACCESS_COARSE_LOCATION;


            // A denial of either permission is accepted and not asked again, and nearby search
            // then has no location.
            if (ActivityCompat.checkSelfPermission(getContext(), permission1) != PackageManager.PERMISSION_DENIED && ActivityCompat.checkSelfPermission(getContext(), permission2) != PackageManager.PERMISSION_DENIED) {


                Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (location != null) {
                    current_location = new LatLng(location.getLatitude(), location.getLongitude());
                }

            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores a list saved by onSaveInstanceState so initComponent can show it without a
        // server round trip; on a fresh start dealers stays null.
        if (savedInstanceState != null) {
            dealers = savedInstanceState.getParcelableArrayList("articles");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // A null or empty list is not saved, so after recreation initComponent finds nothing and
        // fetches again.
        if (dealers != null && dealers.size() > 0) {
            outState.putParcelableArrayList("articles", dealers);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Wires the search controls and then either shows the restored list or starts the first
     * unfiltered load.
     */
    private void initComponent() {
        recyclerView = (RecyclerView) parentView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(parentView.getContext()));
        recyclerView.setHasFixedSize(true);

        ImageButton search = parentView.findViewById(R.id.dealers_btn_search);
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text is trimmed here and again in doInBackground; an empty box gives the
                // unfiltered search, and this button always leaves nearby mode off.
                String filter = ((EditText) parentView.findViewById(R.id.dealers_txt_search)).getText().toString().trim();
                fetchData(filter, false);
            }
        });

        Button nearby = parentView.findViewById(R.id.dealers_btn_nearby);
        nearby.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nearby mode fetches every flagged dealer and filters by distance afterwards, so
                // any text typed in the box is ignored.
                fetchData("", true);
            }
        });


        // Restored-list path: no task runs, so the status panel is hidden here by hand and the
        // same listeners as after a fetch are attached, except that an item tap opens details
        // without checking location permission.
        if (dealers != null && dealers.size() > 0) {
            ((RecyclerView) parentView.findViewById(R.id.recyclerView)).setVisibility(View.VISIBLE);
            ((LinearLayout) parentView.findViewById(R.id.error_home)).setVisibility(View.GONE);
            //set data and list adapter
            mAdapter = new AdapterListDealers(parentView.getContext(), dealers, R.layout.item_card_dealers);
            recyclerView.setAdapter(mAdapter);
            mAdapter.setOnControlsClickListener(this);

            // on item list clicked
            mAdapter.setOnItemClickListener(new AdapterListDealers.OnItemClickListener() {
                @Override
                public void onItemClick(View view, Dealers dealer, int pos) {
                    Intent i = new Intent(getActivity(), DealerDetails.class);
                    i.putExtra("data", dealer);
                    startActivity(i);
                }
            });

        } else {

            dealers = new ArrayList();
            // First load: all flagged dealers, with neither a name filter nor the distance filter.
            fetchData("", false);

        }
    }

    /**
     * true disables the search button, the nearby button and the text box so no second task can be
     * started from them while one runs; onPostExecute passes false on every outcome.
     */
    private void lockSearchBar(boolean status) {
        ((ImageButton) parentView.findViewById(R.id.dealers_btn_search)).setEnabled(!status);
        ((Button) parentView.findViewById(R.id.dealers_btn_nearby)).setEnabled(!status);
        ((EditText) parentView.findViewById(R.id.dealers_txt_search)).setEnabled(!status);
    }

    private void fetchData(String filter, boolean nearby) {
        lockSearchBar(true);

        // The old list is detached and dealers reset before the task starts, so stale results are
        // not shown; the task fills a list of its own and hands it over in onPostExecute.
        mAdapter = new AdapterListDealers(parentView.getContext(), new ArrayList(), R.layout.item_card_dealers);

        recyclerView.setAdapter(mAdapter);

        dealers = new ArrayList();

        // A new task is built on each call, because an AsyncTask instance can be executed only
        // once.
        new AsyncFetchDealers(filter, nearby).execute();
    }


    @Override
    public void onCallClick(String mobile_number) {
        // ACTION_DIAL only puts the number into the dialer; the user still places the call, so no
        // call permission is needed.
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mobile_number)));
    }

    @Override
    public void onChatClick(String mobile_number) {
        // An sms URI built with fromParts opens a messaging app addressed to the number, with no
        // message text filled in.
        Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", mobile_number, null));

        startActivity(smsIntent);
    }

    @Override
    public void onInfoClick(Dealers d) {
        // The dealer goes under the key data, the same key both item click handlers use, so every
        // path hands it to DealerDetails the same way.
        Intent i = new Intent(getActivity(), DealerDetails.class);
        i.putExtra("data", d);
        startActivity(i);
    }

    /**
     * doInBackground runs off the UI thread and only fills fetched, which onPostExecute hands to
     * dealers; all view changes happen in onPreExecute and onPostExecute on the UI thread.
     */
    private class AsyncFetchDealers extends AsyncTask<Object, Object, Object> {
        private String filter = "";
        private boolean nearBy = false;
        /**
         * Filled only by doInBackground and handed to dealers in onPostExecute, so the screen
         * never holds a half-filled list.
         */
        private ArrayList<Dealers> fetched = new ArrayList();

        public AsyncFetchDealers(String filter_txt, boolean nearby) {
            filter = filter_txt;
            nearBy = nearby;
        }

        /**
         * Swaps the list for the status panel while the request runs.
         */
        @Override
        protected void onPreExecute() {
            ((RecyclerView) parentView.findViewById(R.id.recyclerView)).setVisibility(View.GONE);
            ((LinearLayout) parentView.findViewById(R.id.error_home)).setVisibility(View.VISIBLE);
            ((TextView) parentView.findViewById(R.id.error_home_message1)).setText("Updating Dealers");
            ((TextView) parentView.findViewById(R.id.error_home_message2)).setText("Please Wait...");

        }

        @Override
        protected void onPostExecute(Object s) {

            // Unlocking comes first so the controls work again whether the load succeeded, found
            // nothing or failed.
            lockSearchBar(false);
            dealers = fetched;

            // s is the Boolean from doInBackground: true once the helper reported ready and the
            // loop over records finished, even when no record matched, and false when the helper
            // was not ready.
            if (s.equals(true)) {
                if (dealers.size() > 0) {
                    ((RecyclerView) parentView.findViewById(R.id.recyclerView)).setVisibility(View.VISIBLE);
                    ((LinearLayout) parentView.findViewById(R.id.error_home)).setVisibility(View.GONE);

                    // The 100 km filter runs after the size check above; when it leaves no dealer,
                    // the "No Dealership Found" panel is shown again.
                    if (nearBy) {
                        ArrayList<Dealers> nearby_dealers = new ArrayList();
                        for (Dealers d : dealers) {
                            try {
                                String lat1 = "";
                                String lon1 = "";

                                // If current_location is still null, this throws and the catch
                                // below skips the dealer, so without a location fix no dealer
                                // passes the nearby filter and the panel below says so.
                                System.err.println(current_location.latitude);
                                System.err.println(d.coordinates);

                                // coordinates holds latitude then longitude joined by a comma, so
                                // 14.55,121.02 gives lat1 14.55 and lon1 121.02; a value with no
                                // comma or a part that is not a number throws and that dealer is
                                // skipped.
                                lat1 = d.coordinates.split(",")[0];
                                lon1 = d.coordinates.split(",")[1];

                                LatLng dealer = new LatLng(Double.valueOf(lat1), Double.valueOf(lon1));

                                //convert to distance
                                float[] dist = new float[3];
                                // distanceBetween writes the distance in metres into dist[0];
                                // 100,400 m divides to 100.4 and rounds to 100, so it is kept,
                                // while 100,600 m rounds to 101 and is dropped.
                                Location.distanceBetween(current_location.latitude, current_location.longitude, dealer.latitude, dealer.longitude, dist);
                                int distance = Math.round(dist[0] / 1000); //km

                                if (distance <= 100) {
                                    nearby_dealers.add(d);
                                }


                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        System.err.println(nearby_dealers.size());

                        dealers = nearby_dealers;
                        if (dealers.isEmpty()) {
                            ((RecyclerView) parentView.findViewById(R.id.recyclerView)).setVisibility(View.GONE);
                            ((LinearLayout) parentView.findViewById(R.id.error_home)).setVisibility(View.VISIBLE);
                            ((TextView) parentView.findViewById(R.id.error_home_message1)).setText("No Dealership Found");
                            ((ProgressBar) parentView.findViewById(R.id.error_home_progress)).setVisibility(View.GONE);
                            ((TextView) parentView.findViewById(R.id.error_home_message2)).setText(current_location == null ? "Your Location is Unknown" : "");
                        }
                    }

                    //Sort by name
                    Collections.sort(dealers, new Comparator<Dealers>() {
                        @Override
                        public int compare(Dealers dealer1, Dealers dealer2) {
                            try {
                                // Names are compared after the word in the replace call is removed
                                // and the ends trimmed, so that word as a prefix does not decide
                                // the order; String.compareTo is case-sensitive, so capitals sort
                                // before lower case.
                                return (dealer1.name.replace("Chery", "").trim()).compareTo(dealer2.name.replace("Chery", "").trim());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // A comparison that throws counts the two dealers as equal, so they
                            // keep no set order between them.
                            return 0;
                        }
                    });

                    // A new adapter is built over the final filtered and sorted list rather than
                    // updating the empty one from fetchData.
                    mAdapter = new AdapterListDealers(parentView.getContext(), dealers, R.layout.item_card_dealers);

                    mAdapter.setOnItemClickListener(new AdapterListDealers.OnItemClickListener() {
                        @Override
                        public void onItemClick(View view, Dealers dealer, int pos) {

                            // Unlike the restored-list path and onInfoClick, a tap here needs both
                            // location permissions; without them it only asks again and does not
                            // open details, so the user must tap once more after granting.
                            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                                Intent i = new Intent(getActivity(), DealerDetails.class);
                                i.putExtra("data", dealer);
                                startActivity(i);

                            } else {
                                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1337);
                            }
                        }
                    });

                    //set data and list adapter
                    recyclerView.setAdapter(mAdapter);

                    mAdapter.setOnControlsClickListener(FragDealers.this);


                } else {
                    ((RecyclerView) parentView.findViewById(R.id.recyclerView)).setVisibility(View.GONE);
                    ((LinearLayout) parentView.findViewById(R.id.error_home)).setVisibility(View.VISIBLE);
                    ((TextView) parentView.findViewById(R.id.error_home_message1)).setText("No Dealership Found");
                    ((ProgressBar) parentView.findViewById(R.id.error_home_progress)).setVisibility(View.GONE);
                    ((TextView) parentView.findViewById(R.id.error_home_message2)).setText("");
                }


            } else {

                ((RecyclerView) parentView.findViewById(R.id.recyclerView)).setVisibility(View.GONE);
                ((LinearLayout) parentView.findViewById(R.id.error_home)).setVisibility(View.VISIBLE);
                ((TextView) parentView.findViewById(R.id.error_home_message1)).setText("Unable to Load Dealers");
                ((ProgressBar) parentView.findViewById(R.id.error_home_progress)).setVisibility(View.GONE);
                ((TextView) parentView.findViewById(R.id.error_home_message2)).setText("Please Try Again Later");

                // The failure panel stays up and an empty adapter is attached, so no earlier
                // results remain behind it.
                mAdapter = new AdapterListDealers(parentView.getContext(), new ArrayList(), R.layout.item_card_dealers);

                recyclerView.setAdapter(mAdapter);
            }

        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean success = false;

            // The static Odoo.ready flag, checked after construction, decides whether any query
            // runs; when it is false the task returns false and onPostExecute shows the failure
            // panel.
            Odoo odoo = new Odoo(Odoo.url);

            // check odoo class ready
            if (Odoo.ready) {

                // criteria holds one domain list whose conditions must all match: the dealer flag
                // must be true and, when a filter is given, dealer_name must match it through
                // ilike, which ignores case.
                ArrayList criteria = new ArrayList();

                if (filter.trim().length() > 0) {

                    criteria.add(Arrays.asList(Arrays.asList("chery_dealer", "=", true),
                            Arrays.asList("dealer_name", "ilike", filter.trim())));
                } else {
                    criteria.add(Arrays.asList(Arrays.asList("chery_dealer", "=", true)));
                }
                // field to get
                ArrayList fields = new ArrayList();
                // Only these columns are requested, and each field read by name below must be
                // among them or getString throws for that record.
                fields.add("id");
                fields.add("dealer_name");
                fields.add("contact_address");
                fields.add("mobile");
                fields.add("image");

                fields.add("phone");
                fields.add("street");
                fields.add("street2");
                fields.add("city");
                fields.add("partner_longitude");
                fields.add("partner_latitude");
                fields.add("home_service");


                // read data
                Object[] objects = odoo.fetch("res.partner", "search_read", criteria, fields, 0, 0);

                for (Object obj : objects) {
                    try {
                        // Each record is turned into a JSON string by Gson and parsed back into a
                        // JSONObject so its fields can be read by name.
                        Gson gson = new Gson();
                        JSONObject object = new JSONObject(gson.toJson(obj));
                        Dealers dealer = new Dealers();
                        dealer.name = object.getString("dealer_name");
                        dealer.contact = object.getString("mobile");
                        dealer.phone = object.getString("phone");

                        // The address is street and city joined by one space.
                        dealer.address = object.getString("street") + " " + object.getString("city");

                        dealer.coordinates = object.getString("partner_latitude") + "," + object.getString("partner_longitude");
                        // home_service must be a JSON boolean, otherwise the record is skipped.
                        dealer.home_service = (object.getBoolean("home_service") ? "YES" : "NO");

                        try {
                            // If id cannot be read as an int, dealer_id is left unset and the
                            // fallback picture is used instead; either way the record is still
                            // added.
                            dealer.dealer_id = object.getInt("id");

                            dealer.image = getActivity().getResources().getDrawable(R.drawable.world_map);
                        } catch (Exception e) {
                            e.printStackTrace();

                            dealer.image = getActivity().getResources().getDrawable(R.drawable.image_12);
                        }

                        fetched.add(dealer);
                    } catch (Exception e) {
                        // a bad record is skipped; the later ones are still read
                        e.printStackTrace();
                    }
                }
                // Set once the loop ends, however many records were returned or skipped.
                success = true;

            }

            // Autoboxed to Boolean, which onPostExecute compares with true.
            return success;
        }
    }


}
