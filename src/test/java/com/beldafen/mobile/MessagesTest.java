/*
 * Seeds the Odoo-like server with messages that each point at a linked record of another model,
 * then opens MainForm's Messages screen. It checks the row order and texts, expand and collapse,
 * swipe with undo, and the category filter. It also rebinds one AdapterListSwipe holder across
 * different messages and round-trips the parcelable models through a Parcel. Rows are read after a
 * forced tall layout so every position has a view holder. settle drains AsyncTask's serial
 * executor and the main looper before any assert.
 */
package com.beldafen.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.beldafen.mobile.activity.c_main.MainForm;
import com.beldafen.mobile.adapters.AdapterListSwipe;
import com.beldafen.mobile.helper.SwipeItemTouchHelper;
import com.beldafen.mobile.model.Messages;
import com.beldafen.mobile.model.News;
import com.beldafen.mobile.model.RewardItem;
import com.beldafen.mobile.model.RewardStub;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/** The user's messages in MainForm's Messages screen, and the parcelable models they travel in. */
public class MessagesTest extends AppTest {

    /** Creates a linked record of the model and a message of the category pointing at it. */
    private static void message(int user, String model, String category, Object... values) {
        Map<String, Object> record = new HashMap<>();
        record.put("user_id", user);
        // values are alternating key and value pairs, so ("status", "pending") puts
        // status=pending; an odd count runs past the end of the array.
        for (int i = 0; i < values.length; i += 2) record.put((String) values[i], values[i + 1]);
        int link = Host.odoo.create(model, record);
        // The id returned for the linked record becomes link_id, and category selects which linked
        // model the screen reads for this message.
        Host.odoo.create("cheryapp.messages", Map.of("user_id", user, "link_id", link, "category", category));
    }

    /** A view of the row at the position, the list laid out tall enough to hold every row. */
    private static View view(RecyclerView list, int position, int id) {
        // Only laid-out rows have view holders, so the list is measured and placed 8000 pixels
        // tall; a shorter list could return null for lower positions.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 8000);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) view(list, position, id)).getText().toString();
    }

    /**
     * Lets the screen lay out (the spinner then reports its first selection, a second load) and waits until the
     * loads started so far have finished and shown their results.
     */
    private static void settle() throws InterruptedException {
        // Advancing the main looper's clock by 100 ms runs posted work, including the spinner's
        // first selection callback that starts the second load.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        AtomicBoolean done = new AtomicBoolean();
        // The serial executor runs tasks one at a time in submission order, so done turns true
        // only after every task queued before this marker has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        waitFor(done::get);
        // idle then delivers, on the main thread, the results that those finished tasks posted.
        idle();
    }

    @Test
    public void messagesListedNewestFirstFilteredExpandedAndSwiped() throws Exception {
        int user = (int) signedIn(true).get("id");
        // The messages are created out of date order; the screen must sort them by create_date
        // newest first, giving rewards, test drive, service, parts.
        message(user, "cheryapp.service", "service", "model", 2, "dealer_id", 2, "status", "scheduled", "job_type", "pmsd",
                "vin", "LVVDB11B0ME000002", "remarks", "", "scheduled_on", "2024-04-05 09:00", "create_date", "2024-04-01 08:00:00");
        message(user, "cheryapp.parts", "parts", "model", 3, "dealer_id", 3, "status", "received",
                "vin", "LVVDB11B0ME000003", "remarks", "PN-1001", "create_date", "2024-03-01 08:00:00");
        message(user, "cheryapp.rewards", "rewards", "trans_type", "earn", "earn_thru", "Welcome bonus",
                "points_earned_spent", 1500, "create_date", "2024-06-01 08:00:00");
        message(user, "cheryapp.test.drive", "testdrive", "model", 1, "dealer_id", 1, "status", "pending",
                "scheduled_on", "2024-05-03 10:00", "create_date", "2024-05-01 08:00:00");

        MainForm main = Robolectric.buildActivity(MainForm.class).setup().get();
        waitFor(() -> "Ana".equals(((TextView) main.findViewById(R.id.mdraw_username)).getText().toString()));
        main.findViewById(R.id.mdraw_messages).performClick();
        idle();
        RecyclerView list = main.findViewById(R.id.recyclerView);
        // Four rows may appear from the first load before the spinner's own load runs, so settle
        // is needed before reading rows.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
        settle();

        assertEquals("Rewards", text(list, 0, R.id.category));
        // The 1500 points earned must be shown with a grouping separator.
        assertEquals("1,500", text(list, 0, R.id.model));
        assertEquals("Welcome bonus", text(list, 0, R.id.dealer));
        assertEquals("EARNED", text(list, 0, R.id.status_image));
        assertEquals("Test Drive", text(list, 1, R.id.category));
        assertEquals("TIGGO 8 1.6T LUXURY DCT", text(list, 1, R.id.model));
        assertEquals("Makati Showroom", text(list, 1, R.id.dealer));
        assertEquals("PENDING", text(list, 1, R.id.status));
        assertEquals("Service", text(list, 2, R.id.category));
        // The app resolves stored codes and ids into display text: job_type "pmsd" becomes "PMS -
        // DEALERSHIP" and dealer_id 2 becomes a dealer name.
        assertEquals("PMS - DEALERSHIP", text(list, 2, R.id.job_type));
        assertEquals("Quezon Avenue", text(list, 2, R.id.dealer));
        assertEquals("Parts", text(list, 3, R.id.category));
        assertEquals("PN-1001", text(list, 3, R.id.part_numbers));

        // expand and collapse a row
        view(list, 1, R.id.bt_expand).performClick();
        assertEquals(View.VISIBLE, view(list, 1, R.id.lyt_expand).getVisibility());
        view(list, 1, R.id.bt_expand).performClick();
        assertEquals(View.GONE, view(list, 1, R.id.lyt_expand).getVisibility());

        // swipe hides the row, undo brings it back
        new SwipeItemTouchHelper().onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        waitFor(() -> view(list, 0, R.id.lyt_parent).getVisibility() == View.GONE);
        view(list, 0, R.id.bt_undo).performClick();
        waitFor(() -> view(list, 0, R.id.lyt_parent).getVisibility() == View.VISIBLE);

        // the category spinner filters
        ((Spinner) main.findViewById(R.id.spin_category)).setSelection(2);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("Service", text(list, 0, R.id.category));
    }

