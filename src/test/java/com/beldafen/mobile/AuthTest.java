/*
 * Drives the sign-in, password recovery, sign-up and privacy screens through their real views
 * under Robolectric. It checks the Snackbar texts, started intents, FirebaseAuth state and host
 * Odoo user records they leave behind. Helpers fill fields, click, and then run the main looper,
 * so work posted by a click finishes before results are read. A screen reached from another is
 * built from the intent the first one started, so each path follows the app's own navigation.
 * Email addresses come from a static counter, so accounts made by different tests in one run never
 * share an address.
 */
package com.beldafen.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.beldafen.mobile.activity.c_auth.FormSignup;
import com.beldafen.mobile.activity.c_auth.LoginCard;
import com.beldafen.mobile.activity.c_main.FormPrivacy;
import com.beldafen.mobile.activity.c_main.MainForm;
import com.beldafen.mobile.helper.Odoo;
import com.beldafen.mobile.helper.SharedPref;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/** Opening the app, sign-in, password recovery, sign-up and the privacy policy. */
public class AuthTest extends AppTest {
    /**
     * The SharedPref key under which LoginCard keeps the remembered email. Tests write and read it
     * directly to check the remember-me box from both sides.
     */
    private static final String REMEMBERED = "com.beldafen.mobile.username";
    /**
     * Static because JUnit makes a new instance for each test; a per-instance counter would hand
     * out auth1 again in every test.
     */
    private static int accounts;
    private final FirebaseAuth auth = FirebaseAuth.getInstance();

    private static String newEmail() {
        return "auth" + (++accounts) + "@mail.example";
    }

    /**
     * A fresh LoginCard for every call, fully set up, with both fields filled but nothing clicked.
     * This way each failure case starts from an untouched screen.
     */
    private static LoginCard login(String email, String password) {
        LoginCard screen = Robolectric.buildActivity(LoginCard.class).setup().get();
        ((EditText) screen.findViewById(R.id.si_email)).setText(email);
        ((EditText) screen.findViewById(R.id.si_password)).setText(password);
        return screen;
    }

