/*
 * Collects a test drive request: it fills a model spinner and a dealer spinner from two background
 * fetches through the `Odoo` helper, lets the user pick a date and time, and after confirmation
 * inserts the request and a linked message record. The two fetch tasks fill the shared maps
 * odoo_models and odoo_dealers, which map ids to display text. Each task enables the submit button
 * only once both spinners hold entries. The send task turns the chosen display texts back into ids
 * through those same maps, so it relies on the fetches having filled them. The picked date and
 * time live in set_date, set_hour and set_minute, which the send task combines.
 */
package com.beldafen.mobile.activity.c_fragments.models;

import android.app.TimePickerDialog;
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
import android.widget.TextView;
import android.widget.TimePicker;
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
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class FormTestDrive extends AppCompatActivity {

    /**
     * Maps product id to description_sale text. AsyncModels fills it on a background thread; it is
     * read for sorting the spinner and for the reverse lookup when sending.
     */
    private HashMap<String, String> odoo_models = new HashMap<>();
    /**
     * Maps partner id to dealer_name text. AsyncDealers fills it, and it is used the same way as
     * odoo_models.
     */
    private HashMap<String, String> odoo_dealers = new HashMap<>();

    private AppCompatSpinner td_model, td_dealer;
    private TextView td_date, td_time;
    private Button td_submit;

    /**
     * Holds the chosen date as epoch millis plus hour (0 to 23) and minute. Only the date part of
     * set_date matters when sending, because hour and minute replace its time of day.
     */
    private long set_date; private int set_hour, set_minute;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_testdrive);

        td_model = findViewById(R.id.td_model);
        td_dealer = findViewById(R.id.td_dealer);
        td_submit = findViewById(R.id.td_submit);
        td_date = findViewById(R.id.td_date);
        td_time = findViewById(R.id.td_time);
        // Stays disabled until both fetch tasks have put non-empty lists into the spinners.
        td_submit.setEnabled(false);

        Calendar c = Calendar.getInstance();
        c.setTime(new Date(System.currentTimeMillis()));
        for(int i=0; i<3; i++){
            // Each pass moves one day forward, and a Sunday undoes its own count,
            // so three non-Sunday days are counted. Starting on a Friday: Sat counts, Sun does
            // not, Mon and Tue count, so the default is Tuesday. Starting on a Saturday gives
            // Wednesday. The last counted day is never a Sunday.
            c.add(Calendar.DAY_OF_MONTH, 1); //to exclude current day (+1) and skip 2 business/week days (+2)
            if(c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY){
                i--; //sundays are not counted
            }
        }
        // The default date keeps the current time of day, so the default time shown is the present
        // time.
        long date_timestamp = c.getTime().getTime();

        td_date.setText(Tools.getFormattedDateCustom(date_timestamp));
        set_date = c.getTime().getTime();
        td_time.setText(Tools.getFormattedTimeCustom(date_timestamp));
        // Hour and minute are parsed back from the displayed text, which requires the formatted
        // time to begin with hour, colon, minute; for example "14:05" gives 14 and 5.
        set_hour = Integer.valueOf(td_time.getText().toString().split(":")[0]);
        set_minute = Integer.valueOf(td_time.getText().toString().split(":")[1]);

        initToolbar();
        initComponent();
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Test Drive Request");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Tools.setSystemBarColor(this);
    }

    private void initComponent() {
        // Both fetches run at once and may finish in either order, which is why each completion
        // checks both spinners before enabling submit.
        AsyncModels asyncModels = new AsyncModels();
        asyncModels.execute();

        AsyncDealers asyncDealers = new AsyncDealers();
        asyncDealers.execute();

        findViewById(R.id.td_date).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogDatePickerLight(v);
            }
        });

        findViewById(R.id.td_time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogTimePickerLight(v);
            }
        });

        findViewById(R.id.td_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty-string selection counts as incomplete, as does the single empty entry
                // of the dealer fallback list.
                if (TextUtils.isEmpty(td_model.getSelectedItem().toString()) || TextUtils.isEmpty(td_dealer.getSelectedItem().toString()) || TextUtils.isEmpty(td_date.getText().toString()) || TextUtils.isEmpty(td_time.getText().toString())) {
                    Snackbar.make(td_time, "Please complete the request details", Snackbar.LENGTH_SHORT).show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(FormTestDrive.this)
                            .setMessage("Test Drive Request will be sent together with your personal information. Proceed?")
                            .setPositiveButton("Yes",new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // The spinner texts are captured here on the UI thread and
                                    // turned back into ids inside the background task.
                                    AsyncSendRequest asyncSendRequest = new AsyncSendRequest(td_model.getSelectedItem().toString(), td_dealer.getSelectedItem().toString());
                                    asyncSendRequest.execute();
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            });
                    builder.create().show();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Closes the form without asking, discarding anything not yet sent.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        } else {
            Toast.makeText(getApplicationContext(), item.getTitle(), Toast.LENGTH_SHORT).show();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any menu, so the toolbar shows no extra items.
        return true;
    }

    //--------datepicker----------
    private void dialogDatePickerLight(final View v) {
        Calendar cal = Calendar.getInstance();
        DatePickerDialog dpd = DatePickerDialog.newInstance(
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                        // Starts from the current instant and overwrites only year, month and day,
                        // so set_date keeps the present time of day until the send task replaces
                        // hour and minute.
                        Calendar date_picker = Calendar.getInstance();
                        date_picker.set(Calendar.YEAR, year);
                        // monthOfYear is passed straight through, so it must use the same
                        // zero-based months as Calendar.MONTH.
                        date_picker.set(Calendar.MONTH, monthOfYear);
                        date_picker.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        long date_timestamp = date_picker.getTimeInMillis();
                        set_date = date_picker.getTimeInMillis();
                        // format and bind the result date in textview
                        ((EditText) v).setText(Tools.getFormattedDateCustom(date_timestamp));
                    }
                },
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH)
        );
        // dark theme
        dpd.setThemeDark(true);
        dpd.setAccentColor(getResources().getColor(R.color.colorPrimary));

        // Uses the same three-non-Sunday-day count as onCreate to set the earliest selectable
        // date, while the dialog's initial fields are today's.
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(System.currentTimeMillis()));
        for(int i=0; i<3; i++){
            c.add(Calendar.DAY_OF_MONTH, 1); //to exclude current day (+1) and skip 2 business/week days (+2)
            if(c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY){
                i--; //sundays are not counted
            }
        }
        dpd.setMinDate(c);

        dpd.show(getSupportFragmentManager(), "Preferred Date");
    }

    //--------timepicker----------
    private void dialogTimePickerLight(final View v) {
        Calendar cal = Calendar.getInstance();
        // The picker opens at the current time in 24-hour mode, set by the final true argument.
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);

        TimePickerDialog mTimePicker;
        mTimePicker = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                // The shown text is zero-padded, so hour 9 and minute 5 appear as "09:05", the
                // hour:minute shape that onCreate also parses.
                set_hour = selectedHour;
                set_minute = selectedMinute;
                ((EditText) v).setText( (selectedHour<10 ? "0" : "")+String.valueOf(selectedHour) + ":" + (selectedMinute<10 ? "0" : "") + String.valueOf(selectedMinute));
            }
        }, hour, minute, true);
        mTimePicker.show();
    }

    /**
     * Loads product records into odoo_models off the main thread, then sorts them by text to fill
     * the model spinner.
     */
    private class AsyncModels extends AsyncTask<Object, Object, Object> {
        @Override
        protected void onPostExecute(Object returnedObjects) {
            // doInBackground returns a boxed boolean, so equals(true) is the success test.
            if(returnedObjects.equals(true)){
                // sort by value
                List<Map.Entry<String,String>> sorted_models = new LinkedList<>(odoo_models.entrySet());
                // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
                Collections.sort(sorted_models, new Comparator<Map.Entry<String, String>>() {
                    @Override
                    public int compare(Map.Entry<String, String> s1, Map.Entry<String, String> s2) {
                        return s1.getValue().compareTo(s2.getValue());
                    }
                });

                // put data from sorted list to hashmap
                HashMap<String, String> temp_models = new LinkedHashMap<>();
                // The LinkedHashMap keeps the sorted order, which values() then hands to the
                // adapter.
                for(Map.Entry<String,String> entry: sorted_models){
                    temp_models.put(entry.getKey(), entry.getValue());
                }

                ArrayAdapter adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_items, temp_models.values().toArray(new String[odoo_models.size()]));
                td_model.setAdapter(adapter);

                // Submit turns on only if the other task has also filled its spinner, so whichever
                // task finishes second enables it.
                if(td_model.getAdapter()!=null && td_dealer.getAdapter()!=null && td_model.getAdapter().getCount()>0 && td_dealer.getAdapter().getCount()>0) {
                    td_submit.setEnabled(true); td_submit.setBackgroundColor(Color.parseColor("#F44336"));
                }
            }else{
                // On failure the spinner still shows a fixed list, but these names have no ids in
                // odoo_models and submit is disabled.
                String[] models = {"Tiggo 8","Tiggo 7","Tiggo 5X","Tiggo 2"};
                ArrayAdapter adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_items, models);
                td_model.setAdapter(adapter);

                td_submit.setEnabled(false); td_submit.setBackgroundColor(Color.GRAY);
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // The result is true only when the helper is ready, at least one record came back and
            // every record parsed. An empty result, or a record missing a requested field, yields
            // false.
            boolean bln_result = false;
            Odoo odoo_obj = new Odoo(Odoo.url);

            if (Odoo.ready) {
                ArrayList<Object> domainAnd = new ArrayList<>();
                domainAnd.add(Arrays.asList(Arrays.asList("name", "ilike", "tiggo"), Arrays.asList("tracking", "ilike", "serial")));

                ArrayList<Object> fields = new ArrayList<>();
                fields.add("id");
                fields.add("name");
                fields.add("description_sale");

                Object[] records = odoo_obj.fetch("product.template", "search_read", domainAnd, fields, 0, 0);
                for (Object record : records) {
                    try {
                        Gson gson = new Gson();
                        // Each record is round-tripped through Gson into a JSONObject so its
                        // fields can be read by name. get throws if a field is absent, which ends
                        // the loop with false.
                        JSONObject jsonObj = new JSONObject(gson.toJson(record));
                        //set hashmap KEY with object ID and VALUE with object description
                        odoo_models.put(jsonObj.get("id").toString(), jsonObj.get("description_sale").toString());

                        bln_result = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        bln_result = false;
                        break;
                    }
                }
            }

            return bln_result;
        }
    }

    /**
     * Follows the same flow as AsyncModels, but for partner records, reading dealer_name into
     * odoo_dealers.
     */
    private class AsyncDealers extends AsyncTask<Object, Object, Object> {
        @Override
        protected void onPostExecute(Object returnedObjects) {
            if(returnedObjects.equals(true)){
                // sort by value
                List<Map.Entry<String,String>> sorted_dealers = new LinkedList<>(odoo_dealers.entrySet());
                Collections.sort(sorted_dealers, new Comparator<Map.Entry<String, String>>() {
                    @Override
                    public int compare(Map.Entry<String, String> s1, Map.Entry<String, String> s2) {
                        return s1.getValue().compareTo(s2.getValue());
                    }
                });

                // put data from sorted list to hashmap
                HashMap<String, String> temp_dealers = new LinkedHashMap<>();
                for(Map.Entry<String,String> entry: sorted_dealers){
                    temp_dealers.put(entry.getKey(), entry.getValue());
                }

                ArrayAdapter adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_items, temp_dealers.values().toArray(new String[temp_dealers.size()]));
                td_dealer.setAdapter(adapter);

                if(td_model.getAdapter()!=null && td_dealer.getAdapter()!=null && td_model.getAdapter().getCount()>0 && td_dealer.getAdapter().getCount()>0) {
                    td_submit.setEnabled(true); td_submit.setBackgroundColor(Color.parseColor("#F44336"));
                }
            }else{
                // The fallback leaves one empty entry, which the submit check treats as
                // incomplete.
                String[] dealers = {""};
                ArrayAdapter adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_items, dealers);
                td_dealer.setAdapter(adapter);

                td_submit.setEnabled(false); td_submit.setBackgroundColor(Color.GRAY);
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean bln_result = false;
            Odoo odoo_obj = new Odoo(Odoo.url);

            if (Odoo.ready) {
                ArrayList<Object> domainAnd = new ArrayList<>();
                // Selects partner records whose dealer flag field equals true.
                domainAnd.add(Arrays.asList(Arrays.asList("chery_dealer", "=", true)));

                ArrayList<Object> fields = new ArrayList<>();
                fields.add("id");
                fields.add("dealer_name");

                Object[] records = odoo_obj.fetch("res.partner", "search_read", domainAnd, fields, 0, 0);
                for (Object record : records) {
                    try {
                        Gson gson = new Gson();
                        JSONObject jsonObj = new JSONObject(gson.toJson(record));
                        //set hashmap KEY with object ID and VALUE with object name
                        odoo_dealers.put(jsonObj.get("id").toString(), jsonObj.get("dealer_name").toString());

                        bln_result = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        bln_result = false;
                        break;
                    }
                }
            }

            return bln_result;
        }
    }

    /**
     * Sends the request by showing a blocking progress dialog, inserting the test drive record and
     * a linked message, then reporting the outcome and closing the form.
     */
    private class AsyncSendRequest extends AsyncTask<Object, Object, Object> {

        AlertDialog dlg;
        String selected_model, selected_dealer;

        public AsyncSendRequest(String selected_model, String selected_dealer){
            this.selected_model = selected_model;
            this.selected_dealer = selected_dealer;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean bln_result = false;

            try {
                Odoo odoo_obj = new Odoo(Odoo.url);
                if (Odoo.ready) {
                    HashMap<String, Object> data = new HashMap<>();
                    // Looks up the id by display text. If two entries share the text, the last one
                    // iterated wins; if none match, no model key is sent.
                    for(Map.Entry<String, String> entry: odoo_models.entrySet()){
                        if(entry.getValue().equals(selected_model)){
                            data.put("model", entry.getKey());
                        }
                    }

                    for(Map.Entry<String, String> entry: odoo_dealers.entrySet()){
                        if(entry.getValue().equals(selected_dealer)){
                            data.put("dealer_id", entry.getKey());
                        }
                    }

                    // Combines the date part of set_date with the picked hour and minute.
                    Calendar c = Calendar.getInstance();
                    c.setTime(new Date(set_date));
                    c.set(Calendar.HOUR_OF_DAY, set_hour);
                    c.set(Calendar.MINUTE, set_minute);
                    // Then subtracts 8 hours. A pick of 10:30 is sent as 02:30 on the same day,
                    // and a pick of 05:00 as 21:00 on the day before.
                    c.add(Calendar.HOUR, -8); //shift back 8 hours

                    data.put("user_id", Odoo.current_user.id);
                    data.put("email", Odoo.email);
                    data.put("preferred_date", Tools.getFormattedTimestampCustom(c.getTimeInMillis()));
                    data.put("status", "pending");

                    ArrayList<HashMap<String, Object>> args1 = new ArrayList<>();
                    args1.add(data);

                    // The new record id counts only if it is positive. Success depends on this
                    // first insert, not on the message insert that follows.
                    int odoo_object_id  = odoo_obj.insert("cheryapp.test.drive", args1);
                    if(odoo_object_id>0){
                        // insert to app message
                        HashMap<String, Object> data_msg = new HashMap<>();
                        data_msg.put("user_id", Odoo.current_user.id);
                        // link_id ties the message to the test drive record just created.
                        data_msg.put("link_id", odoo_object_id);
                        data_msg.put("category", "testdrive");

                        ArrayList<HashMap<String, Object>> args2 = new ArrayList<>();
                        args2.add(data_msg);
                        odoo_obj.insert("cheryapp.messages", args2);

                        bln_result = true;
                    }
                }
            } catch (Exception e) {
                // Any exception leaves bln_result false, so the user sees the failure dialog.
                e.printStackTrace();
            }

            return bln_result;
        }

        @Override
        protected void onPreExecute() {
            AlertDialog.Builder builder;
            LayoutInflater inflater = LayoutInflater.from(FormTestDrive.this);
            View dialogView = inflater.inflate(R.layout.progress_dialog, null);
            // The dialog is not cancelable, so the user cannot dismiss it while the send runs;
            // onPostExecute dismisses it.
            builder = new AlertDialog.Builder(FormTestDrive.this)
                    .setMessage("Sending Test Drive Request. Please wait...")
                    .setCancelable(false)
                    .setView(dialogView);
            dlg = builder.create();
            dlg.show();
        }

        @Override
        protected void onPostExecute(Object returnedObjects) {
            // The progress dialog is closed before either outcome dialog is shown.
            dlg.dismiss();

            if(returnedObjects.equals(true)){
                DlgMessage dlg = new DlgMessage(FormTestDrive.this, "SUCCESS", "Request has been submitted. A Chery personnel will contact you soon to confirm the request", false, R.drawable.ic_check_circle);
                dlg.setCustomListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dlg.getDialog().dismiss();

                        // Both outcomes close the form once the user acknowledges the message.
                        finish();
                    }
                });
                dlg.showCustomDialog();
            }else{
                DlgMessage dlg = new DlgMessage(FormTestDrive.this, "FAILED", "Unable to process request. Please try again later", false, R.drawable.ic_error_outline);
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
