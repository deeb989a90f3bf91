/*
 * Collects a friend referral and stores it as a new record through the Odoo helper. On start the
 * submit button is disabled while AsyncModels fetches product templates into odoo_models, mapping
 * id to sale description. It then fills the spinner sorted by description and enables submit only
 * when at least one model loaded. Submitting validates the form, asks for confirmation, and hands
 * the values to AsyncSendRequest. That task maps the chosen description back to its id through the
 * same map, inserts the record, and shows a result dialog whose button closes the activity.
 */
package com.beldafen.mobile.activity.c_fragments.rewards;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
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
import com.hbb20.CountryCodePicker;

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

public class FormReferral extends AppCompatActivity {

    private AppCompatSpinner refer_model;
    private Button refer_submit;
    private EditText refer_first_name, refer_last_name, refer_email, refer_mobile, refer_address;
    private CountryCodePicker refer_ccp;

    /**
     * Maps product id to sale description. AsyncModels writes it; it is read when the spinner is
     * built and again when a referral is sent.
     */
    private HashMap<String,String> odoo_models = new HashMap<>();
    private HashMap<String,String> odoo_dealers = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_referral);

        refer_model = (AppCompatSpinner) findViewById(R.id.refer_model);
        refer_submit = (Button) findViewById(R.id.refer_submit);
        refer_first_name = (EditText) findViewById(R.id.refer_first_name);
        refer_last_name = (EditText) findViewById(R.id.refer_last_name);
        refer_email = (EditText) findViewById(R.id.refer_email);
        refer_ccp = (CountryCodePicker) findViewById(R.id.refer_ccp);
        refer_mobile = (EditText) findViewById(R.id.refer_mobile);
        refer_address = (EditText) findViewById(R.id.refer_address);

        refer_submit.setEnabled(false); //disabled by default
        refer_ccp.setCountryForPhoneCode(63); // set to philippines as default

        initToolbar();
        initComponent();
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Refer A Friend");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Tools.setSystemBarColor(this);
    }

    private void initComponent() {

        // Submit stays disabled unless this task loads at least one model, so a request is only
        // sent once odoo_models has entries.
        new AsyncModels().execute();

        findViewById(R.id.refer_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The model and both names are required, and then at least one of email or mobile
                // must be filled. An entry with only a mobile number therefore passes.
                if(!TextUtils.isEmpty(refer_model.getSelectedItem().toString()) &&
                        !TextUtils.isEmpty(refer_first_name.getText().toString()) &&
                            !TextUtils.isEmpty(refer_last_name.getText().toString())) {


                    if(!TextUtils.isEmpty(refer_email.getText().toString()) ||
                            !TextUtils.isEmpty(refer_mobile.getText().toString())) {

                        new AlertDialog.Builder(FormReferral.this)
                                .setMessage("Referral will be sent together with your personal information. Proceed?")
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Values are copied from the views when the user confirms.
                                        // The country code is taken in plus-prefixed form, and the
                                        // address is not checked, so it may be empty.
                                        HashMap data = new HashMap();
                                        data.put("model", refer_model.getSelectedItem().toString());
                                        data.put("first_name", refer_first_name.getText().toString());
                                        data.put("last_name", refer_last_name.getText().toString());
                                        data.put("email", refer_email.getText().toString());
                                        data.put("ccp", refer_ccp.getSelectedCountryCodeWithPlus());
                                        data.put("mobile", refer_mobile.getText().toString());
                                        data.put("address", refer_address.getText().toString());

                                        new AsyncSendRequest(data).execute();
                                    }
                                })
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .create().show();

                    } else {
                        Snackbar.make(refer_model, "Email Address or Contact Number is required", Snackbar.LENGTH_SHORT).show();
                    }

                } else {
                    Snackbar.make(refer_model, "Please complete the request details", Snackbar.LENGTH_SHORT).show();
                }
            }
        });

    }

    @Override
    public void onBackPressed() {
        finish();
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

    /**
     * Loads the model list off the main thread, then builds the spinner from it on the main
     * thread.
     */
    private class AsyncModels extends AsyncTask<Object, Object, Object> {

        @Override
        protected void onPostExecute(Object result) {
            // The background result is a boxed Boolean, so equals(true) holds only for a
            // successful load.
            if(result.equals(true)) {
                // sort map by entry values
                List<Map.Entry<String, String>> list = new LinkedList<Map.Entry<String, String>>(odoo_models.entrySet());
                // Entries are sorted by value and copied into a LinkedHashMap, which keeps that
                // order. For example, 7 to B and 3 to A come out as A then B in the spinner.
                Collections.sort(list, new Comparator<Map.Entry<String, String> >()
                {
                    public int compare(Map.Entry<String, String> a, Map.Entry<String, String> b)
                    {
                        return (a.getValue()).compareTo(b.getValue());
                    }
                });
                HashMap<String, String> temp = new LinkedHashMap<String, String>();
                for (Map.Entry<String, String> entry : list) {
                    temp.put(entry.getKey(), entry.getValue());
                }

                // set adapter
                ArrayAdapter<String> adapter = new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_items, temp.values().toArray(new String[odoo_models.size()]));
                // Submit is enabled only when the new adapter holds at least one entry, and it
                // gets a fixed highlight colour.
                refer_model.setAdapter(adapter);
                if(refer_model.getAdapter()!=null) {
                    if(refer_model.getAdapter().getCount() > 0) {
                        refer_submit.setEnabled(true); // enable request button
                        refer_submit.setBackgroundColor(Color.parseColor("#F44336"));
                    }
                }

            } else {
                // On failure the spinner still shows a fixed list, but submit stays disabled, so
                // these names are never sent.
                String[] models = {"Tiggo 8", "Tiggo 7", "Tiggo 5X", "Tiggo 2"};
                ArrayAdapter<String> adapter = new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_items, models);
                refer_model.setAdapter(adapter);

                refer_submit.setEnabled(false); // disable request button
                refer_submit.setBackgroundColor(Color.GRAY);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean isSuccess = false;
            Odoo odoo = new Odoo(Odoo.url);
            // The static ready flag is checked after the helper is built. When it is false,
            // nothing is fetched and the task reports failure.
            if(Odoo.ready) {

                ArrayList<Object> domain = new ArrayList<>();
                // The domain is one nested list holding two field, operator, value triples, one on
                // name and one on tracking. Only id, name and sale description are requested.
                domain.add(Arrays.asList(
                        Arrays.asList("name", "ilike", "tiggo"),
                        Arrays.asList("tracking", "ilike", "serial")
                ));

                ArrayList<Object> fields = new ArrayList<>();
                fields.add("id");
                fields.add("name");
                fields.add("description_sale");

                Object[] response = odoo.fetch("product.template", "search_read", domain, fields, 0, 0);
                // Each row goes through Gson into a JSONObject to read id and description. The
                // first row that fails stops the loop and marks the whole load failed, even if
                // earlier rows were already stored. An empty response also leaves the result
                // false.
                for(Object row : response) {
                    try {
                        Gson gson = new Gson();
                        String json = gson.toJson(row);
                        JSONObject res = new JSONObject(json);
                        odoo_models.put(res.get("id").toString(), res.get("description_sale").toString());
                        isSuccess = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        isSuccess = false;
                        break;
                    }
                }

            }
            return isSuccess;
        }
    }

    private class AsyncSendRequest extends AsyncTask<Object, Object, Object> {

        /**
         * Form values keyed by the names used in the confirmation handler; the constructor
         * replaces this empty default.
         */
        HashMap data = new HashMap();
        androidx.appcompat.app.AlertDialog dlg;

        public AsyncSendRequest(HashMap map) {
            data = map;
        }

        @Override
        protected void onPreExecute() {
            // This non-cancelable progress dialog stays up until onPostExecute dismisses it.
            View view = LayoutInflater.from(FormReferral.this).inflate(R.layout.progress_dialog, null);
            dlg = new androidx.appcompat.app.AlertDialog.Builder(FormReferral.this).setMessage("Sending Referrals. Please wait...")
                    .setCancelable(false)
                    .setView(view)
                    .create();
            dlg.show();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean isSuccess = false;
            try {
                Odoo odoo = new Odoo(Odoo.url);
                if(Odoo.ready) {

                    HashMap mapModel = new HashMap();
                    // Finds the id whose description equals the chosen model. If several ids share
                    // that description, the last match in the map's iteration order wins. With no
                    // match, model_id is left out.
                    for (Map.Entry<String, String> entry : odoo_models.entrySet()) {
                        if (entry.getValue().equals(data.get("model").toString()))
                            mapModel.put("model_id", entry.getKey());
                    }

                    // The record also carries the current user's id and starts with status
                    // pending.
                    mapModel.put("user_id", Odoo.current_user.id);
                    mapModel.put("first_name", data.get("first_name").toString());
                    mapModel.put("last_name", data.get("last_name").toString());
                    mapModel.put("email", data.get("email").toString());
                    mapModel.put("ccp", data.get("ccp").toString());
                    mapModel.put("mobile", data.get("mobile").toString());
                    mapModel.put("address", data.get("address").toString());
                    mapModel.put("status", "pending");

                    ArrayList<Object> modifiedModels = new ArrayList<>();
                    modifiedModels.add(mapModel);

                    // The insert counts as a success only when its result is above zero, and any
                    // exception in this block leaves the result false.
                    int res = odoo.insert("cheryapp.refferals", modifiedModels);
                    if (res > 0) isSuccess = true;

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return isSuccess;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The progress dialog is dismissed before either result dialog appears.
            dlg.dismiss(); // hide dialog

            if(result.equals(true)) {
                // This local dlg shadows the progress dialog field. Its listener closes the
                // message and finishes the activity, as the failure branch also does.
                final DlgMessage dlg = new DlgMessage(FormReferral.this, "SUCCESS", "Referral has been submitted. A Chery personnel will contact him/her to confirm the request. A Reward Code will be sent to your registered email address or mobile number for successful referrals", false, R.drawable.ic_check_circle);
                dlg.setCustomListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dlg.getDialog().dismiss();
                        finish(); //finish activity
                    }
                });
                dlg.showCustomDialog();

            } else {
                final DlgMessage dlg = new DlgMessage(FormReferral.this, "FAILED", "Unable to process request. Please try again later", false, R.drawable.ic_error_outline);
                dlg.setCustomListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dlg.getDialog().dismiss();
                        finish(); //finish activity
                    }
                });
                dlg.showCustomDialog();
            }

        }

    }

}
