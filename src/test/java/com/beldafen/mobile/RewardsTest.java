/*
 * Robolectric tests of the rewards features: adding points by typed or scanned code, the rules on
 * code use, redeeming items into claim stubs whose QR code is decoded back, and storing a
 * referral. open builds MainForm and clicks a drawer entry once the username shows, and rewards
 * then waits for the expected points and the list. addCode and confirm go through the confirmation
 * dialog and the result dialog in that order and leave the screen ready for the next step. code
 * and records read the server records in Host.odoo, so assertions can compare the screen with what
 * was stored.
 */
package com.beldafen.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.beldafen.mobile.activity.c_fragments.rewards.FormClaimQR;
import com.beldafen.mobile.activity.c_fragments.rewards.FormRedeem;
import com.beldafen.mobile.activity.c_fragments.rewards.FormReferral;
import com.beldafen.mobile.activity.c_main.MainForm;
import com.beldafen.mobile.helper.QrCodeScanner;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** Rewards points and codes, redeeming items, and the referral. */
public class RewardsTest extends AppTest {

    /** MainForm for the signed-in user, with the drawer entry clicked. */
    private static MainForm open(int drawerEntry) throws InterruptedException {
        MainForm main = Robolectric.buildActivity(MainForm.class).setup().get();
        waitFor(() -> ((TextView) main.findViewById(R.id.mdraw_username)).getText().length() > 0);
        main.findViewById(drawerEntry).performClick();
        idle();
        return main;
    }

    private static MainForm rewards(String points) throws InterruptedException {
        MainForm main = open(R.id.mdraw_rewards);
        // The points text must match the string exactly, and the list must be shown, before the
        // screen counts as loaded.
        waitFor(() -> points.equals(text(main, R.id.points)) && main.findViewById(R.id.lyt_parent).isShown());
        return main;
    }



