/*
 * Drives MainForm and the screens it opens under Robolectric, against the servers that Host runs.
 * Each test signs a user in through signedIn, builds an activity, and waits for background results
 * with waitFor and idle. It then checks views, the latest dialog and the next started intent.
 * Messages the SMS gateway receives are read by index, counted before the action so only this
 * test's messages are checked. Tests that need an unreachable server bind a ServerSocket to port
 * 0, close it, point Odoo.url at that port and restore the old url in finally. The last two tests
 * call OneWaySms directly to check credit and named gateway errors.
 */
package com.beldafen.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.beldafen.mobile.activity.c_auth.FormVerifyPhone;
import com.beldafen.mobile.activity.c_auth.LoginCard;
import com.beldafen.mobile.activity.c_fragments.FragHome;
import com.beldafen.mobile.activity.c_fragments.FragMessages;
import com.beldafen.mobile.activity.c_fragments.dealerships.FragDealers;
import com.beldafen.mobile.activity.c_fragments.models.FormReservation;
import com.beldafen.mobile.activity.c_fragments.models.FormTestDrive;
import com.beldafen.mobile.activity.c_fragments.models.FragModels;
import com.beldafen.mobile.activity.c_fragments.profile.FragProfile;
import com.beldafen.mobile.activity.c_fragments.rewards.FormReferral;
import com.beldafen.mobile.activity.c_fragments.rewards.FragRewards;
import com.beldafen.mobile.activity.c_fragments.service.FragService;
import com.beldafen.mobile.activity.c_main.ActivityWebView;
import com.beldafen.mobile.activity.c_main.MainForm;
import com.beldafen.mobile.helper.Odoo;
import com.beldafen.mobile.helper.OneWaySms;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The main screen, verifying the mobile, home articles, the web page and the SMS credit. */
public class MainTest extends AppTest {
    /**
     * Compared with equals against the dialog message, so any change to the app's wording fails
     * every test that waits on it.
     */
    private static final String VERIFY_PROMPT = "Please Verify Your Mobile Phone to Use the Service and earn reward points. Verify Now?";

    private static MainForm mainForm() throws InterruptedException {
        MainForm main = Robolectric.buildActivity(MainForm.class).setup().get();
        TextView name = main.findViewById(R.id.mdraw_username);
        // The drawer name is filled in asynchronously, so non-empty text marks that the signed-in
        // user's data has reached the screen before a test acts on it.
        waitFor(() -> name.getText().length() > 0);
        return main;
    }

    /** The text of a view in the latest dialog, or null. */

    private static void clickYes() {
        // button1 is the positive button of the dialog; idle then runs the main looper so the
        // click's effects are in place before the caller checks them.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        idle();
    }

    /**
     * The expected code travels as the "code" extra, the same extra MainForm puts on the intent in
     * the first test.
     */
    private static FormVerifyPhone verifyScreen(String code) {
        return Robolectric.buildActivity(FormVerifyPhone.class, new Intent().putExtra("code", code)).setup().get();
    }

    private static void verify(FormVerifyPhone screen, String code) {
        ((EditText) screen.findViewById(R.id.ver_code)).setText(code);
        // idle flushes main-thread work only, so callers whose result depends on a server
        // round-trip still use waitFor afterwards.
        screen.findViewById(R.id.ver_btn_verify).performClick();
        idle();
    }

    @Test
    public void mainScreenShowsUserAndVerifiesMobileBySms() throws Exception {
        Map<String, Object> user = signedIn(false);
        user.put("first_name", "Marisol");
        // Host.sms is shared across tests, so this count is the index at which this test's SMS
        // will land.
        int sent = Host.sms.messages.size();

        MainForm main = mainForm();
        assertEquals("Marisol", ((TextView) main.findViewById(R.id.mdraw_username)).getText().toString());
        // The prompt shows only after the user loads, so the test waits for it rather than
        // asserting at once.
        waitFor(() -> VERIFY_PROMPT.equals(dialogText(android.R.id.message)));
        clickYes();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);

