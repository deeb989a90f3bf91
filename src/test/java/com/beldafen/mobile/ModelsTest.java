/*
 * Robolectric tests that drive the models screen and its four request forms as a user would, then
 * read back what reached the mail host or the Odoo records held by Host. Each test signs in
 * through signedIn, builds an activity with setup(), and waits on view state before acting,
 * because the forms fill their lists in AsyncTasks. The helpers keep one order: select picks
 * spinner entries and drains the serial AsyncTask queue, the submit click opens a confirmation
 * that confirm answers, and the SUCCESS title on the result dialog marks the request as done.
 * ownRecord and body then pull out the stored record or sent mail for field-by-field checks.
 */
package com.beldafen.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.beldafen.mobile.activity.c_fragments.models.FormInquire;
import com.beldafen.mobile.activity.c_fragments.models.FormPricelist;
import com.beldafen.mobile.activity.c_fragments.models.FormReservation;
import com.beldafen.mobile.activity.c_fragments.models.FormTestDrive;
import com.beldafen.mobile.activity.c_main.ActivityWebView;
import com.beldafen.mobile.activity.c_main.MainForm;
import com.beldafen.mobile.helper.Odoo;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

/** The models screen, price list, inquiry, test drive and reservation forms. */
public class ModelsTest extends AppTest {

    /**
     * Opens the models fragment from the drawer and finds it by its M_MODELS tag, then checks the
     * carousels, the page dots and where each tile's dialog leads.
     */
    @Test
    public void modelsScreenOpensDetailsPricelistAndInquiry() throws Exception {
        signedIn(true);
        MainForm main = Robolectric.buildActivity(MainForm.class).setup().get();
        idle();
        main.findViewById(R.id.mdraw_models).performClick();
        idle();
        View screen = main.getSupportFragmentManager().findFragmentByTag("M_MODELS").getView();

        for (int pager : new int[]{R.id.view_pager8, R.id.view_pager7, R.id.view_pager5x, R.id.view_pager2}) {
            assertEquals(3, ((ViewPager) screen.findViewById(pager)).getAdapter().getCount());
        }
        LinearLayout dots = screen.findViewById(R.id.layoutDots);
        ((ViewPager) screen.findViewById(R.id.view_pager5x)).setCurrentItem(2);
        idle();
        assertEquals(3, dots.getChildCount());
        int green = main.getResources().getColor(R.color.light_green_600);
        // The expected filter is built fresh, so this check relies on PorterDuffColorFilter
        // comparing by colour and mode rather than by identity.
        assertEquals(new PorterDuffColorFilter(green, PorterDuff.Mode.SRC_IN), ((ImageView) dots.getChildAt(2)).getColorFilter());
        assertFalse(new PorterDuffColorFilter(green, PorterDuff.Mode.SRC_IN).equals(((ImageView) dots.getChildAt(0)).getColorFilter()));

        screen.findViewById(R.id.model_7).performClick();
        idle();
        // A tile click shows a dialog; getLatestDialog returns the one just opened, and clicking
        // its row starts the next activity.
        ShadowDialog.getLatestDialog().findViewById(R.id.lyt_details).performClick();
        idle();
        // getNextStartedActivity removes the intent it returns from the shadow's queue, so each
        // later check sees only the activity started after it.
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityWebView.class.getName(), details.getComponent().getClassName());
        assertEquals("https://www.automaker.example/tiggo-7/", details.getStringExtra("key.EXTRA_URL"));

