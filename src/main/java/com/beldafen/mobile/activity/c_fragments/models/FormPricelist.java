/*
 * Shows a list of priced vehicle models fetched in the background from product templates. A status
 * panel replaces the list while loading, when nothing is found, and on failure. Each record
 * becomes a Pricelist holding a model group taken from its sale description, the description
 * itself and two prices. Tapping an entry whose group matches one of the known labels opens the
 * matching web page in ActivityWebView, with the address passed under EXTRA_URL.
 */
package com.beldafen.mobile.activity.c_fragments.models;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.beldafen.mobile.R;
import com.beldafen.mobile.activity.c_main.ActivityWebView;
import com.beldafen.mobile.adapters.AdapterListPricelist;
import com.beldafen.mobile.helper.Odoo;
import com.beldafen.mobile.model.Pricelist;
import com.beldafen.mobile.utils.Tools;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class FormPricelist extends AppCompatActivity {
    private RecyclerView recyclerView;
    private AdapterListPricelist mAdapter;
    private View parentView;
    /**
     * A new list is created at the start of each fetch and filled on the worker thread.
     * onPostExecute reads it after the fetch completes.
     */
    private ArrayList<Pricelist> prices;
    /**
     * Key under which the page address is put into the intent for ActivityWebView.
     */
    private static final String EXTRA_URL = "key.EXTRA_URL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pricelist);

        parentView = findViewById(android.R.id.content);

        initToolbar();
        initComponent();
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_menu);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Pricelist");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Tools.setSystemBarColor(this);
    }

    private void initComponent() {
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Fixed size tells RecyclerView that content changes do not alter its own dimensions, so
        // it can skip relayout.
        recyclerView.setHasFixedSize(true);

        new AsyncFetchPricelist().execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else {
            Toast.makeText(getApplicationContext(), item.getTitle(),
                    Toast.LENGTH_SHORT).show();
        }
        return super.onOptionsItemSelected(item);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    private class AsyncFetchPricelist extends AsyncTask<Object, Object, Object> {

        /**
         * Hides the list and shows the status panel with a loading message. The panel's progress
         * bar is left visible here and hidden only by the empty and failure outcomes.
         */
        @Override
        protected void onPreExecute() {
            ((RecyclerView)parentView.findViewById(R.id.recyclerView)).setVisibility(View.GONE);
            ((LinearLayout)parentView.findViewById(R.id.error_pricelist)).setVisibility(View.VISIBLE);
            ((TextView)parentView.findViewById(R.id.error_pricelist_message1)).setText("Updating Pricelist");
            ((TextView)parentView.findViewById(R.id.error_pricelist_message2)).setText("Please Wait...");
        }

        @Override
        protected void onPostExecute(Object result) {
            // The task returns true even when no records come back, so an empty pricelist is
            // detected by size rather than by the result flag.
            if(result.equals(true)) {
                if(prices.size() > 0) {
                    ((RecyclerView) parentView.findViewById(R.id.recyclerView)).setVisibility(View.VISIBLE);
                    ((LinearLayout) parentView.findViewById(R.id.error_pricelist)).setVisibility(View.GONE);

                    // A new adapter is built for each load, and the click listener is attached to
                    // that adapter.
                    mAdapter = new AdapterListPricelist(parentView.getContext(), prices, R.layout.item_pricelist_entry);
                    recyclerView.setAdapter(mAdapter);

                    mAdapter.setOnItemClickListener(new AdapterListPricelist.OnItemClickListener() {
                        @Override
                        public void onItemClick(View view, Pricelist obj, int position) {
                            // Entries without a known model group have no page to open
                            if (obj.group == null) {
                                return;
                            }
                            // The group is upper-cased before matching, so the match does not
                            // depend on the capitalisation set in doInBackground. A group that
                            // matches no case opens nothing.
                            Intent intent = new Intent(FormPricelist.this, ActivityWebView.class);
                            switch(obj.group.toUpperCase()) {
                                case "TIGGO 8":
                                    intent.putExtra(FormPricelist.EXTRA_URL, "https://www.vehicles.example/vehicles/tiggo8");
                                    startActivity(intent);
                                    break;
                                case "TIGGO 7":
                                    intent.putExtra(FormPricelist.EXTRA_URL, "https://www.vehicles.example/vehicles/tiggo7");
                                    startActivity(intent);
                                    break;
                                case "TIGGO 5X":
                                    intent.putExtra(FormPricelist.EXTRA_URL, "https://www.vehicles.example/vehicles/tiggo5x");
                                    startActivity(intent);
                                    break;
                                case "TIGGO 2":
                                    intent.putExtra(FormPricelist.EXTRA_URL, "https://www.vehicles.example/vehicles/tiggo2");
                                    startActivity(intent);
                                    break;
                            }
                        }
                    });
                } else {
                    ((RecyclerView) parentView.findViewById(R.id.recyclerView)).setVisibility(View.GONE);
                    ((LinearLayout) parentView.findViewById(R.id.error_pricelist)).setVisibility(View.VISIBLE);
                    ((TextView)parentView.findViewById(R.id.error_pricelist_message1)).setText("No Pricelist Found");
                    ((TextView)parentView.findViewById(R.id.error_pricelist_message2)).setText("");
                    ((ProgressBar)parentView.findViewById(R.id.error_pricelist_progress)).setVisibility(View.GONE);
                }
            } else {
                ((RecyclerView)parentView.findViewById(R.id.recyclerView)).setVisibility(View.GONE);
                ((LinearLayout)parentView.findViewById(R.id.error_pricelist)).setVisibility(View.VISIBLE);
                ((TextView)parentView.findViewById(R.id.error_pricelist_message1)).setText("Unable to Load Pricelist");
                ((ProgressBar)parentView.findViewById(R.id.error_pricelist_progress)).setVisibility(View.GONE);
                ((TextView)parentView.findViewById(R.id.error_pricelist_message2)).setText("Please Try Again Later");

                // The failure path still installs an empty adapter, so the list has an adapter
                // even when nothing loaded.
                mAdapter = new AdapterListPricelist(parentView.getContext(), new ArrayList<Pricelist>(), R.layout.item_pricelist_entry);
                recyclerView.setAdapter(mAdapter);
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // The result starts true: only a connection that is not ready marks the load as
            // failed. Bad records are skipped one by one instead of failing the whole load.
            boolean success = true;
            Odoo odoo = new Odoo(Odoo.url);
            // A fresh list on every run means a reload never appends to entries from a previous
            // fetch.
            prices = new ArrayList<>();

            if(Odoo.ready) {
                List params = new ArrayList();

                params.add(
                        Arrays.<Object>asList(
                                Arrays.asList
                                        ("name", "ilike", "tiggo"),
                                Arrays.asList
                                        ("tracking", "ilike", "serial")
                        )
                );

                List fields = new ArrayList();

                fields.add("id");
                fields.add("name");
                fields.add("cheryapp_srp");
                fields.add("cheryapp_dp");
                fields.add("description_sale");

                // The filters and fetch call are the same as the inquire form's model loader, with
                // the two price fields added.
                Object result[] = odoo.fetch("product.template", "search_read", params, fields, 0, 0);

                // Process List
                for (Object d : result) {
                    try {
                        Gson gson = new Gson();
                        JSONObject jsonObj = new JSONObject(gson.toJson(d));

                        Pricelist pr = new Pricelist();

                        // The checks run in this order on the upper-cased description, and the
                        // first label it contains wins. A description that contains none of the
                        // labels leaves group unassigned, and the click handler then opens
                        // nothing.
                        if (jsonObj.getString("description_sale").trim().toUpperCase().contains("TIGGO 8")) {
                            pr.group = "Tiggo 8";
                        } else if (jsonObj.getString("description_sale").trim().toUpperCase().contains("TIGGO 7")) {
                            pr.group = "Tiggo 7";
                        } else if (jsonObj.getString("description_sale").trim().toUpperCase().contains("TIGGO 5X")) {
                            pr.group = "Tiggo 5X";
                        } else if (jsonObj.getString("description_sale").trim().toUpperCase().contains("TIGGO 2")) {
                            pr.group = "Tiggo 2";
                        }

                        pr.details = jsonObj.getString("description_sale");
                        // getDouble throws if the price is missing or not numeric. That entry is
                        // skipped; the later ones are still listed.
                        pr.price = jsonObj.getDouble("cheryapp_srp");
                        pr.dp = jsonObj.getDouble("cheryapp_dp");

                        // The entry is added only after both prices parse, so a listed entry
                        // always carries both values.
                        prices.add(pr);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } else {
                success = false;
            }

            return success;
        }
    }
}
