/*
 * Lists the active reward items of one category, loaded in the background through the Odoo helper,
 * and lets the user redeem one from a bottom-sheet dialog. onCreateView calls initComponent, which
 * either shows a list kept in the saved state or starts AsyncFetchItems. Tapping an item opens
 * showBottomSheetDialog, whose redeem button starts phone verification by SMS or, after a
 * confirmation, runs AsyncRedeem. AsyncRedeem checks the user's points on the server, writes a
 * claim stub, deducts the points and logs the spend, then reports the spent amount to the listener
 * and reloads the list. All tasks read the static Odoo.ready, Odoo.url and Odoo.current_user, so
 * these must be set before a fetch or redeem runs.
 */
package com.beldafen.mobile.activity.c_fragments.rewards;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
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
import com.beldafen.mobile.adapters.AdapterListRewardItems;
import com.beldafen.mobile.helper.DlgMessage;
import com.beldafen.mobile.helper.Odoo;
import com.beldafen.mobile.helper.OneWaySms;
import com.beldafen.mobile.model.RewardItem;
import com.beldafen.mobile.utils.Tools;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.Gson;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class FragRewardItems extends Fragment {
    /**
     * Callback to the host; AsyncRedeem passes the number of points just spent, not the new
     * balance.
     */
    public interface OnPointsUpdateListener {
        void onPointsUpdate(int value);
    }

    /**
     * Only one listener is kept, and AsyncRedeem calls it directly after each successful redeem,
     * so the host must set it before any item can be redeemed.
     */
    public void setOnPointsUpdateListener(OnPointsUpdateListener listener) {
        this.mPointsUpdateListener = listener;
    }

    private View parentView, bottom_sheet;
    private RecyclerView recyclerView;
    private AdapterListRewardItems mAdapter;
    private ArrayList<RewardItem> rewarditems;
    private FirebaseAuth mAuth;

    private static final String EXTRA_FROM_NOTIF = "key.EXTRA_FROM_NOTIF";
    private static final String EXTRA_URL = "key.EXTRA_URL";
    private String fragType = "";
    /**
     * Balance passed in by the host; set only by the two-argument constructor and lowered by each
     * successful redeem. It is not written to the arguments or the saved state, so a recreated
     * fragment starts at 0.
     */
    private int current_points = 0;

    public FragRewardItems() {
    }

    public FragRewardItems(String type, int points) {
        this.fragType = type;
        this.current_points = points;
        // the type is kept in the arguments, which a fragment made again after a rotation gets back
        Bundle args = new Bundle();
        args.putString("type", type);
        setArguments(args);
        System.err.println(points);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parentView = inflater.inflate(R.layout.fragment_reward_items, container, false);
        mAuth= FirebaseAuth.getInstance();
        bottom_sheet = parentView.findViewById(R.id.bs_service);
        initComponent();

        return parentView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The category comes back from the arguments here, so a recreated fragment queries the
        // same category. onCreate runs before onCreateView, so fragType is set before
        // initComponent can start a fetch.
        if (getArguments() != null) {
            fragType = getArguments().getString("type");
        }
        // A list restored here makes initComponent show it straight away instead of fetching
        // again.
        if (savedInstanceState != null) {
            rewarditems = savedInstanceState.getParcelableArrayList("rewarditems");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // Only a non-empty list is stored; an empty or missing one leaves the key out, so the
        // restored fragment fetches again. RewardItem has to be Parcelable for this call to
        // compile.
        if (rewarditems != null && rewarditems.size() > 0) {
            state.putParcelableArrayList("rewarditems", rewarditems);
        }
        super.onSaveInstanceState(state);
    }

    private void initComponent() {
        recyclerView = (RecyclerView) parentView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(parentView.getContext()));
        recyclerView.setHasFixedSize(true);
        // mBehavior drives the sheet embedded in the layout; showBottomSheetDialog reads its
        // state, so it must be set before any item can be tapped.
        mBehavior = BottomSheetBehavior.from(bottom_sheet);
        // Restored list: shown and wired to the bottom sheet with no network call.
        if (rewarditems != null && rewarditems.size() > 0) {
            ((RecyclerView) parentView.findViewById(R.id.recyclerView)).setVisibility(View.VISIBLE);
            ((LinearLayout) parentView.findViewById(R.id.error_service)).setVisibility(View.GONE);
            mAdapter = new AdapterListRewardItems(parentView.getContext(), rewarditems, R.layout.item_reward_item);
            mAdapter.setOnItemClickListener(new AdapterListRewardItems.OnItemClickListener() {
                @Override
                public void onItemClick(View v, RewardItem obj, int position) {
                    showBottomSheetDialog(obj);
                }
            });
            recyclerView.setAdapter(mAdapter);
        } else {
            // The field holds an empty list until AsyncFetchItems replaces it with its own list in
            // onPostExecute.
            rewarditems = new ArrayList<>();
            AsyncFetchItems async = new AsyncFetchItems("");
            async.execute();
        }
    }

    private OnPointsUpdateListener mPointsUpdateListener;

    private BottomSheetDialog mBottomSheetDialog;
    private BottomSheetBehavior mBehavior;
    private SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy");
    private ArrayList<String> vins = new ArrayList<>();

    private void showBottomSheetDialog(final RewardItem item) {
        // An expanded embedded sheet is collapsed before the dialog opens; a collapsed or hidden
        // one is left as it is.
        if (mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
        View view = getLayoutInflater().inflate(R.layout.bottom_reward_items, null);

        // The redeem button branches on the user's verified flag: unverified users are offered SMS
        // verification, verified ones a redeem confirmation.
        view.findViewById(R.id.lyt_redeem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(!Odoo.current_user.mobile_verified){
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    builder.setMessage("Please Verify Your Mobile Phone to Use the Service and earn reward points. Verify Now?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    // Sends the code in the background; onPostExecute runs on the
                                    // main thread after doInBackground has set ver_code, so the
                                    // code passed on is the one just sent.
                                    AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {
                                        String mobile_num = Odoo.current_user.mobile;
                                        String ver_code = "";

                                        @Override
                                        protected Object doInBackground(Object[] objects) {
                                            boolean resp=false;
                                            OneWaySms sms=new OneWaySms("YOUR_SMS_API_USERNAME","YOUR_SMS_API_PASSWORD");
                                            // nextInt(10000) gives 0 to 9999 and %04d pads it to
                                            // four digits, e.g. 42 becomes "0042".
                                            ver_code=String.format("%04d", new SecureRandom().nextInt(10000));
                                            resp=sms.sendMessage("Acme Auto Verification Code: "+ver_code, "AcmeAuto", mobile_num);
                                            if(resp){
                                                return true;
                                            } else {
                                                return false;
                                            }
                                        }

                                        @Override
                                        protected void onPostExecute(Object o) {
                                            // doInBackground returns an autoboxed Boolean, so
                                            // equals(true) holds only when the SMS was reported
                                            // sent; on failure nothing opens and no message is
                                            // shown.
                                            if(o.equals(true)){
                                                Intent intent=new Intent(getActivity(),FormVerifyPhone.class);
                                                // The verification screen receives the expected code
                                                // as the "code" extra.
                                                intent.putExtra("code",ver_code);
                                                startActivity(intent);
                                            }
                                        }
                                    };

                                    task.execute();

                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            });

                    AlertDialog alert = builder.create();
                    alert.show();

                }else{

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    builder.setMessage("Redeem "+item.name+" ?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // AsyncRedeem does the server checks and writes; this dialog
                                    // only asks for confirmation.
                                    AsyncRedeem async = new AsyncRedeem(item);
                                    async.execute();
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
                // Runs as soon as the alert is shown, not after the user answers, so the sheet is
                // gone whether the user then picks Yes or No.
                mBottomSheetDialog.dismiss();

            }
        });


        mBottomSheetDialog = new BottomSheetDialog(getActivity());
        mBottomSheetDialog.setContentView(view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBottomSheetDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        mBottomSheetDialog.show();
        // Clearing the field on dismiss keeps mBottomSheetDialog null while no sheet is open; the
        // next showBottomSheetDialog builds a fresh one.
        mBottomSheetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mBottomSheetDialog = null;
            }
        });
    }


    /**
     * Redeems one item; doInBackground returns true only when the stub, the points update and the
     * spend record were all written.
     */
    private class AsyncRedeem extends AsyncTask<Object, Object, Object> {
        RewardItem item;

        public AsyncRedeem(RewardItem item) {
            this.item=item;
        }

        /**
         * Hides the list behind the progress panel for the whole request; onPostExecute shows the
         * list again.
         */
        @Override
        protected void onPreExecute() {
            ((RecyclerView) parentView.findViewById(R.id.recyclerView)).setVisibility(View.GONE);
            ((LinearLayout) parentView.findViewById(R.id.error_service)).setVisibility(View.VISIBLE);
            ((TextView) parentView.findViewById(R.id.error_service_message1)).setText("Processing Request");
            ((TextView) parentView.findViewById(R.id.error_service_message2)).setText("Please Wait...");

        }

        @Override
        protected void onPostExecute(Object success) {
            ((RecyclerView) parentView.findViewById(R.id.recyclerView)).setVisibility(View.VISIBLE);
            ((LinearLayout) parentView.findViewById(R.id.error_service)).setVisibility(View.GONE);

            // Every false result reaches this branch, so this message also appears when Odoo.ready
            // was false or a server write did not succeed.
            if (success.equals(false)) {
                DlgMessage dlg = new DlgMessage(getActivity(), "FAILED", "Your existing points are not enough to redeem this item", false, R.drawable.ic_check_circle);
                dlg.setCustomListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dlg.getDialog().dismiss();
                    }
                });

                dlg.showCustomDialog();

            } else {
                // Keeps the local balance in step, e.g. 500 minus a 300-point item leaves 200.
                current_points = current_points - item.points_required;
                // The host receives the amount spent, 300 in the example above, not the new
                // balance.
                mPointsUpdateListener.onPointsUpdate(item.points_required);
                DlgMessage dlg = new DlgMessage(getActivity(), "SUCCESS", "Item Successfully Redeemed. A Claim Stub was added to your account. Your item will be sent to your home address or show this stub to any Acme Auto Dealership near you to claim your item", false, R.drawable.ic_check_circle);
                dlg.setCustomListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dlg.getDialog().dismiss();

                        // The list is reloaded only when the user closes the success dialog.
                        AsyncFetchItems async = new AsyncFetchItems("");
                        async.execute();

                    }
                });

                dlg.showCustomDialog();
            }

        }

        @Override
        protected Object doInBackground(Object[] parameters) {
            Odoo odoo = new Odoo(Odoo.url);
            boolean resp = false;

            // With Odoo.ready false no request is made and the task returns false.
            if (Odoo.ready) {
                //query the current user's record
                List lists = new ArrayList<>();

                //add filter

                lists.add(Arrays.asList(Arrays.asList("id", "=", Odoo.current_user.id)));

                // Only the id and the server-side points are read; the check below uses this fresh
                // value, not current_points.
                List<String> fields = new ArrayList<>();
                fields.add("id");
                fields.add("reward_points");

                Object[] fetch = odoo.fetch("cheryapp.users", "search_read", lists, fields, 0, 0);


                // A null or empty result leaves resp false; the filter is on the current user's
                // id.
                if (fetch != null && fetch.length > 0) {

                    for (Object user : fetch) {
                        try {
                            Gson gson = new Gson();
                            JSONObject jsonObj = new JSONObject(gson.toJson(user));


                            // Example: 500 points and an item needing 300 passes, and the new
                            // value will be 200; 150 points fails the second test; 0 points fails
                            // even for an item needing 0, since both tests must hold.
                            if (jsonObj.getInt("reward_points") > 0 && jsonObj.getInt("reward_points")>=item.points_required) {

                                Map<String, Object> map = new HashMap<>();
                                map.put("rewards_list_id", item.id);
                                map.put("user_id", Odoo.current_user.id);
                                // The stub record links the item and the user and stores the
                                // redeem time.
                                map.put("date_redeemed", Tools.getFormattedTimestampCustom(System.currentTimeMillis()));

                                //random claim stub secret, hex encoded
                                byte[] seed = new byte[32];
                                // 32 random bytes are hashed with SHA-256 and written as two
                                // lowercase hex digits per byte, so the stored secret is always 64
                                // characters long.
                                new SecureRandom().nextBytes(seed);

                                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                                byte[] encodedhash = digest.digest(seed);

                                StringBuilder hexString = new StringBuilder();
                                for (byte b : encodedhash) {
                                    String hex = String.format("%02x", b);
                                    hexString.append(hex);
                                }

                                map.put("sec", hexString.toString().trim());

                                List<Map<String, Object>> list = new ArrayList<>();
                                list.add(map);

                                // A returned id of 0 or less counts as failure and nothing else is
                                // written.
                                int stub_id = odoo.insert("cheryapp.rewards.stub", list);
                                if(stub_id>0) {

                                    Map<String, Object> map1 = new HashMap<>();
                                    // The new balance comes from the value just read, not from
                                    // current_points, e.g. 500 read minus 300 stores 200.
                                    map1.put("reward_points", jsonObj.getInt("reward_points") - item.points_required);

                                    List<Object> list1 = new ArrayList<>();
                                    // The update call takes the record ids first and the new
                                    // values second.
                                    list1.add(Arrays.asList(Odoo.current_user.id));
                                    list1.add(map1);

                                    // If the update fails, the else branch deletes the stub just
                                    // made, so no claim stub is left without a deduction.
                                    boolean stat = odoo.update("cheryapp.users", list1);

                                    if (stat) {

                                        Map<String, Object> map2 = new HashMap<>();
                                        map2.put("user_id", Odoo.current_user.id);
                                        map2.put("spent_in", item.name);
                                        map2.put("points_earned_spent", item.points_required);
                                        // The spend record logs the item name and its points with
                                        // trans_type "spent".
                                        map2.put("trans_type", "spent");


                                        List<Map<String, Object>> list2 = new ArrayList<>();
                                        list2.add(map2);

                                        int reward_id = odoo.insert("cheryapp.rewards", list2);
                                        System.err.println(reward_id);

                                        // The message record links to the spend record; its insert
                                        // result is not checked, so resp becomes true once the
                                        // spend record exists.
                                        if (reward_id > 0) {

                                            Map<String, Object> map3 = new HashMap<>();
                                            map3.put("user_id", Odoo.current_user.id);
                                            map3.put("link_id", reward_id);
                                            map3.put("category", "rewards");

                                            List<Map<String, Object>> list3 = new ArrayList<>();
                                            list3.add(map3);

                                            odoo.insert("cheryapp.messages", list3);

                                            resp = true;

                                        }


                                    } else {

                                        //roll back the stub when the points could not be deducted
                                        List<List<Serializable>> lists1 = new ArrayList<>();

                                        // Deletes by the stub id returned from the insert above.
                                        lists1.add(Arrays.asList(stub_id));

                                        odoo.delete("cheryapp.rewards.stub", lists1);
                                    }

                                }

                            }

                        } catch (Exception e) {
                            // Any exception, from JSON parsing, the digest lookup or a server
                            // call, stops the loop; resp keeps the value it had.
                            e.printStackTrace();
                            break;
                        }

                    }
                }
            }
            // Returned as a Boolean so onPostExecute can compare it with equals(false).
            return resp;
        }
    }


    /**
     * Loads the active items of fragType and rebuilds the adapter; run on first show and after
     * each successful redeem.
     */
    private class AsyncFetchItems extends AsyncTask<Object, Object, Object> {
        /**
         * Either value leads to the same query below.
         */
        String filter = "";
        ArrayList<RewardItem> items;

        public AsyncFetchItems(String filter) {
            this.filter = filter;
        }

        @Override
        protected void onPreExecute() {
            ((RecyclerView) parentView.findViewById(R.id.recyclerView)).setVisibility(View.GONE);
            ((LinearLayout) parentView.findViewById(R.id.error_service)).setVisibility(View.VISIBLE);
            ((TextView) parentView.findViewById(R.id.error_service_message1)).setText("Updating Reward Items");
            ((TextView) parentView.findViewById(R.id.error_service_message2)).setText("Please Wait...");
        }

        @Override
        protected void onPostExecute(Object success) {
            // The field is replaced even on failure; items is the list doInBackground created,
            // empty when Odoo.ready was false.
            rewarditems = items;
            if (success.equals(true)) {
                if (rewarditems.size() > 0) {
                    ((RecyclerView) parentView.findViewById(R.id.recyclerView)).setVisibility(View.VISIBLE);
                    ((LinearLayout) parentView.findViewById(R.id.error_service)).setVisibility(View.GONE);

                    // Sorted by code in natural String order, e.g. "A10" before "A2"; a comparison
                    // that throws, such as on a null code, counts the pair as equal.
                    Collections.sort(rewarditems, new Comparator<RewardItem>() {
                        @Override
                        public int compare(RewardItem a, RewardItem b) {
                            try {
                                return a.code.compareTo(b.code);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return 0;
                        }
                    });

                    // A new adapter each time; taps route to the same bottom sheet as a restored
                    // list.
                    mAdapter = new AdapterListRewardItems(parentView.getContext(), rewarditems, R.layout.item_reward_item);
                    recyclerView.setAdapter(mAdapter);

                    mAdapter.setOnItemClickListener(new AdapterListRewardItems.OnItemClickListener() {
                        @Override
                        public void onItemClick(View v, RewardItem obj, int position) {
                            showBottomSheetDialog(obj);
                        }
                    });

                } else {
                    ((RecyclerView) parentView.findViewById(R.id.recyclerView)).setVisibility(View.GONE);
                    ((LinearLayout) parentView.findViewById(R.id.error_service)).setVisibility(View.VISIBLE);
                    ((TextView) parentView.findViewById(R.id.error_service_message1)).setText("No Reward Items Found");
                    ((TextView) parentView.findViewById(R.id.error_service_message2)).setText("Please Check Back Later");
                    ((ProgressBar) parentView.findViewById(R.id.error_service_progress)).setVisibility(View.GONE);
                }
            } else {
                ((RecyclerView) parentView.findViewById(R.id.recyclerView)).setVisibility(View.GONE);
                ((LinearLayout) parentView.findViewById(R.id.error_service)).setVisibility(View.VISIBLE);
                ((TextView) parentView.findViewById(R.id.error_service_message1)).setText("Unable to Load Reward Items");
                ((ProgressBar) parentView.findViewById(R.id.error_service_progress)).setVisibility(View.GONE);
                ((TextView) parentView.findViewById(R.id.error_service_message2)).setText("Please Try Again Later");
                // An empty adapter clears any rows from an earlier load.
                mAdapter = new AdapterListRewardItems(parentView.getContext(), new ArrayList<RewardItem>(), R.layout.item_reward_item);
                recyclerView.setAdapter(mAdapter);

            }

        }

        @Override
        protected Object doInBackground(Object[] parameters) {
            Odoo odoo = new Odoo(Odoo.url);
            boolean resp = false;
            // Created fresh on each run, so a second fetch never appends to the first one's
            // results.
            items = new ArrayList<>();

            if (Odoo.ready) {
                //query active reward items of this category
                List lists = new ArrayList<>();

                // Both branches build the same domain: category equal to fragType and is_active
                // true, combined in one inner list.
                if (filter.trim().length() > 0) {
                    //add filter
                    lists.add(Arrays.asList(Arrays.asList("category", "=", fragType), Arrays.asList("is_active", "=", true)));
                } else {
                    //add filter

                    lists.add(Arrays.asList(Arrays.asList("category", "=",fragType), Arrays.asList("is_active", "=", true)));

                }

                List<String> fields = new ArrayList<>();
                fields.add("id");
                fields.add("code");
                fields.add("name");
                fields.add("description");
                fields.add("image");
                fields.add("image_small");
                fields.add("image_medium");
                fields.add("is_digital");
                fields.add("points_required");
                fields.add("category");

                // Same fetch call as AsyncRedeem, here against cheryapp.rewards.list with the ten
                // fields above.
                Object[] fetch = odoo.fetch("cheryapp.rewards.list", "search_read", lists, fields, 0, 0);


                // Each record is turned into JSON through Gson and read field by field; a record
                // missing a field or holding a wrong type throws and is skipped by the catch
                // below, so the other records still load.
                for (Object record : fetch) {
                    try {
                        Gson gson = new Gson();
                        JSONObject jsonObj = new JSONObject(gson.toJson(record));

                        RewardItem reward = new RewardItem();

                        reward.id = jsonObj.getInt("id");
                        reward.code = jsonObj.getString("code");
                        reward.name = jsonObj.getString("name");
                        reward.description = jsonObj.getString("description");
                        reward.category = jsonObj.getString("category");
                        // The server boolean is stored as 1 or 0.
                        reward.is_digital=jsonObj.getBoolean("is_digital")?1:0;
                        reward.points_required =jsonObj.getInt("points_required");

                        try {
                            // The image is a Base64 string decoded to a Bitmap; an empty string or
                            // a decode error uses drawable image_12 instead.
                            if(jsonObj.getString("image").length()>0) {
                                byte[] imageBytes = Base64.decode(jsonObj.getString("image"), Base64.DEFAULT);
                                Bitmap image = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                                reward.image = new BitmapDrawable(image);
                            } else {
                                reward.image = getActivity().getResources().getDrawable(R.drawable.image_12);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            reward.image = getActivity().getResources().getDrawable(R.drawable.image_12);
                        }


                        items.add(reward);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // True once Odoo.ready held and the loop ran, even if no record parsed;
                // onPostExecute then shows "No Reward Items Found".
                resp = true;
            }
            return resp;
        }
    }
}
