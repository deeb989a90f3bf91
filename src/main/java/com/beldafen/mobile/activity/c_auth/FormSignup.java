/*
 * Collects a new user's sign-up details, checks them, and creates an account through Firebase
 * Authentication. It then sends a verification email and inserts the profile into the
 * cheryapp.users model through the Odoo helper on a background task. onCreate presets the country
 * field and dial code. initComponent wires the picker dialogs, the privacy checkbox that gates the
 * submit button, and the submit handler. Submit checks the form, asks for confirmation and only
 * then calls createAccount, whose listeners chain account creation, profile building, email
 * sending and the remote insert. Form values are read straight from the views at each step rather
 * than kept in fields.
 */
package com.beldafen.mobile.activity.c_auth;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.beldafen.mobile.R;
import com.beldafen.mobile.activity.c_main.FormPrivacy;
import com.beldafen.mobile.helper.DlgMessage;
import com.beldafen.mobile.helper.Odoo;
import com.beldafen.mobile.model.User;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.hbb20.CountryCodePicker;
import com.mukesh.countrypicker.Country;
import com.mukesh.countrypicker.CountryPicker;
import com.mukesh.countrypicker.OnCountryPickerListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormSignup extends AppCompatActivity {

    /**
     * Root content view used as the Snackbar anchor. It is assigned only in the submit handler,
     * and the only call to createAccount sits inside that handler's confirmation dialog, so it is
     * set before createAccount's failure listener uses it.
     */
    private View parent_view;

    /**
     * Obtained once in onCreate and shared by the sign-in link, which signs out, and by
     * createAccount, which creates the account.
     */
    private FirebaseAuth mAuth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAuth = FirebaseAuth.getInstance();

        // The country text and the dial-code picker both start on the Philippines with code 63, so
        // a user who never opens either picker already has those two fields filled for the
        // completeness check.
        setContentView(R.layout.activity_card_signup);
        ((EditText) findViewById(R.id.su_country)).setText("Philippines");
        ((CountryCodePicker) findViewById(R.id.su_ccp)).setCountryForPhoneCode(63);

        initComponent();
    }

    /**
     * Submit starts disabled and grey, and only the privacy checkbox listener below enables it.
     * The form cannot be sent until the policy box is ticked, and unticking disables it again.
     */
    private void initComponent() {
        ((Button) findViewById(R.id.su_btn_submit)).setEnabled(false);
        ((Button) findViewById(R.id.su_btn_submit)).setBackgroundColor(Color.GRAY);

        ((CheckBox) findViewById(R.id.su_chk_privacy)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    ((Button) findViewById(R.id.su_btn_submit)).setEnabled(true);
                    ((Button) findViewById(R.id.su_btn_submit)).setBackgroundColor(Color.parseColor("#F44336"));
                } else {
                    ((Button) findViewById(R.id.su_btn_submit)).setEnabled(false);
                    ((Button) findViewById(R.id.su_btn_submit)).setBackgroundColor(Color.GRAY);
                }
            }
        });

        ((TextView) findViewById(R.id.su_privacy_link)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FormSignup.this, FormPrivacy.class);
                startActivity(intent);
            }
        });

        // Age, gender and country each open a picker dialog on tap, and the dialog writes the
        // chosen value back into the tapped field.
        findViewById(R.id.su_age).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAgeDialog(v);
            }
        });

        findViewById(R.id.su_gender).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGenderDialog(v);
            }
        });

        findViewById(R.id.su_country).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCountryDialog(v);
            }
        });

        // Ends this screen to go back to signing in. Signing out first clears any Firebase
        // session, such as the one left signed in by an account just created here.
        findViewById(R.id.su_sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAuth.signOut();
                finish();
            }
        });

        findViewById(R.id.su_btn_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                parent_view = findViewById(android.R.id.content);
                String sub_email = ((EditText) findViewById(R.id.su_email)).getText().toString();
                String sub_pass1 = ((EditText) findViewById(R.id.su_password1)).getText().toString();
                String sub_pass2 = ((EditText) findViewById(R.id.su_password2)).getText().toString();
                String first_name = ((EditText) findViewById(R.id.su_first_name)).getText().toString();
                String last_name = ((EditText) findViewById(R.id.su_last_name)).getText().toString();
                String ccp = ((CountryCodePicker) findViewById(R.id.su_ccp)).getSelectedCountryCodeWithPlus();
                String mobile = ((EditText) findViewById(R.id.su_mobile)).getText().toString();
                String age = ((EditText) findViewById(R.id.su_age)).getText().toString();
                String gender = ((EditText) findViewById(R.id.su_gender)).getText().toString();
                String address = ((EditText) findViewById(R.id.su_address)).getText().toString();
                String country = ((EditText) findViewById(R.id.su_country)).getText().toString();

                // Checks run in order and stop at the first failure with a Snackbar: email format,
                // both password fields present, passwords equal after trimming, then every profile
                // field non-empty.
                if (TextUtils.isEmpty(sub_email) || !Patterns.EMAIL_ADDRESS.matcher(sub_email).matches()) {
                    Snackbar.make(parent_view, "Invalid Email Address", Snackbar.LENGTH_SHORT).show();
                    return;
                }

                if (TextUtils.isEmpty(sub_pass1)) {
                    Snackbar.make(parent_view, "Password Needed", Snackbar.LENGTH_SHORT).show();
                    return;
                }

                if (TextUtils.isEmpty(sub_pass2)) {
                    Snackbar.make(parent_view, "Password Needed", Snackbar.LENGTH_SHORT).show();
                    return;
                }

                // Comparison is on trimmed text, so "abc " and "abc" match, and the trimmed form
                // is what createAccount receives.
                if(!sub_pass1.trim().equals(sub_pass2.trim())) {
                    Snackbar.make(parent_view, "Passwords Doesn\'t Match", Snackbar.LENGTH_SHORT).show();
                    return;
                }

                if(TextUtils.isEmpty(first_name) || TextUtils.isEmpty(last_name) || TextUtils.isEmpty(ccp)
                || TextUtils.isEmpty(mobile) || TextUtils.isEmpty(age) || TextUtils.isEmpty(gender)
                || TextUtils.isEmpty(address) || TextUtils.isEmpty(country)) {
                    Snackbar.make(parent_view, "Please complete the profile details", Snackbar.LENGTH_SHORT).show();
                    return;
                }

                // Nothing is created until the user agrees. Disagree passes a null listener, so it
                // only closes the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(parent_view.getContext());
                builder.setMessage("Created accounts will be sent an email verification to activate the account. Proceed?");
                builder.setPositiveButton(R.string.AGREE, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        createAccount(sub_email.trim(), sub_pass1.trim());
                    }
                });
                builder.setNegativeButton(R.string.DISAGREE, null);
                builder.show();
            }
        });
    }

    /**
     * Runs the asynchronous chain behind a progress dialog that cannot be cancelled: create the
     * account, then build the profile and send the verification email, then insert the profile
     * remotely. Each failure branch dismisses the progress dialog before reporting.
     */
    private void createAccount(String email, String password) {
        View dialogView = LayoutInflater.from(FormSignup.this).inflate(R.layout.progress_dialog, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(FormSignup.this);
        builder.setMessage("Creating Account...");
        builder.setCancelable(false);
        builder.setView(dialogView);

        final AlertDialog dlg = builder.create();
        dlg.show();
        // Success and failure listeners on these Play services tasks run on the main thread by
        // default, so views and dialogs are touched directly inside them.
        mAuth.createUserWithEmailAndPassword(email.trim(), password.trim()).addOnSuccessListener(new OnSuccessListener<AuthResult>() {
            @Override
            public void onSuccess(AuthResult authResult) {
                if (authResult.getUser() != null) {
                    dlg.setMessage("Sending Verification Email...");
                    final FirebaseUser user = authResult.getUser();
                    final FirebaseFirestore db = FirebaseFirestore.getInstance();
                    final User newUser = new User();
                    // Profile values are re-read from the views here, not taken from the submit
                    // handler, and are trimmed and upper-cased, so "Male" is stored as "MALE". Age
                    // goes through Integer.valueOf; text written by the age picker, such as "25",
                    // parses as a whole number.
                    newUser.address = ((EditText) findViewById(R.id.su_address)).getText().toString().trim().toUpperCase();
                    newUser.age = Integer.valueOf(((EditText) findViewById(R.id.su_age)).getText().toString().trim().toUpperCase());
                    newUser.country = ((EditText) findViewById(R.id.su_country)).getText().toString().trim().toUpperCase();
                    // Email is taken from the created account rather than the field, so the
                    // profile carries the address Firebase stored.
                    newUser.email = user.getEmail();
                    newUser.first_name = ((EditText) findViewById(R.id.su_first_name)).getText().toString().trim().toUpperCase();
                    newUser.last_name = ((EditText) findViewById(R.id.su_last_name)).getText().toString().trim().toUpperCase();
                    newUser.gender = ((EditText) findViewById(R.id.su_gender)).getText().toString().trim().toUpperCase();
                    // leading zeros are stripped from the mobile number
                    newUser.mobile = ((EditText) findViewById(R.id.su_mobile)).getText().toString().trim().toUpperCase().replaceFirst("^0+(?!$)", "");
                    // The dial code is kept apart from the number cleaned just above. The regex
                    // drops leading zeros, so "09171234567" becomes "9171234567", while "000"
                    // keeps one zero because the lookahead stops the match from consuming the
                    // whole string.
                    newUser.ccp = ((CountryCodePicker) findViewById(R.id.su_ccp)).getSelectedCountryCodeWithPlus();

                    // The profile is sent to the backend only after the verification email goes
                    // out. If sending fails, the failure listener runs instead and no insert
                    // happens.
                    user.sendEmailVerification().addOnSuccessListener(new OnSuccessListener() {
                        @Override
                        public void onSuccess(Object o) {
                            dlg.dismiss();
                            // The insert runs off the main thread. The success dialog below is
                            // shown right away, without waiting for the task or reading its
                            // result.
                            AsyncTask task = new AsyncTask() {
                                @Override
                                protected Object doInBackground(Object[] params) {
                                    Odoo odoo = new Odoo(Odoo.url);

                                    // Odoo.ready is read right after the helper is constructed.
                                    // When it is false, the insert is skipped and the task returns
                                    // null without telling the UI.
                                    if(Odoo.ready) {
                                        Map values = new HashMap();
                                        values.put("address", newUser.address);
                                        values.put("age", newUser.age);
                                        values.put("ccp", newUser.ccp);
                                        values.put("country", newUser.country);
                                        values.put("email", newUser.email);
                                        values.put("first_name", newUser.first_name);
                                        values.put("gender", newUser.gender);
                                        values.put("last_name", newUser.last_name);
                                        values.put("mobile", newUser.mobile);

                                        // The values map is wrapped in a one-element list as the
                                        // insert arguments, and its keys name the remote fields
                                        // one to one.
                                        List kwargs = new ArrayList();
                                        kwargs.add(values);
                                        odoo.insert("cheryapp.users", kwargs);
                                    }

                                    return null;
                                }
                            };
                            task.execute();

                            // The dialog's button both dismisses it and finishes the activity, so
                            // the user leaves the sign-up screen once they acknowledge.
                            final DlgMessage message = new DlgMessage(FormSignup.this, "SUCCESS", "Your account has been created. Please check your email. Verification email sent to " + user.getEmail(), false, R.drawable.ic_check_circle);
                            message.setCustomListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    message.getDialog().dismiss();
                                    finish();
                                }
                            });
                            message.showCustomDialog();
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            // Deletes the account just created so the same email can be tried
                            // again. It also deletes any users document under that uid in
                            // Firestore before showing the failure dialog.
                            dlg.dismiss();
                            user.delete();
                            db.collection("users").document(user.getUid()).delete();

                            final DlgMessage message = new DlgMessage(FormSignup.this, "FAILED", "Account creation failed. Please try again later", false, R.drawable.ic_error_outline);
                            message.setCustomListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    message.getDialog().dismiss();
                                    finish();
                                }
                            });
                            message.showCustomDialog();
                        }
                    });
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                dlg.dismiss();
                // Account-creation errors, such as an email already in use, appear here with the
                // exception's own message text.
                Snackbar.make(parent_view, e.getMessage(), Snackbar.LENGTH_SHORT).show();
            }
        });
    }

       @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sign_up, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen, and any other menu item only shows its title in a toast.
        // Both cases still fall through to the superclass.
        if (item.getItemId() == android.R.id.home) finish();
        else Toast.makeText(getApplicationContext(), item.getTitle(), Toast.LENGTH_SHORT).show();

        return super.onOptionsItemSelected(item);
    }

    private void setAge(String age) {
        ((EditText) findViewById(R.id.su_age)).setText(age);
    }

    /**
     * Builds the picker in code with a range of 10 to 100 and a start of 25, centered in a
     * RelativeLayout. The dialog cannot be cancelled, so it closes only through Ok, which writes
     * the value via setAge, or Cancel, which leaves the field unchanged.
     */
    private void showAgeDialog(View v) {
        RelativeLayout layout = new RelativeLayout(v.getContext());
        final NumberPicker agePicker = new NumberPicker(v.getContext());

        agePicker.setMaxValue(100);
        agePicker.setMinValue(10);
        agePicker.setValue(25);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(50, 50);
        RelativeLayout.LayoutParams numPickerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,  RelativeLayout.LayoutParams.WRAP_CONTENT);
        numPickerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layout.setLayoutParams(params);
        layout.addView(agePicker, numPickerParams);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layout);
        builder.setTitle("Age");
        builder.setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        setAge(String.valueOf(agePicker.getValue()));
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        builder.show();
    }

    private void showGenderDialog(final View v) {
        final String[] genders = {"Male", "Female"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Gender");

        // -1 preselects nothing. Tapping an option writes it into the field at once and closes the
        // dialog, so no Ok button is needed. The view is cast to EditText because the gender field
        // is what opens this dialog.
        builder.setSingleChoiceItems(genders, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((EditText) v).setText(genders[which]);
                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * Only the country name is written into the field. The dial-code picker is separate and is not
     * changed by this choice.
     */
    private void showCountryDialog(final View v) {
        CountryPicker picker = new CountryPicker.Builder().with(this)
                .listener(new OnCountryPickerListener() {
                    @Override
                    public void onSelectCountry(Country country) {
                        ((EditText) v).setText(country.getName());
                    }
                }).build();

        picker.showDialog(this);
    }
}
