/*
 * Collects a vehicle inquiry and emails it. On creation it starts two background loads: one fills
 * the model spinner from product templates and the other fills the dealer spinner from partners
 * flagged as dealers. Each load stores id-to-label pairs in its own map, then shows the labels
 * sorted alphabetically. The submit button starts disabled, and the completion handlers turn it on
 * once both spinners have at least one item. Submitting checks that both selections and the
 * message are non-empty and asks for confirmation. It then sends a mail in the background with the
 * selections and the current user's contact details, and shows the outcome in a dialog that closes
 * the screen.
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
import com.beldafen.mobile.helper.GMailSender;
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

public class FormInquire extends AppCompatActivity {

    private AppCompatSpinner inq_models;
    private AppCompatSpinner inq_dealers;

    private Button inq_submit;
    private EditText inq_messages;

    /**
     * Model record id mapped to its sale description. It is filled by AsyncModels on its worker
     * thread and read in that task's onPostExecute.
     */
    private HashMap<String, String> odoo_models = new HashMap<>();
    /**
     * Dealer record id mapped to its dealer name. It is filled by AsyncDealers in the same way as
     * odoo_models.
     */
    private HashMap<String, String> odoo_dealers = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_inquire);

        inq_models = findViewById(R.id.inq_model);
        inq_dealers = findViewById(R.id.inq_dealer);

        inq_submit = findViewById(R.id.inq_submit);
        inq_messages = findViewById(R.id.inq_message);

        // Both spinners must be populated before a submit makes sense. The loaders' onPostExecute
        // handlers enable the button and recolour it.
        inq_submit.setEnabled(false);

        initToolbar();
        initComponent();
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Inquire");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Tools.setSystemBarColor(this);
    }

    private void initComponent() {
        // The two loads are independent tasks, so the completion handlers look at both adapters
        // rather than assuming which load finishes first.
        new AsyncModels().execute();
        new AsyncDealers().execute();

        findViewById(R.id.inq_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A failed dealer load leaves a single empty-string entry, so this isEmpty check
                // is what stops an inquiry that has no real dealer.
                if(TextUtils.isEmpty(inq_models.getSelectedItem().toString()) || TextUtils.isEmpty(inq_dealers.getSelectedItem().toString()) || TextUtils.isEmpty(inq_messages.getText().toString())) {
                    Snackbar.make(inq_models,"Please complete the request details",Snackbar.LENGTH_SHORT).show();
                } else {
                    // Only the positive button builds the payload and starts the send. The
                    // negative button just lets the dialog close.
                    new AlertDialog.Builder(FormInquire.this)
                            .setMessage("Inquiry will be sent together with your personal information. Proceed?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The keys model, dealer and messages are the ones
                                    // AsyncSendRequest reads. The values are the visible labels,
                                    // not record ids.
                                    HashMap<String, String> data = new HashMap<>();
                                    data.put("model", inq_models.getSelectedItem().toString());
                                    data.put("dealer", inq_dealers.getSelectedItem().toString());
                                    data.put("messages", inq_messages.getText().toString());

                                    new AsyncSendRequest(data).execute();
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .create().show();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back closes the activity directly rather than relying on the default behaviour.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes the activity. Any other item only shows its title. Both paths
        // still fall through to the superclass.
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
        // Nothing is inflated, so the toolbar shows no menu items.
        return true;
    }

    /**
     * Sends the inquiry mail off the UI thread while a progress dialog that cannot be cancelled
     * stays up. doInBackground returns a Boolean, which onPostExecute compares with true.
     */
    private class AsyncSendRequest extends AsyncTask<Object, Object, Object> {

        AlertDialog dlg;
        HashMap data;

        public AsyncSendRequest(HashMap data) {
            this.data = data;
        }

        @Override
        protected void onPreExecute() {
            // The view is inflated with no parent because the dialog takes it as its content view.
            View progress = LayoutInflater.from(FormInquire.this).inflate(R.layout.progress_dialog,null);

            dlg = new AlertDialog.Builder(FormInquire.this)
                    .setMessage("Sending Inquiry. Please wait...")
                    .setCancelable(false)
                    .setView(progress)
                    .create();

            dlg.show();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // The flag turns true only if sendMail returns without throwing. Any exception,
            // including a null current_user, is printed and reported as failure.
            boolean success = false;
            GMailSender sendmail = new GMailSender("app@mailer.example","PASSWORD_PLACEHOLDER");

            try {
                String body = "";

                body += "NAME: " + Odoo.current_user.first_name + " " + Odoo.current_user.last_name + "\n";
                body += "EMAIL: " + Odoo.current_user.email + "\n";
                body += "CONTACT: " + Odoo.current_user.mobile + "\n";
                body += "-------------------------------------------------------------\n";
                body += "MODEL: " + data.get("model") + "\n";
                body += "DEALER: " + data.get("dealer") + "\n";
                body += "MESSAGES: " + data.get("messages") + "\n";

                // The subject carries the user's full name. The user's own email is passed as the
                // last argument, after the sender and recipient addresses.
                sendmail.sendMail("INQUIRY - " + Odoo.current_user.first_name + " " + Odoo.current_user.last_name,
                        body,
                        "app@mailer.example",
                        "inquiry@mailer.example", Odoo.current_user.email);
                success = true;
            } catch(Exception ex){
                ex.printStackTrace();
            }

            return success;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The progress dialog is dismissed first so that it never stays under the result
            // dialog.
            dlg.dismiss();
            // equals(true) autoboxes the literal, so this compares the returned Boolean by value.
            if(result.equals(true)) {
                // Both the success and failure dialogs finish the activity when their button is
                // pressed. A retry therefore means opening the form again.
                DlgMessage dlg = new DlgMessage(FormInquire.this, "SUCCESS", "Inquiry has been submitted. A Chery personnel will contact you soon", false, R.drawable.ic_check_circle);

                dlg.setCustomListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Here dlg is the local DlgMessage, which hides the task's progress-dialog
                        // field of the same name.
                        dlg.getDialog().dismiss();
                        finish();
                    }
                });

                dlg.showCustomDialog();
            } else {
                DlgMessage dlg = new DlgMessage(FormInquire.this, "FAILED", "Unable to process request. Please try again later", false, R.drawable.ic_error_outline);

                dlg.setCustomListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dlg.getDialog().dismiss();
                        finish();
                    }
                });

                dlg.showCustomDialog();
            }
        }
    }

    /**
     * Loads partners whose dealer flag is true into odoo_dealers and shows their names, sorted, in
     * the dealer spinner.
     */
    private class AsyncDealers extends AsyncTask<Object, Object, Object> {

        @Override
        protected void onPostExecute(Object result) {
            // Entries are sorted by value with String.compareTo, which is case-sensitive. For
            // example, "Zeta" sorts before "alpha" because uppercase letters come first.
            if(result.equals(true)) {
                // Sort the entries by value
                List<Map.Entry<String, String>> values = new LinkedList<Map.Entry<String, String>>(odoo_dealers.entrySet());

                Collections.sort(values, new Comparator<Map.Entry<String, String>>() {
                    @Override
                    public int compare(Map.Entry<String, String> o1, Map.Entry<String, String> o2) {
                        return o1.getValue().compareTo(o2.getValue());
                    }
                });

                // The LinkedHashMap keeps the sorted order. Because the keys are unique ids, two
                // dealers with the same name both remain listed.
                Map<String, String> sortedmap = new LinkedHashMap<String, String>();
                for (Map.Entry<String, String> entry : values) {
                    sortedmap.put(entry.getKey(), entry.getValue());
                }

                // Only the names reach the spinner and the ids are dropped, so the selection read
                // on submit is a name string.
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_items, sortedmap.values().toArray(new String[sortedmap.size()]));
                inq_dealers.setAdapter(adapter);

                // If the other spinner has no adapter yet, nothing happens here, and the models
                // handler repeats this check when it completes.
                if((inq_models.getAdapter() != null && inq_dealers.getAdapter() != null) && (inq_models.getAdapter().getCount() > 0 && inq_dealers.getAdapter().getCount() > 0)) {
                    inq_submit.setEnabled(true);
                    inq_submit.setBackgroundColor(Color.parseColor("#F44336"));
                }
            } else {
                // The fallback is a one-item adapter holding an empty string. Its count is 1, so
                // the check below can still pass, and the submit handler's empty-string test is
                // what blocks the send.
                String items[] = {""};

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_items, items);
                inq_dealers.setAdapter(adapter);

                if((inq_models.getAdapter() != null && inq_dealers.getAdapter() != null) && (inq_models.getAdapter().getCount() > 0 && inq_dealers.getAdapter().getCount() > 0)) {
                    inq_submit.setEnabled(true);
                    inq_submit.setBackgroundColor(Color.parseColor("#F44336"));
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean success = false;
            // Odoo.ready is read after the client is constructed. When it is false, nothing is
            // fetched and the task reports failure.
            Odoo odoo = new Odoo(Odoo.url);
            if(Odoo.ready) {
                List params = new ArrayList();

                params.add(
                        Arrays.<Object>asList(
                                Arrays.asList
                                        ("chery_dealer", "=", true)
                        )
                );

                List fields = new ArrayList();

                fields.add("id");
                fields.add("dealer_name");
                fields.add("home_service");

                Object result[] = odoo.fetch("res.partner", "search_read", params, fields, 0, 0);

                // Process List
                for (Object d : result) {
                    // success turns true once any record is stored. A record that cannot be read
                    // sets it false and stops the loop, so the failure branch of onPostExecute
                    // runs and the partial map goes unused. An empty result also yields false.
                    try {
                        Gson gson = new Gson();
                        // Each fetched record is serialised with Gson and reparsed as a
                        // JSONObject, so fields can be read by name.
                        JSONObject jsonObj = new JSONObject(gson.toJson(d));

                        odoo_dealers.put(jsonObj.get("id").toString(), jsonObj.get("dealer_name").toString());

                        success = true;
                    } catch(Exception ex){
                        ex.printStackTrace();

                        success = false;
                        break;
                    }
                }
            }

            return success;
        }
    }

    /**
     * Loads product templates that match both ilike filters into odoo_models and fills the model
     * spinner the same way AsyncDealers fills the dealer spinner.
     */
    private class AsyncModels extends AsyncTask<Object, Object, Object> {

        @Override
        protected void onPostExecute(Object result) {
            if(result.equals(true)) {
                // Sort the entries by value
                List<Map.Entry<String, String>> values = new LinkedList<Map.Entry<String, String>>(odoo_models.entrySet());

                Collections.sort(values, new Comparator<Map.Entry<String, String>>() {
                    @Override
                    public int compare(Map.Entry<String, String> o1, Map.Entry<String, String> o2) {
                        return o1.getValue().compareTo(o2.getValue());
                    }
                });

                Map<String, String> sortedmap = new LinkedHashMap<String, String>();
                for (Map.Entry<String, String> entry : values) {
                    sortedmap.put(entry.getKey(), entry.getValue());
                }

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_items, sortedmap.values().toArray(new String[odoo_models.size()]));
                inq_models.setAdapter(adapter);

                if((inq_models.getAdapter() != null && inq_dealers.getAdapter() != null) && (inq_models.getAdapter().getCount() > 0 && inq_dealers.getAdapter().getCount() > 0)) {
                    inq_submit.setEnabled(true);
                    inq_submit.setBackgroundColor(Color.parseColor("#F44336"));
                }
            } else {
                // The fixed fallback list does not re-check the submit button. Submit is therefore
                // enabled only if the dealer handler completes after this and finds both adapters
                // non-empty.
                String items[] = {"Tiggo 8", "Tiggo 7", "Tiggo 5X", "Tiggo 2"};

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_items, items);
                inq_models.setAdapter(adapter);
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean success = false;
            Odoo odoo = new Odoo(Odoo.url);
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
                fields.add("description_sale");

                Object result[] = odoo.fetch("product.template", "search_read", params, fields, 0, 0);

                // Process List
                for (Object d : result) {
                    try {
                        Gson gson = new Gson();
                        JSONObject jsonObj = new JSONObject(gson.toJson(d));

                        // The spinner label is the sale description rather than the name. A
                        // missing key makes JSONObject.get throw, which ends the loop with
                        // failure.
                        odoo_models.put(jsonObj.get("id").toString(), jsonObj.get("description_sale").toString());

                        success = true;
                    } catch(Exception ex){
                        ex.printStackTrace();

                        success = false;
                        break;
                    }
                }
            }

            return success;
        }
    }
}
