/*
 * Exercises the dealer list inside MainForm and the DealerDetails screen: listing, text search,
 * the nearby filter, the call, chat and info buttons, and the location permission prompts. It also
 * covers the map with its bottom sheet and Parcel round-trips of Dealers and Units. The device's
 * place is set as the shadow LocationManager's last network fix, and permissions are granted or
 * denied on the shadow application before the screens ask. Fetches finish off the main thread, so
 * helpers poll until the search button is enabled again, which marks an ended fetch. Dealers for
 * DealerDetails are built by hand and passed in its intent.
 */
package com.beldafen.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.beldafen.mobile.activity.c_fragments.dealerships.DealerDetails;
import com.beldafen.mobile.activity.c_main.MainForm;
import com.beldafen.mobile.model.Dealers;
import com.beldafen.mobile.model.Units;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Dealers (FragDealers) and dealer details (DealerDetails). */
public class DealersTest extends AppTest {
    // The device's place: Pampanga 65 km, Quezon Avenue 97 km, Makati Showroom 107 km away.
    private static final double LAT = 15.52, LON = 121.02;

    @Test
    public void dealersListedSearchedAndContacted() throws Exception {
        // Without asked, location is granted up front, so the list loads with no permission
        // prompt.
        View screen = openDealers(false);
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        // The full list comes in name order, not distance order: Cebu Mandaue is first though
        // Pampanga is nearest.
        assertEquals(Arrays.asList("Cebu Mandaue", "Davao Lanang", "Makati Showroom", "Pampanga", "Quezon Avenue"), names(list));
        assertEquals("A. S. Fortuna Street Mandaue City", text(row(list, 0), R.id.address));

        ((EditText) screen.findViewById(R.id.dealers_txt_search)).setText("quezon");
        // The search is case-insensitive: lower-case quezon leaves only Quezon Avenue.
        fetch(screen, R.id.dealers_btn_search);
        assertEquals(Arrays.asList("Quezon Avenue"), names(list));
        assertEquals("09171230002", text(row(list, 0), R.id.contact));

        // The row buttons start their intents in a way the application's shadow records. So the
        // intents are read from the application, not from MainForm.
        Application app = RuntimeEnvironment.getApplication();
        row(list, 0).findViewById(R.id.bt_call).performClick();
        Intent call = shadowOf(app).getNextStartedActivity();
        // ACTION_DIAL only opens the dialer with the number, so no call permission is involved.
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:09171230002", call.getDataString());
        row(list, 0).findViewById(R.id.bt_chat).performClick();
        Intent chat = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        assertEquals("sms:09171230002", chat.getDataString());
        // Info passes the whole dealer as the Parcelable extra data. Coordinates travel as a
        // "lat,lon" string and home_service as YES or NO.
        row(list, 0).findViewById(R.id.bt_info).performClick();
        Intent info = shadowOf(app).getNextStartedActivity();
        assertEquals(DealerDetails.class.getName(), info.getComponent().getClassName());
        Dealers dealer = info.getParcelableExtra("data");
        assertEquals(2, dealer.dealer_id);
        assertEquals("14.6406,121.0234", dealer.coordinates);
        assertEquals("NO", dealer.home_service);
    }

    @Test
    public void nearbyKeepsDealersWithin100Km() throws Exception {
        // Here the location is denied until Dealers asks and then allowed, so the nearby search
        // runs on a permission granted during the flow.
        View screen = openDealers(true);
        fetch(screen, R.id.dealers_btn_nearby);
        // Makati Showroom (107 km), Cebu and Davao are left out
        assertEquals(Arrays.asList("Pampanga", "Quezon Avenue"), names(screen.findViewById(R.id.recyclerView)));
    }

