/*
 * Main signed-in screen: a navigation drawer whose rows swap fragments into one container or start
 * other activities, plus a background lookup of the signed-in user's record. onCreate binds the
 * drawer views and calls initToolbar, initComponent and initNavigationMenu in that order, then
 * shows the home fragment. AsyncGetUser runs alongside and fills the static Odoo.current_user,
 * which the drawer handlers later read to decide whether a row needs mobile verification first.
 * For an unverified user, a four-digit code is texted and FormVerifyPhone is opened with it. The
 * back key and the logout button both confirm, sign out and return to LoginCard.
 */
package com.beldafen.mobile.activity.c_main;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.beldafen.mobile.R;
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
import com.beldafen.mobile.helper.Odoo;
import com.beldafen.mobile.helper.OneWaySms;
import com.beldafen.mobile.model.User;
import com.beldafen.mobile.utils.Tools;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.gson.Gson;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class MainForm extends AppCompatActivity {

    private DrawerLayout drawer;
    private ActionBar actionBar;
    private Toolbar toolbar;

    private FirebaseFirestore db;
    private FirebaseAuth mAuth;

    /**
     * Separate from the shared Odoo.current_user, which is the object that the lookup and every
     * verification check actually use.
     */
    private User current_user;

    private BottomNavigationView navigation;

    /**
     * Set once in onCreate before load_fragment or any drawer handler can run; every fragment swap
     * in this class goes through it.
     */
    FragmentManager fragmentManager;

    /**
     * Drawer labels: resetDrawerNav greys them all, then a handler bolds one to mark the current
     * screen. mdraw_username shows the first name once the user lookup succeeds.
     */
    private TextView mdraw_username, txtHome, txtModels, txtChery,
            txtService, txtProfile, txtRewards, txtRefer, txtMessages;

    /**
     * Clickable drawer rows. Home, models, chery, service, messages, rewards and profile swap
     * fragments. Refer, testdrive and reserve start activities instead. Rewards, refer, testdrive
     * and reserve first require Odoo.current_user.mobile_verified.
     */
    private LinearLayout mdraw_home, mdraw_models, mdraw_chery, mdraw_service,
            mdraw_profile, mdraw_rewards, mdraw_refer, mdraw_messages, mdraw_testdrive, mdraw_reserve;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before every findViewById below, or those lookups find no views.
        setContentView(R.layout.activity_main_drawer);

        //initiate
        current_user = new User();

        db = FirebaseFirestore.getInstance();
        mAuth = FirebaseAuth.getInstance();
        // The task starts before mdraw_username is bound. That is fine, because its results reach
        // the view only through UI-thread callbacks, which cannot run until onCreate returns.
        new AsyncGetUser().execute();

        // Must be assigned before load_fragment below and before any drawer click, since both use
        // it without a null check.
        fragmentManager = getSupportFragmentManager();

        //navigation
        mdraw_username = findViewById(R.id.mdraw_username);
        txtHome = findViewById(R.id.mdraw_txt_home);
        txtModels = findViewById(R.id.mdraw_txt_models);
        txtChery = findViewById(R.id.mdraw_txt_chery);
        txtService = findViewById(R.id.mdraw_txt_service);
        txtProfile = findViewById(R.id.mdraw_txt_profile);
        txtRewards = findViewById(R.id.mdraw_txt_rewards);
        txtRefer = findViewById(R.id.mdraw_txt_refer);
        txtMessages = findViewById(R.id.mdraw_txt_messages);

        mdraw_home = findViewById(R.id.mdraw_home);
        mdraw_models = findViewById(R.id.mdraw_models);
        mdraw_chery = findViewById(R.id.mdraw_chery);
        mdraw_service = findViewById(R.id.mdraw_service);
        mdraw_profile = findViewById(R.id.mdraw_profile);
        mdraw_rewards = findViewById(R.id.mdraw_rewards);
        mdraw_refer = findViewById(R.id.mdraw_refer);
        mdraw_messages = findViewById(R.id.mdraw_messages);
        mdraw_testdrive = findViewById(R.id.mdraw_test_drive);
        mdraw_reserve = findViewById(R.id.mdraw_reservation);

        // Order matters: initNavigationMenu hands the toolbar field to ActionBarDrawerToggle, and
        // its handlers call actionBar.setTitle, so initToolbar must run first.
        initToolbar();
        initComponent();
        initNavigationMenu();

        // Shows the home fragment and highlights txtHome on start; load_fragment neither closes
        // the drawer nor changes the title set in initToolbar.
        load_fragment("HOME");
    }

    /**
     * Installs the toolbar as the support action bar and keeps the actionBar reference that every
     * drawer handler uses to set the screen title.
     */
    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.main_toolbar);

        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        // Enables the navigation icon slot, which the drawer toggle in initNavigationMenu then
        // drives.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle("Home");

        Tools.setSystemBarColor(this, R.color.red_800);
    }

    /**
     * Looks up the signed-in user by email on a worker thread and copies the record into the
     * static Odoo.current_user. It returns a Boolean that onPostExecute uses to either end the app
     * or show the name and, if needed, offer phone verification.
     */
    private class AsyncGetUser extends AsyncTask<Object, Object, Object> {

        @Override
        protected void onPostExecute(Object s) {
            // doInBackground returns false when Odoo.ready is false, no record matches, or a
            // record fails to parse; every such case signs the user out and shuts the app after
            // OK.
            if (s.equals(false)) {
                mAuth.signOut();
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(MainForm.this);
                builder.setMessage("Unable to connect to NorthwindMotors. Please Check your connection and try again.");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int arg) {
                        // finishAffinity closes this activity and those below it in the task;
                        // System.exit then ends the process.
                        finishAffinity();
                        System.exit(0);
                    }
                });
                android.app.AlertDialog alert = builder.create();
                alert.show();
            } else {
                mdraw_username.setText(Odoo.current_user.first_name);

                // An unverified user is prompted on every creation of this activity, not only when
                // tapping a gated row.
                if (!Odoo.current_user.mobile_verified) {
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(MainForm.this);
                    builder.setMessage("Please Verify Your Mobile Phone to Use the Service and earn reward points. Verify Now?");
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface di, int arg) {
                            // Sends the SMS off the UI thread; onPostExecute then runs back on the
                            // UI thread with the send result.
                            new AsyncTask() {
                                // mobile_num is captured when the task is built on the UI thread,
                                // so it is the ccp-prefixed number from the lookup. ver_code is
                                // written in doInBackground and read in onPostExecute; AsyncTask
                                // orders those callbacks, so the value written is the one seen.
                                String mobile_num = Odoo.current_user.mobile, ver_code = "";

                                @Override
                                protected void onPostExecute(Object s) {
                                    // Only a successful send opens FormVerifyPhone, with the
                                    // generated code in the "code" extra; on failure nothing is
                                    // shown and the user stays here.
                                    if (s.equals(true)) {
                                        Intent g = new Intent(MainForm.this, FormVerifyPhone.class);
                                        g.putExtra("code", ver_code);
                                        startActivity(g);
                                    }
                                }

                                @Override
                                protected Object doInBackground(Object[] objects) {

                                    OneWaySms oneWaySms = new OneWaySms("YOUR_SMS_API_USERNAME", "YOUR_SMS_API_PASSWORD");
                                    // nextInt(10000) yields 0 to 9999 and %04d zero-pads it, so 42
                                    // becomes "0042" and the code is always exactly four digits.
                                    ver_code = String.format("%04d", new SecureRandom().nextInt(10000));

                                    if (oneWaySms.sendMessage("Northwind Motors Verification Code: " + ver_code, "NorthwindMotors",
                                            mobile_num)) {
                                        return true;
                                    } else {
                                        return false;
                                    }
                                }
                            }.execute();
                        }
                    });
                    // "No" only dismisses the dialog, so the user stays unverified and the gated
                    // rows keep prompting.
                    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface di, int arg) {

                        }
                    });
                    android.app.AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // Odoo.ready is read right after building the client; when it is false the lookup is
            // skipped and the task reports failure.
            Odoo odoo = new Odoo(Odoo.url);

            if (Odoo.ready) {
                // The domain is a list of [field, operator, value] triples; this single condition
                // matches the record whose email equals the trimmed address of the current
                // Firebase user, so a signed-in user is a precondition.
                List<List<List<String>>> dom = new ArrayList<List<List<String>>>();
                dom.add(Arrays.asList(Arrays.asList("email", "=", mAuth.getCurrentUser().getEmail().trim())));

                // Restricts which columns the query returns; not all of them are read below.
                List<String> field = new ArrayList<String>();
                field.add("id");
                field.add("first_name");
                field.add("last_name");
                field.add("email");
                field.add("ccp");
                field.add("mobile");
                field.add("age");
                field.add("gender");
                field.add("address");
                field.add("country");
                field.add("mobile_verified");
                field.add("last_logged");

                Object[] records = odoo.fetch("cheryapp.users", "search_read", dom, field, 0, 0);

                // every matching record is applied in turn; any parse failure counts as a failed lookup
                boolean found = false;
                // Zero records leave found false, so an email with no match is treated as a failed
                // lookup. With several matches, each overwrites Odoo.current_user and the last
                // one's values remain.
                for (Object record : records) {
                    try {
                        // Each record is serialized back to JSON text with Gson and parsed by
                        // org.json so fields can be read by key; a missing key or a value of the
                        // wrong type throws and lands in the catch.
                        Gson gson = new Gson();
                        String result = gson.toJson(record);
                        JSONObject json = new JSONObject(result);

                        Odoo.current_user.id = json.getInt("id");
                        Odoo.current_user.first_name = json.getString("first_name");
                        Odoo.current_user.last_name = json.getString("last_name");
                        Odoo.current_user.ccp = json.getString("ccp");
                        Odoo.current_user.email = json.getString("email");
                        // The stored mobile is the ccp prefix followed by the local number, so ccp
                        // "12" and mobile "345" give "12345"; this is the number the verification
                        // SMS goes to.
                        Odoo.current_user.mobile = json.getString("ccp") + json.getString("mobile");
                        // getBoolean throws unless the value is a boolean or the string "true" or
                        // "false", which fails the whole lookup.
                        Odoo.current_user.mobile_verified = json.getBoolean("mobile_verified");

                        // A record without last_logged throws here, so it also counts as a failed
                        // lookup.
                        String last_logged = json.getString("last_logged");
                        last_logged.equals("false");

                        // Views may only be touched on the UI thread, so the name update is posted
                        // there while the loop continues on the worker thread.
                        MainForm.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mdraw_username.setText(Odoo.current_user.first_name);
                            }
                        });

                        found = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Returns on the first failing record even if earlier ones succeeded,
                        // leaving Odoo.current_user holding whatever fields were already copied.
                        return false;
                    }
                }
                return found;
            } else {
                return false;
            }
        }
    }

    /**
     * Connects the drawer to the toolbar icon and gives every drawer row its click handler, then
     * opens the drawer so the menu is the first thing shown.
     */
    private void initNavigationMenu() {
        NavigationView nav_view = (NavigationView) findViewById(R.id.nav_view);
        // This local drawer is the one every handler below captures and closes.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        // The toggle links the toolbar's navigation icon to the drawer; the onDrawerOpened
        // override only delegates to the default behaviour.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        // Registering the toggle as the drawer listener lets it follow open and close events;
        // syncState then matches the icon to the drawer's current state.
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        // Fragment swap pattern shared by the rows below: grey all labels, reuse the tagged
        // fragment if the manager still holds it or create one, bold this row's label, close the
        // drawer and set the title.
        mdraw_home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetDrawerNav();

                Fragment frg = fragmentManager.findFragmentByTag("M_HOME");
                // A reused fragment is swapped in without addToBackStack, so only the first visit
                // for each tag adds a back stack entry.
                if(frg != null){
                    fragmentManager.beginTransaction().replace(R.id.main_sv_container, frg).commit();
                }else{
                    fragmentManager.beginTransaction().replace(R.id.main_sv_container, new FragHome(), "M_HOME").addToBackStack("M_HOME").commit();
                }

                txtHome.setTypeface(null, Typeface.BOLD);
                txtHome.setTextColor(Color.parseColor("#EF5350"));

                drawer.closeDrawer(GravityCompat.START);
                actionBar.setTitle("HOME");
            }
        });

        // Same swap pattern as home, with tag M_MODELS and a FragModels instance.
        mdraw_models.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetDrawerNav();

                Fragment frg = fragmentManager.findFragmentByTag("M_MODELS");
                if(frg != null){
                    fragmentManager.beginTransaction().replace(R.id.main_sv_container, frg).commit();
                }else{
                    fragmentManager.beginTransaction().replace(R.id.main_sv_container, new FragModels(), "M_MODELS").addToBackStack("M_MODELS").commit();
                }

                txtModels.setTypeface(null, Typeface.BOLD);
                txtModels.setTextColor(Color.parseColor("#EF5350"));

                drawer.closeDrawer(GravityCompat.START);
                actionBar.setTitle("MODELS");
            }
        });

        // The chery row shows FragDealers under tag M_DEALERS and titles the screen DEALERSHIPS.
        mdraw_chery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetDrawerNav();

                Fragment frg = fragmentManager.findFragmentByTag("M_DEALERS");
                if(frg != null){
                    fragmentManager.beginTransaction().replace(R.id.main_sv_container, frg).commit();
                }else{
                    fragmentManager.beginTransaction().replace(R.id.main_sv_container, new FragDealers(), "M_DEALERS").addToBackStack("M_DEALERS").commit();
                }

                txtChery.setTypeface(null, Typeface.BOLD);
                txtChery.setTextColor(Color.parseColor("#EF5350"));

                drawer.closeDrawer(GravityCompat.START);
                actionBar.setTitle("DEALERSHIPS");
            }
        });

        // Same swap pattern, with tag M_SERVICE and a FragService instance.
        mdraw_service.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetDrawerNav();

                Fragment frg = fragmentManager.findFragmentByTag("M_SERVICE");
                if(frg != null){
                    fragmentManager.beginTransaction().replace(R.id.main_sv_container, frg).commit();
                }else{
                    fragmentManager.beginTransaction().replace(R.id.main_sv_container, new FragService(), "M_SERVICE").addToBackStack("M_SERVICE").commit();
                }

                txtService.setTypeface(null, Typeface.BOLD);
                txtService.setTextColor(Color.parseColor("#EF5350"));

                drawer.closeDrawer(GravityCompat.START);
                actionBar.setTitle("PARTS & SERVICE");
            }
        });


        // Same swap pattern, with tag M_MESSAGES and a FragMessages instance.
        mdraw_messages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetDrawerNav();

                Fragment frg = fragmentManager.findFragmentByTag("M_MESSAGES");
                if(frg != null){
                    fragmentManager.beginTransaction().replace(R.id.main_sv_container, frg).commit();
                }else{
                    fragmentManager.beginTransaction().replace(R.id.main_sv_container, new FragMessages(), "M_MESSAGES").addToBackStack("M_MESSAGES").commit();
                }

                txtMessages.setTypeface(null, Typeface.BOLD);
                txtMessages.setTextColor(Color.parseColor("#EF5350"));

                drawer.closeDrawer(GravityCompat.START);
                actionBar.setTitle("MESSAGES");
            }
        });

        // Gated row: an unverified user gets the same SMS verification offer as after the lookup;
        // a verified user gets the FormReferral activity. resetDrawerNav is not called, so label
        // highlighting is left as it was.
        mdraw_refer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the shared Odoo.current_user, so a tap before the lookup has finished sees
                // whatever that object held before.
                if (!Odoo.current_user.mobile_verified) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainForm.this);
                    builder.setMessage("Please Verify Your Mobile Phone to Use the Service and earn reward points. Verify Now?");
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface di, int arg) {
                            new AsyncTask() {
                                // As in AsyncGetUser, the number is captured on the UI thread and
                                // the code travels from doInBackground to onPostExecute through
                                // ver_code.
                                String mobile_num = Odoo.current_user.mobile, ver_code = "";

                                @Override
                                protected void onPostExecute(Object s) {
                                    if (s.equals(true)) {
                                        Intent g = new Intent(MainForm.this, FormVerifyPhone.class);
                                        g.putExtra("code", ver_code);
                                        startActivity(g);
                                    }
                                }

                                @Override
                                protected Object doInBackground(Object[] objects) {

                                    OneWaySms oneWaySms = new OneWaySms("YOUR_SMS_API_USERNAME", "YOUR_SMS_API_PASSWORD");
                                    // Same four-digit zero-padded code as the other verification
                                    // paths, for example 7 becomes "0007".
                                    ver_code = String.format("%04d", new SecureRandom().nextInt(10000));

                                    if (oneWaySms.sendMessage("Northwind Motors Verification Code: " + ver_code, "NorthwindMotors",
                                            mobile_num)) {
                                        return true;
                                    } else {
                                        return false;
                                    }
                                }
                            }.execute();
                        }
                    });
                    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface di, int arg) {

                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    // Verified path: the referral screen opens as its own activity on top of this
                    // one, and the drawer stays as it was.
                    Intent refer = new Intent(MainForm.this, FormReferral.class);
                    startActivity(refer);
                }
            }
        });

        // Gated fragment row: a verified user gets the usual swap to FragRewards under M_REWARDS.
        // An unverified user only sees the dialog, and the drawer stays open behind it.
        mdraw_rewards.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Odoo.current_user.mobile_verified) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainForm.this);
                    builder.setMessage("Please Verify Your Mobile Phone to Use the Service and earn reward points. Verify Now?");
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface di, int arg) {
                            new AsyncTask() {
                                String mobile_num = Odoo.current_user.mobile, ver_code = "";

                                @Override
                                protected void onPostExecute(Object s) {
                                    if (s.equals(true)) {
                                        Intent g = new Intent(MainForm.this, FormVerifyPhone.class);
                                        g.putExtra("code", ver_code);
                                        startActivity(g);
                                    }
                                }

                                @Override
                                protected Object doInBackground(Object[] objects) {

                                    OneWaySms oneWaySms = new OneWaySms("YOUR_SMS_API_USERNAME", "YOUR_SMS_API_PASSWORD");
                                    ver_code = String.format("%04d", new SecureRandom().nextInt(10000));

                                    if (oneWaySms.sendMessage("Northwind Motors Verification Code: " + ver_code, "NorthwindMotors",
                                            mobile_num)) {
                                        return true;
                                    } else {
                                        return false;
                                    }
                                }
                            }.execute();
                        }
                    });
                    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface di, int arg) {

                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    // Labels are reset only on this verified path, so declining verification keeps
                    // the previous highlight.
                    resetDrawerNav();

                    Fragment frg = fragmentManager.findFragmentByTag("M_REWARDS");
                    if(frg != null){
                        fragmentManager.beginTransaction().replace(R.id.main_sv_container, frg).commit();
                    }else{
                        fragmentManager.beginTransaction().replace(R.id.main_sv_container, new FragRewards(), "M_REWARDS").addToBackStack("M_REWARDS").commit();
                    }

                    txtRewards.setTypeface(null, Typeface.BOLD);
                    txtRewards.setTextColor(Color.parseColor("#EF5350"));

                    drawer.closeDrawer(GravityCompat.START);
                    actionBar.setTitle("REWARDS");
                }
            }
        });

        // Same swap pattern, except a new FragProfile receives the drawer's current name text. A
        // reused fragment keeps the name it was given first, so a tap before the lookup finished
        // passes the layout's initial text.
        mdraw_profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetDrawerNav();

                Fragment frg = fragmentManager.findFragmentByTag("M_PROFILE");
                if(frg != null){
                    fragmentManager.beginTransaction().replace(R.id.main_sv_container, frg).commit();
                }else{
                    // The name is read from mdraw_username, not from Odoo.current_user.
                    fragmentManager.beginTransaction().replace(R.id.main_sv_container,
                            new FragProfile(mdraw_username.getText().toString()), "M_PROFILE").addToBackStack("M_PROFILE").commit();
                }

                txtProfile.setTypeface(null, Typeface.BOLD);
                txtProfile.setTextColor(Color.parseColor("#EF5350"));

                drawer.closeDrawer(GravityCompat.START);
                actionBar.setTitle("PROFILE");
            }
        });

        // Gated activity row: an unverified user gets the verification offer; a verified user gets
        // FormTestDrive.
        mdraw_testdrive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Odoo.current_user.mobile_verified) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainForm.this);
                    builder.setMessage("Please Verify Your Mobile Phone to Use the Service and earn reward points. Verify Now?");
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface di, int arg) {
                            new AsyncTask() {
                                // Same verification task as the other gated rows: the captured
                                // number receives a fresh four-digit code, and only a successful
                                // send opens FormVerifyPhone.
                                String mobile_num = Odoo.current_user.mobile, ver_code = "";

                                @Override
                                protected void onPostExecute(Object s) {
                                    if (s.equals(true)) {
                                        Intent g = new Intent(MainForm.this, FormVerifyPhone.class);
                                        g.putExtra("code", ver_code);
                                        startActivity(g);
                                    }
                                }

                                @Override
                                protected Object doInBackground(Object[] objects) {

                                    OneWaySms oneWaySms = new OneWaySms("YOUR_SMS_API_USERNAME", "YOUR_SMS_API_PASSWORD");
                                    ver_code = String.format("%04d", new SecureRandom().nextInt(10000));

                                    if (oneWaySms.sendMessage("Northwind Motors Verification Code: " + ver_code, "NorthwindMotors",
                                            mobile_num)) {
                                        return true;
                                    } else {
                                        return false;
                                    }
                                }
                            }.execute();
                        }
                    });
                    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface di, int arg) {

                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    Intent g = new Intent(MainForm.this, FormTestDrive.class);
                    startActivity(g);
                }
            }
        });

        // Gated activity row: an unverified user gets the verification offer; a verified user gets
        // FormReservation.
        mdraw_reserve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Odoo.current_user.mobile_verified) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainForm.this);
                    builder.setMessage("Please Verify Your Mobile Phone to Use the Service and earn reward points. Verify Now?");
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface di, int arg) {
                            new AsyncTask() {
                                // Same verification task again; a failed send leaves the user on
                                // this screen with no message.
                                String mobile_num = Odoo.current_user.mobile, ver_code = "";

                                @Override
                                protected void onPostExecute(Object s) {
                                    if (s.equals(true)) {
                                        Intent g = new Intent(MainForm.this, FormVerifyPhone.class);
                                        g.putExtra("code", ver_code);
                                        startActivity(g);
                                    }
                                }

                                @Override
                                protected Object doInBackground(Object[] objects) {

                                    OneWaySms oneWaySms = new OneWaySms("YOUR_SMS_API_USERNAME", "YOUR_SMS_API_PASSWORD");
                                    ver_code = String.format("%04d", new SecureRandom().nextInt(10000));

                                    if (oneWaySms.sendMessage("Northwind Motors Verification Code: " + ver_code, "NorthwindMotors",
                                            mobile_num)) {
                                        return true;
                                    } else {
                                        return false;
                                    }
                                }
                            }.execute();
                        }
                    });
                    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface di, int arg) {

                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    Intent g = new Intent(MainForm.this, FormReservation.class);
                    startActivity(g);
                }
            }
        });

        // Runs on every onCreate, so the menu is open when the screen first appears.
        drawer.openDrawer(GravityCompat.START);
    }

    boolean isNavigationHide = false;

    /**
     * Returns every drawer label to normal weight and grey. Each fragment swap calls it before
     * bolding one label, so at most one label is highlighted after a swap.
     */
    private void resetDrawerNav(){
        txtHome.setTypeface(null, Typeface.NORMAL);
        txtModels.setTypeface(null, Typeface.NORMAL);
        txtChery.setTypeface(null, Typeface.NORMAL);
        txtService.setTypeface(null, Typeface.NORMAL);
        txtProfile.setTypeface(null, Typeface.NORMAL);
        txtRewards.setTypeface(null, Typeface.NORMAL);
        txtRefer.setTypeface(null, Typeface.NORMAL);
        txtMessages.setTypeface(null, Typeface.NORMAL);

        txtHome.setTextColor(Color.parseColor("#999999"));
        txtModels.setTextColor(Color.parseColor("#999999"));
        txtChery.setTextColor(Color.parseColor("#999999"));
        txtService.setTextColor(Color.parseColor("#999999"));
        txtProfile.setTextColor(Color.parseColor("#999999"));
        txtRewards.setTextColor(Color.parseColor("#999999"));
        txtRefer.setTextColor(Color.parseColor("#999999"));
        txtMessages.setTextColor(Color.parseColor("#999999"));
    }

    /**
     * Programmatic counterpart of the drawer handlers, keyed by a request string. It resets and
     * highlights labels and swaps fragments the same way, but neither closes the drawer nor sets
     * the title. An unrecognised request only greys all labels; onCreate passes "HOME".
     */
    private void load_fragment(String request) {
        resetDrawerNav();

        Fragment frg;
        switch (request){
            case "HOME" :
                frg = fragmentManager.findFragmentByTag("M_HOME");
                if(frg != null){
                    fragmentManager.beginTransaction().replace(R.id.main_sv_container, frg).commit();
                }else{
                    fragmentManager.beginTransaction().replace(R.id.main_sv_container, new FragHome(), "M_HOME").addToBackStack("M_HOME").commit();
                }

                txtHome.setTypeface(null, Typeface.BOLD);
                txtHome.setTextColor(Color.parseColor("#EF5350"));
                break;
            case "MODELS" :
                frg = fragmentManager.findFragmentByTag("M_MODELS");
                if(frg != null){
                    fragmentManager.beginTransaction().replace(R.id.main_sv_container, frg).commit();
                }else{
                    fragmentManager.beginTransaction().replace(R.id.main_sv_container, new FragModels(), "M_MODELS").addToBackStack("M_MODELS").commit();
                }

                txtModels.setTypeface(null, Typeface.BOLD);
                txtModels.setTextColor(Color.parseColor("#EF5350"));
                break;
            // The "CHERY" request maps to the dealers fragment under tag M_DEALERS, matching the
            // mdraw_chery row.
            case "CHERY" :
                frg = fragmentManager.findFragmentByTag("M_DEALERS");
                if(frg != null){
                    fragmentManager.beginTransaction().replace(R.id.main_sv_container, frg).commit();
                }else{
                    fragmentManager.beginTransaction().replace(R.id.main_sv_container, new FragDealers(), "M_DEALERS").addToBackStack("M_DEALERS").commit();
                }

                txtChery.setTypeface(null, Typeface.BOLD);
                txtChery.setTextColor(Color.parseColor("#EF5350"));
                break;
            case "SERVICE" :
                frg = fragmentManager.findFragmentByTag("M_SERVICE");
                if(frg != null){
                    fragmentManager.beginTransaction().replace(R.id.main_sv_container, frg).commit();
                }else{
                    fragmentManager.beginTransaction().replace(R.id.main_sv_container, new FragService(), "M_SERVICE").addToBackStack("M_SERVICE").commit();
                }

                txtService.setTypeface(null, Typeface.BOLD);
                txtService.setTextColor(Color.parseColor("#EF5350"));
                break;
            case "REWARDS" :
                frg = fragmentManager.findFragmentByTag("M_REWARDS");
                if(frg != null){
                    fragmentManager.beginTransaction().replace(R.id.main_sv_container, frg).commit();
                }else{
                    fragmentManager.beginTransaction().replace(R.id.main_sv_container, new FragRewards(), "M_REWARDS").addToBackStack("M_REWARDS").commit();
                }

                txtRewards.setTypeface(null, Typeface.BOLD);
                txtRewards.setTextColor(Color.parseColor("#EF5350"));
                break;
            // Same rule as the profile row: a new FragProfile takes the current text of
            // mdraw_username.
            case "PROFILE" :
                frg = fragmentManager.findFragmentByTag("M_PROFILE");
                if(frg != null){
                    fragmentManager.beginTransaction().replace(R.id.main_sv_container, frg).commit();
                }else{
                    fragmentManager.beginTransaction().replace(R.id.main_sv_container,
                            new FragProfile(mdraw_username.getText().toString()), "M_PROFILE").addToBackStack("M_PROFILE").commit();
                }

                txtProfile.setTypeface(null, Typeface.BOLD);
                txtProfile.setTextColor(Color.parseColor("#EF5350"));
                break;
            case "MESSAGES" :
                frg = fragmentManager.findFragmentByTag("M_MESSAGES");
                if(frg != null){
                    fragmentManager.beginTransaction().replace(R.id.main_sv_container, frg).commit();
                }else{
                    fragmentManager.beginTransaction().replace(R.id.main_sv_container, new FragMessages(), "M_MESSAGES").addToBackStack("M_MESSAGES").commit();
                }

                txtMessages.setTypeface(null, Typeface.BOLD);
                txtMessages.setTextColor(Color.parseColor("#EF5350"));
                break;
        }
    }

    /**
     * Wires the drawer's logout button to a sign-out confirmation with the same outcome as the
     * back key.
     */
    private void initComponent() {
        ImageButton logout = (ImageButton) findViewById(R.id.mdraw_btn_logout);
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainForm.this);

                builder.setMessage("Sign-Out?");
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int arg) {
                        // Firebase sign-out comes first, so no user is signed in by the time
                        // LoginCard starts.
                        mAuth.signOut();

                        Intent g = new Intent(MainForm.this, LoginCard.class);
                        // finish removes this screen from the task, so going back from LoginCard
                        // does not return here; startActivity still works from a finishing
                        // activity.
                        finish();
                        startActivity(g);
                    }
                });
                // A null listener just dismisses the dialog and keeps the user signed in.
                builder.setNegativeButton("No", null);

                builder.show();
            }
        });
    }

    /**
     * Replaces the default back behaviour and never calls super, so the fragment back stack
     * entries added by the drawer handlers are not popped by the back key; every back press asks
     * to sign out.
     */
    @Override
    public void onBackPressed() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage("Sign-Out?");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int arg) {
                mAuth.signOut();

                Intent g = new Intent(MainForm.this, LoginCard.class);
                // Same order as the logout button: sign out, finish this screen, then start
                // LoginCard.
                finish();
                startActivity(g);
            }
        });
        builder.setNegativeButton("No", null);

        builder.show();
    }

    /**
     * Acts only on request code 0 with RESULT_OK, reading the "SCAN_RESULT" string extra from the
     * returned intent; every other result is passed only to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                String contents = data.getStringExtra("SCAN_RESULT");
            }
        }
    }
}
