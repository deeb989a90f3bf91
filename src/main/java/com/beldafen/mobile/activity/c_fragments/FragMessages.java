/*
 * Loads the signed-in user's messages from a remote server on a background thread and shows them
 * in a swipeable list, newest first. Each message record names a category and a link_id. For the
 * test drive, service, parts and rewards categories, the linked record is read too, and for the
 * first three the dealer partner as well, so one Messages object carries everything its row shows.
 * initComponent wires the category spinner and the RecyclerView, then starts the first load. The
 * spinner starts every later load, and the task's onPostExecute swaps the results into messages
 * and a fresh adapter.
 */
package com.beldafen.mobile.activity.c_fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.beldafen.mobile.R;
import com.beldafen.mobile.adapters.AdapterListSwipe;
import com.beldafen.mobile.helper.Odoo;
import com.beldafen.mobile.helper.SwipeItemTouchHelper;
import com.beldafen.mobile.model.Messages;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Lists the current user's messages, filtered by the category chosen in spin_category. Every load
 * runs through AsyncFetchMessages, which fills a list of its own and hands it to the messages field
 * on the main thread.
 */
public class FragMessages extends Fragment {
    /**
     * Root of the inflated layout. The task's main-thread callbacks look up their views through
     * it, so it must be set before any AsyncFetchMessages runs.
     */
    private  View parentView;
    private RecyclerView recyclerView;
    /**
     * Replaced with a new adapter after each finished load rather than updated in place.
     */
    private AdapterListSwipe mAdapter;
    private Spinner spin_category;
    /**
     * Kept as a field after being attached in initComponent; the touch handling lives in the
     * SwipeItemTouchHelper callback.
     */
    private ItemTouchHelper mItemTouchHelper;

