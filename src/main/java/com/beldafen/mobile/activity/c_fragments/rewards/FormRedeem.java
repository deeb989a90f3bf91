/*
 * Hosts the redeem screen. A bottom navigation bar swaps among three content fragments, and the
 * toolbar title shows the selected section with the running point balance. Scrolling hides or
 * reveals the bottom bar and the search bar. The balance starts from the intent extra and is
 * lowered by onPointsUpdate, which the reward-item fragments reach through the listener that
 * load_fragment attaches each time it shows them. Fragments are looked up by tag, so an instance
 * already created is reused instead of rebuilt.
 */
package com.beldafen.mobile.activity.c_fragments.rewards;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.beldafen.mobile.R;
import com.beldafen.mobile.utils.Tools;
import com.google.android.material.bottomnavigation.BottomNavigationView;

public class FormRedeem extends AppCompatActivity implements FragRewardItems.OnPointsUpdateListener {

    private View search_bar;
    private BottomNavigationView navigation;
    /**
     * Running balance shown in every title; it is 0 if the intent carries no extra and changes
     * only in onPointsUpdate.
     */
    private int current_points;
    private ActionBar actionBar;

    FragmentManager fragmentManager;

    /**
     * These flags hold the last requested state, so repeated scroll events in one direction do not
     * restart the animation.
     */
    boolean isNavigationHide = false;
    boolean isSearchBarHide = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_redeem);

        current_points = getIntent().getIntExtra("current_points", 0);

        fragmentManager = getSupportFragmentManager();
        // The default section is loaded before the toolbar exists, and the title set in
        // initToolbar matches this Rewards section.
        load_fragment("REWARDS");

        initToolbar();
        initComponent();
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_menu);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setTitle("Rewards" +" ("+current_points+" Points)");
        actionBar.setDisplayHomeAsUpEnabled(true);
        Tools.setSystemBarColor(this, R.color.grey_1000);
    }

    private void initComponent() {

        search_bar = findViewById(R.id.search_bar);
        navigation = (BottomNavigationView) findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // Each known item sets the title and shows its fragment, and returning true lets
                // the bar mark it selected. Any other id returns false.
                switch (item.getItemId()) {
                    case R.id.navigation_stubs:
                        actionBar.setTitle("Stubs" +" ("+current_points+" Points)");
                        load_fragment("STUBS");
                        return true;
                    case R.id.navigation_discounts:
                        actionBar.setTitle("Discounts" +" ("+current_points+" Points)");
                        load_fragment("DISCOUNTS");
                        return true;
                    case R.id.navigation_rewards:
                        actionBar.setTitle("Rewards" +" ("+current_points+" Points)");
                        load_fragment("REWARDS");
                        return true;
                }
                return false;
            }
        });

        // set scroll listener
        final NestedScrollView nested_content = findViewById(R.id.main_sv);
        nested_content.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Equal positions trigger neither branch. Scrolling up reveals both bars and
                // scrolling down hides them.
                if (scrollY < oldScrollY) { // up
                    animateNavigation(false);
                    animateSearchBar(false);
                }
                if (scrollY > oldScrollY) { // down
                    animateNavigation(true);
                    animateSearchBar(true);
                }
            }
        });

    }

    @Override
    public void onBackPressed() {
        // Finishes directly, so fragments pushed onto the back stack are never popped one at a
        // time.
        finish();
    }

    /**
     * Maps a section name to a tagged fragment: STUBS uses FragStubs, while DISCOUNTS and REWARDS
     * use FragRewardItems with the types DISCOUNTS and PHYSICAL. An unknown name does nothing.
     */
    private void load_fragment(String type) {

        switch (type) {
            case "STUBS":
                Fragment fragStubs = fragmentManager.findFragmentByTag("REDEEM_STUBS");
                // A fragment already registered under the tag goes back into the container with no
                // new back stack entry; only first creation adds one.
                if(fragStubs!=null) {
                    fragmentManager.beginTransaction()
                            .replace(R.id.main_sv_container, fragStubs)
                            .commit();
                } else {
                    fragmentManager.beginTransaction()
                            .replace(R.id.main_sv_container, new FragStubs(), "REDEEM_STUBS")
                            .addToBackStack("REDEEM_STUBS")
                            .commit();
                }
                break;

            case "DISCOUNTS":
                Fragment fragDiscounts = fragmentManager.findFragmentByTag("REDEEM_DISCOUNTS");
                // The listener is attached again on reuse. The cast holds because, in this code,
                // this tag is only ever given to a FragRewardItems.
                if(fragDiscounts!=null) {
                    ((FragRewardItems) fragDiscounts).setOnPointsUpdateListener(this);
                    fragmentManager.beginTransaction()
                            .replace(R.id.main_sv_container, fragDiscounts)
                            .commit();
                } else {
                    // A new instance receives the balance as it stands now, so points already
                    // redeemed are deducted.
                    FragRewardItems fragRewardItems = new FragRewardItems("DISCOUNTS", current_points);
                    fragRewardItems.setOnPointsUpdateListener(this);
                    fragmentManager.beginTransaction()
                            .replace(R.id.main_sv_container, fragRewardItems, "REDEEM_DISCOUNTS")
                            .addToBackStack("REDEEM_DISCOUNTS")
                            .commit();
                }
                break;

            case "REWARDS":
                Fragment fragRewards = fragmentManager.findFragmentByTag("REDEEM_REWARDS");
                if(fragRewards!=null) {
                    ((FragRewardItems) fragRewards).setOnPointsUpdateListener(this);
                    fragmentManager.beginTransaction()
                            .replace(R.id.main_sv_container, fragRewards)
                            .commit();
                } else {
                    FragRewardItems fragRewardItems = new FragRewardItems("PHYSICAL", current_points);
                    fragRewardItems.setOnPointsUpdateListener(this);
                    fragmentManager.beginTransaction()
                            .replace(R.id.main_sv_container, fragRewardItems, "REDEEM_REWARDS")
                            .addToBackStack("REDEEM_REWARDS")
                            .commit();
                }
                break;
        }
    }

    private void animateNavigation(boolean hide) {
        // Returns early when the bar is already in the requested state.
        if (isNavigationHide && hide || !isNavigationHide && !hide) return;
        isNavigationHide = hide;
        // Hiding shifts the bar down by twice its own height, and 0 puts it back at its resting
        // place.
        int moveY = hide ? (2 * navigation.getHeight()) : 0;
        navigation.animate()
                .translationY(moveY)
                .setStartDelay(100)
                .setDuration(300)
                .start();
    }

    private void animateSearchBar(final boolean hide) {
        if (isSearchBarHide && hide || !isSearchBarHide && !hide) return;
        isSearchBarHide = hide;
        // The offset is negative, so the search bar moves upward, opposite to the bottom bar.
        int moveY = hide ? -(2 * search_bar.getHeight()) : 0;
        search_bar.animate()
                .translationY(moveY)
                .setStartDelay(100)
                .setDuration(300)
                .start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen; any other item only shows its title in a
        // toast, and the superclass is called in both cases.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else {
            Toast.makeText(getApplicationContext(), item.getTitle(), Toast.LENGTH_SHORT).show();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so no menu items are added.
        return true;
    }

    @Override
    public void onPointsUpdate(int redeemed_points) {
        // Example: a balance of 500 and a redemption of 120 leave 380, and the title becomes the
        // selected item's title followed by (380 Points).
        current_points = current_points - redeemed_points;
        // The section name comes from the navigation menu's selected item rather than the fixed
        // strings, so this relies on navigation having been set in initComponent.
        actionBar.setTitle(navigation.getMenu().findItem(navigation.getSelectedItemId()).getTitle() +" ("+current_points+" Points)");
    }

}
