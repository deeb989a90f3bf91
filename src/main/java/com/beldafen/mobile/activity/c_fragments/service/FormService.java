/*
 * Lets the user file a service or parts request for one unit and stores it on the Odoo server.
 * onCreate fills the form from the intent, then starts AsyncDealers, which loads dealer names and
 * ids into odoo_dealers and only then gives the dealer spinner its items. The submit button checks
 * the form and starts AsyncSendRequest, which reads the unit's lot, inserts the request, inserts a
 * message pointing at it, and shows a result dialog that closes the screen. The service flag, set
 * in onCreate from module_type, decides the title, the visible fields, the extra data sent and the
 * target model.
 */
package com.beldafen.mobile.activity.c_fragments.service;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;

import com.beldafen.mobile.R;
import com.beldafen.mobile.helper.DlgMessage;
import com.beldafen.mobile.helper.Odoo;
import com.beldafen.mobile.model.Units;
import com.beldafen.mobile.utils.Tools;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * Service or parts request for one of the user's units (extras "unit" and "module_type"). Stores
 * the request in Odoo's service or parts model, then a message linking to it, as FragMessages
 * reads them.
 */
public class FormService extends AppCompatActivity {

    // job_type codes, in the order of their labels in the spinner
    private static final String[] JOB_CODES = {"pmsd", "pmsh", "repairs", "roadside", "others"};
    /**
     * Must stay the same length and order as JOB_CODES, because the chosen spinner position
     * indexes JOB_CODES directly; e.g. position 2, REPAIRS, sends repairs.
     */
    private static final String[] JOB_LABELS = {"PMS - DEALERSHIP", "PMS - HOME SERVICE", "REPAIRS", "ROADSIDE ASSISTANCE", "OTHERS"};

    /**
     * Dealer name to Odoo partner id, written by AsyncDealers and read by AsyncSendRequest to turn
     * the chosen name back into dealer_id. As a TreeMap it lists names in sorted order, and
     * dealers sharing a name keep only the id put last.
     */
    private final TreeMap<String, Integer> odoo_dealers = new TreeMap<>();
    private Units unit;
    private boolean service;
    /**
     * Milliseconds of the picked preferred date; 0 until a date is picked.
     */
    private long set_date;

