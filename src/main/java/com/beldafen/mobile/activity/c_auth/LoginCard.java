/*
 * Signs a user in with email and password through Firebase Authentication, or sends a password
 * reset email, after checking the typed address against the platform email pattern. onCreate binds
 * the fields, fills in the address saved by an earlier remembered sign-in and ticks the remember
 * box when that address is non-empty, then initComponents wires the click handlers. Both network
 * actions follow one sequence: lockFields(false), a progress dialog that cannot be cancelled, then
 * a callback that dismisses it and re-enables the fields. The one exception is a verified sign-in,
 * which opens MainForm and finishes this screen.
 */
package com.beldafen.mobile.activity.c_auth;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.beldafen.mobile.R;
import com.beldafen.mobile.activity.c_main.FormPrivacy;
import com.beldafen.mobile.activity.c_main.MainForm;
import com.beldafen.mobile.helper.Odoo;
import com.beldafen.mobile.helper.SharedPref;
import com.beldafen.mobile.utils.Tools;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;

public class LoginCard extends AppCompatActivity {
    private EditText si_email, si_password;
    private TextView si_forgot, si_sign_up;
    private CheckBox si_remember_me;
    private FirebaseAuth mAuth;
    /**
     * Root content view of the activity, used as the anchor for every Snackbar message on this
     * screen.
     */
    private View parent_view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_login);

        si_email = (EditText) findViewById(R.id.si_email);
        si_password = (EditText) findViewById(R.id.si_password);
        si_forgot = (TextView) findViewById(R.id.si_forgot_password);
        si_sign_up = (TextView) findViewById(R.id.si_sign_up);
        si_remember_me = (CheckBox) findViewById(R.id.si_remember_me);

        SharedPref sharedPref = new SharedPref();
        // The saved value is blank after a sign-in with remember unticked, so the field stays
        // empty and the box stays unticked.
        si_email.setText(sharedPref.getData(this, "com.beldafen.mobile.username"));
        if (si_email.getText().toString().trim().length() > 0) {
            si_remember_me.setChecked(true);
        }

        Odoo.init();
        mAuth = FirebaseAuth.getInstance();

        // android.R.id.content is the activity's content root, so messages attach to the whole
        // screen rather than to one field.
        parent_view = findViewById(android.R.id.content);

        initComponents();
        Tools.setSystemBarColor(this, R.color.red_800);

    }

    private void initComponents() {
        TextView privacy = (TextView) findViewById(R.id.si_privacy_link);
        privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginCard.this, FormPrivacy.class);
                startActivity(intent);
            }
        });

        // Same view id as si_forgot, so lockFields enables and disables this link as well.
        final TextView forgotPassword = (TextView) findViewById(R.id.si_forgot_password);
        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The address is trimmed before both checks, so spaces around it are ignored and a
                // field of only spaces counts as empty.
                if (TextUtils.isEmpty(si_email.getText().toString().trim()) ||
                        !Patterns.EMAIL_ADDRESS.matcher(si_email.getText().toString().trim()).matches()) {
                    Snackbar.make(parent_view, "Invalid Email Address", Snackbar.LENGTH_SHORT).show();
                } else {

                    // Fields are disabled before the request so the address cannot change while it
                    // is pending; each callback re-enables them.
                    lockFields(false);
                    View dialogView = LayoutInflater.from(LoginCard.this).inflate(R.layout.progress_dialog, null);

                    final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(LoginCard.this);
                    dialogBuilder.setMessage("Sending Recovery Email...");
                    // Not cancellable, so only the success or failure callback can dismiss the
                    // dialog.
                    dialogBuilder.setCancelable(false);
                    dialogBuilder.setView(dialogView);
                    final AlertDialog dialog = dialogBuilder.create();
                    dialog.show();

                    mAuth.sendPasswordResetEmail(si_email.getText().toString().trim())
                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    dialog.dismiss();
                                    // Reads the field again, which still matches the address that
                                    // was sent because the field stayed disabled until this point.
                                    Snackbar.make(parent_view, "Password Recovery has been sent to " + si_email.getText().toString().trim(), Snackbar.LENGTH_SHORT).show();
                                    lockFields(true);
                                }
                            }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            dialog.dismiss();
                            // Shows the exception's own message rather than a fixed text.
                            Snackbar.make(parent_view, e.getMessage(), Snackbar.LENGTH_SHORT).show();
                            lockFields(true);
                        }
                    });
                }
            }
        });

        final TextView signUp = (TextView) findViewById(R.id.si_sign_up);
        signUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), FormSignup.class);
                startActivity(intent);
            }
        });

        final Button signIn = (Button) findViewById(R.id.si_btn_signin);
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (TextUtils.isEmpty(si_email.getText().toString().trim()) ||
                        !Patterns.EMAIL_ADDRESS.matcher(si_email.getText().toString().trim()).matches()) {
                    Snackbar.make(parent_view, "Invalid Email Address", Snackbar.LENGTH_SHORT).show();
                } else {

                    // The password is only checked for emptiness after trimming, and the trimmed
                    // value is what gets sent.
                    if (TextUtils.isEmpty(si_password.getText().toString().trim())) {
                        Snackbar.make(parent_view, "Password Needed", Snackbar.LENGTH_SHORT).show();
                    } else {

                        lockFields(false);
                        View dialogView = LayoutInflater.from(LoginCard.this).inflate(R.layout.progress_dialog, null);
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(LoginCard.this);
                        dialogBuilder.setMessage("Signing-In...");
                        dialogBuilder.setCancelable(false);
                        dialogBuilder.setView(dialogView);
                        final AlertDialog dialog = dialogBuilder.create();
                        dialog.show();

                        mAuth.signInWithEmailAndPassword(si_email.getText().toString().trim(), si_password.getText().toString().trim())
                                .addOnSuccessListener(new OnSuccessListener<AuthResult>() {
                                    @Override
                                    public void onSuccess(AuthResult authResult) {
                                        dialog.dismiss();
                                        // A correct password alone does not move on: an unverified
                                        // account gets a message and stays on this screen with the
                                        // fields enabled.
                                        if (!authResult.getUser().isEmailVerified()) {
                                            Snackbar.make(parent_view, "E-mail Address not yet verified. Please check your email", Snackbar.LENGTH_SHORT).show();
                                            lockFields(true);
                                        } else {
                                            // A ticked box stores the address as typed; an
                                            // unticked box overwrites the key with an empty
                                            // string, so the next onCreate shows a blank field and
                                            // an unticked box.
                                            if (si_remember_me.isChecked()) {
                                                SharedPref sharedPref = new SharedPref();
                                                sharedPref.save(getApplicationContext(), "com.beldafen.mobile.username", si_email.getText().toString());
                                            } else {
                                                new SharedPref().save(getApplicationContext(), "com.beldafen.mobile.username", "");
                                            }
                                            // Set before MainForm starts, so the static Odoo.email
                                            // holds the signed-in address for later screens.
                                            Odoo.email = si_email.getText().toString();
                                            Intent intent = new Intent(LoginCard.this, MainForm.class);
                                            startActivity(intent);
                                            // Finishing removes this screen from the back stack,
                                            // so Back from MainForm does not return to the sign-in
                                            // form.
                                            LoginCard.this.finish();
                                        }
                                    }
                                }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                dialog.dismiss();
                                // Every failure gets the same fixed message, whatever the cause.
                                Snackbar.make(parent_view, "Sign-In Failure. Please Check Your Email and Password", Snackbar.LENGTH_SHORT).show();
                                lockFields(true);
                            }
                        });

                    }

                }

            }
        });

    }

    /**
     * Only these four views change; the sign-in button and the remember box keep their current
     * state.
     */
    private void lockFields(boolean enable) {
        si_email.setEnabled(enable);
        si_password.setEnabled(enable);
        si_forgot.setEnabled(enable);
        si_sign_up.setEnabled(enable);
    }

}