        Map.Entry<String, String> sms = Host.sms.messages.get(sent);
        assertEquals("639171234567", sms.getKey());
        assertTrue(sms.getValue().matches("Northwind Motors Verification Code: \\d{4}"));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(FormVerifyPhone.class.getName(), started.getComponent().getClassName());
        // The code handed to FormVerifyPhone must be the last four characters of the SMS body; a
        // body ending in ": 4821" must give the extra "4821".
        assertEquals(sms.getValue().substring(sms.getValue().length() - 4), started.getStringExtra("code"));
    }

    @Test
    public void drawerEntriesOpenTheirScreens() throws Exception {
        signedIn(true);
        MainForm main = mainForm();
        // Each pair maps a drawer entry to the fragment class that must then fill
        // main_sv_container; home comes last, so the screen ends where it started.
        Object[][] fragments = {{R.id.mdraw_models, FragModels.class}, {R.id.mdraw_chery, FragDealers.class},
                {R.id.mdraw_service, FragService.class}, {R.id.mdraw_messages, FragMessages.class},
                {R.id.mdraw_rewards, FragRewards.class}, {R.id.mdraw_profile, FragProfile.class}, {R.id.mdraw_home, FragHome.class}};
        for (Object[] entry : fragments) {
            main.findViewById((int) entry[0]).performClick();
            idle();
            Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.main_sv_container);
            assertEquals(entry[1], shown.getClass());
        }
        // These entries start activities instead of swapping fragments, so they are checked
        // through the next started intent.
        Object[][] activities = {{R.id.mdraw_test_drive, FormTestDrive.class}, {R.id.mdraw_reservation, FormReservation.class},
                {R.id.mdraw_refer, FormReferral.class}};
        for (Object[] entry : activities) {
            main.findViewById((int) entry[0]).performClick();
            idle();
            assertEquals(((Class<?>) entry[1]).getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void unverifiedUserIsAskedToVerifyInsteadOfOpeningServices() throws Exception {
        signedIn(false);
        MainForm main = mainForm();
        waitFor(() -> VERIFY_PROMPT.equals(dialogText(android.R.id.message)));
        for (int id : new int[]{R.id.mdraw_test_drive, R.id.mdraw_reservation, R.id.mdraw_refer, R.id.mdraw_rewards}) {
            // Clearing the latest dialog first makes the assert below see a dialog raised by this
            // click, not the one shown at startup.
            ShadowDialog.reset();
            main.findViewById(id).performClick();
            idle();
            assertEquals(VERIFY_PROMPT, dialogText(android.R.id.message));
            assertNull(shadowOf(main).getNextStartedActivity());
            // Rewards is a fragment entry, so it is checked by not being shown rather than by an
            // intent.
            assertFalse(main.getSupportFragmentManager().findFragmentById(R.id.main_sv_container) instanceof FragRewards);
        }
    }

    @Test
    public void logoutAndBackSignOutToLoginCard() throws Exception {
        // Runs the same sign-out check twice with a fresh sign-in: first through the logout
        // button, then through the back button.
        for (boolean back : new boolean[]{false, true}) {
            signedIn(true);
            MainForm main = mainForm();
            if (back) main.onBackPressed();
            else main.findViewById(R.id.mdraw_btn_logout).performClick();
            idle();
            assertEquals("Sign-Out?", dialogText(android.R.id.message));
            clickYes();
            assertNull(FirebaseAuth.getInstance().getCurrentUser());
            assertTrue(main.isFinishing());
            assertEquals(LoginCard.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void rightCodeVerifiesMobile() throws Exception {
        Map<String, Object> user = signedIn(false);
        // The expected code is fixed here, so entering the same digits needs no SMS at all.
        FormVerifyPhone screen = verifyScreen("4821");
        verify(screen, "4821");
        waitFor(() -> "SUCCESS".equals(dialogText(R.id.dlg_title)));
        // The flag is read from the same map that signedIn returned, so the screen's write must
        // show up there.
        assertEquals(true, user.get("mobile_verified"));
        assertTrue(Odoo.current_user.mobile_verified);
    }

    @Test
    public void rightCodeWithServerDownFailsAndStaysUnverified() throws Exception {
        Map<String, Object> user = signedIn(false);
        String url = Odoo.url;
        // Binding port 0 and closing the socket at once leaves a port with no listener, so the
        // verify call's connection fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            Odoo.url = "http://127.0.0.1:" + socket.getLocalPort();
        }
        try {
            verify(verifyScreen("4821"), "4821");
            // Waiting for any title and then asserting FAILED makes a wrong SUCCESS fail the
            // assert instead of timing out.
            waitFor(() -> dialogText(R.id.dlg_title) != null);
            assertEquals("FAILED", dialogText(R.id.dlg_title));
            assertEquals(false, user.get("mobile_verified"));
        } finally {
            Odoo.url = url;
        }
    }

    @Test
    public void wrongCodeFailsAndResendSendsNewCode() throws Exception {
        Map<String, Object> user = signedIn(false);
        FormVerifyPhone screen = verifyScreen("4821");
        // A wrong code is rejected without a server call; the FAILED dialog is already there once
        // verify has idled.
        verify(screen, "1111");
        assertEquals("FAILED", dialogText(R.id.dlg_title));
        assertEquals(false, user.get("mobile_verified"));

        int sent = Host.sms.messages.size();
        screen.findViewById(R.id.ver_btn_resend).performClick();
        // waitFor only proves the gateway received the new SMS; the sleep and idle give the
        // screen's own follow-up time to run before the new code is typed.
        waitFor(() -> Host.sms.messages.size() > sent);
        Thread.sleep(300);
        idle();
        Map.Entry<String, String> sms = Host.sms.messages.get(sent);
        assertEquals("639171234567", sms.getKey());
        // The resent code replaces the one the screen started with, so only the last four digits
        // of the new SMS may verify.
        verify(screen, sms.getValue().substring(sms.getValue().length() - 4));
        waitFor(() -> "SUCCESS".equals(dialogText(R.id.dlg_title)));
        assertEquals(true, user.get("mobile_verified"));
    }

    @Test
    public void homeListsArticlesNewestFirstAndOpensSource() throws Exception {
        signedIn(true);
        MainForm main = mainForm();
        View home = main.getSupportFragmentManager().findFragmentByTag("M_HOME").getView();
        RecyclerView list = home.findViewById(R.id.recyclerView);
        // The list becomes visible only after the articles arrive, which marks the end of the
        // load.
        waitFor(() -> list.getVisibility() == View.VISIBLE);

        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> titles = new ArrayList<>();
        List<View> rows = new ArrayList<>();
        // Creating and binding one holder per position reads every row's views without laying out
        // the list.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(row, i);
            titles.add(((TextView) row.itemView.findViewById(R.id.title)).getText().toString());
            rows.add(row.itemView.findViewById(R.id.lyt_parent));
        }
        // the inactive 2019 article is left out
        assertEquals(Arrays.asList("New showroom opens in Davao", "Seven-seater wins family SUV of the year",
                "Free check-up month for all units"), titles);
        // Row 1 is the second article in the shown order; its click must open ActivityWebView with
        // that article's address in key.EXTRA_URL.
        rows.get(1).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityWebView.class.getName(), started.getComponent().getClassName());
        assertEquals("https://www.automaker.example/news/suv-award/", started.getStringExtra("key.EXTRA_URL"));
    }

    @Test
    public void homeShowsErrorWhenServerIsDown() throws Exception {
        String url = Odoo.url;
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            // The port is kept after the socket closes, so the home screen's request to it fails.
            closed = socket.getLocalPort();
        }
        try {
            Odoo.url = "http://127.0.0.1:" + closed;
            signedIn(true);
            MainForm main = Robolectric.buildActivity(MainForm.class).setup().get();
            View home = main.getSupportFragmentManager().findFragmentByTag("M_HOME").getView();
            TextView message = home.findViewById(R.id.error_home_message1);
            // Waiting on the error text covers the failed load; the assert below then checks that
            // the list stays hidden.
            waitFor(() -> "Unable to Load Articles".equals(message.getText().toString()));
            assertEquals(View.GONE, home.findViewById(R.id.recyclerView).getVisibility());
        } finally {
            Odoo.url = url;
        }
    }

    @Test
    public void webPageLoadsGivenUrl() {
        String url = "https://www.automaker.example/news/davao-showroom/";
        ActivityWebView page = Robolectric.buildActivity(ActivityWebView.class, new Intent().putExtra("key.EXTRA_URL", url)).setup().get();
        // getLastLoadedUrl shows that the WebView was asked to load exactly the URL passed in the
        // extra.
        assertEquals(url, shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void smsCreditDropsWithEachMessage() {
        OneWaySms sms = new OneWaySms("api-user", "api-pass");
        double before = sms.getBalance();
        // The first balance must match the gateway's credit field, and each accepted send must
        // lower it by exactly 1; for example, a balance of 100 must become 99.
        assertEquals(Host.sms.credit, before, 0);
        assertTrue(sms.sendMessage("Hello", "NorthwindMotors", "+639171234567"));
        assertEquals(before - 1, sms.getBalance(), 0);
    }

    @Test
    public void smsGatewayErrorsAreNamed() {
        OneWaySms sms = new OneWaySms("api-user", "api-pass");
        // A number with a hyphen, a sender with a hyphen and empty credentials each fail with
        // their own message from getMessageError.
        assertFalse(sms.sendMessage("Hello", "NorthwindMotors", "+63-917"));
        assertEquals("Invalid Mobile Number", sms.getMessageError());
        assertFalse(sms.sendMessage("Hello", "North-wind", "+639171234567"));
        assertEquals("Invalid Sender ID", sms.getMessageError());
        OneWaySms stranger = new OneWaySms("", "");
        assertEquals(0, stranger.getBalance(), 0);
        assertEquals("Invalid Username Or Password", stranger.getMessageError());
        int credit = Host.sms.credit;
        try {
            // Zero credit makes the next send fail; finally restores the old value so later tests
            // can still send.
            Host.sms.credit = 0;
            assertFalse(sms.sendMessage("Hello", "NorthwindMotors", "+639171234567"));
            assertEquals("Insufficient Credit Balance", sms.getMessageError());
        } finally {
            Host.sms.credit = credit;
        }
    }
}