    @Test
    public void deniedLocationIsNotAskedAgain() throws Exception {
        // No permission is granted here. deniedAskedAgain answers Dealers' prompt with a denial,
        // and false means Dealers does not ask again.
        signedIn(true);
        MainForm main = Robolectric.buildActivity(MainForm.class).setup().get();
        main.findViewById(R.id.mdraw_chery).performClick();
        idle();
        assertFalse(deniedAskedAgain(main));
        // a nearby search without the location finds no dealer and says so
        View screen = main.getSupportFragmentManager().findFragmentByTag("M_DEALERS").getView();
        // Waiting for the search button lets the first fetch end before nearby is clicked.
        waitFor(() -> screen.findViewById(R.id.dealers_btn_search).isEnabled());
        fetch(screen, R.id.dealers_btn_nearby);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.error_home).getVisibility());
        assertEquals("No Dealership Found", text(screen, R.id.error_home_message1));

        // DealerDetails also takes the denial without asking a second time.
        assertFalse(deniedAskedAgain(details(dealer(2, "Quezon Avenue", "09171230002", "14.6406,121.0234", "NO"))));
    }

    @Test
    public void dealerDetailsShowDealerOnMap() throws Exception {
        // With the fix at LAT, LON the details screen can compute the distance, shown in whole
        // kilometres followed by KM.
        device();
        DealerDetails screen = details(dealer(1, "Makati Showroom", "09171230001", "14.5547,121.0244", "YES"));
        assertEquals("Makati Showroom", text(screen.getWindow().getDecorView(), R.id.dealer_detail_name));
        assertEquals("Chino Roces Avenue Makati City", text(screen.getWindow().getDecorView(), R.id.dealer_detail_address));
        assertEquals("09171230001", text(screen.getWindow().getDecorView(), R.id.dealer_detail_mobile));
        assertEquals("107 KM", text(screen.getWindow().getDecorView(), R.id.dealer_detail_distance));
        // home_service YES shows the home service row. The NO case below hides it as GONE.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.dealer_detail_lyt_home_service).getVisibility());
        // the dealer's 4x4 picture from Odoo
        waitFor(() -> ((ImageView) screen.findViewById(R.id.dealer_detail_image)).getDrawable() != null);
        // A width of 4 proves the bitmap is the dealer's own picture rather than the fallback
        // drawable.
        assertEquals(4, ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.dealer_detail_image)).getDrawable()).getBitmap().getWidth());

        // getMapAsync hands the map to a callback. The one-element array carries it out of the
        // lambda, and idle runs the callback.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        idle();
        // One marker sits at the dealer's coordinates, and the camera is centred on it at zoom 13.
        LatLng marker = map[0].getMarkers().get(0).getPosition();
        assertEquals(14.5547, marker.latitude, 1e-9);
        assertEquals(121.0244, marker.longitude, 1e-9);
        assertEquals(14.5547, map[0].getCameraPosition().target.latitude, 1e-9);
        assertEquals(13f, map[0].getCameraPosition().zoom, 0f);
        // a tap on the marker folds the details sheet away
        BottomSheetBehavior<View> sheet = BottomSheetBehavior.from(screen.findViewById(R.id.bottom_sheet));
        // The sheet is expanded and given a second of looper time to settle first. This way the
        // collapsed state checked later can only come from the marker tap.
        sheet.setState(BottomSheetBehavior.STATE_EXPANDED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.getState());
        assertTrue(map[0].clickMarker(map[0].getMarkers().get(0)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet.getState());

        // Directions open the Google Maps app with saddr taken from the device's fix and daddr
        // from the dealer's coordinates.
        screen.findViewById(R.id.dealer_details_btn_direction).performClick();
        Intent route = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.google.android.apps.maps", route.getComponent().getPackageName());
        assertEquals("http://maps.google.com/maps?saddr=15.52,121.02&daddr=14.5547,121.0244", route.getDataString());
        screen.findViewById(R.id.dealer_details_btn_call).performClick();
        assertEquals("tel:09171230001", shadowOf(screen).getNextStartedActivity().getDataString());
        screen.findViewById(R.id.dealer_details_btn_chat).performClick();
        assertEquals("sms:09171230001", shadowOf(screen).getNextStartedActivity().getDataString());
    }

    @Test
    public void dealerDetailsWithoutPictureLocationOrHomeService() throws Exception {
        // no location permission, no picture in Odoo, no home service
        DealerDetails screen = details(dealer(2, "Quezon Avenue", "09171230002", "14.6406,121.0234", "NO"));
        // Without a location fix the distance reads Unknown instead of a number of KM.
        assertEquals("Unknown", text(screen.getWindow().getDecorView(), R.id.dealer_detail_distance));
        assertEquals(View.GONE, screen.findViewById(R.id.dealer_detail_lyt_home_service).getVisibility());
        ImageView image = screen.findViewById(R.id.dealer_detail_image);
        // The wait is still needed, because the image is set only after the picture lookup ends,
        // here with the image_1 resource.
        waitFor(() -> image.getDrawable() != null);
        assertEquals(R.drawable.image_1, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void dealersAndUnitsSurviveParcel() {
        Dealers dealer = dealer(3, "Pampanga", "09171230003", "15.0286,120.6898", "YES");
        dealer.category = "DEALER";
        dealer.imageSrc = "pampanga.png";
        dealer.phone = "(045) 961 0003";
        Parcel parcel = Parcel.obtain();
        dealer.writeToParcel(parcel, 0);
        // Rewinds the parcel to its start. Without this, createFromParcel would read from the end
        // of the written data.
        parcel.setDataPosition(0);
        Dealers d = Dealers.CREATOR.createFromParcel(parcel);
        // All fields are compared in one list, so a field written and read in a different order
        // shows up as a mismatch.
        assertEquals(Arrays.asList(3, "Pampanga", "Chino Roces Avenue Makati City", "DEALER", "09171230003", "15.0286,120.6898", "pampanga.png", "(045) 961 0003", "YES"),
                Arrays.asList(d.dealer_id, d.name, d.address, d.category, d.contact, d.coordinates, d.imageSrc, d.phone, d.home_service));

        Units unit = new Units();
        unit.id = 7;
        unit.user_id = 8;
        unit.year_model = 2023;
        unit.lot_id = 9;
        unit.email = "ana@mail.example";
        unit.vin = "LVVDB21B3PD000101";
        unit.model = "TIGGO 8";
        unit.sub_model = "1.6T LUXURY DCT";
        unit.color = "Pearl White";
        parcel = Parcel.obtain();
        // Units gets the same write, rewind and read round-trip as the dealer above.
        unit.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Units u = Units.CREATOR.createFromParcel(parcel);
        assertEquals(Arrays.asList(7, 8, 2023, 9, "ana@mail.example", "LVVDB21B3PD000101", "TIGGO 8", "1.6T LUXURY DCT", "Pearl White"),
                Arrays.asList(u.id, u.user_id, u.year_model, u.lot_id, u.email, u.vin, u.model, u.sub_model, u.color));
    }

    /** Location permissions granted and the network provider's last fix at LAT, LON. */
    private static void device() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted on the application's shadow, so every activity built later in the test sees the
        // permissions.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(LAT);
        location.setLongitude(LON);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
    }

    /**
     * A signed-in customer opens Dealers from MainForm's drawer; returns the screen once listed.
     * With asked, the location is allowed only when Dealers asks for it.
     */
    private static View openDealers(boolean asked) throws Exception {
        signedIn(true);
        device();
        // device() has just granted both permissions. Denying them again makes Dealers request
        // them, and allow then answers that request as granted.
        if (asked) shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainForm main = Robolectric.buildActivity(MainForm.class).setup().get();
        // The mdraw_chery drawer entry opens the dealers fragment, which is then looked up by its
        // tag M_DEALERS.
        main.findViewById(R.id.mdraw_chery).performClick();
        idle();
        if (asked) allow(main);
        View screen = main.getSupportFragmentManager().findFragmentByTag("M_DEALERS").getView();
        waitFor(() -> screen.findViewById(R.id.dealers_btn_search).isEnabled());
        return screen;
    }

    /** Clicks a search bar button and waits until the fetch it starts has ended. */
    private static void fetch(View screen, int button) throws Exception {
        // The click starts a fetch that disables the search button until it ends.
        screen.findViewById(button).performClick();
        waitFor(() -> screen.findViewById(R.id.dealers_btn_search).isEnabled());
    }

    /**
     * Opens DealerDetails directly, with the dealer under the same data key that the list's info
     * button uses.
     */
    private static DealerDetails details(Dealers dealer) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DealerDetails.class).putExtra("data", dealer);
        return Robolectric.buildActivity(DealerDetails.class, intent).setup().get();
    }

    /**
     * Every dealer built here shares one address. Fields not set here, such as category, imageSrc
     * and phone, are left unset unless a test sets them.
     */
    private static Dealers dealer(int id, String name, String mobile, String coordinates, String homeService) {
        Dealers dealer = new Dealers();
        dealer.dealer_id = id;
        dealer.name = name;
        dealer.address = "Chino Roces Avenue Makati City";
        dealer.contact = mobile;
        dealer.coordinates = coordinates;
        dealer.home_service = homeService;
        return dealer;
    }


    /**
     * Binds each row through row and reads its name view, so the names are what the adapter shows,
     * in adapter order.
     */
    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) names.add(text(row(list, i), R.id.name));
        return names;
    }

}