    /**
     * Returns the Snackbar text shown after the click, or null when none shows. Calling idle first
     * lets the click's posted work run before the text is read.
     */
    private static String click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        idle();
        return snackbar(screen);
    }

    /**
     * Takes the last intent the from screen started and asserts that it targets type. It then
     * builds that activity from the same intent, so extras set by the app reach it.
     * getNextStartedActivity removes the intent it returns, so one launch can be taken only once.
     */
    private static <T extends Activity> T started(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Finds the item by its displayed text and clicks it as a user would. An item not in the list
     * fails the test with its name instead of leaving the choice unset.
     */
    private static void pick(AlertDialog dialog, String item) {
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (item.equals(list.getAdapter().getItem(i).toString())) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no " + item);
    }

    @Test
    public void openTheAppRestoresTheRememberedEmail() {
        Context context = RuntimeEnvironment.getApplication();
        // Saving the key before the launch means LoginCard reads it during create. That fills the
        // email field and checks remember-me.
        new SharedPref().save(context, REMEMBERED, "kept@mail.example");
        LoginCard screen = Robolectric.buildActivity(LoginCard.class).setup().get();
        assertEquals("kept@mail.example", ((EditText) screen.findViewById(R.id.si_email)).getText().toString());
        assertTrue(((CheckBox) screen.findViewById(R.id.si_remember_me)).isChecked());
    }

    @Test
    public void signInWithAVerifiedAccountOpensMainForm() {
        // signedIn leaves the customer signed in. Signing out makes the sign-in go through the
        // login form's own path instead of an existing session.
        String email = (String) signedIn(true).get("email");
        auth.signOut();
        LoginCard screen = login(email, "secret1");
        ((CheckBox) screen.findViewById(R.id.si_remember_me)).setChecked(true);
        // With remember-me checked, a successful sign-in does four things: it starts MainForm,
        // finishes the login screen, sets Odoo.email and stores the address under REMEMBERED.
        click(screen, R.id.si_btn_signin);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainForm.class.getName(), next.getComponent().getClassName());
        assertTrue(screen.isFinishing());
        assertEquals(email, Odoo.email);
        assertEquals(email, new SharedPref().getData(screen, REMEMBERED));
    }

    @Test
    public void signInFailuresShowTheirSnackbars() {
        String email = newEmail();
        // The verification email is sent but its code is never applied, unlike in signedIn. So the
        // right password later reaches the unverified case instead of succeeding.
        auth.createUserWithEmailAndPassword(email, "secret1");
        auth.getCurrentUser().sendEmailVerification();
        assertEquals("Invalid Email Address", click(login("not-an-email", "secret1"), R.id.si_btn_signin));
        // A password of a single space is refused like an empty one.
        assertEquals("Password Needed", click(login(email, " "), R.id.si_btn_signin));
        LoginCard wrong = login(email, "wrong1");
        assertEquals("Sign-In Failure. Please Check Your Email and Password", click(wrong, R.id.si_btn_signin));
        assertTrue("fields unlocked again", wrong.findViewById(R.id.si_email).isEnabled());
        // The same account with the right password is stopped at verification. No activity is
        // started and the login screen stays open.
        LoginCard unverified = login(email, "secret1");
        assertTrue(click(unverified, R.id.si_btn_signin).startsWith("E-mail Address not yet verified"));
        assertNull(shadowOf(unverified).getNextStartedActivity());
        assertFalse(unverified.isFinishing());
        // forgot password: a bad address, and an address Firebase does not know (its message as is)
        assertEquals("Invalid Email Address", click(login("bad@", ""), R.id.si_forgot_password));
        assertEquals("There is no user record corresponding to this identifier.",
                click(login("nobody@mail.example", ""), R.id.si_forgot_password));
    }

    @Test
    public void forgotPasswordSendsTheRecoveryEmail() {
        String email = newEmail();
        auth.createUserWithEmailAndPassword(email, "secret1");
        // The address is typed with spaces around it. The Snackbar text and the recorded reset
        // email both use the bare address, so the input is trimmed before use.
        LoginCard screen = login(" " + email + " ", "");
        assertEquals("Password Recovery has been sent to " + email, click(screen, R.id.si_forgot_password));
        assertTrue(auth.getPasswordResetEmails().contains(email));
        // After the recovery request ends, the email field is enabled again.
        assertTrue(screen.findViewById(R.id.si_email).isEnabled());
    }

    /** FormSignup reached from LoginCard, with a valid form up to the privacy box. */
    private FormSignup filledSignup(String email) {
        // Reaches FormSignup through the sign-up link, so the form is built from LoginCard's own
        // intent.
        LoginCard login = Robolectric.buildActivity(LoginCard.class).setup().get();
        login.findViewById(R.id.si_sign_up).performClick();
        FormSignup screen = started(login, FormSignup.class);
        set(screen, R.id.su_email, email);
        set(screen, R.id.su_password1, "secret1");
        set(screen, R.id.su_password2, "secret1");
        set(screen, R.id.su_first_name, "Juan");
        set(screen, R.id.su_last_name, "dela Cruz");
        set(screen, R.id.su_mobile, "09171112222");
        set(screen, R.id.su_address, "5 Mabini St, Cebu");
        // The age picker is confirmed without changing it. signUpCreatesTheAccountAndTheOdooUser
        // later reads its preset back as 25.
        screen.findViewById(R.id.su_age).performClick();
        idle();
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.findViewById(R.id.su_gender).performClick();
        idle();
        pick(latestAlert(), "Female");
        screen.findViewById(R.id.su_country).performClick();
        idle();
        pick(latestAlert(), "Japan");
        return screen;
    }

    private static void set(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }


    /** Submit, agree to the verification notice, and let Firebase's callbacks run. */
    private static String submit(FormSignup screen) {
        // The positive button is clicked only when a showing AlertDialog has one, which here is
        // the verification notice. In the failing cases no such dialog shows, so the click is
        // skipped and just the Snackbar text is returned.
        screen.findViewById(R.id.su_btn_submit).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing() && ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE) != null) {
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        return snackbar(screen);
    }

    @Test
    public void signUpCreatesTheAccountAndTheOdooUser() throws Exception {
        String email = newEmail();
        FormSignup screen = filledSignup(email);
        assertEquals("25", text(screen, R.id.su_age));
        assertEquals("Female", text(screen, R.id.su_gender));
        assertEquals("Japan", text(screen, R.id.su_country));
        // The submit button stays disabled until the privacy box is checked, even with every other
        // field valid.
        assertFalse(screen.findViewById(R.id.su_btn_submit).isEnabled());
        ((CheckBox) screen.findViewById(R.id.su_chk_privacy)).setChecked(true);
        assertTrue(screen.findViewById(R.id.su_btn_submit).isEnabled());
        submit(screen);

        // A verification code for the address shows that the sign-up sent the verification email.
        assertNotNull("verification email sent", auth.getVerificationCode(email));
        Dialog done = ShadowDialog.getLatestDialog();
        assertEquals("SUCCESS", ((TextView) done.findViewById(R.id.dlg_title)).getText().toString());
        // The Odoo record is written off the main thread, so the test polls for it instead of
        // reading once.
        waitFor(() -> user(email) != null);
        Map<String, Object> user = user(email);
        // Names, gender, country and address are stored upper-cased. The mobile typed as
        // 09171112222 is stored as ccp +63 and mobile 9171112222, with the leading 0 dropped.
        assertEquals("JUAN", user.get("first_name"));
        assertEquals("DELA CRUZ", user.get("last_name"));
        assertEquals(25, user.get("age"));
        assertEquals("FEMALE", user.get("gender"));
        assertEquals("JAPAN", user.get("country"));
        assertEquals("5 MABINI ST, CEBU", user.get("address"));
        assertEquals("+63", user.get("ccp"));
        assertEquals("9171112222", user.get("mobile"));
        // Closing the success dialog finishes the sign-up screen.
        done.findViewById(R.id.dlg_button).performClick();
        assertTrue(screen.isFinishing());
    }

    /**
     * Scans the host's user records for the email. It returns null until the record appears, which
     * is what waitFor polls on.
     */
    private static Map<String, Object> user(String email) {
        for (Map<String, Object> user : Host.odoo.records("cheryapp.users")) {
            if (email.equals(user.get("email"))) return user;
        }
        return null;
    }

    @Test
    public void signUpRefusesIncompleteForms() {
        // Each step fixes the previous fault and breaks the next field. The Snackbars therefore
        // show the order in which the form is checked: email, first password, second password,
        // their match, then the profile details.
        FormSignup screen = filledSignup("bad-address");
        ((CheckBox) screen.findViewById(R.id.su_chk_privacy)).setChecked(true);
        assertEquals("Invalid Email Address", submit(screen));
        set(screen, R.id.su_email, newEmail());
        set(screen, R.id.su_password1, "");
        assertEquals("Password Needed", submit(screen));
        set(screen, R.id.su_password1, "secret1");
        set(screen, R.id.su_password2, "");
        assertEquals("Password Needed", submit(screen));
        set(screen, R.id.su_password2, "secret2");
        assertEquals("Passwords Doesn't Match", submit(screen));
        set(screen, R.id.su_password2, "secret1");
        set(screen, R.id.su_address, "");
        assertEquals("Please complete the profile details", submit(screen));
    }

    @Test
    public void signUpWithAUsedEmailShowsFirebasesMessage() {
        String email = newEmail();
        auth.createUserWithEmailAndPassword(email, "other1");
        // The record count is taken before the submit, to show that a sign-up Firebase refuses
        // adds no Odoo user.
        int users = Host.odoo.records("cheryapp.users").size();
        FormSignup screen = filledSignup(email);
        ((CheckBox) screen.findViewById(R.id.su_chk_privacy)).setChecked(true);
        assertEquals("The email address is already in use by another account.", submit(screen));
        assertFalse(screen.isFinishing());
        assertEquals(users, Host.odoo.records("cheryapp.users").size());
    }

    @Test
    public void privacyLinksOpenThePolicy() {
        LoginCard login = Robolectric.buildActivity(LoginCard.class).setup().get();
        login.findViewById(R.id.si_privacy_link).performClick();
        FormPrivacy policy = started(login, FormPrivacy.class);
        // The policy screen shows the privacy_policy string resource under a toolbar titled
        // Privacy Policy.
        assertEquals(policy.getString(R.string.privacy_policy), text(policy, R.id.privacy_text));
        assertTrue(text(policy, R.id.privacy_text).startsWith("What we collect"));
        assertEquals("Privacy Policy", ((Toolbar) policy.findViewById(R.id.toolbar)).getTitle().toString());

        // The same policy screen is also reached from the sign-up form's own link.
        login.findViewById(R.id.si_sign_up).performClick();
        FormSignup signup = started(login, FormSignup.class);
        signup.findViewById(R.id.su_privacy_link).performClick();
        started(signup, FormPrivacy.class);
    }
}
