/*
 * Confirms a user's mobile number by comparing a typed code with an expected one, then marks the
 * user verified on the backend. The expected code comes from the launching intent or from the
 * resend button. Resend generates a fresh four-digit code, sends it by SMS to
 * Odoo.current_user.mobile, and replaces the expected code only when sending succeeds. A matching
 * entry starts AsyncUpdateUser, which updates the current user's record and, on success, sets the
 * shared Odoo.current_user flag before reporting the result in a dialog.
 */
package com.beldafen.mobile.activity.c_auth;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.beldafen.mobile.R;
import com.beldafen.mobile.helper.DlgMessage;
import com.beldafen.mobile.helper.Odoo;
import com.beldafen.mobile.helper.OneWaySms;
import com.beldafen.mobile.utils.Tools;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormVerifyPhone extends AppCompatActivity {
    private EditText ver_code;

    /**
     * Expected code, reassigned from the intent extra in onCreate. If that extra is absent, the
     * field becomes null and equals(null) is false, so no entry matches until a resend succeeds.
     */
    private String code = "";

    private Button ver_btn_verify, ver_btn_resend;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification_phone);

        code = getIntent().getStringExtra("code");

        ver_btn_verify = (Button) findViewById(R.id.ver_btn_verify);
        ver_btn_resend = (Button) findViewById(R.id.ver_btn_resend);

        ver_code = (EditText) findViewById(R.id.ver_code);

        Tools.setSystemBarColor(this, R.color.red_600);

        ver_btn_verify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(ver_code.getText().toString().equals(code)) {
                    new AsyncUpdateUser().execute();
                } else {
                    final DlgMessage dlg = new DlgMessage(FormVerifyPhone.this, "FAILED", "Invalid Verification Code. Please check the SMS message sent to your mobile number and try again", false, R.drawable.ic_error_outline);
                    dlg.setCustomListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dlg.getDialog().dismiss();
                        }
                    });
                    dlg.showCustomDialog();
                }
            }
        });

        ver_btn_resend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AsyncTask() {
                    // The number is captured when the task object is created on the main thread,
                    // before doInBackground runs.
                    String mobile_num = Odoo.current_user.mobile;
                    String v_code = "";

                    @Override
                    protected void onPostExecute(Object result) {
                        // onPostExecute runs on the main thread, so code is swapped there and only
                        // after the SMS went out. A failed send keeps the previous code valid.
                        if(result.equals(true)) {
                            code = v_code;
                        }
                    }

                    @Override
                    protected Object doInBackground(Object[] params) {
                        OneWaySms sms = new OneWaySms("YOUR_SMS_API_USERNAME", "YOUR_SMS_API_PASSWORD");
                        // nextInt(10000) gives 0 to 9999, and %04d pads it to four digits, so 42
                        // becomes "0042".
                        int randCode = new SecureRandom().nextInt(10000);
                        v_code = String.format("%04d", randCode);

                        if(sms.sendMessage("Chery Auto PH Verification Code: " + v_code, "CheryAutoPh", mobile_num)) {
                            return true ;
                        } else {
                            return false;
                        }
                    }
                }.execute();
            }
        });
    }

    /**
     * doInBackground returns true only when the backend was ready and the update reported success.
     * onPostExecute shows a dismiss-only failure dialog on false. On true it shows a success
     * dialog whose button also finishes the activity.
     */
    private class AsyncUpdateUser extends AsyncTask<Object, Object, Object> {

        @Override
        protected void onPostExecute(Object result) {
            if(result.equals(false)) {
                final DlgMessage dlg = new DlgMessage(FormVerifyPhone.this, "FAILED", "Unable to verify your account. Please check your connection and try again.", false, R.drawable.ic_error_outline);
                dlg.setCustomListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dlg.getDialog().dismiss();
                    }
                });
                dlg.showCustomDialog();
                return;
            }
            final DlgMessage dlg = new DlgMessage(FormVerifyPhone.this, "SUCCESS", "Your Account has successfully been verified. You may now use all the app features and services.", false, R.drawable.ic_verified_user);
            dlg.setCustomListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dlg.getDialog().dismiss();
                    finish();
                }
            });
            dlg.showCustomDialog();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            Odoo odoo = new Odoo(Odoo.url);
            boolean done = false;

            if(Odoo.ready) {
                Map values = new HashMap();
                values.put("mobile_verified", true);
                values.put("reward_points", 0);

                // Update arguments are the list of record ids, here just the current user's id,
                // followed by the field values. reward_points is set to 0 in the same write.
                List kwargs = new ArrayList();
                kwargs.add(Arrays.asList(Odoo.current_user.id));
                kwargs.add(values);

                boolean result = odoo.update("cheryapp.users", kwargs);

                if(result) {
                    // The in-memory user is marked verified only after the remote write reports
                    // success.
                    Odoo.current_user.mobile_verified = true;
                }
                done = result;
            }

            return done;
        }
    }
}
