/*
 * Shows the signed-in user's reward stubs in a list and lets the user start claiming one.
 * initComponent either binds a list restored from saved state or starts AsyncFetchItems, which
 * queries the backend in the background and then rebuilds the adapter or shows a loading, empty or
 * error panel. Tapping a row opens a bottom sheet whose claim button either starts phone
 * verification by SMS code or opens the claim screen. When the claim screen returns, the list is
 * fetched again. The rewardstubs field is shared by the save/restore path, initComponent and the
 * fetch task.
 */
package com.beldafen.mobile.activity.c_fragments.rewards;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.beldafen.mobile.R;
import com.beldafen.mobile.activity.c_auth.FormVerifyPhone;
import com.beldafen.mobile.adapters.AdapterListRewardStubs;
import com.beldafen.mobile.helper.Odoo;
import com.beldafen.mobile.helper.OneWaySms;
import com.beldafen.mobile.model.RewardStub;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.Gson;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

public class FragStubs extends Fragment {

    private static final String EXTRA_URL = "key.EXTRA_URL";
    private static final String EXTRA_FROM_NOTIF = "key.EXTRA_FROM_NOTIF";

    /**
     * Current list shown by the adapter. It is restored in onCreate, replaced wholesale by each
     * fetch in onPostExecute, and saved only when non-empty.
     */
    private ArrayList<RewardStub> rewardstubs;
    private RecyclerView recyclerView;
    private AdapterListRewardStubs mAdapter;
    private SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy");
    private View parentView;
    private View bottom_sheet;
    /**
     * Behavior of the in-layout sheet view bs_service; it is only used to collapse that sheet
     * before the dialog sheet opens.
     */
    private BottomSheetBehavior mBehavior;
    /**
     * Dialog built per tap in showBottomSheetDialog and set back to null by its dismiss listener.
     */
    private BottomSheetDialog mBottomSheetDialog;
    private FirebaseAuth mAuth;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_reward_stubs, container, false);

        // Kept because initComponent and the fetch task look up their views through parentView, so
        // it must be set before initComponent runs.
        this.parentView = view;
        mAuth = FirebaseAuth.getInstance();
        bottom_sheet = parentView.findViewById(R.id.bs_service);

        initComponent();

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // onCreate runs before onCreateView, so a list restored here is already present when
            // initComponent checks it and no network fetch is needed.
            rewardstubs = savedInstanceState.getParcelableArrayList("rewarditems");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // An empty or null list is not saved, so a recreated fragment sees null and fetches again
        // instead of showing an empty list.
        if (rewardstubs != null && rewardstubs.size() > 0) {
            outState.putParcelableArrayList("rewarditems", rewardstubs);
        }
        super.onSaveInstanceState(outState);
    }

    private void initComponent() {

        this.recyclerView = (RecyclerView) parentView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(parentView.getContext()));
        recyclerView.setHasFixedSize(true);
        mBehavior = BottomSheetBehavior.from(bottom_sheet);
        // A restored, non-empty list is bound right away; in every other case the list is emptied
        // and the same views are filled later by AsyncFetchItems.onPostExecute.
        if (rewardstubs != null && rewardstubs.size() > 0) {
            ((RecyclerView) parentView.findViewById(R.id.recyclerView)).setVisibility(View.VISIBLE);
            ((LinearLayout) parentView.findViewById(R.id.error_service)).setVisibility(View.GONE);
            //bind to adapter
            mAdapter = new AdapterListRewardStubs(parentView.getContext(), rewardstubs, R.layout.item_reward_stub);

            mAdapter.setOnItemClickListener(new AdapterListRewardStubs.OnItemClickListener() {
                @Override
                public void onItemClick(View view, RewardStub obj, int position) {
                    showBottomSheetDialog(obj);
                }
            });

            recyclerView.setAdapter(mAdapter);
        } else {
            // Gives the field a non-null value while the fetch runs; onPostExecute then replaces
            // it with the task's own list.
            rewardstubs = new ArrayList<>();
            // The filter string is empty, and both branches of the domain building in
            // doInBackground select the current user's stubs anyway.
            new AsyncFetchItems("").execute();
        }
    }

    private void showBottomSheetDialog(RewardStub item) {
        // Collapses the layout's own sheet first, so it is not left expanded beneath the dialog
        // sheet.
        if (mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
        // Inflated with no parent because BottomSheetDialog.setContentView attaches the view
        // itself.
        View view = getLayoutInflater().inflate(R.layout.bottom_reward_stubs, null);
        view.findViewById(R.id.lyt_claim).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The check reads the shared static current user at tap time, so a verification
                // finished elsewhere takes effect on the next tap.
                if (!Odoo.current_user.mobile_verified) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder.setMessage("Please Verify Your Mobile Phone to Use the Service and earn reward points. Verify Now?");

                    alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int arg1) {
                            new AsyncTask() {
                                // The number is captured when the task object is built on the UI
                                // thread, before doInBackground runs.
                                String mobile_num = Odoo.current_user.mobile;
                                String ver_code = "";

                                @Override
                                protected void onPostExecute(Object o) {
                                    // The verification screen opens only if the send reported
                                    // success; on failure the dialog simply closes with no
                                    // message.
                                    if (o.equals(true)) {
                                        Intent intent = new Intent(getActivity(), FormVerifyPhone.class);
                                        // ver_code is written in doInBackground and read here;
                                        // AsyncTask runs onPostExecute after doInBackground and
                                        // makes that write visible on the UI thread.
                                        intent.putExtra("code", ver_code);
                                        startActivity(intent);
                                    }
                                }

                                @Override
                                protected Object doInBackground(Object[] objects) {
                                    OneWaySms onsms = new OneWaySms("YOUR_ONEWAYSMS_USER", "YOUR_ONEWAYSMS_PASSWORD");
                                    // nextInt(10000) yields 0 to 9999 and %04d pads it to four
                                    // digits, so 42 becomes "0042" and the code always has length
                                    // 4.
                                    ver_code = String.format("%04d", new SecureRandom().nextInt(10000));
                                    // send a message
                                    if (onsms.sendMessage("Acme Motors Verification Code: " + ver_code, "AcmeMotors", mobile_num)) {
                                        return true;
                                    } else return false;
                                }
                            }.execute();
                        }
                    });
                    alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int arg1) {

                        }
                    });

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                } else {

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder.setMessage("Claim this Reward Stub?");

                    alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int arg1) {
                            // The tapped stub is passed to the claim screen as the "item" extra;
                            // RewardStub is also stored with putParcelableArrayList, so it travels
                            // as a Parcelable.
                            Intent intent = new Intent(getActivity(), FormClaimQR.class);
                            intent.putExtra("item", item);
                            // Request code 1338 is the value onActivityResult checks before
                            // refetching.
                            startActivityForResult(intent, 1338);
                        }
                    });
                    alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int arg1) {

                        }
                    });

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }

                // Runs right after either alert is shown, so the sheet closes whatever the user
                // then picks in the alert.
                mBottomSheetDialog.dismiss();
            }
        });

        mBottomSheetDialog = new BottomSheetDialog(getActivity());
        mBottomSheetDialog.setContentView(view);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Translucent status flag is added on API 21 and above; on older versions the window
            // is left as is.
            mBottomSheetDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        mBottomSheetDialog.show();
        mBottomSheetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Clears the reference once the sheet closes; the claim handler dismisses it
                // before this listener runs.
                mBottomSheetDialog = null;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent intent) {
        // Any result code for this request, cancelled included, triggers a fresh fetch so claimed
        // stubs show their new state.
        if (requestCode == 1338) {
            new AsyncFetchItems("").execute();
        }
    }

    /**
     * Runs the backend query off the UI thread. doInBackground fills stubs and returns true or
     * false for whether the backend was ready, and onPostExecute copies stubs into the fragment
     * and picks one of three views: list, empty message or error message.
     */
    private class AsyncFetchItems extends AsyncTask<Object, Object, Object> {
        /**
         * Kept for the domain choice in doInBackground; the current caller always passes "".
         */
        String filter = "";
        ArrayList<RewardStub> stubs;

        public AsyncFetchItems(String filter) {
            this.filter = filter;
        }

        @Override
        protected void onPreExecute() {
            ((RecyclerView) parentView.findViewById(R.id.recyclerView)).setVisibility(View.GONE);
            ((LinearLayout) parentView.findViewById(R.id.error_service)).setVisibility(View.VISIBLE);
            ((TextView) parentView.findViewById(R.id.error_service_message1)).setText("Updating Reward Stubs");
            ((TextView) parentView.findViewById(R.id.error_service_message2)).setText("Please Wait...");
        }

        @Override
        protected void onPostExecute(Object o) {
            // Assigned before checking the result, so after a failure the fragment holds the empty
            // list made in doInBackground, not the previous one.
            rewardstubs = stubs;
            if (o.equals(true)) {
                // A successful query with zero parsed records reaches the empty-state branch;
                // records skipped for parse errors are not counted.
                if (rewardstubs.size() > 0) {
                    ((RecyclerView) parentView.findViewById(R.id.recyclerView)).setVisibility(View.VISIBLE);
                    ((LinearLayout) parentView.findViewById(R.id.error_service)).setVisibility(View.GONE);
                    //bind to adapter
                    mAdapter = new AdapterListRewardStubs(parentView.getContext(), rewardstubs, R.layout.item_reward_stub);

                    recyclerView.setAdapter(mAdapter);

                    mAdapter.setOnItemClickListener(new AdapterListRewardStubs.OnItemClickListener() {
                        @Override
                        public void onItemClick(View view, RewardStub obj, int position) {
                            showBottomSheetDialog(obj);
                        }
                    });
                } else {
                    ((RecyclerView) parentView.findViewById(R.id.recyclerView)).setVisibility(View.GONE);
                    ((LinearLayout) parentView.findViewById(R.id.error_service)).setVisibility(View.VISIBLE);
                    ((TextView) parentView.findViewById(R.id.error_service_message1)).setText("No Reward Stubs Found");
                    ((TextView) parentView.findViewById(R.id.error_service_message2)).setText("Please Check Back Later");
                    ((ProgressBar) parentView.findViewById(R.id.error_service_progress)).setVisibility(View.GONE);
                }
            } else {
                ((RecyclerView) parentView.findViewById(R.id.recyclerView)).setVisibility(View.GONE);
                ((LinearLayout) parentView.findViewById(R.id.error_service)).setVisibility(View.VISIBLE);
                ((TextView) parentView.findViewById(R.id.error_service_message1)).setText("Unable to Load Reward Stubs");
                ((ProgressBar) parentView.findViewById(R.id.error_service_progress)).setVisibility(View.GONE);
                ((TextView) parentView.findViewById(R.id.error_service_message2)).setText("Please Try Again Later");
                // An empty adapter replaces any earlier one, so rows from a previous fetch are no
                // longer shown after a failed reload.
                mAdapter = new AdapterListRewardStubs(parentView.getContext(), new ArrayList<RewardStub>(), R.layout.item_reward_stub);

                recyclerView.setAdapter(mAdapter);
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // Odoo.ready is a static flag read below; when it is false no query is sent and the
            // task returns false.
            Odoo odoo = new Odoo(Odoo.url);
            // Made fresh on each run so a task never adds to a list that is already shown.
            stubs = new ArrayList<>();
            if (Odoo.ready) {
                ArrayList domain = new ArrayList();
                if (this.filter.trim().length() > 0) {
                    // Adds one list holding a single [field, operator, value] triple, so only the
                    // signed-in user's stubs match.
                    domain.add(Arrays.asList(Arrays.asList("user_id", "=", Odoo.current_user.id)));
                } else {
                    domain.add(Arrays.asList(Arrays.asList("user_id", "=", Odoo.current_user.id)));
                }

                ArrayList fields = new ArrayList();
                fields.add("id");
                fields.add("claimed");
                fields.add("date_claimed");
                fields.add("date_redeemed");
                fields.add("rewards_list_id");
                fields.add("sec");
                fields.add("user_id");
                // The model name, method and field list are passed through to the helper; any row
                // it returns is parsed in the loop below.
                Object[] result = odoo.fetch("cheryapp.rewards.stub", "search_read", domain, fields, 0, 0);
                for (Object obj : result) {
                    try {
                        Gson gson = new Gson();
                        // Each row is turned to JSON with Gson and parsed back, so fields can be
                        // read with JSONObject's typed getters.
                        JSONObject objJson = new JSONObject(gson.toJson(obj));
                        RewardStub rc = new RewardStub();
                        System.err.println(objJson.getJSONArray("rewards_list_id").getString(1));
                        rc.id = objJson.getInt("id");
                        // The boolean is stored as an int: true becomes 1 and false becomes 0.
                        rc.claimed = (objJson.getBoolean("claimed")?1:0);
                        rc.date_claimed = objJson.getString("date_claimed");
                        rc.date_redeemed = objJson.getString("date_redeemed");
                        // The many-to-one value is read as a two-element array: index 0 is parsed
                        // as the numeric id and index 1 becomes the stub's name. rewards_code
                        // below takes the same index 0 value as text.
                        rc.rewards_id = Integer.valueOf(objJson.getJSONArray("rewards_list_id").get(0).toString());
                        rc.rewards_code =  objJson.getJSONArray("rewards_list_id").get(0).toString();
                        rc.sec =  objJson.getString("sec");
                        rc.name = objJson.getJSONArray("rewards_list_id").get(1).toString();
                        rc.user_id =  Integer.valueOf(objJson.getJSONArray("user_id").get(0).toString());
                        stubs.add(rc);
                    } catch (Exception e) {
                        // A row that fails to parse is skipped and the loop goes on, so one bad
                        // record does not empty the list.
                        e.printStackTrace();
                    }
                }
                // True means the query was sent, even when the list ends up empty; onPostExecute
                // tells the two cases apart by size.
                return true;
            } else {
                return false;
            }
        }

    }
}
