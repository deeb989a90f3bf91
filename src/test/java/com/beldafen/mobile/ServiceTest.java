/*
 * Drives the Service screen under Robolectric. The first four tests seed one owned unit with
 * openService, then add, scan or remove VINs, or file service and parts requests through
 * FormService, and check the records that end up in Host.odoo. openService sets the fields main
 * and user, which the assertions and the mine helpers read, so it must run before them. Dialogs
 * are answered with confirm, and submit waits for the SUCCESS dialog before any record is read.
 * scannerReturnsTheQrCodeText runs QrCodeScanner on its own by feeding it camera preview frames.
 */
package com.beldafen.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.recyclerview.widget.RecyclerView;

import com.beldafen.mobile.activity.c_fragments.service.FormService;
import com.beldafen.mobile.activity.c_main.MainForm;
import com.beldafen.mobile.helper.QrCodeScanner;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** My units and service / parts requests (FragService, FormService), and QR scanning. */
public class ServiceTest extends AppTest {
    /**
     * Set by openService; all clicks, started intents and fragment lookups in a test go through
     * this activity.
     */
    private MainForm main;
    /**
     * The signed-in user from signedIn; mine filters records by its id, and an added unit is
     * expected to carry its email.
     */
    private Map<String, Object> user;

    @Test
    public void unitsAddedTypedOrScannedAndRemoved() throws Exception {
        RecyclerView list = openService("LVVDB14B7PD000202");
        assertEquals("LVVDB14B7PD000202", text(row(list, 0), R.id.vin));

        ((EditText) main.findViewById(R.id.service_txt_search)).setText("LVVDB21B3PD000101");
        main.findViewById(R.id.service_btn_add).performClick();
        // The add goes ahead only after Yes is pressed in an AlertDialog, which confirm does.
        confirm();
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        // Index 1 because units() keeps store order and the seeded unit came first; model,
        // sub_model and color are expected to be filled in for the typed VIN, not taken from the
        // text.
        Map<String, Object> added = units().get(1);
        assertEquals(Arrays.asList("LVVDB21B3PD000101", "TIGGO 8", "1.6T LUXURY DCT", "Pearl White", 1, user.get("email")),
                Arrays.asList(added.get("vin"), added.get("model"), added.get("sub_model"), added.get("color"), added.get("lot_id"), added.get("email")));

        main.findViewById(R.id.service_btn_qr).performClick();
        // a user who denies the camera is not asked again until the next tap
        assertFalse(deniedAskedAgain(main));
        // Second tap: this time the permission is granted, so the scanner activity is started.
        main.findViewById(R.id.service_btn_qr).performClick();
        allow(main);
        Intent scan = shadowOf(main).getNextStartedActivity();
        assertEquals(QrCodeScanner.class.getName(), scan.getComponent().getClassName());
        // The result carries the scanned text under qr_code; row 2 is expected to show the VIN
        // without the VIN: prefix.
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("qr_code", "VIN:LVSXO28Z7UU720113"));
        confirm();
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        assertEquals("LVSXO28Z7UU720113", text(row(list, 2), R.id.vin));