    @Test
    public void recycledRowShowsOnlyItsOwnLabelsStatusAndDate() {
        // One holder is bound to three messages in turn, as a recycled row would be, to check that
        // no text or visibility from an earlier bind survives.
        Messages reward = new Messages(), drive = new Messages(), unscheduled = new Messages();
        reward.category = "rewards";
        reward.status = "earn";
        drive.category = unscheduled.category = "testdrive";
        drive.status = unscheduled.status = "pending";
        drive.scheduled_on = "2024-05-03 10:00";
        FrameLayout parent = new FrameLayout(Robolectric.buildActivity(MainForm.class).get());
        AdapterListSwipe adapter = new AdapterListSwipe(parent.getContext(), Arrays.asList(reward, drive, unscheduled), 0);
        RecyclerView.ViewHolder holder = adapter.createViewHolder(parent, 0);
        adapter.bindViewHolder(holder, 0);
        adapter.bindViewHolder(holder, 1);
        // After the reward row, binding the test drive must restore the Model and Dealer labels
        // and show the status layout.
        assertEquals("Model:", text(holder.itemView, R.id.lbl_model));
        assertEquals("Dealer:", text(holder.itemView, R.id.lbl_dealer));
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.lyt_status).getVisibility());
        adapter.bindViewHolder(holder, 2);
        // unscheduled has no scheduled_on, so the field must be empty rather than keep the
        // previous row's date.
        assertEquals("", text(holder.itemView, R.id.scheduled_on));
    }

    @Test
    public void parcelableModelsRoundTrip() {
        Messages message = new Messages();
        message.category = "service";
        message.msg_id = 7;
        message.link_id = 12;
        message.model = "TIGGO 2 1.5 LUXURY AT";
        message.job_type = "REPAIRS";
        message.status = "DONE";
        message.vin = "LVVDB11B0ME000009";
        message.scheduled_on = "2024-05-03 10:00";
        message.requested_on = "2024-05-01 08:00:00";
        message.dealer = "Pampanga";
        message.swiped = 1;
        message.expanded = 1;
        message.remarks = "brake noise";
        message.earn_thru = "Service visit";
        message.points_earned_spent = 50;
        Messages copy = roundTrip(message, Messages.CREATOR);
        // Every field set above is compared in one list, so a field read back wrong or lost shows
        // up as a list mismatch.
        assertEquals(Arrays.asList("service", 7, 12, "TIGGO 2 1.5 LUXURY AT", "REPAIRS", "DONE", "LVVDB11B0ME000009",
                        "2024-05-03 10:00", "2024-05-01 08:00:00", "Pampanga", 1, 1, "brake noise", "Service visit", 50),
                Arrays.asList(copy.category, copy.msg_id, copy.link_id, copy.model, copy.job_type, copy.status, copy.vin,
                        copy.scheduled_on, copy.requested_on, copy.dealer, copy.swiped, copy.expanded, copy.remarks,
                        copy.earn_thru, copy.points_earned_spent));

        RewardStub stub = new RewardStub();
        stub.id = 3;
        stub.date_redeemed = "2024-06-01";
        stub.date_claimed = "2024-06-09";
        stub.sec = "9f86d081";
        stub.rewards_id = 4;
        stub.rewards_code = "4";
        stub.claimed = 1;
        stub.name = "Golf Umbrella";
        stub.user_id = 21;
        RewardStub stubCopy = roundTrip(stub, RewardStub.CREATOR);
        assertEquals(Arrays.asList(3, "2024-06-01", "2024-06-09", "9f86d081", 4, "4", 1, "Golf Umbrella", 21),
                Arrays.asList(stubCopy.id, stubCopy.date_redeemed, stubCopy.date_claimed, stubCopy.sec, stubCopy.rewards_id,
                        stubCopy.rewards_code, stubCopy.claimed, stubCopy.name, stubCopy.user_id));

        RewardItem item = new RewardItem();
        item.name = "Golf Umbrella";
        News news = new News();
        news.title = "New showroom opens in Davao";
        assertEquals("Golf Umbrella", roundTrip(item, RewardItem.CREATOR).name);
        assertEquals("New showroom opens in Davao", roundTrip(news, News.CREATOR).title);
    }

    private static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // Rewinding to 0 makes the creator read from the start of the written data; without it,
        // reading would begin after the last write.
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }
}
