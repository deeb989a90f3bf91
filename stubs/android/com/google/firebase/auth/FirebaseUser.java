// Stand-in for Firebase Authentication's user: one in-memory email account.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseUser {
    private final FirebaseAuth auth;
    private final String uid;
    private final String email;
    String password;
    boolean verified;
    String verificationCode;

    FirebaseUser(FirebaseAuth auth, String uid, String email, String password) {
        this.auth = auth;
        this.uid = uid;
        this.email = email;
        this.password = password;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public boolean isEmailVerified() {
        return verified;
    }

    public Task<Void> sendEmailVerification() {
        // Sends no mail, unlike Firebase; getVerificationCode reads this code back.
        verificationCode = UUID.randomUUID().toString();
        return Tasks.forResult(null);
    }

    public Task<Void> updatePassword(String password) {
        // No strength or recent-login check, unlike Firebase.
        this.password = password;
        return Tasks.forResult(null);
    }

    public Task<Void> delete() {
        auth.accounts.remove(email);
        if (auth.currentUser == this) auth.currentUser = null;
        return Tasks.forResult(null);
    }
}
