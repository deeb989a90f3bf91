/*
 * Shows the signed-in user's registered vehicle units in a list. The user can add a unit by typed
 * or QR-scanned VIN, search by VIN, and open service, parts, roadside or remove actions for one
 * unit. Every server call runs in an AsyncTask: AsyncFetchUnits loads the user's units into the
 * shared `units` and `vins` fields and rebuilds the adapter, while AsyncAddUnit and
 * AsyncRemoveUnit change server records and then always chain a fresh AsyncFetchUnits. Adding,
 * scanning and the service, parts and roadside actions need `Odoo.current_user.mobile_verified`;
 * an unverified user is instead offered an SMS code and sent to FormVerifyPhone. The loaded list
 * survives recreation through the saved instance state, which lets initComponent skip the first
 * fetch.
 */
package com.beldafen.mobile.activity.c_fragments.service;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.beldafen.mobile.R;
import com.beldafen.mobile.activity.c_auth.FormVerifyPhone;
import com.beldafen.mobile.adapters.AdapterListUnits;
import com.beldafen.mobile.helper.DlgMessage;
import com.beldafen.mobile.helper.Odoo;
import com.beldafen.mobile.helper.OneWaySms;
import com.beldafen.mobile.helper.QrCodeScanner;
import com.beldafen.mobile.model.Units;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.Gson;

