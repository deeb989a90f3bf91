/*
 * Robolectric tests of the profile screen inside MainForm: loading and saving personal information
 * through Odoo, changing the password through Firebase, verifying a changed mobile number again,
 * failures when the user's record is missing, and state across resume and recreation. Each test
 * opens the screen with profile(), drives views with click and type, and answers confirmations
 * with confirm, which waits for the result dialog and returns its title. Assertions read both the
 * user map returned by signedIn, which the server side updates, and the static Odoo.current_user
 * the app keeps.
 */
package com.beldafen.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.beldafen.mobile.activity.c_main.FormAbout;
import com.beldafen.mobile.activity.c_main.FormPrivacy;
import com.beldafen.mobile.activity.c_main.MainForm;
import com.beldafen.mobile.helper.Odoo;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.Map;

/** The profile screen in MainForm, its personal information and password forms. */
public class ProfileTest extends AppTest {

    /**
     * Waits for the drawer to show the username before clicking, so the profile entry is opened
     * only after the signed-in user is displayed.
     */
    private static MainForm profile() throws InterruptedException {
        MainForm main = Robolectric.buildActivity(MainForm.class).setup().get();
        waitFor(() -> text(main, R.id.mdraw_username).length() > 0);
        main.findViewById(R.id.mdraw_profile).performClick();
        idle();
        return main;
    }


    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    /** Answers the confirmation with Yes and returns the title of the result dialog that follows. */
    private static String confirm() throws InterruptedException {
        // android.R.id.button1 is the positive button of the platform AlertDialog; the wait holds
        // until a showing dialog with a dlg_title view has taken its place.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog.isShowing() && dialog.findViewById(R.id.dlg_title) != null;
        });
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dlg_title)).getText().toString();
    }

    @Test
    public void profileLoadsAndSavesPersonalInfoChangesPasswordAndOpensPages() throws Exception {
        Map<String, Object> user = signedIn(true);
        String email = (String) user.get("email");
        MainForm main = profile();
        assertEquals("Ana", text(main, R.id.prof_username));
        assertEquals("SETTINGS", text(main, R.id.prof_master_heading));

        // personal information from Odoo, saved back
        click(main, R.id.prof_personal);
        waitFor(() -> text(main, R.id.txt_address).length() > 0);
        assertEquals("PERSONAL INFORMATION", text(main, R.id.prof_master_heading));
        assertEquals(List.of("Ana", "Reyes", "9171234567", "30", "Female"), List.of(text(main, R.id.txt_first_name),
                text(main, R.id.txt_last_name), text(main, R.id.txt_mobile), text(main, R.id.txt_age), text(main, R.id.txt_gender)));
        type(main, R.id.txt_address, "34 Mabini St, Cebu City");
        click(main, R.id.btn_submit);
        // The server record stores text in capitals, so the typed address comes back as 34 MABINI
        // ST, CEBU CITY and the first name in upper case, while age is the integer 30.
        assertEquals("SUCCESS", confirm());
        // the same country code and number stay verified
        assertEquals(List.of("34 MABINI ST, CEBU CITY", "ANA", "9171234567", "+63", 30, email, true), List.of(user.get("address"),
                user.get("first_name"), user.get("mobile"), user.get("ccp"), user.get("age"), user.get("email"), user.get("mobile_verified")));
        // The app's static current user is updated as well, so the check holds on the client and
        // not only in the stored record.
        assertTrue(Odoo.current_user.mobile_verified);
        ShadowDialog.getLatestDialog().findViewById(R.id.dlg_button).performClick();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        click(main, R.id.btn_back);
        assertEquals("SETTINGS", text(main, R.id.prof_master_heading));

        // password through Firebase
        click(main, R.id.prof_password);
        assertEquals(email, text(main, R.id.txt_email));
        type(main, R.id.txt_password1, "newsecret");
        type(main, R.id.txt_password2, "newsecret");
        click(main, R.id.btn_submit);
        assertEquals("SUCCESS", confirm());
        // A successful sign-in with the new password shows the change reached Firebase.
        assertTrue(FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "newsecret").isSuccessful());
        click(main, R.id.btn_back);

        click(main, R.id.prof_about);
        assertEquals(FormAbout.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        click(main, R.id.prof_notifications);
        // The notifications entry opens FormPrivacy.
        assertEquals(FormPrivacy.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newMobileNumberIsVerifiedAgain() throws Exception {
        Map<String, Object> user = signedIn(true);
        MainForm main = profile();
        click(main, R.id.prof_personal);
        waitFor(() -> text(main, R.id.txt_address).length() > 0);
        // Typed with a leading 0, the number is stored without it as 9181234567.
        type(main, R.id.txt_mobile, "09181234567");
        click(main, R.id.btn_submit);
        // Yes; the form then reloads over the SUCCESS dialog
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // Waits until both the stored record and the static current user have dropped the verified
        // flag, since each is updated separately.
        waitFor(() -> Boolean.FALSE.equals(user.get("mobile_verified")) && !Odoo.current_user.mobile_verified);
        assertEquals("9181234567", user.get("mobile"));
        // the number every verification SMS goes to: country code and the new number
        assertEquals("+639181234567", Odoo.current_user.mobile);
    }

    @Test
    public void formWithoutItsRecordOpensAgePickerAndReportsRefusedSave() throws Exception {
        Map<String, Object> user = signedIn(true);
        MainForm main = profile();
        // records hands back the live list, so removing the user's map here removes the record
        // from the server's view.
        List<Map<String, Object>> users = Host.odoo.records("cheryapp.users");
        // the user's record gone from the server: the form cannot load, its age stays empty
        users.remove(user);
        click(main, R.id.prof_personal);
        waitFor(() -> "Unable to Get Data From Server".equals(snackbar(main)));
        // With the load failed and the age empty, tapping the age field opens a picker dialog
        // titled Age.
        click(main, R.id.txt_age);
        assertEquals("Age", dialogText(androidx.appcompat.R.id.alertTitle));
        ShadowDialog.getLatestDialog().dismiss();
        // the form loaded, then the record gone: the server refuses the write
        users.add(user);
        click(main, R.id.btn_back);
        click(main, R.id.prof_personal);
        waitFor(() -> text(main, R.id.txt_address).length() > 0);
        // Removing the record after a successful load means the read worked but the write finds
        // nothing, which the app reports as UPDATE FAILED.
        users.remove(user);
        click(main, R.id.btn_submit);
        assertEquals("UPDATE FAILED", confirm());
    }

    @Test
    public void profileKeepsTitleOnResumeAndNameOnRecreation() throws Exception {
        signedIn(true);
        ActivityController<MainForm> screen = Robolectric.buildActivity(MainForm.class).setup();
        waitFor(() -> text(screen.get(), R.id.mdraw_username).length() > 0);
        click(screen.get(), R.id.mdraw_profile);
        click(screen.get(), R.id.prof_personal);
        // a resume brings back the settings menu, and its title
        screen.pause().resume();
        idle();
        assertEquals("SETTINGS", text(screen.get(), R.id.prof_master_heading));
        // recreated, the profile comes back with its name
        screen.recreate();
        idle();
        click(screen.get(), R.id.mdraw_profile);
        assertEquals("Ana", text(screen.get(), R.id.prof_username));
    }

    @Test
    public void passwordChecks() throws Exception {
        String email = (String) signedIn(true).get("email");
        MainForm main = profile();
        click(main, R.id.prof_password);

        type(main, R.id.txt_password1, "newsecret");
        click(main, R.id.btn_submit);
        assertEquals("Password Needed", snackbar(main));
        // Advances the main looper's clock by three seconds before the second submit, so the next
        // snackbar check reads the new message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        type(main, R.id.txt_password2, "newsecret2");
        click(main, R.id.btn_submit);
        assertEquals("Passwords Doesn't Match", snackbar(main));
        // The original password still signs in, so neither refused attempt changed it.
        assertTrue(FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secret1").isSuccessful());
    }
}
