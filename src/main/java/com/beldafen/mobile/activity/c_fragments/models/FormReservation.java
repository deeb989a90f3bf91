/*
 * Collects a vehicle reservation request and sends it to the server through the Odoo helper. On
 * creation it disables submit and starts three background loads for models, dealers and banks.
 * Each load fills a shared map from record id to label, then a spinner, and falls back to local
 * lists when the load fails. Picking a model or a dealer starts a further load of colors or
 * agents, whose map replaces the shared one. Submit checks the fields required by the payment type
 * and asks for confirmation; the send task then turns the chosen labels back into ids through the
 * shared maps, inserts one record and shows a result dialog that closes the activity.
 */
package com.beldafen.mobile.activity.c_fragments.models;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;

import com.beldafen.mobile.R;
import com.beldafen.mobile.helper.DlgMessage;
import com.beldafen.mobile.helper.Odoo;
import com.beldafen.mobile.utils.Tools;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class FormReservation extends AppCompatActivity {

    /**
     * Spinners hold only labels, never ids; the id behind a chosen label is found again later by
     * searching the matching odoo_ map for that label.
     */
    private AppCompatSpinner res_models;
    private AppCompatSpinner res_colors;
    private AppCompatSpinner res_dealers;
    private AppCompatSpinner res_agents;
    private AppCompatSpinner res_pay_type;
    private AppCompatSpinner res_income_source;
    private AppCompatSpinner res_banks;
    
    private EditText res_bank_reference;
    private EditText res_id;
    private EditText res_income_monthly;

    private LinearLayout res_lyt_financing;
    private Button res_submit;

    /**
     * Each map goes from record id, kept as a string, to the label shown in its spinner. Lookups
     * by label overwrite on every match, so if two records share a label, the one iterated last
     * wins, and HashMap iteration order is not defined.
     */
    private HashMap<String, String> odoo_models = new HashMap<>();
    private HashMap<String, String> odoo_dealers = new HashMap<>();
    private HashMap<String, String> odoo_colors = new HashMap<>();
    private HashMap<String, String> odoo_agents = new HashMap<>();
    private HashMap<String, String> odoo_banks = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_reservation);

        res_models = (AppCompatSpinner) findViewById(R.id.res_model);
        res_colors = (AppCompatSpinner) findViewById(R.id.res_color);
        res_dealers = (AppCompatSpinner) findViewById(R.id.res_dealer);
        res_agents = (AppCompatSpinner) findViewById(R.id.res_agent);
        res_banks = (AppCompatSpinner) findViewById(R.id.res_bank);
        res_income_source = (AppCompatSpinner) findViewById(R.id.res_income_source);
        res_pay_type = (AppCompatSpinner) findViewById(R.id.res_pay_type);
        
        res_bank_reference = (EditText) findViewById(R.id.res_bank_reference);
        res_income_monthly = (EditText) findViewById(R.id.res_income_monthly);
        res_id = (EditText) findViewById(R.id.res_id);
        
        res_lyt_financing = (LinearLayout) findViewById(R.id.res_lyt_financing);
        // The financing section stays hidden until the payment type spinner shows "Financing".
        res_lyt_financing.setVisibility(View.GONE);

        res_submit = (Button) findViewById(R.id.res_submit);
        // Submit stays disabled and gray until a load task sees that the models, dealers and banks
        // spinners all have a non-empty adapter.
        res_submit.setEnabled(false);
        res_submit.setBackgroundColor(Color.GRAY);

        initToolbar();
        initComponent();
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Reservation");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Tools.setSystemBarColor(this);
    }

    private void initComponent() {

        // The three tasks run in the background one after another, because execute() queues them
        // on the serial executor. Each onPostExecute runs the same enable check, so the one that
        // finishes last turns submit on.
        new AsyncModels().execute();
        new AsyncDealers().execute();
        new AsyncBanks().execute();

        Spinner paymentSpinner = (Spinner) findViewById(R.id.res_pay_type);
        paymentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The check compares the displayed text, so it matches only the exact,
                // case-sensitive label "Financing"; every other choice hides the section again.
                if(((Spinner) findViewById(R.id.res_pay_type)).getSelectedItem().toString().equals("Financing")) {
                    ((LinearLayout) findViewById(R.id.res_lyt_financing)).setVisibility(View.VISIBLE);
                }else{
                    ((LinearLayout) findViewById(R.id.res_lyt_financing)).setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        
        findViewById(R.id.res_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new entry is built on each click and captured by the confirm dialog, so a
                // later click never changes a request that was already confirmed.
                final ReservationEntry res_entry = new ReservationEntry();
                if(res_pay_type.getSelectedItem().toString().equals("Financing")) {
                    
                    // The empty-string checks catch the dealer fallback, which is a single ""
                    // item: when dealers fail to load, submit is still enabled, but pressing it
                    // stops here with the snackbar.
                    if (TextUtils.isEmpty(res_models.getSelectedItem().toString()) ||
                        TextUtils.isEmpty(res_colors.getSelectedItem().toString()) ||
                        TextUtils.isEmpty(res_dealers.getSelectedItem().toString()) ||
                        TextUtils.isEmpty(res_agents.getSelectedItem().toString()) || 
                        TextUtils.isEmpty(res_banks.getSelectedItem().toString()) ||
                        TextUtils.isEmpty(res_income_source.getSelectedItem().toString()) ||
                        TextUtils.isEmpty(res_bank_reference.getText().toString()) ||
                        TextUtils.isEmpty(res_income_monthly.getText().toString()) ||
                        TextUtils.isEmpty(res_id.getText().toString())) {
                        Snackbar.make(res_models, "Please complete the request details", Snackbar.LENGTH_SHORT).show();
                        return;
                    }
                   
                    res_entry.model = res_models.getSelectedItem().toString();
                    res_entry.color = res_colors.getSelectedItem().toString();
                    res_entry.dealer = res_dealers.getSelectedItem().toString();
                    res_entry.agent = res_agents.getSelectedItem().toString();
                    res_entry.bank = res_banks.getSelectedItem().toString();
                    res_entry.income_source = res_income_source.getSelectedItem().toString();
                    res_entry.pay_type = res_pay_type.getSelectedItem().toString();
                    res_entry.bank_reference = res_bank_reference.getText().toString();
                    // The text must parse as a double; for example, "25000" gives 25000.0.
                    // Anything Double.valueOf rejects, such as "85,000", stops the request here.
                    try {
                        res_entry.income_monthly = Double.valueOf(res_income_monthly.getText().toString());
                    } catch (NumberFormatException e) {
                        Snackbar.make(res_models, "Please enter a valid monthly income", Snackbar.LENGTH_SHORT).show();
                        return;
                    }
                    res_entry.id = res_id.getText().toString();
                    
                }else{
                    // Without financing, only model, color, dealer and pay type are required. The
                    // agent is copied without a check, and bank, income source, reference and id
                    // keep their entry defaults, "" and 0.
                    if (TextUtils.isEmpty(res_models.getSelectedItem().toString()) ||
                            TextUtils.isEmpty(res_colors.getSelectedItem().toString()) ||
                            TextUtils.isEmpty(res_dealers.getSelectedItem().toString()) ||
                            TextUtils.isEmpty(res_pay_type.getSelectedItem().toString())) {
                        Snackbar.make(res_models, "Please complete the request details", Snackbar.LENGTH_SHORT).show();
                        return;
                    }

                    res_entry.model = res_models.getSelectedItem().toString();
                    res_entry.color = res_colors.getSelectedItem().toString();
                    res_entry.dealer = res_dealers.getSelectedItem().toString();
                    res_entry.agent = res_agents.getSelectedItem().toString();
                    res_entry.pay_type = res_pay_type.getSelectedItem().toString();
                }
               
                // Nothing is sent until "Yes" is pressed. "No" only lets the dialog close, and the
                // entry is dropped.
                new AlertDialog.Builder(FormReservation.this)
                        .setMessage("Reservation Request will be sent together with your personal information. Proceed?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int o) {
                                new AsyncSendRequest(res_entry).execute();
                            }
                        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }).create().show();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Closes the form directly instead of using the default back handling.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the form. Any other item only shows a toast with its
        // title, and both cases still go on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else {
            Toast.makeText(getApplicationContext(), item.getTitle(), Toast.LENGTH_SHORT).show();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating a menu, so the toolbar shows no extra items.
        return true;
    }

    /**
     * Holds the labels exactly as the spinners show them, not server ids; AsyncSendRequest
     * translates them. The defaults are what gets sent for fields the cash path leaves unfilled.
     */
    public class ReservationEntry {
        public String model = "";
        public String color = "";
        public String dealer = "";
        public String agent = "";
        public String bank = "";
        public String income_source = "";
        public String pay_type = "";
        public String bank_reference = "";
        public double income_monthly = 0;
        public String id = "";
    }

    /**
     * Loads the active agents of one dealer into a map of its own and swaps that map into
     * odoo_agents on the UI thread, then refills the agent spinner.
     */
    private class AsyncAgents extends AsyncTask<Object, Object, Object> {

        /**
         * The dealer id comes from a key of odoo_dealers parsed with Integer.valueOf, so a key
         * like "12" becomes 12.
         */
        int dealer_id = 0;
        HashMap<String, String> agents = new HashMap<>();

        public AsyncAgents(int dealer_id) {
            this.dealer_id = dealer_id;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Handed over on the UI thread, so agents of the previously selected dealer do not
            // linger. The send task later reads this same map to find se_id.
            odoo_agents = agents;

            // result is the Boolean returned by doInBackground; equals(true) boxes true and
            // compares values.
            if (result.equals(true)) {

                // Entries are sorted by label with String.compareTo, which compares character
                // codes: "Zed" comes before "alpha" because 'Z' (90) is lower than 'a' (97). The
                // LinkedHashMap keeps that order, and only the labels reach the adapter, so a
                // spinner position carries no id.
                List<Map.Entry<String, String>> list = new LinkedList<Map.Entry<String, String>>(odoo_agents.entrySet());
                Collections.sort(list, new Comparator<Map.Entry<String, String>>() {
                    public int compare(Map.Entry<String, String> o1, Map.Entry<String, String> o2) {
                        return o1.getValue().compareTo(o2.getValue());
                    }
                });

                Map<String, String> sortedmap = new LinkedHashMap<String, String>();
                for (Map.Entry<String, String> entry : list) {
                    sortedmap.put(entry.getKey(), entry.getValue());
                }

                ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getApplicationContext(),
                        R.layout.spinner_items, sortedmap.values().toArray(new String[sortedmap.size()]));
                res_agents.setAdapter(adapter);

            }else {
                // The fallback labels come from a resource array. se_id is only sent later when
                // the chosen label matches an entry in odoo_agents.
                String[] items = getResources().getStringArray(R.array.res_agents);
                ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
                        getApplicationContext(), R.layout.spinner_items, items);
                res_agents.setAdapter(adapter);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {

            Odoo odoo;
            boolean result = false;
            // A new helper is built on every run. The fetch runs only when the static ready flag
            // is set after that; otherwise result stays false and the fallback list is shown.
            odoo = new Odoo(Odoo.url);

            if (Odoo.ready) {

                List<List<?>> domain = new ArrayList<List<?>>();
                // Both conditions sit in one inner list, so only records that are active and
                // belong to this dealer are asked for.
                domain.add(Arrays.asList(Arrays.asList("active", "=", true), Arrays.asList("dealer_id", "=", dealer_id)));

                List<String> fields = new ArrayList<String>();
                fields.add("id");
                fields.add("name");

                Object[] records = odoo.fetch("cheryapp.se","search_read", domain, fields, 0, 0);

                // With zero records the loop never sets result, so an empty answer also falls back
                // to the resource list.
                for (Object o : records) {

                    try {
                        // Each record is written to JSON with Gson and parsed back as a
                        // JSONObject, so the id and name can be read as plain values and stored
                        // through toString(), for example id 12 becomes the key "12".
                        Gson gson = new Gson();
                        final String json = gson.toJson(o);
                        JSONObject jso = new JSONObject(json);
                        // Entries put before a failing record stay in the map, so after a failure
                        // odoo_agents can still hold part of the list while the spinner shows the
                        // fallback labels.
                        agents.put(jso.get("id").toString(), jso.get("name").toString());

                        result = true;

                    } catch (Exception e) {
                        e.printStackTrace();
                        // a record that fails to parse makes the whole fetch count as failed
                        result = false;
                        break;
                    }
                }
            }

            return result;
        }
    }
    
    /**
     * Loads product templates into odoo_models, fills the model spinner, and wires model selection
     * to start a color load.
     */
    private class AsyncModels extends AsyncTask<Object, Object, Object> {

        @Override
        protected void onPostExecute(Object result) {

            if (result.equals(true)) {
                // Same ordering as the agent list: sorted by description with String.compareTo,
                // then only the labels go to the adapter.
                List<Map.Entry<String, String>> list = new LinkedList<Map.Entry<String, String>>(odoo_models.entrySet());
                Collections.sort(list, new Comparator<Map.Entry<String, String>>() {
                    public int compare(Map.Entry<String, String> o1, Map.Entry<String, String> o2) {
                        return o1.getValue().compareTo(o2.getValue());
                    }
                });

                Map<String, String> sortedmap = new LinkedHashMap<String, String>();
                for (Map.Entry<String, String> entry : list) {
                    sortedmap.put(entry.getKey(), entry.getValue());
                }

                ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getApplicationContext(),
                        R.layout.spinner_items, sortedmap.values().toArray(new String[sortedmap.size()]));
                res_models.setAdapter(adapter);

                // Enable check shared by the model, dealer and bank tasks. An adapter still null
                // means that load has not finished, and a count of 0 means it produced nothing to
                // pick.
                if (res_models.getAdapter() != null && res_dealers.getAdapter() != null &&
                        res_banks.getAdapter() != null) {

                    if(res_models.getAdapter().getCount() > 0 && res_dealers.getAdapter().getCount() > 0 &&
                            res_banks.getAdapter().getCount() > 0) {
                        res_submit.setEnabled(true);
                        res_submit.setBackgroundColor(Color.parseColor("#F44336"));
                    }
                }
                
            }else {
                // Four fixed labels are used when the load fails. None of them has an id in
                // odoo_models, so "model" is left out of the sent record.
                String[] items = {"Tiggo 8", "Tiggo 7", "Tiggo 5X", "Tiggo 2"};
                ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
                        getApplicationContext(), R.layout.spinner_items, items);
                res_models.setAdapter(adapter);
                // No color fetch starts for these labels, so the colors get their fallback list here.
                res_colors.setAdapter(new ArrayAdapter<CharSequence>(getApplicationContext(),
                        R.layout.spinner_items, getResources().getStringArray(R.array.tiggo_colors)));

                if (res_models.getAdapter() != null && res_dealers.getAdapter() != null &&
                        res_banks.getAdapter() != null) {

                    if(res_models.getAdapter().getCount() > 0 && res_dealers.getAdapter().getCount() > 0 &&
                            res_banks.getAdapter().getCount() > 0) {
                        res_submit.setEnabled(true);
                        res_submit.setBackgroundColor(Color.parseColor("#F44336"));
                    }
                }
            }

            // Loads colors for the model shown first, before the user picks anything. After the
            // hardcoded fallback list, odoo_models holds no matching label, so no color fetch
            // starts and the color spinner keeps the fallback colors set above.
            for ( Map.Entry<String, String> model : odoo_models.entrySet()) {

                if (model.getValue().equals(res_models.getSelectedItem().toString())) {
                    new AsyncColors(Integer.valueOf(model.getKey())).execute();
                }
            }

            // Each new selection starts a new color load. Because the tasks are queued one after
            // another, the load started last is also the last to hand over its map and adapter.
            res_models.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    for ( Map.Entry<String, String> model : odoo_models.entrySet()) {

                        if (model.getValue().equals(res_models.getSelectedItem().toString())) {
                            new AsyncColors(Integer.valueOf(model.getKey())).execute();
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
        }

        @Override
        protected Object doInBackground(Object[] params) {

            Odoo odoo;
            boolean result = false;
            // Unlike the agent and color tasks, this writes straight into the shared odoo_models
            // from the background thread; the spinner reads it only in onPostExecute, after the
            // fetch is done.
            odoo = new Odoo(Odoo.url);

            if (Odoo.ready) {

                List<List<?>> domain = new ArrayList<List<?>>();
                // Asks for templates whose name contains a fixed word, and whose tracking contains
                // "serial", both matched without regard to case.
                domain.add(Arrays.asList(Arrays.asList("name", "ilike", "tiggo"), Arrays.asList("tracking","ilike", "serial")));

                List<String> fields = new ArrayList<String>();
                fields.add("id");
                fields.add("name");
                fields.add("description_sale");

                Object[] records = odoo.fetch("product.template","search_read", domain, fields, 0, 0);

                for (Object o : records) {

                    try {
                        Gson gson = new Gson();
                        final String json = gson.toJson(o);
                        JSONObject jso = new JSONObject(json);
                        // The spinner shows description_sale, not the name, so two templates with
                        // the same sale description cannot be told apart when the label is turned
                        // back into an id.
                        odoo_models.put(jso.get("id").toString(), jso.get("description_sale").toString());

                        result = true;

                    } catch (Exception e) {
                        e.printStackTrace();
                        result = false;
                        break;
                    }
                }
            }

            return result;
        }
    }
    
    /**
     * Loads the colors of one model into a map of its own. The map becomes odoo_colors on the UI
     * thread and fills the color spinner, with a resource list as fallback.
     */
    private class AsyncColors extends AsyncTask<Object, Object, Object> {

        int model_id = 0;
        HashMap<String, String> colors = new HashMap<>();

        public AsyncColors(int model_id) {
            this.model_id = model_id;
        }

        @Override
        protected void onPostExecute(Object result) {
            // A fresh map per model, handed over on the UI thread, drops the colors of the
            // previous model.
            odoo_colors = colors;

            if (result.equals(true)) {
                List<Map.Entry<String, String>> list = new LinkedList<Map.Entry<String, String>>(odoo_colors.entrySet());
                Collections.sort(list, new Comparator<Map.Entry<String, String>>() {
                    public int compare(Map.Entry<String, String> o1, Map.Entry<String, String> o2) {
                        return o1.getValue().compareTo(o2.getValue());
                    }
                });

                Map<String, String> sortedmap = new LinkedHashMap<String, String>();
                for (Map.Entry<String, String> entry : list) {
                    sortedmap.put(entry.getKey(), entry.getValue());
                }

                ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getApplicationContext(),
                        R.layout.spinner_items, sortedmap.values().toArray(new String[sortedmap.size()]));
                res_colors.setAdapter(adapter);
            }else {
                // With the fallback list, odoo_colors is the map from this run, possibly empty or
                // partial, so the send task may find no id and keep the plain color label.
                String[] items = getResources().getStringArray(R.array.tiggo_colors);
                ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
                        getApplicationContext(), R.layout.spinner_items, items);
                res_colors.setAdapter(adapter);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {

            Odoo odoo;
            boolean result = false;
            odoo = new Odoo(Odoo.url);

            if (Odoo.ready) {

                List<List<?>> domain = new ArrayList<List<?>>();
                // One condition: colors whose template id equals the model id parsed from the
                // odoo_models key.
                domain.add(Arrays.asList(Arrays.asList("product_tmpl_id", "=", model_id)));

                List<String> fields = new ArrayList<String>();
                fields.add("id");
                fields.add("name");

                Object[] records = odoo.fetch("cheryapp.product.colors","search_read", domain, fields, 0, 0);

                for (Object o : records) {

                    try {
                        Gson gson = new Gson();
                        final String json = gson.toJson(o);
                        JSONObject jso = new JSONObject(json);
                        colors.put(jso.get("id").toString(), jso.get("name").toString());

                        result = true;

                    } catch (Exception e) {
                        e.printStackTrace();
                        result = false;
                        break;
                    }
                }
            }

            return result;
        }
    }
    
    /**
     * Loads dealers into odoo_dealers, fills the dealer spinner, and starts the agent load for the
     * first dealer and for each later selection.
     */
    private class AsyncDealers extends AsyncTask<Object, Object, Object> {

        @Override
        protected void onPostExecute(Object result) {

            if (result.equals(true)) {

                List<Map.Entry<String, String>> list = new LinkedList<Map.Entry<String, String>>(odoo_dealers.entrySet());
                Collections.sort(list, new Comparator<Map.Entry<String, String>>() {
                    public int compare(Map.Entry<String, String> o1, Map.Entry<String, String> o2) {
                        return o1.getValue().compareTo(o2.getValue());
                    }
                });

                Map<String, String> sortedmap = new LinkedHashMap<String, String>();
                for (Map.Entry<String, String> entry : list) {
                    sortedmap.put(entry.getKey(), entry.getValue());
                }

                ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getApplicationContext(),
                        R.layout.spinner_items, sortedmap.values().toArray(new String[sortedmap.size()]));
                res_dealers.setAdapter(adapter);

                if (res_models.getAdapter() != null && res_dealers.getAdapter() != null &&
                        res_banks.getAdapter() != null) {

                    if(res_models.getAdapter().getCount() > 0 && res_dealers.getAdapter().getCount() > 0 &&
                            res_banks.getAdapter().getCount() > 0) {
                        res_submit.setEnabled(true);
                        res_submit.setBackgroundColor(Color.parseColor("#F44336"));
                    }
                }

            }else {
                // A single empty label keeps the adapter count at 1, so the enable check can still
                // pass. The empty-dealer test in the submit handler then stops the request.
                String[] items = {""};
                ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
                        getApplicationContext(), R.layout.spinner_items, items);
                res_dealers.setAdapter(adapter);

                if (res_models.getAdapter() != null && res_dealers.getAdapter() != null &&
                        res_banks.getAdapter() != null) {

                    if(res_models.getAdapter().getCount() > 0 && res_dealers.getAdapter().getCount() > 0 &&
                            res_banks.getAdapter().getCount() > 0) {
                        res_submit.setEnabled(true);
                        res_submit.setBackgroundColor(Color.parseColor("#F44336"));
                    }
                }
            }

            // Starts agents for the dealer shown first. If no entry matches the shown label, as
            // with the empty fallback, no agent load starts and the agent spinner keeps its
            // current adapter.
            for ( Map.Entry<String, String> dealer : odoo_dealers.entrySet()) {

                if (dealer.getValue().equals(res_dealers.getSelectedItem().toString())) {
                    new AsyncAgents(Integer.valueOf(dealer.getKey())).execute();
                }
            }

            // Every dealer change replaces odoo_agents through a new AsyncAgents, so se_id is
            // always looked up among the agents of the dealer last loaded.
            res_dealers.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    for ( Map.Entry<String, String> dealer : odoo_dealers.entrySet()) {

                        if (dealer.getValue().equals(res_dealers.getSelectedItem().toString())) {
                            new AsyncAgents(Integer.valueOf(dealer.getKey())).execute();
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
        }

        @Override
        protected Object doInBackground(Object[] params) {

            Odoo odoo;
            boolean result = false;
            odoo = new Odoo(Odoo.url);

            if (Odoo.ready) {

                List<List<?>> domain = new ArrayList<List<?>>();
                // Only partners flagged as dealers are asked for. The spinner shows dealer_name,
                // so a dealer without that field makes get() throw, and the fetch counts as
                // failed.
                domain.add(Arrays.asList(Arrays.asList("chery_dealer", "=", true)));

                List<String> fields = new ArrayList<String>();
                fields.add("id");
                fields.add("dealer_name");
                fields.add("home_service");

                Object[] records = odoo.fetch("res.partner","search_read", domain, fields, 0, 0);

                for (Object o : records) {

                    try {
                        Gson gson = new Gson();
                        final String json = gson.toJson(o);
                        JSONObject jso = new JSONObject(json);
                        odoo_dealers.put(jso.get("id").toString(), jso.get("dealer_name").toString());

                        result = true;

                    } catch (Exception e) {
                        e.printStackTrace();
                        result = false;
                        break;
                    }
                }
            }

            return result;
        }
    }
    
    /**
     * Loads active banks into odoo_banks and fills the bank spinner, with a resource list as
     * fallback. No further load depends on the choice.
     */
    private class AsyncBanks extends AsyncTask<Object, Object, Object> {

        @Override
        protected void onPostExecute(Object result) {

            if (result.equals(true)) {

                List<Map.Entry<String, String>> list = new LinkedList<Map.Entry<String, String>>(odoo_banks.entrySet());
                Collections.sort(list, new Comparator<Map.Entry<String, String>>() {
                    public int compare(Map.Entry<String, String> o1, Map.Entry<String, String> o2) {
                        return o1.getValue().compareTo(o2.getValue());
                    }
                });

                Map<String, String> sortedmap = new LinkedHashMap<String, String>();
                for (Map.Entry<String, String> entry : list) {
                    sortedmap.put(entry.getKey(), entry.getValue());
                }

                ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getApplicationContext(),
                        R.layout.spinner_items, sortedmap.values().toArray(new String[sortedmap.size()]));
                res_banks.setAdapter(adapter);

                if (res_models.getAdapter() != null && res_dealers.getAdapter() != null &&
                        res_banks.getAdapter() != null) {

                    if(res_models.getAdapter().getCount() > 0 && res_dealers.getAdapter().getCount() > 0 &&
                            res_banks.getAdapter().getCount() > 0) {
                        res_submit.setEnabled(true);
                        res_submit.setBackgroundColor(Color.parseColor("#F44336"));
                    }
                }

            }else {
                // The fallback bank labels have an id only when they match an entry in odoo_banks;
                // otherwise "bank" is left out of the sent record.
                String[] items = getResources().getStringArray(R.array.banks);
                ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
                        getApplicationContext(), R.layout.spinner_items, items);
                res_banks.setAdapter(adapter);

                if (res_models.getAdapter() != null && res_dealers.getAdapter() != null &&
                        res_banks.getAdapter() != null) {

                    if(res_models.getAdapter().getCount() > 0 && res_dealers.getAdapter().getCount() > 0 &&
                            res_banks.getAdapter().getCount() > 0) {
                        res_submit.setEnabled(true);
                        res_submit.setBackgroundColor(Color.parseColor("#F44336"));
                    }
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {

            Odoo odoo;
            boolean result = false;
            odoo = new Odoo(Odoo.url);

            if (Odoo.ready) {

                List<List<?>> domain = new ArrayList<List<?>>();
                domain.add(Arrays.asList(Arrays.asList("active", "=", true)));

                List<String> fields = new ArrayList<String>();
                fields.add("id");
                fields.add("name");

                Object[] records = odoo.fetch("cheryapp.banks","search_read", domain, fields, 0, 0);

                for (Object o : records) {

                    try {
                        Gson gson = new Gson();
                        final String json = gson.toJson(o);
                        JSONObject jso = new JSONObject(json);
                        odoo_banks.put(jso.get("id").toString(), jso.get("name").toString());

                        result = true;

                    } catch (Exception e) {
                        e.printStackTrace();
                        result = false;
                        break;
                    }
                }
            }

            return result;
        }
    }
    
    /**
     * Shows a blocking progress dialog, builds one record from the entry and the shared maps,
     * inserts it, then shows a result dialog.
     */
    private class AsyncSendRequest extends AsyncTask<Object, Object, Object> {

        /**
         * Progress dialog made in onPreExecute and dismissed in onPostExecute. The local success
         * and failure dialogs shadow this name.
         */
        AlertDialog dlg;
        ReservationEntry reservation_entry;

        public AsyncSendRequest(ReservationEntry reservation_entry) {
            this.reservation_entry = reservation_entry;
        }

        @Override
        protected void onPreExecute() {

            View view = LayoutInflater.from(FormReservation.this).inflate(R.layout.progress_dialog, null);
            // Not cancelable, so the form cannot be used while the insert runs.
            dlg = new AlertDialog.Builder(FormReservation.this)
                    .setMessage("Sending Reservation Request. Please wait...")
                    .setCancelable(false).setView(view).create();
            dlg.show();
        }

        @Override
        protected Object doInBackground(Object[] parameters) {

            Odoo odoo;
            boolean result = false;

            // Everything sits inside one try block, so any exception, from the helper or a lookup,
            // ends with result false and the failure dialog.
            try {
                odoo = new Odoo(Odoo.url);
                if (Odoo.ready) {

                    Map<String, Object> values = new HashMap<>();
                    
                    // Each label is turned back into its id by a full scan of its map. When
                    // nothing matches, that key is left out of the record entirely.
                    for (Map.Entry<String, String> entry : odoo_models.entrySet()) {
                        if (entry.getValue().equals(reservation_entry.model)) {
                            values.put("model", entry.getKey());
                        }
                    }
                    
                    // The label is put first so that something is sent even without a match. The
                    // color loop below replaces it with the id when one is found: with odoo_colors
                    // {"5":"Red"} and "Red" chosen, "color" becomes "5"; with no match it stays
                    // "Red".
                    values.put("color", reservation_entry.color);
                    
                    for (Map.Entry<String, String> entry : odoo_dealers.entrySet()) {
                        if (entry.getValue().equals(reservation_entry.dealer)) {
                            values.put("dealer_id", entry.getKey());
                        }
                    }
                    
                    for (Map.Entry<String, String> entry : odoo_banks.entrySet()) {
                        if (entry.getValue().equals(reservation_entry.bank)) {
                            values.put("bank", entry.getKey());
                        }
                    }
                    
                    for (Map.Entry<String, String> entry : odoo_colors.entrySet()) {
                        if (entry.getValue().equals(reservation_entry.color)) {
                            values.put("color", entry.getKey());
                        }
                    }
                    
                    for (Map.Entry<String, String> entry : odoo_agents.entrySet()) {
                        if (entry.getValue().equals(reservation_entry.agent)) {
                            values.put("se_id", entry.getKey());
                        }
                    }
                    
                    // The user id is read from the helper's static current user.
                    values.put("user_id", Odoo.current_user.id);
                    // Lower-cased, so "Financing" is sent as "financing".
                    values.put("pay_type", reservation_entry.pay_type.toLowerCase());
                    values.put("bank_reference", reservation_entry.bank_reference);

                    // Only these three labels give a source_of_income. Any other text, including
                    // the "" left by the cash path, leaves the key out.
                    switch (reservation_entry.income_source) {
                        case "Employed":
                            values.put("source_of_income", "employed");
                            break;
                        case "Self-Employed":
                            values.put("source_of_income", "self_employed");
                            break;
                        case "Business":
                            values.put("source_of_income", "business");
                            break;
                    }
                    
                    // On the cash path this is the default 0.0, and id_presented is "".
                    values.put("monthly_income", reservation_entry.income_monthly);
                    values.put("id_presented", reservation_entry.id);
                    
                    List<Map<String, Object>> list = new ArrayList<>();
                    // The insert takes a list of records; this one always holds a single map.
                    list.add(values);

                    // Success means only that the insert returned a positive number. Zero, a
                    // negative number or an exception all count as failure.
                    if (odoo.insert("cheryapp.reservation", list) > 0) {
                        result = true;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The progress dialog is closed first, whatever the result, so it never stays on
            // screen behind the result dialog.
            dlg.dismiss();

            if (result.equals(true)) {
                final DlgMessage dlg = new DlgMessage(FormReservation.this, "SUCCESS", "Request has been submitted. A Chery personnel will contact you soon to confirm the request",
                        false, R.drawable.ic_check_circle);
                // Closing the success dialog also finishes the activity, leaving the form.
                dlg.setCustomListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dlg.getDialog().dismiss();
                        finish();
                    }
                });
                dlg.showCustomDialog();
            } else {
                final DlgMessage dlg = new DlgMessage(FormReservation.this, "FAILEDe", "Unable to process request. Please try again later",
                        false, R.drawable.ic_error_outline);
                // The failure dialog closes the form as well, so a retry means opening the form
                // again and choosing everything anew.
                dlg.setCustomListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dlg.getDialog().dismiss();
                        finish();
                    }
                });
                dlg.showCustomDialog();
            }
        }
    }
}
