package com.beldafen.mobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.beldafen.mobile.helper.Odoo;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** What the tests share: the host started, the main looper run, and a signed-in customer. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    private static final AtomicInteger users = new AtomicInteger();

    @Before
    public void startHost() throws Exception {
        // Material's SnackbarManager outlives a test; a Snackbar still current from an earlier test
        // would hold back this test's Snackbars, as a fresh app process would not.
        ReflectionHelpers.setStaticField(Class.forName("com.google.android.material.snackbar.SnackbarManager"), "snackbarManager", null);
        Host.start();
        Odoo.init();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (AsyncTasks finish on other threads). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Answers the activity's last permission request as a user who allows it (0 is PERMISSION_GRANTED). */
    public static void allow(Activity activity) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        idle();
    }

    /**
     * Answers the activity's last permission request as a user who denies it, through the permission
     * screen's result as the system does; true if the app then asks again.
     */
    public static boolean deniedAskedAgain(Activity activity) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        int[] denied = new int[asked.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", denied));
        idle();
        return shadowOf(activity).getLastRequestedPermission() != asked;
    }

    /** The text of the Snackbar shown on the activity, or null. */
    public static String snackbar(Activity activity) {
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The text of a view in the latest dialog while it shows, or null. */
    public static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView text = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(id);
        return text == null ? null : text.getText().toString();
    }

    /** The list's row at a position, made and bound by the list's adapter. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static View row(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /**
     * A customer with a verified Firebase account (password "secret1") and an Odoo user record,
     * signed in, and set as Odoo's current user the way MainForm sets it. Returns the Odoo record.
     */
    public static Map<String, Object> signedIn(boolean mobileVerified) {
        String email = "customer" + users.incrementAndGet() + "@mail.example";
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.createUserWithEmailAndPassword(email, "secret1");
        auth.getCurrentUser().sendEmailVerification();
        auth.applyActionCode(auth.getVerificationCode(email));
        Map<String, Object> user = new HashMap<>();
        user.put("first_name", "Ana");
        user.put("last_name", "Reyes");
        user.put("email", email);
        user.put("ccp", "+63");
        user.put("mobile", "9171234567");
        user.put("age", 30);
        user.put("gender", "Female");
        user.put("address", "12 Rizal St, Manila");
        user.put("country", "Philippines");
        user.put("mobile_verified", mobileVerified);
        int id = Host.odoo.create("cheryapp.users", user);
        Odoo.email = email;
        Odoo.current_user.id = id;
        Odoo.current_user.first_name = "Ana";
        Odoo.current_user.last_name = "Reyes";
        Odoo.current_user.email = email;
        Odoo.current_user.ccp = "+63";
        Odoo.current_user.mobile = "+639171234567";
        Odoo.current_user.mobile_verified = mobileVerified;
        return Host.odoo.records("cheryapp.users").get(Host.odoo.records("cheryapp.users").size() - 1);
    }
}
