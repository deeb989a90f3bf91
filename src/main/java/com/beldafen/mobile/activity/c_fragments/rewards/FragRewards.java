/*
 * Shows the signed-in user's reward-point balance and lets them add a reward code, either typed or
 * scanned from a QR code, or open the redeem screen. On creation the fragment starts
 * AsyncGetPoints, which reads the balance from the server, stores it in current_points and
 * displays it, swapping the main layout for a status panel while it runs. Each of the three
 * buttons first checks Odoo.current_user.mobile_verified; an unverified user is offered an SMS
 * code and sent to FormVerifyPhone. A typed or scanned code goes through a confirmation dialog to
 * AsyncAddCode, which checks the code on the server and then writes the new balance, the code's
 * usage, a ledger entry and a message, in that order. Returning from the redeem screen, or
 * dismissing a successful add, refreshes the balance again.
 */
package com.beldafen.mobile.activity.c_fragments.rewards;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.beldafen.mobile.R;
import com.beldafen.mobile.activity.c_auth.FormVerifyPhone;
import com.beldafen.mobile.helper.DlgMessage;
import com.beldafen.mobile.helper.Odoo;
import com.beldafen.mobile.helper.OneWaySms;
import com.beldafen.mobile.helper.QrCodeScanner;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;

import java.security.SecureRandom;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;

import org.json.JSONObject;

public class FragRewards extends Fragment {

    /**
     * Root of the inflated layout; every findViewById in the listeners and both tasks goes through
     * it, so it must be set before any of them run.
     */
    private View parentView;
    private static final String EXTRA_URL = "key.EXTRA_URL";
    private static final String EXTRA_FROM_NOTIF = "key.EXTRA_FROM_NOTIF";
    private EditText reward_code;
    private  TextView points ;
    private Button rewards_btn_redeem;

    /**
     * Last balance read by AsyncGetPoints and handed to FormRedeem under the extra
     * "current_points"; it stays 0 until a fetch succeeds.
     */
    private int current_points;