        screen.findViewById(R.id.model_2_more).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.lyt_pricelist).performClick();
        idle();
        assertEquals(FormPricelist.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        screen.findViewById(R.id.t8).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.lyt_inquire).performClick();
        idle();
        assertEquals(FormInquire.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pricelistShowsOdooPricesAndOpensModelPage() throws Exception {
        FormPricelist form = Robolectric.buildActivity(FormPricelist.class).setup().get();
        RecyclerView list = form.findViewById(R.id.recyclerView);
        // The list is not yet visible when setup() returns, so the test waits for it before
        // measuring.
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        // Measuring and laying it out at 1000 by 4000 makes the RecyclerView bind its rows;
        // without a layout, findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);

        // the serial-tracked models only: the floor mats are not listed
        assertEquals(5, list.getAdapter().getItemCount());
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Tiggo 8", ((TextView) first.findViewById(R.id.group)).getText().toString());
        // The expected down payment is 20% of the list price: 1,598,000.00 × 0.2 = 319,600.00,
        // both printed with grouping commas and two decimals.
        assertEquals("SRP 1,598,000.00", ((TextView) first.findViewById(R.id.price)).getText().toString());
        assertEquals("DP 319,600.00", ((TextView) first.findViewById(R.id.dp)).getText().toString());

        // Position 2 is the third of the five listed models; clicking its row opens
        // ActivityWebView with that model's page in the key.EXTRA_URL extra.
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.lyt_parent).performClick();
        Intent page = shadowOf(form).getNextStartedActivity();
        assertEquals(ActivityWebView.class.getName(), page.getComponent().getClassName());
        assertEquals("https://www.vehicles.example/vehicles/tiggo5x", page.getStringExtra("key.EXTRA_URL"));
    }

    /**
     * The sent mail is picked out by the signed-in user's email in its body, so any other messages
     * the mail host holds do not get in the way.
     */
    @Test
    public void inquiryIsMailedWithTheUsersDetails() throws Exception {
        Map<String, Object> user = signedIn(true);
        FormInquire form = Robolectric.buildActivity(FormInquire.class).setup().get();
        waitFor(() -> form.findViewById(R.id.inq_submit).isEnabled());
        select(form, R.id.inq_model, "Tiggo 5X 1.5 Comfort CVT, crossover");
        select(form, R.id.inq_dealer, "Pampanga");
        // indexOf returns -1 for an absent entry, so this partner name must not be offered as a
        // dealer.
        assertEquals(-1, items(form, R.id.inq_dealer).indexOf("Metro Auto Parts Supply"));
        ((EditText) form.findViewById(R.id.inq_message)).setText("Is the white one in stock?");

        form.findViewById(R.id.inq_submit).performClick();
        confirm();
        waitFor(() -> "SUCCESS".equals(dialogText(R.id.dlg_title)));

        MimeMessage mail = Arrays.stream(Host.mail.getReceivedMessages())
                .filter(m -> body(m).contains("EMAIL: " + user.get("email"))).findFirst().get();
        // The mail goes to the fixed inquiry address with the user on CC, under a subject of
        // INQUIRY followed by the user's full name.
        assertEquals("INQUIRY - Ana Reyes", mail.getSubject());
        assertEquals("inquiry@mailer.example", mail.getRecipients(Message.RecipientType.TO)[0].toString());
        assertEquals(user.get("email"), mail.getRecipients(Message.RecipientType.CC)[0].toString());
        // The body is read once as a string and each labelled line is checked with contains, so
        // the order of the lines is not tested.
        String body = body(mail);
        assertTrue(body.contains("NAME: Ana Reyes"));
        assertTrue(body.contains("CONTACT: +639171234567"));
        assertTrue(body.contains("MODEL: Tiggo 5X 1.5 Comfort CVT, crossover"));
        assertTrue(body.contains("DEALER: Pampanga"));
        assertTrue(body.contains("MESSAGES: Is the white one in stock?"));
    }

    @Test
    public void testDriveRequestIsStoredWithAMessage() throws Exception {
        Map<String, Object> user = signedIn(true);
        FormTestDrive form = Robolectric.buildActivity(FormTestDrive.class).setup().get();
        waitFor(() -> form.findViewById(R.id.td_submit).isEnabled());
        select(form, R.id.td_model, "Tiggo 7 Pro 1.5T Luxury CVT, compact SUV");
        select(form, R.id.td_dealer, "Quezon Avenue");

        // The date is fourteen days after today on the device calendar, and the same Calendar
        // later formats the expected preferred_date prefix.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 14);
        form.findViewById(R.id.td_date).performClick();
        idle();
        // The date picker is a fragment found by its tag; its listener is called directly with the
        // calendar's year, month and day instead of tapping the calendar view.
        DatePickerDialog dates = (DatePickerDialog) form.getSupportFragmentManager().findFragmentByTag("Preferred Date");
        dates.getOnDateSetListener().onDateSet(dates, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        form.findViewById(R.id.td_time).performClick();
        idle();
        // The time picker is a platform dialog: updateTime sets 15:30 and the positive button
        // commits it, after which the field reads 15:30 in 24-hour form.
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(15, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("15:30", ((TextView) form.findViewById(R.id.td_time)).getText().toString());

        form.findViewById(R.id.td_submit).performClick();
        confirm();
        waitFor(() -> "SUCCESS".equals(dialogText(R.id.dlg_title)));

        Map<String, Object> drive = ownRecord("cheryapp.test.drive", user);
        // String.valueOf lets these checks pass whether the server stored the id as a number or as
        // a string.
        assertEquals("2", String.valueOf(drive.get("model")));
        assertEquals("2", String.valueOf(drive.get("dealer_id")));
        assertEquals("pending", drive.get("status"));
        assertEquals(user.get("email"), drive.get("email"));
        // the chosen 15:30 is sent shifted back 8 hours
        assertTrue(drive.get("preferred_date").toString().startsWith(String.format("%tF 07:30:", day)));
        // The message record that goes with the request points back to it through link_id and is
        // filed under the testdrive category.
        Map<String, Object> message = ownRecord("cheryapp.messages", user);
        assertEquals(drive.get("id"), message.get("link_id"));
        assertEquals("testdrive", message.get("category"));
    }

    @Test
    public void financedReservationIsStoredWithTheEnteredValues() throws Exception {
        Map<String, Object> user = signedIn(true);
        FormReservation form = reservationForm();
        select(form, R.id.res_model, "Tiggo 7 Pro 1.5T Luxury CVT, compact SUV");
        // Colours are awaited after the model is chosen and agents after the dealer, so each list
        // has its entries before one is picked.
        waitFor(() -> items(form, R.id.res_color).contains("Titanium Grey"));
        select(form, R.id.res_color, "Titanium Grey");
        select(form, R.id.res_dealer, "Quezon Avenue");
        waitFor(() -> items(form, R.id.res_agent).contains("Ana Cruz"));
        select(form, R.id.res_pay_type, "Financing");
        assertEquals(View.VISIBLE, form.findViewById(R.id.res_lyt_financing).getVisibility());
        // With Financing chosen the financing block shows, and its bank spinner must not offer the
        // bank that the fetch test finds inactive.
        assertEquals(-1, items(form, R.id.res_bank).indexOf("Closed Rural Bank"));
        select(form, R.id.res_bank, "Island Commercial Bank");
        select(form, R.id.res_income_source, "Self-Employed");
        ((EditText) form.findViewById(R.id.res_bank_reference)).setText("BR-2024-118");
        ((EditText) form.findViewById(R.id.res_income_monthly)).setText("85000");
        ((EditText) form.findViewById(R.id.res_id)).setText("N01-23-456789");

        form.findViewById(R.id.res_submit).performClick();
        confirm();
        waitFor(() -> "SUCCESS".equals(dialogText(R.id.dlg_title)));

        Map<String, Object> reservation = ownRecord("cheryapp.reservation", user);
        // The stored reservation keeps the choices as id strings and the pay type and income
        // source as lower-case codes, while the typed 85000 becomes the double 85000.0.
        assertEquals("2", reservation.get("model"));
        assertEquals("4", reservation.get("color"));
        assertEquals("2", reservation.get("dealer_id"));
        assertEquals("3", reservation.get("se_id"));
        assertEquals("2", reservation.get("bank"));
        assertEquals("financing", reservation.get("pay_type"));
        assertEquals("self_employed", reservation.get("source_of_income"));
        assertEquals(85000.0, reservation.get("monthly_income"));
        assertEquals("BR-2024-118", reservation.get("bank_reference"));
        assertEquals("N01-23-456789", reservation.get("id_presented"));
    }

    @Test
    public void cashReservationLeavesTheFinancingDetailsOut() throws Exception {
        Map<String, Object> user = signedIn(true);
        FormReservation form = reservationForm();
        // No pay type is picked in this test and the record says cash, so the financing block
        // starts hidden.
        assertEquals(View.GONE, form.findViewById(R.id.res_lyt_financing).getVisibility());
        // the first model and dealer by name: Tiggo 2 Luxury (its colour Sunset Orange), Cebu Mandaue
        waitFor(() -> items(form, R.id.res_color).contains("Sunset Orange") && items(form, R.id.res_agent).contains("Lito Mendoza"));
        ((EditText) form.findViewById(R.id.res_bank_reference)).setText("not sent");

        form.findViewById(R.id.res_submit).performClick();
        confirm();
        waitFor(() -> "SUCCESS".equals(dialogText(R.id.dlg_title)));

        Map<String, Object> reservation = ownRecord("cheryapp.reservation", user);
        // Text typed into the hidden bank reference does not reach the record: it is stored empty,
        // income as 0.0, and the bank and source_of_income keys are left out.
        assertEquals("cash", reservation.get("pay_type"));
        assertEquals("5", reservation.get("model"));
        assertEquals("8", reservation.get("color"));
        assertEquals("4", reservation.get("dealer_id"));
        assertEquals("5", reservation.get("se_id"));
        assertEquals("", reservation.get("bank_reference"));
        assertEquals(0.0, reservation.get("monthly_income"));
        assertFalse(reservation.containsKey("bank"));
        assertFalse(reservation.containsKey("source_of_income"));
    }

    @Test
    public void eachFormRefusesAMissingField() throws Exception {
        FormInquire inquire = Robolectric.buildActivity(FormInquire.class).setup().get();
        waitFor(() -> inquire.findViewById(R.id.inq_submit).isEnabled());
        inquire.findViewById(R.id.inq_submit).performClick();
        idle();
        assertEquals("Please complete the request details", snackbar(inquire));

        FormTestDrive drive = Robolectric.buildActivity(FormTestDrive.class).setup().get();
        waitFor(() -> drive.findViewById(R.id.td_submit).isEnabled());
        ((EditText) drive.findViewById(R.id.td_date)).setText("");
        // Clearing the date field alone is enough for the test drive to be refused.
        drive.findViewById(R.id.td_submit).performClick();
        idle();
        assertEquals("Please complete the request details", snackbar(drive));

        FormReservation reserve = reservationForm();
        // Financing with an empty bank reference is refused with the same generic message.
        select(reserve, R.id.res_pay_type, "Financing");
        ((EditText) reserve.findViewById(R.id.res_income_monthly)).setText("85000");
        ((EditText) reserve.findViewById(R.id.res_id)).setText("N01-23-456789");
        reserve.findViewById(R.id.res_submit).performClick();
        idle();
        assertEquals("Please complete the request details", snackbar(reserve));

        FormReservation income = reservationForm();
        select(income, R.id.res_pay_type, "Financing");
        ((EditText) income.findViewById(R.id.res_bank_reference)).setText("BR-2024-118");
        ((EditText) income.findViewById(R.id.res_income_monthly)).setText("85,000");
        ((EditText) income.findViewById(R.id.res_id)).setText("N01-23-456789");
        // The thousands comma in 85,000 leaves the income unparsable, and that gets its own
        // message instead of the generic one.
        income.findViewById(R.id.res_submit).performClick();
        idle();
        assertEquals("Please enter a valid monthly income", snackbar(income));

        // Odoo not ready: the fallback lists leave no dealer to choose
        Odoo.ready = false;
        // reservationForm is used unchanged here, waiting on the enabled submit button even though
        // the static Odoo.ready flag is false.
        FormReservation fallback = reservationForm();
        fallback.findViewById(R.id.res_submit).performClick();
        idle();
        assertEquals("Please complete the request details", snackbar(fallback));
    }

    @Test
    public void odooFetchFiltersByDomainAndReturnsTheAskedFields() {
        // fetch is called directly against Odoo.url with model, method, domain, field list and two
        // ints; the field list limits the keys returned.
        Odoo odoo = new Odoo(Odoo.url);

        Object[] dealers = odoo.fetch("res.partner", "search_read", domain(List.of("chery_dealer", "=", true)), List.of("id", "dealer_name"), 0, 0);
        Set<Object> ids = Arrays.stream(dealers).map(d -> ((Map<?, ?>) d).get("id")).collect(Collectors.toSet());
        assertTrue(ids.containsAll(List.of(1, 2, 3, 4, 5)));
        assertFalse(ids.contains(6));
        // Asking for two fields yields maps with exactly those two keys.
        assertEquals(new HashSet<>(List.of("id", "dealer_name")), ((Map<?, ?>) dealers[0]).keySet());

        Object[] models = odoo.fetch("product.template", "search_read",
                domain(List.of("name", "ilike", "tiggo 8"), List.of("tracking", "ilike", "serial")), List.of("description_sale"), 0, 0);
        assertEquals(1, models.length);
        assertEquals("Tiggo 8 1.6T Luxury DCT, 7-seater SUV", ((Map<?, ?>) models[0]).get("description_sale"));

        // The <> true triple keeps only records whose active flag is not true, here a single bank.
        Object[] closed = odoo.fetch("cheryapp.banks", "search_read", domain(List.of("active", "<>", true)), List.of("name"), 0, 0);
        assertEquals(1, closed.length);
        assertEquals("Closed Rural Bank", ((Map<?, ?>) closed[0]).get("name"));

        // With an empty domain and the ints 2 and 1, exactly two rows come back, while 0 and 0 in
        // the other calls return every match.
        Object[] page = odoo.fetch("cheryapp.banks", "search_read", List.of(), List.of("name"), 2, 1);
        assertEquals(2, page.length);
        assertEquals("Island Commercial Bank", ((Map<?, ?>) page[0]).get("name"));

        // An empty field list returns every stored field of the record, here id, name, active and
        // create_date.
        Object[] all = odoo.fetch("cheryapp.banks", "search_read", domain(List.of("id", "=", 1)), List.of(), 0, 0);
        assertEquals(Set.of("id", "name", "active", "create_date"), ((Map<?, ?>) all[0]).keySet());
    }

    /** The domain as the app builds it: one list holding the AND-ed triples. */
    private static List<Object> domain(List<?>... terms) {
        // Casting the varargs array to Object[] makes List.of spread the triples into the inner
        // list instead of holding the array as one element; the outer List.of wraps it, so
        // domain(a, b) gives [[a, b]].
        return List.of(List.of((Object[]) terms));
    }

    private static FormReservation reservationForm() throws InterruptedException {
        FormReservation form = Robolectric.buildActivity(FormReservation.class).setup().get();
        waitFor(() -> form.findViewById(R.id.res_submit).isEnabled());
        return form;
    }

    private static List<String> items(Activity activity, int spinner) {
        Spinner view = activity.findViewById(spinner);
        // A spinner with no adapter yet yields an empty list, so waitFor conditions can call this
        // before the form's data arrives.
        if (view.getAdapter() == null) return List.of();
        return java.util.stream.IntStream.range(0, view.getAdapter().getCount())
                .mapToObj(i -> view.getAdapter().getItem(i).toString()).collect(Collectors.toList());
    }

    /** Picks an entry as the user would, lets the spinner report it and the loads it starts finish. */
    private static void select(Activity activity, int spinner, String item) throws InterruptedException {
        int index = items(activity, spinner).indexOf(item);
        // An entry that is not offered gives index -1, and the assertion then fails with the
        // entry's name in its message.
        assertTrue(item + " not offered", index >= 0);
        Spinner view = activity.findViewById(spinner);
        view.setSelection(index);
        // A 500 by 100 layout is enough for the spinner to go through layout, where it checks
        // whether its selection changed and tells its listener.
        view.measure(0, 0);
        view.layout(0, 0, 500, 100);
        idle();
        // the forms' AsyncTasks run one after another: this marker runs once those queued are done
        CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks in the order they are submitted, so countDown runs only after
        // every task queued ahead of it; the idle that follows lets their onPostExecute run on the
        // main looper.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        waitFor(() -> done.getCount() == 0);
        idle();
    }

    /** Answers "Yes" on the confirmation dialog. */
    private static void confirm() {
        // Idles first so the dialog opened by the submit click is showing before the latest dialog
        // is taken.
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }


    /** The last record of the model that belongs to the signed-in user. */
    private static Map<String, Object> ownRecord(String model, Map<String, Object> user) {
        // Filtering on user_id keeps other users' records out; an empty result fails with a
        // readable message instead of an index error, and otherwise the last match is returned.
        List<Map<String, Object>> mine = Host.odoo.records(model).stream()
                .filter(r -> user.get("id").equals(r.get("user_id"))).collect(Collectors.toList());
        assertFalse(model + " has no record of the user", mine.isEmpty());
        return mine.get(mine.size() - 1);
    }

    private static String body(MimeMessage message) {
        try {
            // The content is turned into a string, and checked exceptions become AssertionError so
            // stream lambdas can call this.
            return message.getContent().toString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
