/*
 * Shows and edits the signed-in user's personal profile, backed by the users model on the server
 * through the Odoo helper. Each resume calls fetchInfo, which reads the user's record in the
 * background and fills the form and the verification icon on the UI thread. Submit checks that
 * every field is filled, asks for confirmation and then runs saveAccount, which writes the
 * normalized values and copies them into the static Odoo.current_user. If the country code or
 * number changed, AsyncUnverified then clears the server's mobile_verified flag and fetches again.
 * The verified button sends a four-digit SMS code and opens the phone verification screen with it.
 */
package com.beldafen.mobile.activity.c_fragments.profile;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.beldafen.mobile.R;
import com.beldafen.mobile.activity.c_auth.FormVerifyPhone;
import com.beldafen.mobile.helper.DlgMessage;
import com.beldafen.mobile.helper.Odoo;
import com.beldafen.mobile.helper.OneWaySms;
import com.beldafen.mobile.model.User;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.gson.Gson;
import com.hbb20.CountryCodePicker;
import com.mukesh.countrypicker.Country;
import com.mukesh.countrypicker.CountryPicker;
import com.mukesh.countrypicker.OnCountryPickerListener;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class FragProfilePersonal extends Fragment {

    /**
     * Must be set through setOnBackPressedListener before the back button is tapped, because its
     * click handler calls it with no null check.
     */
    private onProfilePersonalBackPressedListener callback;
    /**
     * Its left drawable shows whether the mobile number is verified, set by fetchInfo; a tap
     * starts SMS verification only while Odoo.current_user says the number is unverified.
     */
    Button verified;
    public void setOnBackPressedListener(onProfilePersonalBackPressedListener callback){
        this.callback=callback;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The views are looked up before parentView and initComponent are set up, and the
        // listeners below read these fields directly.
        View v = inflater.inflate(R.layout.fragment_profile_personal,container,false);

        txtFirstName = v.findViewById(R.id.txt_first_name);
        txtLastName = v.findViewById(R.id.txt_last_name);
        txtCcp = v.findViewById(R.id.txt_ccp);
        txtMobile = v.findViewById(R.id.txt_mobile);
        txtAge = v.findViewById(R.id.txt_age);
        txtGender = v.findViewById(R.id.txt_gender);
        txtAddress = v.findViewById(R.id.txt_address);
        txtCountry = v.findViewById(R.id.txt_country);
        verified = v.findViewById(R.id.verified);
        verified.setVisibility(Button.GONE);

        verified.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Odoo.current_user.mobile_verified is shared static state, written by fetchInfo
                // and AsyncUnverified, so this check reflects the latest fetch or save.
                if(!Odoo.current_user.mobile_verified){
                    new AsyncTask() {

                        // These initializers run when the task is built on the UI thread, so the
                        // views are read before execute; code 44 with number 7000000 gives
                        // "+447000000".
                        String mobile_num = "+" + txtCcp.getSelectedCountryCode() + txtMobile.getText().toString();
                        String ver_code = "";

                        @Override
                        protected void onPostExecute(Object o) {

                            // o is the Boolean from doInBackground; ver_code was set there, and
                            // AsyncTask runs onPostExecute only after doInBackground ends, so the
                            // code is ready to pass on.
                            if(o.equals(true)){
                                Intent intent = new Intent(getActivity(), FormVerifyPhone.class);
                                intent.putExtra("code", ver_code);
                                startActivity(intent);
                            }
                        }

                        @Override
                        protected Object doInBackground(Object[] objects) {
                            OneWaySms oneWaySms = new OneWaySms("YOUR_API_USERNAME","YOUR_API_PASSWORD");
                            // nextInt(10000) yields 0 to 9999, and %04d pads it to four digits, so
                            // 7 becomes "0007".
                            ver_code = String.format("%04d", new SecureRandom().nextInt(10000));
                            // The task reports true only when sendMessage reports success, so the
                            // verification screen never opens after a failed send.
                            if (oneWaySms.sendMessage("Chery Auto PH Verification Code: "+ver_code, "CheryAutoPh", mobile_num))
                                return true;
                            return false;
                        }
                    }.execute();
                } else {
                    Snackbar.make(view, "Mobile Phone Already Verified", Snackbar.LENGTH_SHORT)
                            .show();
                }

            }
        });

        current_user = new User();

        db = FirebaseFirestore.getInstance();
        mAuth = FirebaseAuth.getInstance();

        parentView = v;

        initComponent();

        return v;
    }

    private String user_id;

    /**
     * Reads the current user's record from the server and fills the form, showing a blocking
     * progress dialog while the background task runs; it runs on every resume and after each save
     * dialog is closed.
     */
    private void fetchInfo(){

        LayoutInflater inflater = LayoutInflater.from(getActivity());

        View view =inflater.inflate(R.layout.progress_dialog,null);
        AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
        dlg.setMessage("Fetching info...");
        dlg.setCancelable(false);
        dlg.setView(view);

        // Not cancelable, so the form can't be used until onPostExecute dismisses the dialog.
        final AlertDialog dialog = dlg.create();
        dialog.show();

        new AsyncTask() {
            @Override
            protected void onPostExecute(Object o) {
                dialog.dismiss();
                // result stays false when the helper is not ready, when no record comes back, or
                // when a record can't be turned into JSON; in those cases the submit button is
                // hidden.
                if(!o.equals(true)){
                    Snackbar.make(parentView,"Unable to Get Data From Server", Snackbar.LENGTH_SHORT).show();
                    Button btnSubmit = parentView.findViewById(R.id.btn_submit);
                    btnSubmit.setVisibility(Button.GONE);
                }
            }

            @Override
            protected Object doInBackground(Object[] objects) {
                boolean result = false;
                // The static ready flag is read only after the helper is built with the shared
                // url.
                Odoo odoo = new Odoo(Odoo.url);

                if (Odoo.ready) {

                    ArrayList criteria = new ArrayList<>();
                    // The domain is a list holding one triple, matching only the record whose id
                    // equals the signed-in user's id.
                    criteria.add(Arrays.asList(Arrays.asList("id", "=", Odoo.current_user.id)));
                    List<String> fields = new ArrayList<>();
                    fields.add("id");
                    fields.add("first_name");
                    fields.add("last_name");
                    fields.add("ccp");
                    fields.add("mobile");
                    fields.add("age");
                    fields.add("gender");
                    fields.add("address");
                    fields.add("country");
                    fields.add("mobile_verified");

                    // Only the listed fields are requested; an empty array skips the loop and
                    // leaves result false.
                    Object[] users = odoo.fetch("cheryapp.users", "search_read", criteria, fields, 0, 0);
                    for (Object aRecord : users) {
                        try {
                            // Gson serializes the returned record and JSONObject parses it back,
                            // so the typed getters below can read its fields.
                            final JSONObject obj = new JSONObject(new Gson().toJson(aRecord));

                            // Views may be changed only on the UI thread, so the form update is
                            // queued; result is set to true before the queued runnable runs, and
                            // errors inside it are caught there without changing result.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        System.err.println(obj.getString("id"));
                                        user_id = obj.getString("id");

                                        txtFirstName.setText(obj.getString("first_name"));
                                        txtLastName.setText(obj.getString("last_name"));
                                        // The server stores the code with a plus sign, which is
                                        // removed before parsing, so "+63" becomes 63 for the
                                        // picker.
                                        txtCcp.setCountryForPhoneCode(Integer.valueOf(obj.getString("ccp").replaceAll("\\+","")));
                                        txtMobile.setText(obj.getString("mobile"));
                                        txtAge.setText(obj.getString("age"));
                                        txtGender.setText(obj.getString("gender"));
                                        txtAddress.setText(obj.getString("address"));
                                        txtCountry.setText(obj.getString("country"));

                                        // Updates both the icon and the shared flag, so the
                                        // verified button's click check matches what the server
                                        // reports.
                                        if(obj.getBoolean("mobile_verified")) {
                                            Drawable d = parentView.getResources().getDrawable(R.drawable.verified);
                                            verified.setCompoundDrawablesWithIntrinsicBounds( d, null,null,null);
                                            Odoo.current_user.mobile_verified = true;
                                        } else {
                                            Drawable d = parentView.getResources().getDrawable(R.drawable.not_verified);
                                            verified.setCompoundDrawablesWithIntrinsicBounds( d, null,null,null);
                                            Odoo.current_user.mobile_verified = false;
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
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
        }.execute();

    }

    /**
     * Refreshing on every resume also updates the verification icon when the user returns from the
     * verification screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        fetchInfo();
    }

    /**
     * Wires the form's click handlers; it needs parentView, so onCreateView sets that field first.
     */
    private void initComponent(){

        Button btnBack = parentView.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onProfilePersonalBackButton();
            }
        });

        parentView.findViewById(R.id.txt_gender).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showGenderDialog(view);
            }
        });

        parentView.findViewById(R.id.txt_country).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCountryDialog(view);
            }
        });

        parentView.findViewById(R.id.txt_age).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAgeDialog(view);
            }
        });

        // Reads all eight values and, only when none is empty, asks for confirmation before
        // saveAccount runs.
        parentView.findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String firstName = ((EditText) parentView.findViewById(R.id.txt_first_name)).getText().toString();
                String lastName = ((EditText) parentView.findViewById(R.id.txt_last_name)).getText().toString();
                // The picker's code includes the plus sign, as in "+63", so it is never empty even
                // when the number field is.
                String ccp = ((CountryCodePicker) parentView.findViewById(R.id.txt_ccp)).getSelectedCountryCodeWithPlus();
                String mobile = ((EditText) parentView.findViewById(R.id.txt_mobile)).getText().toString();
                String age = ((EditText) parentView.findViewById(R.id.txt_age)).getText().toString();
                String gender = ((EditText) parentView.findViewById(R.id.txt_gender)).getText().toString();
                String address = ((EditText) parentView.findViewById(R.id.txt_address)).getText().toString();
                String country = ((EditText) parentView.findViewById(R.id.txt_country)).getText().toString();

                if(TextUtils.isEmpty(firstName)|| TextUtils.isEmpty(lastName)||TextUtils.isEmpty(ccp)||TextUtils.isEmpty(mobile)||
                        TextUtils.isEmpty(age)||TextUtils.isEmpty(gender)||TextUtils.isEmpty(address)||TextUtils.isEmpty(country)){
                    Snackbar.make(parentView,"Please complete the profile details",Snackbar.LENGTH_SHORT).show();
                }else{
                    AlertDialog.Builder builder = new AlertDialog.Builder(parentView.getContext());
                    builder.setMessage("Save New Account Details?");
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            saveAccount();
                        }
                    });
                    builder.setNegativeButton("No",null);
                    builder.show();
                }
            }
        });
    }

    /**
     * Builds a User from the form on the UI thread, then updates the server record in the
     * background and copies the values into Odoo.current_user when the update succeeds.
     */
    private void saveAccount(){
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        View view =inflater.inflate(R.layout.progress_dialog,null);
        AlertDialog.Builder apply_dlg = new AlertDialog.Builder(getActivity());
        apply_dlg.setMessage("Updating Details...");
        apply_dlg.setCancelable(false);
        apply_dlg.setView(view);

        final AlertDialog dlg = apply_dlg.create();
        dlg.show();

        final User newUser = new User();
        EditText txtAddress = parentView.findViewById(R.id.txt_address);
        // Text values are trimmed and upper-cased before saving, so " main st " is stored as "MAIN
        // ST".
        newUser.address = txtAddress.getText().toString().trim().toUpperCase();
        EditText txtAge = parentView.findViewById(R.id.txt_age);
        // Parsing expects digits, as written by the age picker; any other text throws here, before
        // the background task starts.
        newUser.age = Integer.valueOf(txtAge.getText().toString().trim().toUpperCase());
        EditText txtCountry = parentView.findViewById(R.id.txt_country);
        newUser.country = txtCountry.getText().toString().trim().toUpperCase();
        // Requires a signed-in FirebaseAuth user, because getCurrentUser returns null when nobody
        // is signed in.
        newUser.email = mAuth.getCurrentUser().getEmail();
        EditText txtFirstName = parentView.findViewById(R.id.txt_first_name);
        newUser.first_name = txtFirstName.getText().toString().trim().toUpperCase();
        EditText txtLastName = parentView.findViewById(R.id.txt_last_name);
        newUser.last_name = txtLastName.getText().toString().trim().toUpperCase();
        EditText txtGender = parentView.findViewById(R.id.txt_gender);
        newUser.gender = txtGender.getText().toString().trim().toUpperCase();
        EditText txtMobileNumber = parentView.findViewById(R.id.txt_mobile);
        // The regex removes leading zeros but keeps a lone zero: "0012" becomes "12", while "0"
        // stays "0".
        newUser.mobile = txtMobileNumber.getText().toString().trim().toUpperCase().replaceFirst("^0+(?!$)", "");
        CountryCodePicker txtCcp = parentView.findViewById(R.id.txt_ccp);
        newUser.ccp = txtCcp.getSelectedCountryCodeWithPlus();

        new AsyncTask() {

            // Written in doInBackground and read in onPostExecute, which AsyncTask runs after the
            // background work finishes.
            boolean for_verified_update = false;

            @Override
            protected void onPostExecute(Object o) {
                dlg.dismiss();
                if(o.equals(true)) {
                    // After a successful save with a changed number, the server's verified flag is
                    // cleared in a separate task, which fetches the record again when it ends.
                    if(for_verified_update)
                        new AsyncUnverified().execute();

                    DlgMessage message = new DlgMessage(getActivity(),"SUCCESS",
                            "Personal Information has been Updated", false, R.drawable.ic_verified_user);

                    // On both success and failure, closing the message reloads the form from the
                    // server.
                    message.setCustomListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            message.getDialog().dismiss();
                            fetchInfo();
                        }
                    });

                    message.showCustomDialog();

                }
                else {

                    DlgMessage message = new DlgMessage(getActivity(),"UPDATE FAILED",
                            "Failed to Updated Personal Information. Please Try Again Later.", false, R.drawable.ic_error_outline);

                    message.setCustomListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            message.getDialog().dismiss();
                            fetchInfo();
                        }
                    });

                    message.showCustomDialog();

                }
            }

            @Override
            protected Object doInBackground(Object[] objects) {
                boolean result = false;
                Odoo odoo = new Odoo(Odoo.url);
                try {
                    if (Odoo.ready) {

                        // The map keys are the server's field names, matching the fields that
                        // fetchInfo requests.
                        HashMap<String, Object>  update_list = new HashMap<>();
                        update_list.put("address", newUser.address);
                        update_list.put("age", newUser.age);
                        update_list.put("ccp", newUser.ccp);
                        update_list.put("country", newUser.country);
                        update_list.put("email", newUser.email);
                        update_list.put("first_name", newUser.first_name);
                        update_list.put("gender", newUser.gender);
                        update_list.put("last_name", newUser.last_name);
                        update_list.put("mobile", newUser.mobile);

                        // Arguments for the update call: first the list of record ids, then the
                        // map of new values.
                        ArrayList criteria = new ArrayList<>();
                        criteria.add(Arrays.asList(Odoo.current_user.id));
                        criteria.add(update_list);

                        if (odoo.update("cheryapp.users", criteria)) {
                            // current_user.mobile holds the code and number joined, so with ccp
                            // "+63" and mobile "12345" no change is seen only when it equals
                            // "+6312345".
                            if(!newUser.ccp.equals(Odoo.current_user.ccp) || !(newUser.ccp + newUser.mobile).equals(Odoo.current_user.mobile))
                                for_verified_update = true;
                            Odoo.current_user.address = newUser.address;
                            Odoo.current_user.age = newUser.age;
                            Odoo.current_user.ccp = newUser.ccp;
                            Odoo.current_user.email = newUser.email;
                            Odoo.current_user.first_name = newUser.first_name;
                            Odoo.current_user.gender = newUser.gender;
                            Odoo.current_user.last_name = newUser.last_name;
                            // Unlike the server field, the cached mobile keeps the country code in
                            // front, which the comparison above relies on.
                            Odoo.current_user.mobile = newUser.ccp + newUser.mobile;
                            Odoo.current_user.country = newUser.country;
                            result = true;
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return result;
            }

        }.execute();
    }



    private void setAge(String sAge){
        EditText txtAge = parentView.findViewById(R.id.txt_age);
        txtAge.setText(sAge);
    }
    /**
     * Shows a number picker limited to 10 through 100 and preselects the age already in the field;
     * Ok writes the chosen value back through setAge.
     */
    private void showAgeDialog(final View v) {
        RelativeLayout layout = new RelativeLayout(v.getContext());
        final NumberPicker agePicker = new NumberPicker(v.getContext());
        agePicker.setMaxValue(100);
        agePicker.setMinValue(10);
        EditText txtAge = parentView.findViewById(R.id.txt_age);
        // An empty field keeps the picker's default value; non-empty text must parse as an
        // integer.
        if(!TextUtils.isEmpty(txtAge.getText()))
            agePicker.setValue(Integer.valueOf(txtAge.getText().toString().trim()));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(50, 50);
        RelativeLayout.LayoutParams numPickerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        numPickerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layout.setLayoutParams(params);
        layout.addView(agePicker,numPickerParams);
        AlertDialog.Builder builder = new AlertDialog.Builder(parentView.getContext());
        builder.setView(layout);
        builder.setTitle("Age");
        builder.setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                setAge(String.valueOf(agePicker.getValue()));
                dialog.dismiss();
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.show();
    }
    private void showGenderDialog(final View v) {
        final String[] gender = {"Male","Female"};
        AlertDialog.Builder builder = new AlertDialog.Builder(parentView.getContext());
        builder.setTitle("Gender");

        EditText txtGender = parentView.findViewById(R.id.txt_gender);

        // The current value picks the preselected row: "male" in any case selects Male (index 0),
        // and anything else, including an empty field, selects Female (index 1).
        builder.setSingleChoiceItems(gender, txtGender.getText().toString().trim().toUpperCase().equals("MALE") ? 0 :
                1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int index) {
                // user checked an item
                ((EditText) v).setText(gender[index]);
                // Picking an item writes it into the clicked field and closes the dialog at once,
                // with no confirm button.
                dialog.dismiss();
            }
        });

        builder.show();
    }
    /**
     * Opens the country list and writes the chosen country's name into the clicked field, which
     * must be an EditText.
     */
    private void showCountryDialog(final View v) {

        final CountryPicker picker = new CountryPicker.Builder().with(parentView.getContext())
                .listener(new OnCountryPickerListener() {
                    @Override
                    public void onSelectCountry(Country country) {
                        ((EditText) v).setText(country.getName());
                    }
                }).build();

        picker.showDialog(getActivity());
    }

    /**
     * The host implements this so the fragment's own back button can ask it to leave the screen.
     */
    public interface onProfilePersonalBackPressedListener {
        public void onProfilePersonalBackButton();
    }

    private FirebaseFirestore db;
    private FirebaseAuth mAuth;
    private View parentView;
    private EditText txtFirstName;
    private EditText txtLastName;
    private CountryCodePicker txtCcp;
    private EditText txtMobile;
    private EditText txtAge;
    private EditText txtGender;
    private EditText txtAddress;
    private EditText txtCountry;

    private User current_user;

    /**
     * Clears the server's mobile_verified flag for the current user after the number changes, then
     * reloads the form so the icon shows the new state.
     */
    private class AsyncUnverified extends AsyncTask<Object, Object, Object> {

        public AsyncUnverified() { }

        @Override
        protected void onPostExecute(Object o) {
            fetchInfo();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean result = false;
            Odoo odoo = new Odoo(Odoo.url);
            if (Odoo.ready) {
                // Set to true as soon as the helper is ready, whatever the update returns, and
                // onPostExecute reloads the form without reading it.
                result = true;

                ArrayList criteria = new ArrayList<>();
                HashMap<String, Object> values = new HashMap<>();

                values.put("mobile_verified", false);

                criteria.add(Arrays.asList(Odoo.current_user.id));
                criteria.add(values);

                if (odoo.update("cheryapp.users", criteria)) {
                    // The shared flag changes only when the server accepts the update, so the
                    // verified button's check and the server stay in step.
                    Odoo.current_user.mobile_verified = false;
                }

            }
            return result;
        }
    }

}
