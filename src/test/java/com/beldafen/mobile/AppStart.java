/*
 * Starts the host the app talks to, then launches the launcher activity LoginCard through its full
 * create, start and resume under Robolectric and prints what it shows. The main looper is run
 * once, and then two things are printed: whether Odoo's settings were read, and every visible
 * view's text. Host.stop sits in a finally block, so the host is stopped even when setup or
 * printing throws.
 */
package com.beldafen.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.beldafen.mobile.activity.c_auth.LoginCard;
import com.beldafen.mobile.helper.Odoo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start here (an example, not a test): does the host's part, launches the launcher
 * activity LoginCard under Robolectric and prints what the screen shows.
 * Run: mvn -B -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Host.start();
        try {
            LoginCard screen = Robolectric.buildActivity(LoginCard.class).setup().get();
            // Runs the work queued on the main looper, so UI updates posted during startup land
            // before anything is printed.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Odoo settings read: " + Odoo.ready + " (" + Odoo.url + ")");
            System.out.println("Screen: " + screen.getClass().getSimpleName());
            print(screen.findViewById(android.R.id.content), "");
        } finally {
            Host.stop();
        }
    }

    /**
     * Each nesting level adds two spaces of indent. A view that is not VISIBLE is skipped together
     * with its whole subtree.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        // CheckBox is tested before TextView because a CheckBox is a TextView. This order makes a
        // box print as [x] or [ ] followed by its label.
        if (view instanceof CheckBox) {
            System.out.println(indent + "[" + (((CheckBox) view).isChecked() ? "x" : " ") + "] " + ((CheckBox) view).getText());
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            // A field with empty text prints its hint in parentheses, so an empty input still
            // shows what it asks for.
            System.out.println(indent + view.getClass().getSimpleName() + ": " + (text.getText().length() > 0 ? text.getText() : "(" + text.getHint() + ")"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }
}