import java.io.Serializable;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragService extends Fragment {

    private static final String EXTRA_URL = "key.EXTRA_URL";
    private static final String EXTRA_FROM_NOTIF = "key.EXTRA_FROM_NOTIF";
    private SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy");
    private View parentView;
    private AdapterListUnits mAdapter;
    private RecyclerView recyclerView;
    private EditText txt_vin;
    private FirebaseAuth mAuth;
    private View bottom_sheet;
    /**
     * Behavior of the inline bottom_sheet view; showBottomSheetDialog only reads it to collapse an
     * expanded sheet before opening the dialog.
     */
    private BottomSheetBehavior mBehavior;
    /**
     * Dialog currently on screen, or null: each showBottomSheetDialog call creates a fresh one,
     * and its dismiss listener clears the field.
     */
    private BottomSheetDialog mBottomSheetDialog;
    /**
     * VINs of the loaded units, rebuilt from units after a restore or a successful fetch; both add
     * paths check it to refuse a VIN already listed. It starts empty, so before the first load
     * nothing is refused.
     */
    private ArrayList<String> vins = new ArrayList<>();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parentView = inflater.inflate(R.layout.fragment_service, container, false);
        mAuth = FirebaseAuth.getInstance();
        bottom_sheet = parentView.findViewById(R.id.bs_service);
        // initComponent needs parentView and bottom_sheet assigned first, and it reads the units
        // list restored in onCreate.
        initComponent();
        return parentView;
    }

    /**
     * Units shown by the adapter; null until restored or first set. AsyncFetchUnits replaces it
     * with its own list, even an empty one when the load fails.
     */
    private ArrayList<Units> units;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the list saved in onSaveInstanceState; onCreate runs before onCreateView, so
        // initComponent then finds it and skips the network load.
        if(savedInstanceState != null){
            units = savedInstanceState.getParcelableArrayList("units");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // A null or empty list isn't saved, so a recreated fragment with no units fetches again.
        if(units != null && units.size() > 0){
            outState.putParcelableArrayList("units",units);
        }
        super.onSaveInstanceState(outState);
    }

    private void initComponent() {
        recyclerView = (RecyclerView) parentView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(parentView.getContext()));
        recyclerView.setHasFixedSize(true);
        txt_vin = (EditText) parentView.findViewById(R.id.service_txt_search);
        ImageButton btn_add = (ImageButton) parentView.findViewById(R.id.service_btn_add);
        ImageButton btn_qr = (ImageButton) parentView.findViewById(R.id.service_btn_qr);
        ImageButton btn_search = (ImageButton) parentView.findViewById(R.id.service_btn_search);
        // Add button: asks to confirm the typed VIN, checks it against vins, then runs
        // AsyncAddUnit.
        btn_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unverified users can't add a unit; they are offered an SMS verification code
                // instead.
                if(!Odoo.current_user.mobile_verified) {
                    final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    alertDialog.setMessage("Please Verify Your Mobile Phone to Use the Service and earn reward points. Verify Now?");
                    alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // doInBackground sends the SMS off the UI thread; onPostExecute then
                            // opens the verification form on the UI thread with the same code.
                            new AsyncTask(){
                                // The number is read when the task object is created on the UI
                                // thread, before the background send starts.
                                String mobile_num = Odoo.current_user.mobile;
                                // Set in doInBackground; AsyncTask runs onPostExecute only after
                                // doInBackground returns, so the intent carries the generated
                                // code.
                                String ver_code = "";

                                @Override
                                protected void onPostExecute(Object o) {
                                    // The result is the boxed Boolean returned by doInBackground;
                                    // on a failed send nothing happens and the user stays on this
                                    // screen.
                                    if(o.equals(true)){
                                        Intent intent = new Intent(getActivity(), FormVerifyPhone.class);
                                        intent.putExtra("code",ver_code);
                                        startActivity(intent);
                                    }
                                }

                                @Override
                                protected Object doInBackground(Object[] objects) {
                                    //SENDING TEXT VERIFICATION
                                    OneWaySms sms = new OneWaySms("YOUR_API_USERNAME","YOUR_API_PASSWORD");
                                    SecureRandom r = new SecureRandom();
                                    // nextInt(10000) gives 0 to 9999 and %04d pads with zeros, so
                                    // 42 becomes "0042"; the code is always exactly four
                                    // characters.
                                    ver_code = String.format("%04d", r.nextInt(10000));
                                    // The task's result is sendMessage's boolean, and only true
                                    // opens the form.
                                    if(sms.sendMessage(
                                            "Example Motors Verification Code: "+ver_code,
                                            "ExampleMotors",mobile_num)){
                                        return true;
                                    }else{
                                        return false;
                                    }
                                }
                            }.execute();
                        }});
                    alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }});
                    // Declining does nothing; the unit is not added.
                    alertDialog.create().show();
                }else{
                    // The trimmed text must be non-empty; a field holding only spaces counts as
                    // empty and only shows a snackbar.
                    if(txt_vin.getText().toString().trim().length() > 0){
                        AlertDialog.Builder builder = new AlertDialog.Builder(parentView.getContext());
                        builder.setMessage("Add "+txt_vin.getText().toString().trim()+"?");
                        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                                // The VIN is read again from the field when the user confirms. The
                                // match against vins is exact and case-sensitive, and typed text
                                // isn't uppercased the way scanned tokens are.
                                if(vins.contains(txt_vin.getText().toString().trim())){
                                    final DlgMessage dlg = new DlgMessage(getActivity(),"FAILED","The VIN you entered is already in the List",false,R.drawable.ic_error_outline);
                                    dlg.setCustomListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) { dlg.getDialog().dismiss();}
                                    });
                                    dlg.showCustomDialog();
                                }else{
                                    // The add task checks the VIN against the server's lot
                                    // records, then reloads the list whatever the outcome.
                                    new AsyncAddUnit(txt_vin.getText().toString().trim()).execute();
                                }
                            }
                        });
                        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {}});
                        builder.create().show();
                    }else{
                        Snackbar.make(parentView,"Please Enter VIN", Snackbar.LENGTH_SHORT).show();
                    }
                }
            }
        });
        // QR button: scanning follows the same verification gate as adding.
        btn_qr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same SMS verification offer as the add button.
                if(!Odoo.current_user.mobile_verified) {
                    final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    alertDialog.setMessage("Please Verify Your Mobile Phone to Use the Service and earn reward points. Verify Now?");
                    alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            new AsyncTask(){
                                String mobile_num = Odoo.current_user.mobile;
                                String ver_code = "";

                                @Override
                                protected void onPostExecute(Object o) {
                                    if(o.equals(true)){
                                        Intent intent = new Intent(getActivity(), FormVerifyPhone.class);
                                        intent.putExtra("code",ver_code);
                                        startActivity(intent);
                                    }
                                }

                                @Override
                                protected Object doInBackground(Object[] objects) {
                                    //SENDING TEXT VERIFICATION
                                    OneWaySms sms = new OneWaySms("YOUR_API_USERNAME","YOUR_API_PASSWORD");
                                    SecureRandom r = new SecureRandom();
                                    ver_code = String.format("%04d", r.nextInt(10000));
                                    if(sms.sendMessage(
                                            "Example Motors Verification Code: "+ver_code,
                                            "ExampleMotors",mobile_num)){
                                        return true;
                                    }else{
                                        return false;
                                    }
                                }
                            }.execute();
                        }});
                    alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }});
                    alertDialog.create().show();
                }else{
                    // With camera permission the scanner opens at once under request code 111;
                    // otherwise the request uses code 1337, and onRequestPermissionsResult opens
                    // the scanner once permission is granted.
                    if (ActivityCompat.checkSelfPermission(parentView.getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        Intent i = new Intent(getActivity(), QrCodeScanner.class);
                        startActivityForResult(i, 111);
                    } else {
                        // The fragment's own requestPermissions routes the answer back to this
                        // fragment's onRequestPermissionsResult.
                        requestPermissions(new String[] { Manifest.permission.CAMERA }, 1337);
                    }
                }
            }
        });
        btn_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A non-empty trimmed field narrows the list to matching VINs; an empty field
                // reloads the full list.
                if(txt_vin.getText().toString().trim().length() > 0){
                    new AsyncFetchUnits(txt_vin.getText().toString().trim()).execute();
                }else{
                    new AsyncFetchUnits("").execute();
                }
            }
        });
        // The behavior must exist before any unit can be clicked, because showBottomSheetDialog
        // reads its state.
        mBehavior = BottomSheetBehavior.from(bottom_sheet);
            // Restored units are shown directly: vins is rebuilt and the adapter is attached
            // without a server call. The list keeps the order it had when it was saved.
            if(units != null && units.size() > 0) {
                vins = new ArrayList<>();
                for (int u = 0; u < units.size(); u++) {
                    vins.add(units.get(u).vin);
                }
                recyclerView.setVisibility(View.VISIBLE);
                parentView.findViewById(R.id.error_service).setVisibility(View.GONE);
                mAdapter = new AdapterListUnits(parentView.getContext(), units, R.layout.item_service_units);
                mAdapter.setOnItemClickListener(new AdapterListUnits.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, Units obj, int position) {
                        showBottomSheetDialog(obj);
                    }
                });
                recyclerView.setAdapter(mAdapter);
            } else {
                // No restored list: start with an empty one and load from the server, which
                // replaces it when the fetch finishes.
                units = new ArrayList<>();
                new AsyncFetchUnits("").execute();
            }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the camera request made by the QR button is handled here.
        if (requestCode == 1337) {

            // permissions and grantResults are parallel arrays, matched by index.
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int result = grantResults[i];

                // Only the CAMERA entry matters. A denial does nothing, and a later tap on the QR
                // button asks again.
                if (permission.equals(Manifest.permission.CAMERA)) {
                    if (result == PackageManager.PERMISSION_GRANTED) {
                        Intent intent = new Intent(getActivity(), QrCodeScanner.class);
                        startActivityForResult(intent, 111);
                    }
                }
            }
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only scanner results that carry an intent are handled; resultCode isn't checked.
        if (requestCode == 111 && data != null) {
            // The scanned text is split on whitespace, and each token is trimmed and uppercased.
            // Every token containing "VIN:" opens its own confirmation, so a code with two such
            // tokens shows two dialogs.
            Scanner s = new Scanner(data.getStringExtra("qr_code"));
            while (s.hasNext()) {
                String qrcode = s.next().trim().toUpperCase();
                if(qrcode.contains("VIN:")){
                    AlertDialog.Builder builder = new AlertDialog.Builder(parentView.getContext());
                    builder.setMessage("Add this VIN?");
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Removing the marker gives the bare VIN: token "vin:ab12" becomes
                            // "VIN:AB12" and then "AB12". Text before the marker stays, so
                            // "X-VIN:AB12" gives "X-AB12".
                            if(vins.contains(qrcode.replaceAll("VIN:","").trim())){
                                final DlgMessage dlg = new DlgMessage(getActivity(),"FAILED","The VIN your entered is already in the List.",false,R.drawable.ic_error_outline);
                                dlg.setCustomListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) { dlg.getDialog().dismiss();}
                                });
                                dlg.showCustomDialog();
                            }else{
                                new AsyncAddUnit(qrcode.replaceAll("VIN:","").trim()).execute();
                            }
                        }
                    });
                    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {}});
                    builder.create().show();
                }
            }
            // Each dialog above already holds its own token string, so closing the scanner here
            // doesn't affect them.
            s.close();
        }
    }

    /**
     * Opens a fresh action sheet for one unit; each call inflates a new view and binds all four
     * actions to this unit.
     */
    private void showBottomSheetDialog(final Units unit) {
        // An expanded inline sheet is collapsed before the modal dialog opens.
        if(mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
        final View view = getLayoutInflater().inflate(R.layout.bottom_sheet_service, null);

        // Service action: an unverified user gets the SMS offer, while a verified one opens
        // FormService with the unit and module type "SERVICE". The sheet is dismissed in both
        // cases.
        view.findViewById(R.id.lyt_service).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!Odoo.current_user.mobile_verified) {
                    final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    alertDialog.setMessage("Please Verify Your Mobile Phone to Use the Service and earn reward points. Verify Now?");
                    alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Same SMS verification task as the add button.
                            new AsyncTask(){
                                String mobile_num = Odoo.current_user.mobile;
                                String ver_code = "";

                                @Override
                                protected void onPostExecute(Object o) {
                                    if(o.equals(true)){
                                        Intent intent = new Intent(getActivity(), FormVerifyPhone.class);
                                        intent.putExtra("code",ver_code);
                                        startActivity(intent);
                                    }
                                }

                                @Override
                                protected Object doInBackground(Object[] objects) {
                                    //SENDING TEXT VERIFICATION
                                    OneWaySms sms = new OneWaySms("YOUR_API_USERNAME","YOUR_API_PASSWORD");
                                    SecureRandom r = new SecureRandom();
                                    ver_code = String.format("%04d", r.nextInt(10000));
                                    if(sms.sendMessage(
                                            "Example Motors Verification Code: "+ver_code,
                                            "ExampleMotors",mobile_num)){
                                        return true;
                                    }else{
                                        return false;
                                    }
                                }
                            }.execute();
                        }});
                    alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }});
                    alertDialog.create().show();
                }else{
                    Intent intent = new Intent(getActivity(),FormService.class);
                    intent.putExtra("unit",unit);
                    intent.putExtra("module_type","SERVICE");
                    startActivity(intent);
                }
                // The field is still set at this point; the dismiss listener clears it only as a
                // result of this dismissal.
                mBottomSheetDialog.dismiss();
            }
        });

        // Parts action: same gate and form as the service action, with module type "PARTS".
        view.findViewById(R.id.lyt_parts).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!Odoo.current_user.mobile_verified) {
                    final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    alertDialog.setMessage("Please Verify Your Mobile Phone to Use the Service and earn reward points. Verify Now?");
                    alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Same SMS verification task as the add button.
                            new AsyncTask(){
                                String mobile_num = Odoo.current_user.mobile;
                                String ver_code = "";

                                @Override
                                protected void onPostExecute(Object o) {
                                    if(o.equals(true)){
                                        Intent intent = new Intent(getActivity(), FormVerifyPhone.class);
                                        intent.putExtra("code",ver_code);
                                        startActivity(intent);
                                    }
                                }

                                @Override
                                protected Object doInBackground(Object[] objects) {
                                    //SENDING TEXT VERIFICATION
                                    OneWaySms sms = new OneWaySms("YOUR_API_USERNAME","YOUR_API_PASSWORD");
                                    SecureRandom r = new SecureRandom();
                                    ver_code = String.format("%04d", r.nextInt(10000));
                                    if(sms.sendMessage(
                                            "Example Motors Verification Code: "+ver_code,
                                            "ExampleMotors",mobile_num)){
                                        return true;
                                    }else{
                                        return false;
                                    }
                                }
                            }.execute();
                        }});
                    alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }});
                    alertDialog.create().show();
                }else {
                    Intent intent = new Intent(getActivity(), FormService.class);
                    intent.putExtra("unit", unit);
                    intent.putExtra("module_type", "PARTS");
                    startActivity(intent);
                }
                mBottomSheetDialog.dismiss();
            }
        });

        // Roadside action: a verified user gets the dialer with a fixed number. ACTION_DIAL only
        // fills in the number and needs no call permission.
        view.findViewById(R.id.lyt_roadside).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!Odoo.current_user.mobile_verified) {
                    final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    alertDialog.setMessage("Please Verify Your Mobile Phone to Use the Service and earn reward points. Verify Now?");
                    alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Same SMS verification task as the add button.
                            new AsyncTask(){
                                String mobile_num = Odoo.current_user.mobile;
                                String ver_code = "";

                                @Override
                                protected void onPostExecute(Object o) {
                                    if(o.equals(true)){
                                        Intent intent = new Intent(getActivity(), FormVerifyPhone.class);
                                        intent.putExtra("code",ver_code);
                                        startActivity(intent);
                                    }
                                }

                                @Override
                                protected Object doInBackground(Object[] objects) {
                                    //SENDING TEXT VERIFICATION
                                    OneWaySms sms = new OneWaySms("YOUR_API_USERNAME","YOUR_API_PASSWORD");
                                    SecureRandom r = new SecureRandom();
                                    ver_code = String.format("%04d", r.nextInt(10000));
                                    if(sms.sendMessage(
                                            "Example Motors Verification Code: "+ver_code,
                                            "ExampleMotors",mobile_num)){
                                        return true;
                                    }else{
                                        return false;
                                    }
                                }
                            }.execute();
                        }});
                    alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }});
                    alertDialog.create().show();
                }else {
                    Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+15550100000"));
                    startActivity(callIntent);

                }
                mBottomSheetDialog.dismiss();
            }
        });

        // Remove action needs no verification; it asks for confirmation, then deletes the unit by
        // its server id.
        view.findViewById(R.id.lyt_remove).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                builder.setMessage("Remove This Unit From Your List?");
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) { new AsyncRemoveUnit(unit.id).execute(); }
                });
                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {}});
                builder.create().show();
                // The sheet closes as soon as the confirmation appears, so the user answers with
                // the sheet already gone.
                mBottomSheetDialog.dismiss();
            }
        });
        // The listeners bound above read mBottomSheetDialog only when clicked, by which time this
        // assignment has run.
        mBottomSheetDialog = new BottomSheetDialog(getActivity());
        mBottomSheetDialog.setContentView(view);
        // The translucent status flag is applied only on API 21 and up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBottomSheetDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        mBottomSheetDialog.show();
        // Attached after show; dismissal by any action or by the user clears the field.
        mBottomSheetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mBottomSheetDialog = null;
            }
        });
    }

    /**
     * Looks up the VIN among server lot records and, for each match, inserts a unit record for the
     * current user, taking model and sub-model from the lot's product name. The result is true
     * when at least one insert returned a value above zero. No match, a server that isn't ready,
     * or a failed insert all give false.
     */
    private class AsyncAddUnit extends AsyncTask<Object, Object, Object> {

        String vin = "";
        public AsyncAddUnit(String _vin){
            vin = _vin;
        }

        /**
         * Shows the loading panel in place of the list while the lookup runs.
         */
        @Override
        protected void onPreExecute() {
            parentView.findViewById(R.id.recyclerView).setVisibility(View.GONE);
            parentView.findViewById(R.id.error_service).setVisibility(View.VISIBLE);
            ((TextView) parentView.findViewById(R.id.error_service_message1)).setText("Updating Units");
            ((TextView) parentView.findViewById(R.id.error_service_message2)).setText("Please Wait...");
            parentView.findViewById(R.id.error_service_progress).setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Object result) {
            // False covers every failure, so an unknown VIN, an unready server and a failed insert
            // all show the same invalid-VIN message.
            if(result.equals(false)){
                final DlgMessage dlg = new DlgMessage(getActivity(),"FAILED","The VIN you entered is invalid",false,R.drawable.ic_error_outline);
                dlg.setCustomListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) { dlg.getDialog().dismiss();}
                });
                dlg.showCustomDialog();
            }
            // The list is restored and reloaded in every case; the fetch then sets the final
            // visibility.
            parentView.findViewById(R.id.recyclerView).setVisibility(View.VISIBLE);
            parentView.findViewById(R.id.error_service).setVisibility(View.GONE);
            new AsyncFetchUnits("").execute();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            Odoo odoo = new Odoo(Odoo.url);
            boolean success = false;
            // Odoo.ready is shared state set elsewhere; when it is false nothing is sent and the
            // task reports failure.
            if(Odoo.ready){
                ArrayList<Object> domain = new ArrayList<>();
                ArrayList<Serializable> _domain = new ArrayList<>();
                _domain.add("vin");_domain.add("=");_domain.add(vin);
                // Arrays.asList of an ArrayList gives a one-element list, so domain is [[[vin, =,
                // X]]], the same nesting AsyncFetchUnits builds.
                domain.add(Arrays.asList(_domain));
                // Fields read from each lot; product_id comes back as a pair whose second element
                // is the product's display name.
                ArrayList<Serializable> params = new ArrayList<>();
                            params.add("id");
                            params.add("vin");
                            params.add("color");
                            params.add("product_id");
                            params.add("name");
                Object[] objlist = odoo.fetch(
                        "stock.production.lot", // name of model
                        "search_read",
                        domain,
                        params,
                        0,0);
                // Each matching lot gets its own insert, so several lots with the same VIN add
                // several units.
                if(objlist != null && objlist.length > 0){
                    for(Object o : objlist){
                        try{
                            // Gson turns the returned object into JSON text so org.json can read
                            // its fields by name.
                            Gson gson = new Gson();
                            JSONObject jobject = new JSONObject(gson.toJson(o));
                            // getJSONArray throws when product_id isn't an array, and the catch
                            // below then skips this lot.
                            JSONArray jproduct_id = jobject.getJSONArray("product_id");

                            HashMap<String,Object> map = new HashMap<>();
                            // The new record links the lot and the current user by id, and copies
                            // the user's email and the lot's color and VIN.
                            map.put("color", jobject.get("color").toString());
                            map.put("email",Odoo.current_user.email);
                            map.put("lot_id",jobject.get("id"));
                            map.put("user_id", Odoo.current_user.id);
                            map.put("vin",jobject.get("vin"));
                            if(jproduct_id != null && jproduct_id.length() > 0){
                                // The first listed prefix found in the product name becomes the
                                // model; a name with none of them leaves the model unset.
                                if(jproduct_id.getString(1).contains("TIGGO 2")){
                                    map.put("model", "TIGGO 2");
                                }else if(jproduct_id.getString(1).contains("TIGGO 5X")){
                                    map.put("model", "TIGGO 5X");
                                }else if(jproduct_id.getString(1).contains("TIGGO 7")){
                                    map.put("model", "TIGGO 7");
                                }else if(jproduct_id.getString(1).contains("TIGGO 8")){
                                    map.put("model", "TIGGO 8");
                                }
                                // sub_model is the product name with every listed prefix removed
                                // and the rest trimmed. A prefix followed by " LUX" gives "LUX",
                                // and a name without a prefix is kept whole.
                                map.put("sub_model", jproduct_id.getString(1)
                                        .replaceAll("TIGGO 2","")
                                        .replaceAll("TIGGO 5X","")
                                        .replaceAll("TIGGO 7","")
                                        .replaceAll("TIGGO 8","")
                                        .trim());
                            }else{
                                // Empty product pair: the lot's own name fills both fields.
                                map.put("model", jobject.get("name"));
                                map.put("sub_model", jobject.get("name"));
                            }
                            ArrayList<HashMap<String,Object>> records = new ArrayList<>();
                            records.add(map);
                            // Each record is inserted alone. One positive result marks the whole
                            // task a success, and later failures don't undo it.
                            if(odoo.insert("cheryapp.units",records) > 0) success = true;
                        }catch (Exception e){
                            // A parse or insert error skips only this lot.
                            e.printStackTrace();
                        }
                    }
                }
            }
            return success;
        }
    }

    /**
     * Deletes one unit record by its server id. onPostExecute reloads the list whatever the delete
     * returned.
     */
    private class AsyncRemoveUnit extends AsyncTask<Object, Object, Object> {

        int idtodelete;
        public AsyncRemoveUnit(int _id){
            idtodelete = _id;
        }

        @Override
        protected void onPreExecute() {
            parentView.findViewById(R.id.recyclerView).setVisibility(View.GONE);
            parentView.findViewById(R.id.error_service).setVisibility(View.VISIBLE);
            ((TextView) parentView.findViewById(R.id.error_service_message1)).setText("Updating Units");
            ((TextView) parentView.findViewById(R.id.error_service_message2)).setText("Please Wait...");
            parentView.findViewById(R.id.error_service_progress).setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Object result) {
            parentView.findViewById(R.id.recyclerView).setVisibility(View.VISIBLE);
            parentView.findViewById(R.id.error_service).setVisibility(View.GONE);
            new AsyncFetchUnits("").execute();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            Odoo odoo = new Odoo(Odoo.url);
            boolean success = false;
            if(Odoo.ready){
                ArrayList<Object> record = new ArrayList<>();
                // The single id is wrapped in a list inside the record list, giving [[id]].
                record.add(Arrays.asList(idtodelete));
                success = odoo.delete("cheryapp.units",record);
            }
            return success;
        }
    }

    /**
     * Loads the current user's units, optionally narrowed by a VIN fragment. On completion it
     * replaces units, rebuilds vins, sorts by VIN and attaches a new adapter, or shows the empty
     * or error panel.
     */
    private class AsyncFetchUnits extends AsyncTask<Object, Object, Object> {

        String filter = "";
        /**
         * Filled only in doInBackground and read in onPostExecute; AsyncTask runs the two in
         * order.
         */
        ArrayList<Units> fetched;

        public AsyncFetchUnits(String filterVIN){
            filter = filterVIN;
        }

        @Override
        protected void onPreExecute() {
            parentView.findViewById(R.id.recyclerView).setVisibility(View.GONE);
            parentView.findViewById(R.id.error_service).setVisibility(View.VISIBLE);
            ((TextView) parentView.findViewById(R.id.error_service_message1)).setText("Updating Units");
            ((TextView) parentView.findViewById(R.id.error_service_message2)).setText("Please Wait...");
            parentView.findViewById(R.id.error_service_progress).setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Object result) {
            // units takes the fetched list before the result is checked; on failure that list is
            // empty, so saved state then keeps nothing.
            units = fetched;
            // True means the server was ready and queried, even if every record failed to parse;
            // that case ends in the no-units panel.
            if(result.equals(true)){
                    if(units.size() > 0) {
                        vins = new ArrayList<>();
                        for (int u = 0; u < units.size(); u++) {
                            vins.add(units.get(u).vin);
                        }
                        parentView.findViewById(R.id.recyclerView).setVisibility(View.VISIBLE);
                        parentView.findViewById(R.id.error_service).setVisibility(View.GONE);
                        // Sorted by VIN in ascending, case-sensitive String order. A null VIN
                        // makes compareTo throw, and the catch treats that pair as equal.
                        Collections.sort(units, new Comparator<Units>() {
                            @Override
                            public int compare(Units u1, Units u2) {
                                try{
                                    return u1.vin.compareTo(u2.vin);
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                                return 0;
                            }
                        });
                        // A new adapter is built for each fetch over the same units list, and its
                        // click listener is set after it is attached.
                        mAdapter = new AdapterListUnits(parentView.getContext(), units, R.layout.item_service_units);
                        recyclerView.setAdapter(mAdapter);
                        mAdapter.setOnItemClickListener(new AdapterListUnits.OnItemClickListener() {
                            @Override
                            public void onItemClick(View view, Units obj, int position) {
                                showBottomSheetDialog(obj);
                            }
                        });
                    } else {
                        // Empty result: the progress bar is hidden and the panel asks the user to
                        // add a VIN.
                        parentView.findViewById(R.id.recyclerView).setVisibility(View.GONE);
                        parentView.findViewById(R.id.error_service).setVisibility(View.VISIBLE);
                        ((TextView) parentView.findViewById(R.id.error_service_message1)).setText("No Units Found");
                        ((TextView) parentView.findViewById(R.id.error_service_message2)).setText("Please Add Your Unit's VIN Manually or by Scanning the QR CODE");
                        ((ProgressBar) parentView.findViewById(R.id.error_service_progress)).setVisibility(View.GONE);

                }
            } else {
                parentView.findViewById(R.id.recyclerView).setVisibility(View.GONE);
                parentView.findViewById(R.id.error_service).setVisibility(View.VISIBLE);
                ((TextView) parentView.findViewById(R.id.error_service_message1)).setText("Unable to Load Units");
                ((ProgressBar) parentView.findViewById(R.id.error_service_progress)).setVisibility(View.GONE);
                ((TextView) parentView.findViewById(R.id.error_service_message2)).setText("Please Try Again Later");
                // On failure an empty adapter replaces the old one, so units shown earlier are no
                // longer bound to the list.
                mAdapter = new AdapterListUnits(parentView.getContext(), new ArrayList<Units>(), R.layout.item_service_units);
                recyclerView.setAdapter(mAdapter);
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            Odoo odoo = new Odoo(Odoo.url);
            boolean success = false;
            // A new list for each run, created before the ready check, so onPostExecute always
            // gets a non-null list.
            fetched = new ArrayList<>();
            if(Odoo.ready){
                ArrayList<Object> domain = new ArrayList<>();
                // Non-empty filter: user_id equal to the current user and vin ilike the filter,
                // combined with AND. ilike matches a case-insensitive substring, so "ab1" finds
                // "XAB123".
                if(filter.trim().length() > 0){
                    domain.add(
                            Arrays.asList(
                                    Arrays.asList("user_id","=",Odoo.current_user.id),
                                    Arrays.asList("vin","ilike",filter)));
                }else{
                    // Empty filter: every unit of the current user.
                    domain.add(
                            Arrays.asList(
                                    Arrays.asList("user_id","=",Odoo.current_user.id)));
                }
                ArrayList<Serializable> params = new ArrayList<>();
                        params.add("id");
                        params.add("email");
                        params.add("vin");
                        params.add("model");
                        params.add("sub_model");
                        params.add("color");
                        params.add("lot_id");
                        params.add("year_model");
                Object[] objlist = odoo.fetch(
                        "cheryapp.units", // name of model
                        "search_read",
                        domain,
                        params,
                        0,0);

                for(Object o : objlist){
                    try{
                        Gson gson = new Gson();
                        JSONObject jobject = new JSONObject(gson.toJson(o));
                        // lot_id is read as a pair, and its first element is the lot id; a record
                        // without a lot throws here and is skipped.
                        JSONArray jlot = jobject.getJSONArray("lot_id");

                        Units unit = new Units();
                        unit.email = jobject.getString("email");
                        unit.vin = jobject.getString("vin");
                        // The year is shown in brackets only when year_model is above zero: model
                        // "M" with year 7 gives "M (7)", and year 0 gives "M " with a trailing
                        // space.
                        unit.model = jobject.getString("model")+" "+(jobject.getInt("year_model") > 0 ? "("+jobject.getString("year_model")+")" : "");
                        unit.sub_model = jobject.getString("sub_model");
                        unit.color = jobject.getString("color");
                        unit.id = jobject.getInt("id");
                        unit.year_model = jobject.getInt("year_model");
                        unit.lot_id = jlot.getInt(0);
                        fetched.add(unit);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                // Success here only means the query ran; parse failures above don't change it.
                success = true;
            }
            return success;
        }
    }
}