        // Tapping a row opens a dialog of actions for that unit; lyt_remove deletes it once
        // confirmed.
        row(list, 0).findViewById(R.id.lyt_parent).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.lyt_remove).performClick();
        confirm();
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        // Removing row 0 leaves the two added units in the order they were added.
        assertEquals(Arrays.asList("LVVDB21B3PD000101", "LVSXO28Z7UU720113"), vins());
    }

    @Test
    public void knownOrUnknownVinRefused() throws Exception {
        RecyclerView list = openService("LVVDB14B7PD000202");
        EditText vin = main.findViewById(R.id.service_txt_search);
        vin.setText("LVVDB14B7PD000202");
        main.findViewById(R.id.service_btn_add).performClick();
        confirm();
        // Asserted without waiting, unlike the refusal of the unknown VIN below, which is awaited.
        assertEquals("The VIN you entered is already in the List", dialogText(R.id.dlg_message));

        // A VIN that is not among the seeded lots.
        vin.setText("LVVXX00000PD999999");
        main.findViewById(R.id.service_btn_add).performClick();
        confirm();
        waitFor(() -> "The VIN you entered is invalid".equals(dialogText(R.id.dlg_message)));
        // After the refusal the list must still show and the error view stay hidden.
        waitFor(() -> list.getVisibility() == View.VISIBLE && main.findViewById(R.id.error_service).getVisibility() == View.GONE);
        // Neither attempt added a unit.
        assertEquals(Arrays.asList("LVVDB14B7PD000202"), vins());
    }

    @Test
    public void serviceRequestStoredAndListedInMessages() throws Exception {
        RecyclerView list = openService("LVVDB14B7PD000202");
        row(list, 0).findViewById(R.id.lyt_parent).performClick();
        // The roadside action dials a fixed number; Robolectric records the dial intent without
        // starting it.
        ShadowDialog.getLatestDialog().findViewById(R.id.lyt_roadside).performClick();
        Intent roadside = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, roadside.getAction());
        assertEquals("tel:+15550100000", roadside.getDataString());

        row(list, 0).findViewById(R.id.lyt_parent).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.lyt_service).performClick();
        Intent request = shadowOf(main).getNextStartedActivity();
        assertEquals("SERVICE", request.getStringExtra("module_type"));
        FormService form = form(request);
        ((AppCompatSpinner) form.findViewById(R.id.srv_job_type)).setSelection(2);
        form.findViewById(R.id.srv_date).performClick();
        idle();
        // The picker is found by its tag and its listener is called directly; the month is
        // zero-based, so 5 is June and the stored date starts with 2030-06-15.
        DatePickerDialog dates = (DatePickerDialog) form.getSupportFragmentManager().findFragmentByTag("Preferred Date");
        dates.getOnDateSetListener().onDateSet(dates, 2030, 5, 15);
        ((EditText) form.findViewById(R.id.srv_remarks)).setText("Aircon not cold");
        submit(form);

        // ownRecord takes the user's newest record, which is the one just submitted.
        Map<String, Object> service = ownRecord("cheryapp.service");
        assertEquals(Arrays.asList(3, 2, "LVVDB14B7PD000202", "repairs", "Aircon not cold", "pending"), Arrays.asList(service.get("dealer_id"),
                service.get("model"), service.get("vin"), service.get("job_type"), service.get("remarks"), service.get("status")));
        // Only the date is compared; the time after the space is not fixed by the test.
        assertTrue(String.valueOf(service.get("scheduled_on")).startsWith("2030-06-15 "));
        Map<String, Object> message = ownRecord("cheryapp.messages");
        // The request also creates a message that links to it by id, and the Messages screen lists
        // that message next.
        assertEquals(Arrays.asList("service", service.get("id")), Arrays.asList(message.get("category"), message.get("link_id")));

        main.findViewById(R.id.mdraw_messages).performClick();
        idle();
        RecyclerView messages = main.getSupportFragmentManager().findFragmentByTag("M_MESSAGES").getView().findViewById(R.id.recyclerView);
        // The adapter may still be null right after the fragment opens, so the wait checks it
        // before counting rows.
        waitFor(() -> messages.getAdapter() != null && messages.getAdapter().getItemCount() == 1);
        View row = row(messages, 0);
        // The row shows the category capitalised and the job type in upper case.
        assertEquals(Arrays.asList("Service", "REPAIRS", "LVVDB14B7PD000202"),
                Arrays.asList(text(row, R.id.category), text(row, R.id.job_type), text(row, R.id.vin)));
    }

    @Test
    public void partsRequestNeedsRemarksButNoDate() throws Exception {
        RecyclerView list = openService("LVSXO28Z7UU720113");
        row(list, 0).findViewById(R.id.lyt_parent).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.lyt_parts).performClick();
        FormService form = form(shadowOf(main).getNextStartedActivity());
        assertEquals(View.GONE, form.findViewById(R.id.srv_service_fields).getVisibility());
        // Submitting with empty remarks is refused with a snackbar message.
        form.findViewById(R.id.srv_submit).performClick();
        idle();
        assertEquals("Please complete the request details", snackbar(form));

        ((EditText) form.findViewById(R.id.srv_remarks)).setText("Two wiper blades");
        submit(form);
        Map<String, Object> parts = ownRecord("cheryapp.parts");
        // Parts records have no job_type key at all, so containsKey is checked rather than a null
        // value.
        assertEquals(Arrays.asList(3, 3, "Two wiper blades", false), Arrays.asList(parts.get("dealer_id"), parts.get("model"),
                parts.get("remarks"), parts.containsKey("job_type")));
        assertEquals("parts", ownRecord("cheryapp.messages").get("category"));
    }

    @Test
    public void scannerReturnsTheQrCodeText() throws Exception {
        QrCodeScanner scanner = Robolectric.buildActivity(QrCodeScanner.class).setup().get();
        Camera camera = ReflectionHelpers.getField(scanner, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Twelve bits per pixel: a luma plane of width times height bytes plus half as many for
        // colour; a 640x480 preview, for example, gives 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Mid-grey everywhere, so there is no pattern to decode.
        Arrays.fill(frame, (byte) 128);
        // a frame without a code is passed over
        shadowOf(camera).invokePreviewCallback(frame);
        assertFalse(scanner.isFinishing());

        BitMatrix code = new QRCodeWriter().encode("VIN:LVVDB21B3PD000101", BarcodeFormat.QR_CODE, size.height, size.height);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Only the luma plane is written: black where the matrix bit is set, white
                // elsewhere, including columns past the code's width; the colour bytes stay at
                // 128.
                frame[y * size.width + x] = (byte) (x < code.getWidth() && code.get(x, y) ? 0 : 255);
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        // The text is returned in full, VIN: prefix included.
        assertEquals("VIN:LVVDB21B3PD000101", shadowOf(scanner).getResultIntent().getStringExtra("qr_code"));
    }

    /** A verified customer owning one unit (a VIN of the seed's lots) opens Service from the drawer. */
    private RecyclerView openService(String vin) throws Exception {
        user = signedIn(true);
        // The get throws if no seeded lot has this VIN, so only seeded VINs may be passed.
        Map<String, Object> lot = Host.odoo.records("stock.production.lot").stream()
                .filter(r -> vin.equals(r.get("vin"))).findFirst().get();
        Map<String, Object> unit = new HashMap<>();
        unit.put("user_id", user.get("id"));
        unit.put("email", user.get("email"));
        unit.put("vin", vin);
        unit.put("model", "TIGGO");
        unit.put("sub_model", vin);
        unit.put("color", lot.get("color"));
        unit.put("lot_id", lot.get("id"));
        // The unit is created before MainForm is built, so the Service list can show it once it
        // loads.
        Host.odoo.create("cheryapp.units", unit);
        main = Robolectric.buildActivity(MainForm.class).setup().get();
        main.findViewById(R.id.mdraw_service).performClick();
        idle();
        RecyclerView list = main.getSupportFragmentManager().findFragmentByTag("M_SERVICE").getView().findViewById(R.id.recyclerView);
        // Returns only once the single seeded row is shown.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        return list;
    }

    /** FormService started with the intent, once its dealers are loaded; Pampanga chosen. */
    private static FormService form(Intent intent) throws Exception {
        FormService form = Robolectric.buildActivity(FormService.class, intent).setup().get();
        AppCompatSpinner dealers = form.findViewById(R.id.srv_dealer);
        // The dealer spinner fills later, so its adapter is awaited before searching it.
        waitFor(() -> dealers.getAdapter() != null);
        for (int i = 0; i < dealers.getAdapter().getCount(); i++) {
            // If no item matches, the selection stays as it was; if several match, the last one
            // wins.
            if ("Pampanga".equals(dealers.getAdapter().getItem(i))) dealers.setSelection(i);
        }
        return form;
    }

    private static void submit(FormService form) throws Exception {
        form.findViewById(R.id.srv_submit).performClick();
        // Returns only after the SUCCESS title shows, so records read right after include the
        // submitted one.
        waitFor(() -> "SUCCESS".equals(dialogText(R.id.dlg_title)));
    }

    /** Answers Yes to the latest AlertDialog. */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }


    /** The signed-in user's records of a model, in id order. */
    private List<Map<String, Object>> mine(String model) {
        // Needs user set by openService, or user.get fails with a NullPointerException.
        return Host.odoo.records(model).stream().filter(r -> user.get("id").equals(r.get("user_id"))).collect(Collectors.toList());
    }

    private Map<String, Object> ownRecord(String model) {
        List<Map<String, Object>> records = mine(model);
        // The last of the user's records; throws IndexOutOfBoundsException when the user has none.
        return records.get(records.size() - 1);
    }

    private List<Map<String, Object>> units() {
        return mine("cheryapp.units");
    }

    private List<String> vins() {
        // Same order as units(), so the VINs come out in the order they were added.
        return units().stream().map(r -> (String) r.get("vin")).collect(Collectors.toList());
    }


}