    /**
     * The list last shown. It is restored from saved state in onCreate and replaced wholesale by
     * each finished fetch, including an empty list after a failed one.
     */
    private ArrayList<Messages> messages;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        parentView = inflater.inflate(R.layout.activity_list_messages, container, false);
        // Runs before the view is returned, so the first fetch is queued as soon as the view
        // exists.
        initComponent();
        return parentView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A list is present only if onSaveInstanceState stored one; otherwise messages stays null
        // until a fetch completes, and a restored list is overwritten once that fetch finishes.
        if (savedInstanceState != null)
            messages = savedInstanceState.getParcelableArrayList("messages");
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing is saved for a null or empty list, so the restore in onCreate then finds no key.
        // putParcelableArrayList compiles only because Messages is Parcelable.
        if (messages != null && messages.size() > 0)
            outState.putParcelableArrayList("messages", messages);
        super.onSaveInstanceState(outState);
    }

    /**
     * One load of the message list. onPreExecute and onPostExecute run on the main thread and
     * touch the views, while doInBackground makes the network calls and fills fetched. The result
     * object is a Boolean success flag.
     */
    private class AsyncFetchMessages extends AsyncTask<Object, Object, Object> {
        /**
         * Category name for the server query; an empty or blank value means every category.
         */
        String filter = "";
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask hands it from the worker
         * thread to the main thread between those two calls.
         */
        ArrayList<Messages> fetched;
        public  AsyncFetchMessages(String filt){
            this.filter = filt;
        }
        @Override
        protected void onPreExecute(){
            // Hides the list and shows the status panel with a progress view while the load runs;
            // onPostExecute decides which of the two stays visible.
            parentView.findViewById(R.id.recyclerView).setVisibility(View.GONE);
            parentView.findViewById(R.id.error_messages).setVisibility(View.VISIBLE);
            ((TextView) parentView.findViewById(R.id.error_messages_message1)).setText("Updating Messages");
            ((TextView) parentView.findViewById(R.id.error_messages_message2)).setText("Please Wait...");
            parentView.findViewById(R.id.error_messages_progress).setVisibility(View.VISIBLE);
        }
        @Override
        protected Object doInBackground(Object[] objects) {
            // A new client is built for every run from the static url, while readiness and the
            // current user come from static state on Odoo.
            Odoo odoo = new Odoo(Odoo.url);
            // Stays false only when the client is not ready, which leads onPostExecute to its
            // "Unable to Load" branch with an empty list.
            Boolean success = false;
            // Starts a new list on every run, so onPostExecute hands messages only the records read
            // by this run.
            fetched = new ArrayList<>();
            if(Odoo.ready){
                success = true;
                Object[] array;
                List<Object> msgDomain = new ArrayList<Object>();
                // The domain list holds one element, itself a list of conditions. With filter
                // "testdrive" that element is [[category = testdrive], [user_id = current user]].
                // With a blank filter only the user condition remains, so every category comes
                // back.
                if (filter.trim().length() > 0) {
                    msgDomain.add(Arrays.asList(
                            Arrays.asList(
                                    "category",
                                    "=",
                                    filter
                            ),Arrays.asList(
                                    "user_id",
                                    "=",
                                    Odoo.current_user.id
                            )
                    ));
                } else{
                    msgDomain.add(Arrays.asList(
                            Arrays.asList(
                                    "user_id",
                                    "=",
                                    Odoo.current_user.id
                            )
                    ));
                }
                List<String> msgFields = new ArrayList<String>();
                msgFields.add("id");
                msgFields.add("link_id");
                msgFields.add("category");
                // Only these three fields are requested for the message records; the details are
                // read from each category's own model below.
                array = odoo.fetch("cheryapp.messages", "search_read", msgDomain, msgFields, 0, 0);
                for (Object object : array){
                    try {
                        // Gson turns the returned object back into JSON text so org.json can parse
                        // it and offer typed getString and getInt lookups.
                        JSONObject jsonMessage = new JSONObject(new Gson().toJson(object));
                        Messages msg = new Messages();
                        // getString and getInt throw if the key is missing. That throw is handled
                        // by the outer catch, which skips this message.
                        msg.category = jsonMessage.getString("category");
                        msg.msg_id = jsonMessage.getInt("id");
                        msg.link_id = jsonMessage.getInt("link_id");
                        // The category picks which linked model to read. The message's link_id is
                        // matched against that model's id, together with the user condition, so at
                        // most one linked record comes back. A category outside the four handled
                        // here keeps only category, msg_id and link_id.
                        if (jsonMessage.getString("category").equals("testdrive")){
                            List<Object> domain = new ArrayList<Object>();
                            domain.add(Arrays.asList(
                                    Arrays.asList(
                                            "user_id",
                                            "=",
                                            Odoo.current_user.id
                                    ),Arrays.asList(
                                            "id",
                                            "=",
                                            jsonMessage.getInt("link_id")
                                    )
                            ));
                            // the field names go to msgFields, so the fetch below gets an empty field list
                            List<String> fields = new ArrayList<String>();
                            msgFields.add("created_date");
                            msgFields.add("dealer_id");
                            msgFields.add("model");
                            msgFields.add("scheduled_on");
                            msgFields.add("status");
                            // Reassigning array here does not disturb the outer for-each, which
                            // evaluated the message array once when the loop began and keeps
                            // iterating it.
                            array = odoo.fetch("cheryapp.test.drive", "search_read", domain, fields, 0, 0);

                            for (Object tdrive : array) {
                                try {
                                    Gson gson = new Gson();
                                    String json = gson.toJson(tdrive);
                                    JSONObject jsonObject = new JSONObject(json);
                                    // model is read as an array, and its second element is taken
                                    // as the model name; a missing key or a non-array value throws
                                    // into the catch below, which blanks the row's fields.
                                    msg.model = jsonObject.getJSONArray("model").getString(1);
                                    List<Object> domain2 = new ArrayList<Object>();
                                    domain2.add(Arrays.asList(
                                            Arrays.asList(
                                                    "id",
                                                    "=",
                                                    jsonObject.getJSONArray("dealer_id").getString(0)
                                            )
                                    ));
                                    List<String> dealerFields = new ArrayList<String>();
                                    dealerFields.add("id");
                                    dealerFields.add("dealer_name");
                                    array = odoo.fetch("res.partner", "search_read", domain2, dealerFields, 0, 0);
                                    // With several matching partners the last name wins. With
                                    // none, msg.dealer keeps whatever it held before, and a bad
                                    // partner record sets it to "Unknown".
                                    for (Object dealer : array) {
                                        try {
                                            JSONObject jsonDealer = new JSONObject(new Gson().toJson(dealer));
                                            msg.dealer = jsonDealer.getString("dealer_name");
                                            System.err.println(jsonDealer.getString("dealer_name"));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            msg.dealer = "Unknown";
                                        }
                                    }
                                    // requested_on is the value the comparator in onPostExecute
                                    // parses as yyyy-MM-dd, so its format decides the list order.
                                    msg.requested_on = jsonObject.getString("create_date");
                                    // The text "false" is treated as no schedule, leaving
                                    // msg.scheduled_on as it was rather than storing that word.
                                    if (!jsonObject.getString("scheduled_on").equals("false"))
                                        msg.scheduled_on = jsonObject.getString("scheduled_on");
                                    // Status is shown upper-cased, so a status value "pending"
                                    // appears as "PENDING".
                                    msg.status = jsonObject.getString("status").toUpperCase();
                                    msg.swiped = 0;
                                    msg.expanded = 0;
                                } catch (Exception e) {
                                    msg.model = "";
                                    msg.dealer = "";
                                    msg.requested_on = "";
                                    msg.scheduled_on = "";
                                    msg.status = "";
                                    msg.vin = "";
                                    msg.job_type = "";
                                    msg.swiped = 0;
                                    msg.expanded = 0;
                                    msg.remarks = "";
                                    e.printStackTrace();
                                }
                            }
                        } else if(jsonMessage.getString("category").equals("service")){
                            List<Object> domain = new ArrayList<Object>();
                            domain.add(Arrays.asList(
                                    Arrays.asList(
                                            "user_id",
                                            "=",
                                            Odoo.current_user.id
                                    ),Arrays.asList(
                                            "id",
                                            "=",
                                            jsonMessage.getInt("link_id")
                                    )
                            ));
                            List<String> fields = new ArrayList<String>();
                            msgFields.add("created_date");
                            msgFields.add("dealer_id");
                            msgFields.add("model");
                            msgFields.add("scheduled_on");
                            msgFields.add("status");
                            msgFields.add("job_type");
                            msgFields.add("vin");
                            msgFields.add("remarks");
                            array = odoo.fetch("cheryapp.service", "search_read", domain, fields, 0, 0);
                            for (Object service : array) {
                                try {
                                    Gson gson = new Gson();
                                    String json = gson.toJson(service);
                                    JSONObject jsonObject = new JSONObject(json);
                                    msg.model = jsonObject.getJSONArray("model").getString(1);
                                    List<Object> domain2 = new ArrayList<Object>();
                                    // Unlike the test drive lookup, this partner query adds a flag
                                    // condition, so a partner matches only when its id fits and
                                    // that flag is true.
                                    domain2.add(Arrays.asList(
                                            Arrays.asList(
                                                    "id",
                                                    "=",
                                                    jsonObject.getJSONArray("dealer_id").getString(0)
                                            ),Arrays.asList(
                                            "chery_dealer",
                                            "=",
                                            true
                                            )
                                    ));
                                    List<String> dealerFields = new ArrayList<String>();
                                    dealerFields.add("id");
                                    dealerFields.add("dealer_name");
                                    array = odoo.fetch("res.partner", "search_read", domain2, dealerFields, 0, 0);
                                    for (Object dealer : array) {
                                        try {
                                            JSONObject jsonDealer = new JSONObject(new Gson().toJson(dealer));
                                            msg.dealer = jsonDealer.getString("dealer_name");
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            msg.dealer = "Unknown";
                                        }
                                    }
                                    msg.requested_on = jsonObject.getString("create_date");
                                    if (!jsonObject.getString("scheduled_on").equals("false"))
                                        msg.scheduled_on = jsonObject.getString("scheduled_on");
                                    msg.status = jsonObject.getString("status").toUpperCase();
                                    msg.vin = jsonObject.getString("vin");
                                    msg.remarks = jsonObject.getString("remarks");
                                    // Maps the stored job type code to its display label; for
                                    // example, "pmsh" becomes "PMS - HOME SERVICE". A code not
                                    // listed leaves msg.job_type unchanged.
                                    switch (jsonObject.getString("job_type")) {
                                        case "pmsd":
                                            msg.job_type = "PMS - DEALERSHIP";
                                            break;
                                        case "pmsh":
                                            msg.job_type = "PMS - HOME SERVICE";
                                            break;
                                        case "repairs":
                                            msg.job_type = "REPAIRS";
                                            break;
                                        case "roadside":
                                            msg.job_type = "ROADSIDE ASSISTANCE";
                                            break;
                                        case "others":
                                            msg.job_type = "OTHERS";
                                            break;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    msg.model = "";
                                    msg.dealer = "";
                                    msg.requested_on = "";
                                    msg.scheduled_on = "";
                                    msg.status = "";
                                    msg.vin = "";
                                    msg.job_type = "";
                                    msg.remarks = "";
                                    e.printStackTrace();
                                }
                            }
                        } else if(jsonMessage.getString("category").equals("parts")){
                            List<Object> domain = new ArrayList<Object>();
                            domain.add(Arrays.asList(
                                    Arrays.asList(
                                            "user_id",
                                            "=",
                                            Odoo.current_user.id
                                    ),Arrays.asList(
                                            "id",
                                            "=",
                                            jsonMessage.getInt("link_id")
                                    )
                            ));
                            List<String> fields = new ArrayList<String>();
                            msgFields.add("created_date");
                            msgFields.add("dealer_id");
                            msgFields.add("model");
                            msgFields.add("status");
                            msgFields.add("remarks");
                            msgFields.add("vin");
                            array = odoo.fetch("cheryapp.parts", "search_read", domain, fields, 0, 0);
                            for (Object part : array) {
                                try {
                                    Gson gson = new Gson();
                                    String json = gson.toJson(part);
                                    JSONObject jsonObject = new JSONObject(json);
                                    msg.model = jsonObject.getJSONArray("model").getString(1);
                                    List<Object> domain2 = new ArrayList<Object>();
                                    domain2.add(Arrays.asList(
                                            Arrays.asList(
                                                    "id",
                                                    "=",
                                                    jsonObject.getJSONArray("dealer_id").getString(0)
                                            ),Arrays.asList(
                                            "chery_dealer",
                                            "=",
                                            true
                                            )
                                    ));
                                    List<String> dealerFields = new ArrayList<String>();
                                    dealerFields.add("id");
                                    dealerFields.add("dealer_name");
                                    array = odoo.fetch("res.partner", "search_read", domain2, dealerFields, 0, 0);
                                    for (Object dealer : array) {
                                        try {
                                            JSONObject jsonDealer = new JSONObject(new Gson().toJson(dealer));
                                            msg.dealer = jsonDealer.getString("dealer_name");
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            msg.dealer = "Unknown";
                                        }
                                    }
                                    msg.requested_on = jsonObject.getString("create_date");
                                    msg.status = jsonObject.getString("status").toUpperCase();
                                    // vin and remarks are read after status, so a missing vin
                                    // throws before remarks is read and the catch blanks every
                                    // field.
                                    msg.vin = jsonObject.getString("vin");
                                    msg.swiped = 0;
                                    msg.expanded = 0;
                                    msg.remarks = jsonObject.getString("remarks");
                                } catch (Exception e) {
                                    msg.model = "";
                                    msg.dealer = "";
                                    msg.requested_on = "";
                                    msg.scheduled_on = "";
                                    msg.status = "";
                                    msg.vin = "";
                                    msg.job_type = "";
                                    msg.swiped = 0;
                                    msg.expanded = 0;
                                    msg.remarks = "";
                                    e.printStackTrace();
                                }
                            }
                        } else if(jsonMessage.getString("category").equals("rewards")){
                            List<Object> domain = new ArrayList<Object>();
                            domain.add(Arrays.asList(
                                    Arrays.asList(
                                            "user_id",
                                            "=",
                                            Odoo.current_user.id
                                    ),Arrays.asList(
                                            "id",
                                            "=",
                                            jsonMessage.getInt("link_id")
                                    )
                            ));
                            List<String> fields = new ArrayList<String>();
                            msgFields.add("trans_type");
                            msgFields.add("earn_thru");
                            msgFields.add("points_earned_spent");
                            msgFields.add("spent_in");
                            msgFields.add("create_date");
                            array = odoo.fetch("cheryapp.rewards", "search_read", domain, fields, 0, 0);
                            // Prints the link id and the number of linked records found to
                            // standard error for diagnosis.
                            System.err.println(jsonMessage.getInt("link_id"));
                            System.err.println(array.length);
                            for (Object reward : array) {
                                try {
                                    Gson gson = new Gson();
                                    String json = gson.toJson(reward);
                                    JSONObject jsonObject = new JSONObject(json);
                                    // The same create_date fills both requested_on, used for
                                    // sorting, and rewards_date, used for display.
                                    msg.requested_on = jsonObject.getString("create_date");
                                    msg.rewards_date = jsonObject.getString("create_date");
                                    msg.reward_type = jsonObject.getString("trans_type");
                                    msg.earn_thru = jsonObject.getString("earn_thru");
                                    msg.spent_in = jsonObject.getString("spent_in");
                                    // points_earned_spent is read with getInt, so a missing or
                                    // non-numeric value sends the whole record to the catch, which
                                    // resets the points to 0.
                                    msg.points_earned_spent = jsonObject.getInt("points_earned_spent");
                                    // Reasserts the rewards category on success, while the catch
                                    // clears it to an empty string.
                                    msg.category = "rewards";
                                    msg.status = jsonObject.getString("trans_type");
                                } catch (Exception e) {
                                    msg.rewards_date = "";
                                    msg.reward_type = "";
                                    msg.earn_thru = "";
                                    msg.spent_in = "";
                                    msg.points_earned_spent = 0;
                                    msg.category= "";
                                    msg.status= "";
                                    e.printStackTrace();
                                }
                            }
                        }
                        // Reached only when the category, id and link_id reads succeed. Failures
                        // inside a linked-record loop were already caught there, so the message is
                        // still added with blanked details.
                        fetched.add(msg);
                    } catch(Exception e){
                        e.printStackTrace();
                        // A failure while reading one message skips it and still reports success.
                        success = true;
                    }
                }
            }
            return success;
        }
        @Override
        protected void onPostExecute(Object result){
            // Replaces the shown list on every outcome, so after a failure messages is an empty
            // list rather than the earlier one.
            messages = fetched;
            // result is the Boolean from doInBackground, so equals(true) compares against
            // Boolean.TRUE.
            if (result.equals(true)) {
                if (messages.size() > 0) {
                    parentView.findViewById(R.id.recyclerView).setVisibility(View.VISIBLE);
                    parentView.findViewById(R.id.error_messages).setVisibility(View.GONE);
                    // Sorts newest first. When arg0's date is earlier than arg1's, d1 is the later
                    // one, compareTo returns a positive number, and arg0 is placed after arg1.
                    Collections.sort(messages, new Comparator<Messages>() {
                        @Override
                        public int compare(Messages arg0, Messages arg1) {
                            try {
                                // SimpleDateFormat is created per call; parse reads the leading
                                // yyyy-MM-dd and ignores any time that follows. A null or
                                // unparseable value throws, and the pair is then treated as equal.
                                Date d2 = new SimpleDateFormat("yyyy-MM-dd").parse(arg0.requested_on);
                                Date d1 = new SimpleDateFormat("yyyy-MM-dd").parse(arg1.requested_on);
                                return d1.compareTo(d2);
                            } catch (Exception e) {
                                e.printStackTrace();
                                return 0;
                            }
                        }
                    });
                    // A new adapter over the sorted list is set each time; because the list is
                    // sorted first, the adapter receives it already in display order.
                    mAdapter = new AdapterListSwipe(parentView.getContext(), messages, R.layout.item_swipe);
                    recyclerView.setAdapter(mAdapter);
                }
                else {
                    // Fetch succeeded but found no messages, which is a separate message from the
                    // failure case below.
                    parentView.findViewById(R.id.recyclerView).setVisibility(View.GONE);
                    parentView.findViewById(R.id.error_messages).setVisibility(View.VISIBLE);
                    ((TextView) parentView.findViewById(R.id.error_messages_message1)).setText("No Messages Found");
                    ((TextView) parentView.findViewById(R.id.error_messages_message2)).setText("");
                    // The progress view is hidden only in the empty and failure branches.
                    // onPreExecute shows it again.
                    parentView.findViewById(R.id.error_messages_progress).setVisibility(View.GONE);
                }
            }
            else{
                parentView.findViewById(R.id.recyclerView).setVisibility(View.GONE);
                parentView.findViewById(R.id.error_messages).setVisibility(View.VISIBLE);
                ((TextView) parentView.findViewById(R.id.error_messages_message1)).setText("Unable to Load Messages");
                parentView.findViewById(R.id.error_messages_progress).setVisibility(View.GONE);
                ((TextView) parentView.findViewById(R.id.error_messages_message2)).setText("Please Try Again Later");
                // Setting an empty adapter clears rows left from an earlier successful load, since
                // the list itself is only hidden.
                mAdapter = new AdapterListSwipe(parentView.getContext(), new ArrayList<Messages>(), R.layout.item_swipe);
                recyclerView.setAdapter(mAdapter);
            }
        }
    }

    /**
     * Must run after parentView is inflated, since every view here is looked up through it. It
     * sets up the spinner listener and the list, then starts the first fetch with the spinner's
     * current selection.
     */
    private void initComponent() {
        this.spin_category = parentView.findViewById(R.id.spin_category);
        this.spin_category.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // "All" maps to an empty filter, which drops the category condition in the query.
                String filter = "";
                if (!spin_category.getSelectedItem().toString().equals("All"))
                    filter = spin_category.getSelectedItem().toString().toLowerCase().replaceAll(" ", "").trim();
                // Each selection starts a fresh task; each task writes messages and the adapter
                // when it finishes.
                new AsyncFetchMessages(filter).execute();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        recyclerView = (RecyclerView) parentView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(parentView.getContext()));
        // Tells the RecyclerView that content changes do not change its own size, so item updates
        // skip a full relayout of the view.
        recyclerView.setHasFixedSize(true);
        // The swipe behavior comes from the SwipeItemTouchHelper callback; attaching connects its
        // gestures to the rows of this list.
        mItemTouchHelper = new ItemTouchHelper(new SwipeItemTouchHelper());
        mItemTouchHelper.attachToRecyclerView(recyclerView);
        // Repeats the spinner-to-filter mapping for the initial load, using whatever item the
        // spinner holds right after inflation.
        String filter = "";
        if (!spin_category.getSelectedItem().toString().equals("All"))
            filter = spin_category.getSelectedItem().toString().toLowerCase().replaceAll(" ", "").trim();
        new AsyncFetchMessages(filter).execute();
    }
}