    private static void clickInDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        idle();
    }

    /** Answers the confirmation with Yes and returns the title of the result dialog that follows. */
    private static String confirm() throws InterruptedException {
        clickInDialog(android.R.id.button1);
        waitFor(() -> dialogText(R.id.dlg_title) != null);
        return dialogText(R.id.dlg_title);
    }

    /** Types a code on the Rewards screen and processes it; returns the result dialog's title, closed again. */
    private static String addCode(MainForm main, String code) throws InterruptedException {
        ((EditText) main.findViewById(R.id.reward_code)).setText(code);
        main.findViewById(R.id.rewards_btn_add).performClick();
        idle();
        String title = confirm();
        // Every title other than SUCCESS is checked against the same invalid or expired message.
        if (!title.equals("SUCCESS")) assertEquals("Invalid/Expired Rewards Code.", dialogText(R.id.dlg_message));
        clickInDialog(R.id.dlg_button);
        // Closing the result dialog and waiting for the list lets the next addCode start from a
        // settled screen.
        waitFor(() -> main.findViewById(R.id.lyt_parent).isShown());
        return title;
    }

    private static Map<String, Object> code(String code) {
        // findFirst().get() throws when no code has that text, so a misspelt code fails here.
        return Host.odoo.records("cheryapp.rewards.codes").stream().filter(c -> code.equals(c.get("code"))).findFirst().get();
    }

    private static List<Map<String, Object>> records(String model, int user) {
        // Boxing the user id with Integer.valueOf lets equals match the Integer stored under
        // user_id.
        return Host.odoo.records(model).stream().filter(r -> Integer.valueOf(user).equals(r.get("user_id"))).collect(Collectors.toList());
    }

    /** A view in the row at the position of the screen's list, laid out tall enough for every row. */
    private static View row(Activity screen, int position, int id) {
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        // EXACTLY specs force the full 1000 by 8000 size whatever the content wants, so a holder
        // exists for each position asked for.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 8000);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private static int rows(Activity screen) throws InterruptedException {
        waitFor(() -> screen.findViewById(R.id.recyclerView).isShown());
        return ((RecyclerView) screen.findViewById(R.id.recyclerView)).getAdapter().getItemCount();
    }

    @Test
    public void codeTypedOrScannedAddsItsPoints() throws Exception {
        Map<String, Object> user = signedIn(true);
        int id = (int) user.get("id");
        user.put("reward_points", 40);
        int service50Uses = (int) code("SERVICE50").get("avail_count");
        MainForm main = rewards("40");

        // Starting from 40 points, SERVICE50 adds 50, so the screen and the record both read 90
        // and the code's use count rises by one.
        assertEquals("SUCCESS", addCode(main, "SERVICE50"));
        assertEquals("90", text(main, R.id.points));
        assertEquals(90, user.get("reward_points"));
        assertEquals(service50Uses + 1, code("SERVICE50").get("avail_count"));
        Map<String, Object> reward = records("cheryapp.rewards", id).get(0);
        assertEquals(List.of("earn", "Service visit", 50), List.of(reward.get("trans_type"), reward.get("earn_thru"), reward.get("points_earned_spent")));
        Map<String, Object> message = records("cheryapp.messages", id).get(0);
        // The message record links to the reward transaction by its id under the rewards category.
        assertEquals(List.of("rewards", reward.get("id")), List.of(message.get("category"), message.get("link_id")));

        // points earned elsewhere after the screen loaded: the next code's points go on top of them
        user.put("reward_points", 100);
        // a scanned QR code "CODE:..." comes back from QrCodeScanner as extra qr_code
        Host.odoo.create("cheryapp.rewards.codes", new HashMap<>(Map.of("code", "SCAN" + id, "code_desc", "Showroom visit",
                "points", 25, "expiration_date", "2099-12-31", "is_valid", true, "multi_avail", false, "avail_count", 0, "max_avail", 1)));
        // The code is made per user id, so it cannot clash with a code from another test.
        main.findViewById(R.id.rewards_btn_qr).performClick();
        // a user who denies the camera is not asked again until the next tap
        assertFalse(deniedAskedAgain(main));
        main.findViewById(R.id.rewards_btn_qr).performClick();
        allow(main);
        Intent scan = shadowOf(main).getNextStartedActivity();
        assertEquals(QrCodeScanner.class.getName(), scan.getComponent().getClassName());
        // receiveResult delivers the scanner's result as if the scanner had finished; the CODE:
        // prefix marks it as a rewards code, and 100 + 25 gives 125.
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("qr_code", "CODE:SCAN" + id));
        idle();
        assertEquals("SUCCESS", confirm());
        assertEquals(125, user.get("reward_points"));
    }

    @Test
    public void codeExpiryAndUseRules() throws Exception {
        int id = (int) signedIn(true).get("id");
        Host.odoo.create("cheryapp.rewards.codes", new HashMap<>(Map.of("code", "LAST" + id, "code_desc", "Last use",
                "points", 10, "expiration_date", "2099-12-31", "is_valid", true, "multi_avail", true, "avail_count", 0, "max_avail", 1)));
        MainForm main = rewards("0");
        main.findViewById(R.id.rewards_btn_add).performClick();
        idle();
        // An empty code field is refused with a snackbar and no confirmation dialog.
        assertEquals("Please Enter Rewards Code", snackbar(main));

        // single-use: the first use closes the code
        assertEquals("SUCCESS", addCode(main, "WELCOME100"));
        // The first use of the single-use code sets is_valid to false and avail_count to 1.
        assertEquals(List.of(false, 1), List.of(code("WELCOME100").get("is_valid"), code("WELCOME100").get("avail_count")));
        assertEquals("Unable to Add Code", addCode(main, "WELCOME100"));
        // multi-use: stays open, but once per user
        assertEquals("SUCCESS", addCode(main, "SERVICE50"));
        assertEquals(true, code("SERVICE50").get("is_valid"));
        assertEquals("Unable to Add Code", addCode(main, "SERVICE50"));
        // multi-use: the last allowed use closes it
        assertEquals("SUCCESS", addCode(main, "LAST" + id));
        assertEquals(false, code("LAST" + id).get("is_valid"));
        // expired, used up, unknown
        assertEquals("Unable to Add Code", addCode(main, "PROMO2020"));
        assertEquals("Unable to Add Code", addCode(main, "LAUNCH300"));
        assertEquals("Unable to Add Code", addCode(main, "NOSUCHCODE"));

        // Three adds succeeded, 100 + 50 + 10 = 160 points, and each left one reward record.
        assertEquals("160", text(main, R.id.points));
        assertEquals(3, records("cheryapp.rewards", id).size());
    }

    @Test
    public void itemRedeemedForAClaimStubWithItsQrCode() throws Exception {
        Map<String, Object> user = signedIn(true);
        int id = (int) user.get("id");
        user.put("reward_points", 330);
        MainForm main = rewards("330");
        main.findViewById(R.id.rewards_btn_redeem).performClick();
        Intent redeem = shadowOf(main).getNextStartedActivity();
        // The points shown on the screen travel to FormRedeem in the current_points extra.
        assertEquals(330, redeem.getIntExtra("current_points", 0));
        ActivityController<FormRedeem> opened = Robolectric.buildActivity(FormRedeem.class, redeem).setup();
        // The list is counted before recreation so the check after it shows the rows survive a
        // rebuild.
        assertEquals(2, rows(opened.get()));
        // turned: the system makes the tab's fragment again and hands it its saved state
        FormRedeem form = opened.recreate().get();

        // Rewards tab: the active physical items by code
        assertEquals(2, rows(form));
        assertEquals("Travel Mug", ((TextView) row(form, 0, R.id.name)).getText().toString());
        row(form, 1, R.id.lyt_parent).performClick();
        clickInDialog(R.id.lyt_redeem);
        assertEquals("Redeem Golf Umbrella ?", dialogText(android.R.id.message));
        assertEquals("SUCCESS", confirm());
        // The umbrella costs 150, so 330 − 150 = 180, shown in the action bar title and stored on
        // the user.
        assertEquals("Rewards (180 Points)", form.getSupportActionBar().getTitle());
        assertEquals(180, user.get("reward_points"));
        Map<String, Object> stub = records("cheryapp.rewards.stub", id).get(0);
        assertEquals(4, stub.get("rewards_list_id"));
        // The stub's sec value is 64 lower-case hex characters.
        assertTrue(((String) stub.get("sec")).matches("[0-9a-f]{64}"));
        Map<String, Object> spent = records("cheryapp.rewards", id).get(0);
        assertEquals(List.of("spent", "Golf Umbrella", 150), List.of(spent.get("trans_type"), spent.get("spent_in"), spent.get("points_earned_spent")));
        assertEquals(spent.get("id"), records("cheryapp.messages", id).get(0).get("link_id"));

        clickInDialog(R.id.dlg_button);

        // Discounts tab
        BottomNavigationView tabs = form.findViewById(R.id.navigation);
        tabs.setSelectedItemId(R.id.navigation_discounts);
        idle();
        assertEquals(2, rows(form));
        assertEquals("10% Off Parts", ((TextView) row(form, 0, R.id.name)).getText().toString());
        row(form, 0, R.id.lyt_parent).performClick();
        clickInDialog(R.id.lyt_redeem);
        assertEquals("SUCCESS", confirm());
        // The discount costs 100, so 180 − 100 = 80.
        assertEquals(80, user.get("reward_points"));
        clickInDialog(R.id.dlg_button);

        // the Rewards tab again, reused: the Travel Mug takes the last 80 points
        tabs.setSelectedItemId(R.id.navigation_rewards);
        idle();
        assertEquals(2, rows(form));
        row(form, 0, R.id.lyt_parent).performClick();
        clickInDialog(R.id.lyt_redeem);
        assertEquals("SUCCESS", confirm());
        assertEquals("Rewards (0 Points)", form.getSupportActionBar().getTitle());
        // The mug takes 80, leaving 0 both on the title and in the record.
        assertEquals(0, user.get("reward_points"));

        // too few points left
        clickInDialog(R.id.dlg_button);
        assertEquals(2, rows(form));
        row(form, 1, R.id.lyt_parent).performClick();
        clickInDialog(R.id.lyt_redeem);
        // With 0 points the redeem fails, and the stub count stays at the three from the
        // successful redeems.
        assertEquals("FAILED", confirm());
        assertEquals(3, records("cheryapp.rewards.stub", id).size());

        // Stubs tab: a stub whose item link is unset in Odoo is left out, the ones after it stay;
        // the stub opens FormClaimQR with its QR code
        records("cheryapp.rewards.stub", id).get(1).put("rewards_list_id", false);
        // Three stubs exist and one now has no item link, so the Stubs tab lists two rows.
        tabs.setSelectedItemId(R.id.navigation_stubs);
        idle();
        assertEquals(2, rows(form));
        assertEquals("UNCLAIMED", ((TextView) row(form, 0, R.id.status)).getText().toString());
        row(form, 0, R.id.lyt_parent).performClick();
        clickInDialog(R.id.lyt_claim);
        // Confirms the claim, which starts FormClaimQR with the stub in its intent.
        clickInDialog(android.R.id.button1);
        Intent claim = shadowOf(form).getNextStartedActivity();
        FormClaimQR qr = Robolectric.buildActivity(FormClaimQR.class, claim).setup().get();
        // The bitmap's ARGB pixels feed ZXing's RGBLuminanceSource and HybridBinarizer, so
        // QRCodeReader decodes exactly what the image shows.
        Bitmap image = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.qr)).getDrawable()).getBitmap();
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        String decoded = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)))).getText();
        // The payload is four newline-separated lines: the stub's sec, the user id, and the item's
        // id given twice.
        assertEquals("SEC:" + stub.get("sec") + "\nUSER_ID:" + id + "\nREWARDS_CODE:4\nREWARDS_ID:4", decoded);
    }

    @Test
    public void referralStored() throws Exception {
        int id = (int) signedIn(true).get("id");
        MainForm main = open(R.id.mdraw_refer);
        // FormReferral is built from the intent MainForm started for the drawer entry.
        FormReferral form = Robolectric.buildActivity(FormReferral.class, shadowOf(main).getNextStartedActivity()).setup().get();
        waitFor(() -> form.findViewById(R.id.refer_submit).isEnabled());

        ((Spinner) form.findViewById(R.id.refer_model)).setSelection(4);
        ((EditText) form.findViewById(R.id.refer_first_name)).setText("Ben");
        ((EditText) form.findViewById(R.id.refer_last_name)).setText("Cruz");
        form.findViewById(R.id.refer_submit).performClick();
        idle();
        // With a name but neither email nor mobile, the referral is refused.
        assertEquals("Email Address or Contact Number is required", snackbar(form));

        ((EditText) form.findViewById(R.id.refer_mobile)).setText("9181112222");
        form.findViewById(R.id.refer_submit).performClick();
        idle();
        assertEquals("SUCCESS", confirm());
        Map<String, Object> referral = records("cheryapp.refferals", id).get(0);
        // The referral stores the model as an id string, the +63 prefix in ccp apart from the
        // number, and starts in pending.
        assertEquals(List.of("1", "Ben", "Cruz", "+63", "9181112222", "pending"), List.of(referral.get("model_id"),
                referral.get("first_name"), referral.get("last_name"), referral.get("ccp"), referral.get("mobile"), referral.get("status")));
    }
}
