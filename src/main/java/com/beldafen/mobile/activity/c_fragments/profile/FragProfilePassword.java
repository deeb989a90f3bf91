/*
 * Lets the signed-in user set a new password. The email field is filled from the current Firebase
 * Auth user and locked, and the two password fields must agree. Pressing submit checks the fields
 * in order and shows a Snackbar for the first failure; otherwise it asks for confirmation.
 * saveAccount then sends the new password to Firebase Auth behind a blocking progress dialog and
 * reports the outcome in a DlgMessage. The back button hands control to the listener the host set,
 * which swaps the main menu back in.
 */
package com.beldafen.mobile.activity.c_fragments.profile;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.beldafen.mobile.R;
import com.beldafen.mobile.helper.DlgMessage;
import com.beldafen.mobile.model.User;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

public class FragProfilePassword extends Fragment {
    private EditText txtEmail;
    private EditText txtPassword1;
    private EditText txtPassword2;

    private User current_user;
    private FirebaseAuth mAuth;
    private FirebaseFirestore db;

    /**
     * Set by the host in onAttachFragment; the back button calls it directly, so it has to be set
     * before that tap.
     */
    private onProfilePasswordBackPressedListener callback;
    public void setOnBackPressedListener(onProfilePasswordBackPressedListener callback){
        this.callback = callback;
    }
    private View parentView;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_profile_password, container, false);
        current_user = new User();
        db = FirebaseFirestore.getInstance();
        // onResume reads mAuth, so it has to be obtained here, before the view first becomes
        // visible.
        mAuth = FirebaseAuth.getInstance();
        parentView = view;
        initComponent();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        txtEmail = parentView.findViewById(R.id.txt_email);
        // Assumes a user is signed in. The field is disabled so the email always comes from the
        // account, and it is refilled on every resume.
        txtEmail.setText(mAuth.getCurrentUser().getEmail());
        txtEmail.setEnabled(false);
    }

    private void initComponent() {
        // back button function
        Button btn_back = parentView.findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onProfilePasswordBackButton();
            }
        });

        // save changes button
        View btn_submit = parentView.findViewById(R.id.btn_submit);
        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Values are read from the views on each tap, so the checks see what is on screen
                // when submit is pressed.
                EditText txt_email = parentView.findViewById(R.id.txt_email);
                String email = txt_email.getText().toString();
                EditText txt_password1 = parentView.findViewById(R.id.txt_password1);
                String sub_pass1 = txt_password1.getText().toString();
                EditText txt_password2 = parentView.findViewById(R.id.txt_password2);
                String password2 = txt_password2.getText().toString();

                // Checks stop at the first failure: email format, then each password being
                // non-empty, then whether the two match after trimming.
                if(TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()){
                    Snackbar.make(parentView, "Invalid Email Address", Snackbar.LENGTH_SHORT).show();
                }else if(TextUtils.isEmpty(sub_pass1)){
                    Snackbar.make(parentView, "Password Needed", Snackbar.LENGTH_SHORT).show();
                }else if(TextUtils.isEmpty(password2) ){
                    Snackbar.make(parentView, "Password Needed", Snackbar.LENGTH_SHORT).show();
                }
                else if(!sub_pass1.trim().equals(password2.trim()) ){
                    Snackbar.make(parentView, "Passwords Doesn't Match", Snackbar.LENGTH_SHORT).show();
                }
                else{
                    //SHOW CONFIRMATION DIALOG
                    AlertDialog.Builder builder = new AlertDialog.Builder(parentView.getContext());
                    builder.setMessage("Save New Password?");
                    // Only Yes saves, and it saves the trimmed first password, so "secret " typed
                    // in both fields is stored as "secret".
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //SAVE ACCOUNT HERE
                            saveAccount(sub_pass1.trim());
                        }
                    });
                    // A null listener lets No simply close the dialog with nothing saved.
                    builder.setNegativeButton("No", null);
                    builder.show();
                }
            }
        });
    }

    private void saveAccount(String password) {
        // Passing null as the root inflates the progress layout on its own so the dialog can take
        // it through setView.
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.progress_dialog, null);

        // Create the AlertDialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Updating Password...");
        // Not cancelable, so the user cannot dismiss it while the update runs; each outcome
        // listener below dismisses it before showing its result.
        builder.setCancelable(false);
        builder.setView(dialogView);
        final AlertDialog dlg = builder.create(); // create the dialog variable here
        dlg.show();
        // updatePassword runs asynchronously on the current Firebase user, and the success or
        // failure listener runs when it completes.
        mAuth.getCurrentUser()
                .updatePassword(password)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        dlg.dismiss();
                        DlgMessage message = new DlgMessage(getActivity(), "SUCCESS", "Password has been Updated", false, R.drawable.ic_verified_user);

                        // The result dialog's button only closes it; nothing further happens after
                        // a successful update.
                        message.setCustomListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                message.getDialog().dismiss();
                            }
                        });
                        message.showCustomDialog();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        dlg.dismiss();
                        // Any exception from the update lands here, and the user sees the same
                        // generic message whatever the cause.
                        DlgMessage message = new DlgMessage(getActivity(), "UPDATE FAILED", "Failed to Update Password. Please Try Again Later", false, R.drawable.ic_error_outline);

                        message.setCustomListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                message.getDialog().dismiss();
                            }
                        });
                        message.showCustomDialog();
                    }
                });

    }

    /**
     * Implemented by the host, which replaces this screen with the main menu and resets the header
     * when the back button is pressed.
     */
    public interface onProfilePasswordBackPressedListener {
        public void onProfilePasswordBackButton();
    }
}