    private AppCompatSpinner srv_dealer, srv_job_type;
    private EditText srv_date, srv_remarks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_service);

        unit = getIntent().getParcelableExtra("unit");
        // Any module_type other than exactly SERVICE, including a missing one, makes this a parts
        // request.
        service = "SERVICE".equals(getIntent().getStringExtra("module_type"));

        srv_dealer = findViewById(R.id.srv_dealer);
        srv_job_type = findViewById(R.id.srv_job_type);
        srv_date = findViewById(R.id.srv_date);
        srv_remarks = findViewById(R.id.srv_remarks);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(service ? "Service Request" : "Parts Request");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Tools.setSystemBarColor(this);

        ((TextView) findViewById(R.id.srv_unit)).setText(unit.model + " - " + unit.vin);
        // Parts requests hide job type and date, which is why validation and the sent data skip
        // them when service is false.
        findViewById(R.id.srv_service_fields).setVisibility(service ? View.VISIBLE : View.GONE);
        srv_job_type.setAdapter(new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_items, JOB_LABELS));
        srv_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar cal = Calendar.getInstance();
                DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                        // A fresh Calendar keeps the current time of day and only year, month and
                        // day are replaced; the picker's month is zero-based, as Calendar.set
                        // expects.
                        Calendar date_picker = Calendar.getInstance();
                        date_picker.set(year, monthOfYear, dayOfMonth);
                        set_date = date_picker.getTimeInMillis();
                        srv_date.setText(Tools.getFormattedDateCustom(set_date));
                    }
                }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show(getSupportFragmentManager(), "Preferred Date");
            }
        });

        findViewById(R.id.srv_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dealer spinner has no selection while dealers are loading or none were
                // found, so submit is refused then; the date is required only for service, remarks
                // always.
                if (srv_dealer.getSelectedItem() == null || (service && TextUtils.isEmpty(srv_date.getText().toString())) || TextUtils.isEmpty(srv_remarks.getText().toString())) {
                    Snackbar.make(srv_remarks, "Please complete the request details", Snackbar.LENGTH_SHORT).show();
                } else {
                    // The job code is read from the spinner position even for parts, where it is
                    // hidden and never sent.
                    new AsyncSendRequest(srv_dealer.getSelectedItem().toString(), JOB_CODES[srv_job_type.getSelectedItemPosition()], srv_remarks.getText().toString()).execute();
                }
            }
        });

        new AsyncDealers().execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private class AsyncDealers extends AsyncTask<Object, Object, Object> {
        @Override
        protected Object doInBackground(Object[] objects) {
            // When Odoo is not ready nothing is fetched, the spinner stays empty and submit is
            // refused.
            if (Odoo.ready) {
                ArrayList<Object> domain = new ArrayList<>();
                // The domain is a list holding one condition, asking only for partners whose
                // chery_dealer is true.
                domain.add(Arrays.asList(Arrays.asList("chery_dealer", "=", true)));
                for (Object record : new Odoo(Odoo.url).fetch("res.partner", "search_read", domain, Arrays.asList("id", "dealer_name"), 0, 0)) {
                    try {
                        // Each record goes through Gson to JSON to read its fields; a record that
                        // fails is skipped and the rest still load.
                        JSONObject dealer = new JSONObject(new Gson().toJson(record));
                        odoo_dealers.put(dealer.getString("dealer_name"), dealer.getInt("id"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the UI thread after the fetch; with a non-empty map the first sorted name
            // becomes the default selection.
            srv_dealer.setAdapter(new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_items, odoo_dealers.keySet().toArray(new String[0])));
        }
    }

    private class AsyncSendRequest extends AsyncTask<Object, Object, Object> {

        AlertDialog dlg;
        String dealer, job_type, remarks;

        public AsyncSendRequest(String dealer, String job_type, String remarks) {
            this.dealer = dealer;
            this.job_type = job_type;
            this.remarks = remarks;
        }

        @Override
        protected void onPreExecute() {
            // Not cancelable, so back and outside taps cannot close it while the send runs.
            dlg = new AlertDialog.Builder(FormService.this)
                    .setMessage("Sending Request. Please wait...")
                    .setCancelable(false)
                    .setView(LayoutInflater.from(FormService.this).inflate(R.layout.progress_dialog, null))
                    .create();
            dlg.show();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // Stays false unless the request insert returns a positive id and the message insert
            // returns without throwing; any exception, such as no lot at lots[0], also leaves it
            // false.
            boolean bln_result = false;
            try {
                Odoo odoo_obj = new Odoo(Odoo.url);
                if (Odoo.ready) {
                    // The unit's model is the product of its serial lot.
                    ArrayList<Object> domain = new ArrayList<>();
                    domain.add(Arrays.asList(Arrays.asList("id", "=", unit.lot_id)));
                    Object[] lots = odoo_obj.fetch("stock.production.lot", "search_read", domain, Arrays.asList("product_id"), 0, 0);

                    HashMap<String, Object> data = new HashMap<>();
                    data.put("user_id", Odoo.current_user.id);
                    // A name not found in the map puts null here.
                    data.put("dealer_id", odoo_dealers.get(dealer));
                    data.put("model", new JSONObject(new Gson().toJson(lots[0])).getJSONArray("product_id").getInt(0));
                    data.put("vin", unit.vin);
                    data.put("remarks", remarks);
                    data.put("status", "pending");
                    if (service) {
                        data.put("job_type", job_type);
                        // Only service requests carry job_type and scheduled_on, formatted from
                        // set_date by Tools.
                        data.put("scheduled_on", Tools.getFormattedTimestampCustom(set_date));
                    }

                    ArrayList<HashMap<String, Object>> args1 = new ArrayList<>();
                    args1.add(data);
                    // The request goes first because the message needs its new id as link_id.
                    int odoo_object_id = odoo_obj.insert(service ? "cheryapp.service" : "cheryapp.parts", args1);
                    // A non-positive id counts as a failed insert, and no message is written.
                    if (odoo_object_id > 0) {
                        HashMap<String, Object> data_msg = new HashMap<>();
                        data_msg.put("user_id", Odoo.current_user.id);
                        data_msg.put("link_id", odoo_object_id);
                        data_msg.put("category", service ? "service" : "parts");

                        ArrayList<HashMap<String, Object>> args2 = new ArrayList<>();
                        args2.add(data_msg);
                        odoo_obj.insert("cheryapp.messages", args2);
                        bln_result = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bln_result;
        }

        @Override
        protected void onPostExecute(Object returnedObjects) {
            dlg.dismiss();
            // doInBackground returns a Boolean, so equals(true) compares against the boxed true.
            final DlgMessage msg = returnedObjects.equals(true)
                    ? new DlgMessage(FormService.this, "SUCCESS", "Request has been submitted. Our personnel will contact you soon to confirm the request", false, R.drawable.ic_check_circle)
                    : new DlgMessage(FormService.this, "FAILED", "Unable to process request. Please try again later", false, R.drawable.ic_error_outline);
            // Both dialogs close this form when their button is pressed, whatever the outcome.
            msg.setCustomListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    msg.getDialog().dismiss();
                    finish();
                }
            });
            msg.showCustomDialog();
        }
    }
}