    /**
     * Inflates the layout and shows 0 as a placeholder, so the label has a value before the first
     * fetch finishes.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
        View view = inflater.inflate(R.layout.fragment_rewards, parent, false);

        points = (TextView)view.findViewById(R.id.points);
        points.setText(String.valueOf(0));
        reward_code = (EditText) view.findViewById(R.id.reward_code);
        rewards_btn_redeem = (Button) view.findViewById(R.id.rewards_btn_redeem);

        // Assigned before initComponents because the listeners built there, and the AsyncGetPoints
        // it starts, look up their views through parentView.
        this.parentView = view;
        initComponents();

        return view;
    }

    /**
     * Starts the balance fetch, then attaches listeners to the scan, add and redeem buttons, which
     * all share the same mobile-verification gate.
     */
    private void initComponents() {
        // AsyncTask.execute runs onPreExecute on the calling thread, so the main layout is hidden
        // at once and the status panel is already showing when the listeners are attached.
        new AsyncGetPoints().execute();

        View.OnClickListener show_qr = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Unverified users get the verification offer instead of the scanner; the same
                // check guards the add and redeem buttons below.
                if(!Odoo.current_user.mobile_verified){
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                    alertDialog.setMessage("Please Verify Your Mobile Phone to Use the Service and earn reward points. Verify Now?");
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The SMS is sent from a background task so the network call
                                    // stays off the main thread.
                                    new AsyncTask() {
                                        // mobile_num is captured when the task object is built;
                                        // ver_code is filled in doInBackground and read in
                                        // onPostExecute, which runs only after doInBackground has
                                        // returned.
                                        String mobile_num = Odoo.current_user.mobile, ver_code = "";

                                        @Override
                                        protected Object doInBackground(Object[] objects) {

                                            OneWaySms oneWaySms = new OneWaySms("YOUR_ONEWAYSMS_USERNAME", "YOUR_ONEWAYSMS_PASSWORD");

                                            // nextInt(10000) gives 0 to 9999 and %04d pads it to
                                            // four digits, so a draw of 7 becomes "0007".
                                            ver_code = String.format("%04d", new SecureRandom().nextInt(10000));

                                            // The generated code is embedded in the message text,
                                            // and the boolean from sendMessage becomes the task's
                                            // result.
                                            if (oneWaySms.sendMessage("Acme Motors Verification Code: " + ver_code, "AcmeMotors", mobile_num)) {
                                                return true;
                                            }

                                            return false;
                                        }

                                        @Override
                                        protected void onPostExecute(Object status) {
                                            // status is the boxed Boolean from doInBackground;
                                            // when the send fails nothing is shown and the user
                                            // stays on this screen.
                                            if (status.equals(true)) {
                                                Intent intent = new Intent(getActivity(), FormVerifyPhone.class);
                                                // The same code that was texted is handed to
                                                // FormVerifyPhone under the extra "code".
                                                intent.putExtra("code", ver_code);
                                                startActivity(intent);
                                            }
                                        }
                                    }.execute();
                                }
                            }

                    );

                    // The No button has an empty handler; AlertDialog dismisses itself when a
                    // button is pressed.
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });


                    alertDialog.show();

                }else{

                    // The scanner opens only once the camera permission is held; otherwise the
                    // permission is requested and the launch moves to onRequestPermissionsResult.
                    int hasCameraPermission = ActivityCompat.checkSelfPermission(parentView.getContext(), Manifest.permission.CAMERA);

                    if (hasCameraPermission == PackageManager.PERMISSION_GRANTED) {
                        Intent intent = new Intent(getActivity(), QrCodeScanner.class);
                        // Request code 111 routes the scanner's reply to the QR branch of
                        // onActivityResult.
                        startActivityForResult(intent, 111);
                    } else {
                        // Request code 1337 is the value onRequestPermissionsResult checks before
                        // it launches the scanner.
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, 1337);
                    }

                }

            }
        };

        ImageButton scan_qr_btn = (ImageButton) parentView.findViewById(R.id.rewards_btn_qr);
        scan_qr_btn.setOnClickListener(show_qr);

        View.OnClickListener add_code = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The same verification gate as the scan button, so an unverified user cannot
                // submit a typed code.
                if(!Odoo.current_user.mobile_verified){

                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                    alertDialog.setMessage("Please Verify Your Mobile Phone to Use the Service and earn reward points. Verify Now?");
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // This is the same SMS-and-verify flow as the scan button's,
                                    // built again as a separate anonymous task.
                                    new AsyncTask() {
                                        String mobile_num = Odoo.current_user.mobile, ver_code = "";

                                        @Override
                                        protected Object doInBackground(Object[] objects) {

                                            OneWaySms oneWaySms = new OneWaySms("YOUR_ONEWAYSMS_USERNAME", "YOUR_ONEWAYSMS_PASSWORD");

                                            // Formatted the same way, always four digits with
                                            // leading zeros.
                                            ver_code = String.format("%04d", new SecureRandom().nextInt(10000));

                                            if (oneWaySms.sendMessage("Acme Motors Verification Code: " + ver_code, "AcmeMotors", mobile_num)) {
                                                return true;
                                            }

                                            return false;
                                        }

                                        @Override
                                        protected void onPostExecute(Object status) {
                                            if (status.equals(true)) {
                                                Intent intent = new Intent(getActivity(), FormVerifyPhone.class);
                                                intent.putExtra("code", ver_code);
                                                startActivity(intent);
                                            }
                                        }
                                    }.execute();
                                }
                            }

                    );

                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });


                    alertDialog.show();


                }else{

                    // Whitespace alone counts as empty, so "   " falls through to the snackbar
                    // instead of opening the dialog.
                    if(reward_code.getText().toString().trim().length() > 0){

                        AlertDialog alertDialog = new AlertDialog.Builder(parentView.getContext()).create();
                        alertDialog.setMessage("Process Reward Code?");
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The field is read again when Yes is pressed, and its
                                        // trimmed text becomes the code, so "  AB12 " is sent as
                                        // "AB12".
                                        new AsyncAddCode(reward_code.getText().toString().trim()).execute();
                                    }
                                }

                        );

                        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });


                        alertDialog.show();

                    }else{
                        // A short snackbar attached to the fragment's root view asks for a code;
                        // no request is made.
                        Snackbar.make(parentView, "Please Enter Rewards Code", Snackbar.LENGTH_SHORT).show();
                    }

                }

            }
        };

        ImageButton rewards_btn_add = (ImageButton) parentView.findViewById(R.id.rewards_btn_add);
        rewards_btn_add.setOnClickListener(add_code);

        View.OnClickListener redeem_code = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The redeem button is gated the same way, so FormRedeem opens only for a verified
                // mobile number.
                if(!Odoo.current_user.mobile_verified){

                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                    alertDialog.setMessage("Please Verify Your Mobile Phone to Use the Service and earn reward points. Verify Now?");
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // This is the same SMS-and-verify flow again, unchanged from
                                    // the other two buttons.
                                    new AsyncTask() {
                                        String mobile_num = Odoo.current_user.mobile, ver_code = "";

                                        @Override
                                        protected Object doInBackground(Object[] objects) {

                                            OneWaySms oneWaySms = new OneWaySms("YOUR_ONEWAYSMS_USERNAME", "YOUR_ONEWAYSMS_PASSWORD");

                                            ver_code = String.format("%04d", new SecureRandom().nextInt(10000));

                                            if (oneWaySms.sendMessage("Acme Motors Verification Code: " + ver_code, "AcmeMotors", mobile_num)) {
                                                return true;
                                            }

                                            return false;
                                        }

                                        @Override
                                        protected void onPostExecute(Object status) {
                                            if (status.equals(true)) {
                                                Intent intent = new Intent(getActivity(), FormVerifyPhone.class);
                                                intent.putExtra("code", ver_code);
                                                startActivity(intent);
                                            }
                                        }
                                    }.execute();
                                }
                            }

                    );

                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });


                    alertDialog.show();

                }else{

                    // FormRedeem is given the balance from the last successful fetch rather than a
                    // fresh read.
                    Intent intent = new Intent(getActivity(), FormRedeem.class);
                    intent.putExtra("current_points", current_points);
                    // The button stays hidden until AsyncGetPoints' onPreExecute shows it again,
                    // which happens when result 1338 triggers a refresh.
                    rewards_btn_redeem.setVisibility(View.GONE);

                    // Request code 1338 sends the return from FormRedeem to the refresh branch of
                    // onActivityResult.
                    startActivityForResult(intent, 1338);

                }

            }
        };

        // This lookup uses the same view id as the field set in onCreateView, so the listener goes
        // on the button that the redeem flow hides.
        Button rewards_btn_redeem = (Button) parentView.findViewById(R.id.rewards_btn_redeem);
        rewards_btn_redeem.setOnClickListener(redeem_code);

    }

    /**
     * resultCode is not examined; the QR branch only needs a non-null data intent, and any return
     * from redeem triggers a refresh.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        if (requestCode == 111) {
            if (data != null) {
                // Scanner splits the payload on whitespace, so each word is tested separately.
                Scanner scan = new Scanner(data.getStringExtra("qr_code"));

                while (scan.hasNext()) {
                    // A payload of "code: AB12" yields the tokens "code:" and "AB12"; the first
                    // upper-cases to "CODE:" and opens the dialog, and a payload with no "CODE:"
                    // anywhere is ignored.
                    if(scan.next().trim().toUpperCase().contains("CODE:")){
                        AlertDialog alertDialog = new AlertDialog.Builder(parentView.getContext()).create();
                        alertDialog.setMessage("Process Reward Code?");
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The whole payload, not just the matching token, is
                                        // stripped of every case-insensitive "CODE:" and trimmed,
                                        // so "code: AB12" is submitted as "AB12".
                                        new AsyncAddCode(data.getStringExtra("qr_code").trim().replaceAll("(?i)CODE:", "").trim()).execute();
                                    }
                                }

                        );

                        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });


                        alertDialog.show();
                    }
                }

                scan.close();
            }
        }else if(requestCode == 1338) {
            // Re-reads the balance after FormRedeem returns, which also shows the redeem button
            // again.
            new AsyncGetPoints().execute();
        }
    }

    /**
     * Handles the camera request made by the scan button; a denial does nothing and the user must
     * tap scan again.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == 1337) {
            // permissions and grantResults are parallel arrays, matched by index.
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int result = grantResults[i];
                if (permission.equals(android.Manifest.permission.CAMERA)) {
                    if (result == PackageManager.PERMISSION_GRANTED) {
                        // Launches with 111 so the result reaches the same QR branch as a direct
                        // launch.
                        startActivityForResult(new Intent(getActivity(), QrCodeScanner.class), 111);
                    }
                }
            }
        }
    }

    /**
     * Claims a reward code for the current user in the background: it finds the code, checks
     * expiry, validity and remaining uses, makes sure this user has not claimed it before, then
     * writes the changes one after another.
     */
    private class AsyncAddCode extends AsyncTask<Object, Object, Object> {

        /**
         * The code exactly as the add or scan flow produced it, already trimmed.
         */
        String code;

        public AsyncAddCode(String code) {
            this.code = code;
        }

        /**
         * The error panel doubles as a progress screen here; onPostExecute swaps the layouts back
         * whatever the outcome.
         */
        @Override
        protected void onPreExecute() {
            RelativeLayout lyt_parent = (RelativeLayout) parentView.findViewById(R.id.lyt_parent);
            lyt_parent.setVisibility(View.GONE);
            LinearLayout error_rewards = (LinearLayout) parentView.findViewById(R.id.error_rewards);
            error_rewards.setVisibility(View.VISIBLE);

            TextView error_rewards_message1 = (TextView) parentView.findViewById(R.id.error_rewards_message1);
            error_rewards_message1.setText("Updating Rewards");

            TextView error_rewards_message2 = (TextView) parentView.findViewById(R.id.error_rewards_message2);
            error_rewards_message2.setText("Please Wait...");
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // A new client is built for each run, and the static Odoo.ready flag is read right
            // after; when it is false the task returns false and sends no request.
            Odoo odoo = new Odoo(Odoo.url);
            if (Odoo.ready){
                boolean status = false;

                ArrayList<Object> fields = new ArrayList<>();
                ArrayList<List> domain = new ArrayList<>();
                // the domain is passed wrapped as the single positional argument
                domain.add(Arrays.asList(Arrays.asList("code", "=", code)));

                // Only id, expiration_date, points, avail_count, multi_avail, is_valid, max_avail
                // and code_desc are read below.
                fields.add("id");
                fields.add("code");
                fields.add("expiration_date");
                fields.add("points");
                fields.add("avail_count");
                fields.add("multi_avail");
                fields.add("is_valid");
                fields.add("max_avail");
                fields.add("code_desc");

                // search_read on the codes model returns each record whose code field equals the
                // submitted value, with the listed fields.
                Object[] dataArray = odoo.fetch("cheryapp.rewards.codes", "search_read", domain, fields, 0, 0);

                // A null or empty result leaves status false, which shows the "Invalid/Expired"
                // dialog.
                if (dataArray != null && dataArray.length > 0) {
                    for (Object object : dataArray) {
                        try {
                            Gson gson = new Gson();
                            // Gson turns the returned record into JSON text so that JSONObject's
                            // typed getters can read it; a missing or unconvertible field throws
                            // and lands in the catch below.
                            JSONObject data = new JSONObject(gson.toJson(object));
                            String sDate = data.getString("expiration_date");
                            // The date has no time part, so it parses to midnight at the start of
                            // that day in the device's default time zone; a ParseException is
                            // caught the same way.
                            Date date = new SimpleDateFormat("yyyy-MM-dd").parse(sDate);

                            // avail_count is captured before any write and is the base for the
                            // incremented value stored later.
                            int avail_count = data.getInt("avail_count");
                            int code_id = data.getInt("id");
                            int points = data.getInt("points");
                            String code_desc = data.getString("code_desc");

                            // the balance as Odoo holds it now, which the code's points are added to
                            ArrayList<List> user_domain = new ArrayList<>();
                            user_domain.add(Arrays.asList(Arrays.asList("id", "=", Odoo.current_user.id)));
                            // The balance is read from the users model at this point rather than
                            // taken from current_points, so the added points build on the server's
                            // value.
                            Object[] user_data = odoo.fetch("cheryapp.users", "search_read", user_domain, Arrays.asList("reward_points"), 0, 0);
                            // Takes the first record returned for the user's id.
                            int reward_points = new JSONObject(gson.toJson(user_data[0])).getInt("reward_points");

                            Calendar cal_exp = Calendar.getInstance();
                            Calendar cal_now = Calendar.getInstance();

                            Date now = new Date(System.currentTimeMillis());

                            cal_now.setTime(now);
                            cal_exp.setTime(date);

                            System.err.println("NOW:" + cal_now.getTime());
                            System.err.println("EXP:" + cal_exp.getTime());

                            // Because the expiry is midnight at the start of its day, a code whose
                            // expiration_date is today is already rejected by the time any user
                            // enters it.
                            if(cal_now.before(cal_exp)){

                                if(data.getBoolean("is_valid")){

                                    // Multi-use codes are limited by max_avail; single-use codes
                                    // take the else branch.
                                    if(data.getBoolean("multi_avail")){

                                        // With avail_count 4 and max_avail 5 the claim proceeds;
                                        // once avail_count reaches 5 it stops here.
                                        if(data.getInt("avail_count") < data.getInt("max_avail")){

                                            ArrayList<Object> check_fields = new ArrayList<>();
                                            ArrayList<List> check_domain = new ArrayList<>();
                                            // The two conditions sit in one domain list, which
                                            // Odoo combines with AND: a ledger entry for this code
                                            // and this user.
                                            check_domain.add(Arrays.asList(
                                                    Arrays.asList("reward_code_id", "=", data.getInt("id")),
                                                    Arrays.asList("user_id", "=", Odoo.current_user.id)));

                                            check_fields.add("id");

                                            Object[] check_dataArray = odoo.fetch("cheryapp.rewards", "search_read", check_domain, check_fields, 0, 0);

                                            // Proceeds only when no such entry exists, so a user
                                            // can claim each code at most once, even a multi-use
                                            // one.
                                            if(check_dataArray.length < 1){
                                                HashMap<Object, Object> in_data = new HashMap<>();

                                                // The new balance is the fetched one plus the code's
                                                // points, for example 120 + 50 = 170.
                                                in_data.put("reward_points", reward_points + points);
                                                ArrayList<Object> store_data = new ArrayList<>();
                                                // store_data takes the shape [[record ids], {field:
                                                // value}] for each update call here.
                                                store_data.add(Arrays.asList(Odoo.current_user.id));
                                                store_data.add(in_data);

                                                // Each write runs only if the previous one
                                                // succeeded: balance, then code usage, then ledger
                                                // entry, then message.
                                                if (odoo.update("cheryapp.users", store_data)) {
                                                    in_data = new HashMap<>();
                                                    in_data.put("avail_count", avail_count + 1);
                                                    // Using the earlier example, 4 + 1 equals max_avail
                                                    // 5, so the code is also marked invalid and later
                                                    // claims fail the is_valid check.
                                                    if((data.getInt("avail_count") + 1) == data.getInt("max_avail")){
                                                        in_data.put("is_valid", false);
                                                    }

                                                    store_data = new ArrayList<>();
                                                    store_data.add(Arrays.asList(code_id));
                                                    store_data.add(in_data);

                                                    if(odoo.update("cheryapp.rewards.codes", store_data)){

                                                        in_data = new HashMap<>();
                                                        in_data.put("user_id", Odoo.current_user.id);
                                                        in_data.put("earn_thru", code_desc);
                                                        // The ledger entry records the points earned, the
                                                        // code's description and the code id; the duplicate
                                                        // check above searches these entries.
                                                        in_data.put("points_earned_spent", points);
                                                        in_data.put("trans_type", "earn");
                                                        in_data.put("reward_code_id", data.getInt("id"));

                                                        store_data = new ArrayList<>();
                                                        store_data.add(in_data);

                                                        // insert returns the new record's id, and any value
                                                        // above 0 counts as success.
                                                        int rewards_id = odoo.insert("cheryapp.rewards", store_data);

                                                        if(rewards_id > 0){

                                                            in_data = new HashMap<>();
                                                            in_data.put("user_id", Odoo.current_user.id);
                                                            in_data.put("link_id", rewards_id);
                                                            in_data.put("category", "rewards");

                                                            store_data = new ArrayList<>();
                                                            store_data.add(in_data);

                                                            // The message links to the new ledger entry; its
                                                            // insert result is not checked before status is set.
                                                            odoo.insert("cheryapp.messages", store_data);

                                                            status = true;

                                                        }

                                                    }

                                                }
                                            }

                                        }

                                    }else{

                                        // Single-use codes skip the max_avail check but still run
                                        // the per-user duplicate check.
                                        ArrayList<Object> check_fields = new ArrayList<>();
                                        ArrayList<List> check_domain = new ArrayList<>();
                                        check_domain.add(Arrays.asList(
                                                Arrays.asList("reward_code_id", "=", data.getInt("id")),
                                                Arrays.asList("user_id", "=", Odoo.current_user.id)));

                                        check_fields.add("id");

                                        Object[] check_dataArray = odoo.fetch("cheryapp.rewards", "search_read", check_domain, check_fields, 0, 0);

                                        if(check_dataArray.length < 1){
                                            HashMap<Object, Object> in_data = new HashMap<>();

                                            in_data.put("reward_points", reward_points + points);
                                            ArrayList<Object> store_data = new ArrayList<>();
                                            store_data.add(Arrays.asList(Odoo.current_user.id));
                                            store_data.add(in_data);

                                            if (odoo.update("cheryapp.users", store_data)) {
                                                in_data = new HashMap<>();
                                                in_data.put("avail_count", avail_count + 1);
                                                // A single-use code is marked invalid after its
                                                // first successful claim, whatever its max_avail.
                                                in_data.put("is_valid", false);

                                                store_data = new ArrayList<>();
                                                store_data.add(Arrays.asList(code_id));
                                                store_data.add(in_data);

                                                if(odoo.update("cheryapp.rewards.codes", store_data)){

                                                    in_data = new HashMap<>();
                                                    in_data.put("user_id", Odoo.current_user.id);
                                                    in_data.put("earn_thru", code_desc);
                                                    in_data.put("points_earned_spent", points);
                                                    in_data.put("trans_type", "earn");
                                                    in_data.put("reward_code_id", data.getInt("id"));

                                                    store_data = new ArrayList<>();
                                                    store_data.add(in_data);

                                                    int rewards_id = odoo.insert("cheryapp.rewards", store_data);

                                                    if(rewards_id > 0){

                                                        in_data = new HashMap<>();
                                                        in_data.put("user_id", Odoo.current_user.id);
                                                        in_data.put("link_id", rewards_id);
                                                        in_data.put("category", "rewards");

                                                        store_data = new ArrayList<>();
                                                        store_data.add(in_data);

                                                        odoo.insert("cheryapp.messages", store_data);

                                                        status = true;

                                                    }

                                                }

                                            }
                                        }

                                    }
                                }

                            }

                        } catch (Exception e) {
                            // An exception stops processing of any remaining matching records;
                            // status keeps whatever an earlier record set.
                            e.printStackTrace();
                            break;
                        }
                    }
                }

                // true when at least one matching record went through every write up to the ledger
                // insert.
                return status;
            }

            return false;
        }

        /**
         * Every false path (expired, invalid, used up, already claimed, failed write or client not
         * ready) shows the same "Invalid/Expired" dialog.
         */
        @Override
        protected void onPostExecute(Object status) {

            if (status.equals(false)) {
                final DlgMessage dlg = new DlgMessage(getActivity(), "Unable to Add Code", "Invalid/Expired Rewards Code.", false, R.drawable.ic_error_outline);
                dlg.setCustomListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dlg.getDialog().dismiss();
                    }
                });
                dlg.showCustomDialog();
            } else {
                final DlgMessage dlg = new DlgMessage(getActivity(), "SUCCESS", "Reward Points has been added to your account successfully", false, R.drawable.ic_check_circle);
                dlg.setCustomListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The balance is refreshed only when the user closes the success dialog,
                        // not as soon as it appears.
                        new AsyncGetPoints().execute();

                        dlg.getDialog().dismiss();
                    }
                });
                dlg.showCustomDialog();
            }

            // Restores the main layout right after the dialog is shown, on success and on failure.
            RelativeLayout lyt_parent = (RelativeLayout) parentView.findViewById(R.id.lyt_parent);
            lyt_parent.setVisibility(View.VISIBLE);
            LinearLayout error_rewards = (LinearLayout) parentView.findViewById(R.id.error_rewards);
            error_rewards.setVisibility(View.GONE);

        }
    }

    /**
     * Reads the user's reward_points from the server, copies it into current_points for the redeem
     * flow, and shows the number or an error panel.
     */
    private class AsyncGetPoints extends AsyncTask<Object, Object, Object>{

        /**
         * This task's own copy of the balance, which onPostExecute formats into the label.
         */
        int reward_points = 0;

        public AsyncGetPoints(){

        }

        @Override
        protected void onPreExecute() {
            RelativeLayout lyt_parent = (RelativeLayout) parentView.findViewById(R.id.lyt_parent);
            lyt_parent.setVisibility(View.GONE);
            LinearLayout error_rewards = (LinearLayout) parentView.findViewById(R.id.error_rewards);
            error_rewards.setVisibility(View.VISIBLE);

            TextView error_rewards_message1 = (TextView) parentView.findViewById(R.id.error_rewards_message1);
            error_rewards_message1.setText("Updating Reward Points");

            TextView error_rewards_message2 = (TextView) parentView.findViewById(R.id.error_rewards_message2);
            error_rewards_message2.setText("Please Wait...");

            // Brings back the redeem button hidden when FormRedeem was opened.
            Button rewards_btn_redeem = (Button) parentView.findViewById(R.id.rewards_btn_redeem);
            rewards_btn_redeem.setVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            Odoo odoo = new Odoo(Odoo.url);
            if (Odoo.ready){
                // status starts true, so an empty result still counts as success and the label
                // shows 0.
                boolean status = true;

                ArrayList<Object> fields = new ArrayList<>();
                ArrayList<List> domain = new ArrayList<>();
                domain.add(Arrays.asList(Arrays.asList("id", "=", Odoo.current_user.id)));

                fields.add("reward_points");

                // search_read on the users model for the current user's id, asking only for
                // reward_points.
                Object[] dataArray = odoo.fetch("cheryapp.users", "search_read", domain, fields, 0, 0);

                // If several records come back, the last one's value is the one kept.
                for (Object object : dataArray) {
                    try {
                        Gson gson = new Gson();
                        JSONObject data = new JSONObject(gson.toJson(object));

                        reward_points = data.getInt("reward_points");
                        // current_points is written on the background thread and read later by the
                        // redeem listener.
                        current_points = data.getInt("reward_points");
                    } catch (Exception e) {
                        e.printStackTrace();
                        status = false;
                        break;
                    }
                }

                return status;
            }

            return false;
        }

        @Override
        protected void onPostExecute(Object status) {

            if (status.equals(true)) {
                RelativeLayout lyt_parent = (RelativeLayout) parentView.findViewById(R.id.lyt_parent);
                lyt_parent.setVisibility(View.VISIBLE);
                LinearLayout error_rewards = (LinearLayout) parentView.findViewById(R.id.error_rewards);
                error_rewards.setVisibility(View.GONE);

                // NumberFormat follows the default locale, so 1234 shows as "1,234" in an English
                // locale.
                points.setText(NumberFormat.getInstance().format(reward_points));
            }else{
                // On failure the status panel stays up as an error message instead of a progress
                // screen.
                RelativeLayout lyt_parent = (RelativeLayout) parentView.findViewById(R.id.lyt_parent);
                lyt_parent.setVisibility(View.GONE);
                LinearLayout error_rewards = (LinearLayout) parentView.findViewById(R.id.error_rewards);
                error_rewards.setVisibility(View.VISIBLE);

                TextView error_rewards_message1 = (TextView) parentView.findViewById(R.id.error_rewards_message1);
                error_rewards_message1.setText("Unable to Refresh Rewards");

                ProgressBar error_rewards_progress = (ProgressBar) parentView.findViewById(R.id.error_rewards_progress);
                // The spinner is hidden so the panel reads as an error rather than as loading.
                error_rewards_progress.setVisibility(View.GONE);

                TextView error_rewards_message2 = (TextView) parentView.findViewById(R.id.error_rewards_message2);
                error_rewards_message2.setText("Please Try Again Later");

                Button rewards_btn_redeem = (Button) parentView.findViewById(R.id.rewards_btn_redeem);
                // Redeem is hidden and the balance shows 0 until a later fetch succeeds.
                rewards_btn_redeem.setVisibility(View.GONE);

                points.setText(String.valueOf(0));
            }

        }

    }

}
