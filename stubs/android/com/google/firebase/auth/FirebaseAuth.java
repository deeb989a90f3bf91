// Stand-in for Firebase Authentication: email accounts kept in memory, no server and no mail.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();
    final Map<String, FirebaseUser> accounts = new HashMap<>();
    private final List<String> passwordResetEmails = new ArrayList<>();
    FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (accounts.containsKey(email)) {
            // A plain Exception here; Firebase gives FirebaseAuthUserCollisionException.
            return Tasks.forException(new Exception("The email address is already in use by another account."));
        }
        // No check on email format or password length, unlike Firebase, which refuses passwords
        // under six characters.
        FirebaseUser user = new FirebaseUser(this, UUID.randomUUID().toString(), email, password);
        accounts.put(email, user);
        return signIn(user);
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user = accounts.get(email);
        if (user == null) {
            return Tasks.forException(new Exception("There is no user record corresponding to this identifier."));
        }
        if (!user.password.equals(password)) {
            // A plain Exception, where Firebase gives a FirebaseAuthInvalidCredentialsException.
            return Tasks.forException(new Exception("The password is invalid."));
        }
        return signIn(user);
    }

    private Task<AuthResult> signIn(FirebaseUser user) {
        currentUser = user;
        AuthResult result = () -> user;
        return Tasks.forResult(result);
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        if (!accounts.containsKey(email)) {
            return Tasks.forException(new Exception("There is no user record corresponding to this identifier."));
        }
        passwordResetEmails.add(email);
        return Tasks.forResult(null);
    }

    /** The addresses that a password reset email went to, in order. */
    public List<String> getPasswordResetEmails() {
        return passwordResetEmails;
    }

    /** The code of the last verification email sent to this address, or null. */
    public String getVerificationCode(String email) {
        FirebaseUser user = accounts.get(email);
        return user == null ? null : user.verificationCode;
    }

    /** What the link in the verification email does: verifies the account the code was sent for. */
    public Task<Void> applyActionCode(String code) {
        for (FirebaseUser user : accounts.values()) {
            if (code != null && code.equals(user.verificationCode)) {
                user.verified = true;
                user.verificationCode = null;
                return Tasks.forResult(null);
            }
        }
        return Tasks.forException(new Exception("The action code is invalid."));
    }

    public void signOut() {
        currentUser = null;
    }
}
