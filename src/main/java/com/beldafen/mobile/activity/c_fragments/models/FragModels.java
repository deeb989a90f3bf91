/*
 * Shows four picture carousels, each a ViewPager with its own MyViewPagerAdapter keyed by "8",
 * "7", "5x" or "2", and opens a bottom sheet dialog of actions for a chosen key. onCreateView
 * inflates the layout and stores it in parentView, which must happen before bottomProgressDots and
 * initComponents run because both find their views through it. It then wires every pager, row and
 * button to showBottomSheetDialog with the matching key. All four pagers share one page change
 * listener and one row of progress dots, so the dots show the page last selected in any of them.
 * showBottomSheetDialog builds a fresh dialog on each call, keeps it in mBottomSheetDialog, and
 * its rows start ActivityWebView, FormPricelist or FormInquire.
 */
package com.beldafen.mobile.activity.c_fragments.models;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.beldafen.mobile.R;
import com.beldafen.mobile.activity.c_main.ActivityWebView;
import com.beldafen.mobile.model.User;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

/**
 * Fragment whose whole UI is built in onCreateView; the view, pager, adapter and behavior fields
 * stay null until that method runs.
 */
public class FragModels extends Fragment {

    private FirebaseFirestore db;
    private FirebaseAuth mAuth;
    private User current_user;
    /**
     * Page count for every carousel and dot count for the indicator; instantiateItem only sets an
     * image for positions 0 to 2, so raising this alone adds blank pages.
     */
    private static final int MAX_STEP = 3;
    private View parentView;
    private ViewPager viewPager5x, viewPager2, viewPager8, viewPager7;
    /**
     * One adapter per pager, each built with the key that picks its pictures and the key passed on
     * when one of its images is tapped.
     */
    private MyViewPagerAdapter myViewPagerAdapter8, myViewPagerAdapter7, myViewPagerAdapter5x, myViewPagerAdapter2;
    /**
     * Controls the bottom_sheet view that sits inside the fragment layout, which is a different
     * thing from the popup dialog in mBottomSheetDialog.
     */
    private BottomSheetBehavior mBehavior;
    /**
     * Holds the dialog that is showing right now; each call to showBottomSheetDialog replaces it,
     * and its dismiss listener sets it back to null.
     */
    private BottomSheetDialog mBottomSheetDialog;
    private View bottom_sheet;
    /**
     * Extra keys put on the intent that starts ActivityWebView: the page address to open and a
     * boolean that this class always sets to false.
     */
    private static final String EXTRA_URL = "key.EXTRA_URL";
    private static final String EXTRA_FROM_NOTIF = "key.EXTRA_FROM_NOTIF";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view to
        // container itself.
        View view = inflater.inflate(R.layout.fragment_models, container, false);

        current_user = new User();
        db = FirebaseFirestore.getInstance();
        mAuth = FirebaseAuth.getInstance();

        // Kept so that bottomProgressDots, initComponents and the listeners can look up views
        // after onCreateView returns.
        parentView = view;

        viewPager8 = view.findViewById(R.id.view_pager8);
        viewPager7 = view.findViewById(R.id.view_pager7);
        viewPager5x = view.findViewById(R.id.view_pager5x);
        viewPager2 = view.findViewById(R.id.view_pager2);


        // Draws the dots with the first one lit, so the indicator already shows page 0 before any
        // swipe fires onPageSelected.
        bottomProgressDots(0);
        myViewPagerAdapter8 = new MyViewPagerAdapter("8");
        myViewPagerAdapter7 = new MyViewPagerAdapter("7");
        myViewPagerAdapter5x = new MyViewPagerAdapter("5x");
        myViewPagerAdapter2 = new MyViewPagerAdapter("2");


        //viewpager for tiggo 8
        viewPager8.setAdapter(myViewPagerAdapter8);
        // The same listener object is added to all four pagers, so a page change in any carousel
        // redraws the one shared dot row.
        viewPager8.addOnPageChangeListener(viewPagerPageChangeListener);
        // Tapping the pager itself opens the sheet for this key; taps on the image inside a page
        // are handled by the listener that instantiateItem sets.
        viewPager8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBottomSheetDialog("8");
            }
        });
        // Gap between pages, in pixels as returned by getDimensionPixelOffset for the dimension
        // resource.
        viewPager8.setPageMargin(getResources().getDimensionPixelOffset(R.dimen.viewpager_margin_overlap_payment));
        // With three pages, a limit of 3 covers every other page from any position (from page 0,
        // pages 1 and 2 are both in range), so once created, pages are kept rather than destroyed
        // while swiping.
        viewPager8.setOffscreenPageLimit(3);
        // 8 lnearlayout
        ((LinearLayout) view.findViewById(R.id.t8)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBottomSheetDialog("8");
            }
        });


        //viewpager for tiggo 7
        viewPager7.setAdapter(myViewPagerAdapter7);
        viewPager7.addOnPageChangeListener(viewPagerPageChangeListener);
        viewPager7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBottomSheetDialog("7");
            }
        });
        viewPager7.setPageMargin(getResources().getDimensionPixelOffset(R.dimen.viewpager_margin_overlap_payment));
        viewPager7.setOffscreenPageLimit(3);
        // 7 lnearlayout
        ((LinearLayout) view.findViewById(R.id.t7)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBottomSheetDialog("7");
            }
        });

        //viewpager for tiggo 5x
        viewPager5x.setAdapter(myViewPagerAdapter5x);
        viewPager5x.addOnPageChangeListener(viewPagerPageChangeListener);
        viewPager5x.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBottomSheetDialog("5x");
            }
        });
        viewPager5x.setPageMargin(getResources().getDimensionPixelOffset(R.dimen.viewpager_margin_overlap_payment));
        viewPager5x.setOffscreenPageLimit(3);
        // 5x lnearlayout
        ((LinearLayout) view.findViewById(R.id.t5x)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBottomSheetDialog("5x");
            }
        });

        //viewpager for tiggo 2
        viewPager2.setAdapter(myViewPagerAdapter2);
        viewPager2.addOnPageChangeListener(viewPagerPageChangeListener);
        viewPager2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBottomSheetDialog("2");
            }
        });
        viewPager2.setPageMargin(getResources().getDimensionPixelOffset(R.dimen.viewpager_margin_overlap_payment));
        viewPager2.setOffscreenPageLimit(3);
        // 2 lnearlayout
        ((LinearLayout) view.findViewById(R.id.t2)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBottomSheetDialog("2");
            }
        });


        // BottomSheet Details and Pricelist
        mBehavior = BottomSheetBehavior.from(bottom_sheet = view.findViewById(R.id.bottom_sheet));

        // Runs last, once parentView and mBehavior are set; its click handlers use mBehavior
        // through showBottomSheetDialog.
        initComponents();

        return view;
    }

    /**
     * Instance field initializers run when the fragment is constructed, so this listener already
     * exists when onCreateView adds it to each pager.
     */
    ViewPager.OnPageChangeListener viewPagerPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            // position is 0 to MAX_STEP - 1 because getCount returns MAX_STEP, which keeps the
            // dots[current_index] lookup in bounds.
            bottomProgressDots(position);
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }
    };

    /**
     * Rebuilds the indicator from scratch on each call instead of updating it: it clears the
     * layout, adds MAX_STEP grey circles, then tints the one at current_index. For example,
     * current_index 1 gives grey, green, grey. An index outside 0 to MAX_STEP - 1 throws
     * ArrayIndexOutOfBoundsException after the grey dots have already been added.
     */
    private void bottomProgressDots(int current_index) {
        LinearLayout dotsLayout = parentView.findViewById(R.id.layoutDots);
        // MAX_STEP is also getCount() in MyViewPagerAdapter, so a selected page cannot index past
        // the array.
        ImageView[] dots = new ImageView[MAX_STEP];

        // Without clearing first, each page change would add another full set of dots next to the
        // old ones.
        dotsLayout.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new ImageView(getActivity());
            // 15 and the margins of 10 are raw pixels, because ViewGroup.LayoutParams and
            // setMargins take pixel values, so the dots look smaller on denser screens.
            int width_height = 15;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(width_height, width_height));
            params.setMargins(10, 10, 10, 10);
            dots[i].setLayoutParams(params);
            dots[i].setImageResource(R.drawable.shape_circle);
            // SRC_IN keeps the circle's shape and alpha and replaces its color, so one circle
            // drawable serves both the grey and the green state.
            dots[i].setColorFilter(getResources().getColor(R.color.grey_20), PorterDuff.Mode.SRC_IN);
            dotsLayout.addView(dots[i]);
        }

        dots[current_index].setImageResource(R.drawable.shape_circle);
        // A second setColorFilter replaces the grey filter set in the loop; it does not mix with
        // it.
        dots[current_index].setColorFilter(getResources().getColor(R.color.light_green_600), PorterDuff.Mode.SRC_IN);


    }


    /**
     * Adds two more tap targets per key, the model_* rows and the *_more buttons, both with the
     * same key mapping as onCreateView. The "5x" key is bound to ids spelled model_5X.
     */
    private void initComponents() {
        ((LinearLayout) parentView.findViewById(R.id.model_8)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBottomSheetDialog("8");
            }
        });
        ((LinearLayout) parentView.findViewById((R.id.model_7))).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBottomSheetDialog("7");
            }
        });
        ((LinearLayout) parentView.findViewById((R.id.model_5X))).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBottomSheetDialog("5x");
            }
        });
        ((LinearLayout) parentView.findViewById((R.id.model_2))).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBottomSheetDialog("2");
            }
        });

        //------------------- more ----------------------

        ((ImageButton) parentView.findViewById(R.id.model_8_more)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBottomSheetDialog("8");
            }
        });

        ((ImageButton) parentView.findViewById(R.id.model_7_more)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBottomSheetDialog("7");
            }
        });

        ((ImageButton) parentView.findViewById((R.id.model_5X_more))).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBottomSheetDialog("5x");
            }
        });

        ((ImageButton) parentView.findViewById((R.id.model_2_more))).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBottomSheetDialog("2");
            }
        });



    }

    /**
     * model is one of the four keys. The method collapses the in-layout sheet, inflates a new
     * content view, binds the three action rows to model, and then shows a new dialog. Every call
     * creates a new dialog and overwrites mBottomSheetDialog.
     */
    private void showBottomSheetDialog(String model) {

        // Collapses the sheet that lives in the layout, so it is not left expanded behind the
        // dialog that is about to open.
        if (mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }

        // Passing a null parent is acceptable here, because setContentView on the dialog places
        // the view and gives it layout params.
        final View view = getLayoutInflater().inflate(R.layout.bottom_sheet_models, null);

        view.findViewById(R.id.lyt_details).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ActivityWebView.class);
                // Each of the four keys dismisses the dialog and adds its page address. A key that
                // matches no case skips both steps and starts the activity with only the boolean
                // extra.
                switch(model) {
                    case "8":
                        mBottomSheetDialog.dismiss();
                        intent.putExtra(EXTRA_URL, "https://www.automaker.example/tiggo-8/");
                        break;

                    case "7":
                        mBottomSheetDialog.dismiss();
                        intent.putExtra(EXTRA_URL, "https://www.automaker.example/tiggo-7/");
                        break;

                    case "5x":
                        mBottomSheetDialog.dismiss();
                        intent.putExtra(EXTRA_URL, "https://www.automaker.example/tiggo-5x/");
                        break;

                    case "2":
                        mBottomSheetDialog.dismiss();
                        intent.putExtra(EXTRA_URL, "https://www.automaker.example/tiggo-2/");
                        break;
                }
                // Set after the switch, so it is sent whichever case ran.
                intent.putExtra(EXTRA_FROM_NOTIF, false);
                startActivity(intent);
            }
        });

        view.findViewById(R.id.lyt_pricelist).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Neither this intent nor the inquiry one carries model, so both forms open the
                // same way whichever key opened the sheet.
                Intent intent = new Intent(getActivity(), FormPricelist.class);
                startActivity(intent);
                // These handlers read the field when they are clicked, not when they are created,
                // so they act on the dialog stored by the most recent call.
                mBottomSheetDialog.dismiss();
            }
        });

        view.findViewById(R.id.lyt_inquire).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), FormInquire.class);
                startActivity(intent);
                mBottomSheetDialog.dismiss();
            }
        });

        // Built from getActivity(), so this needs the fragment to be attached when a click
        // arrives.
        mBottomSheetDialog = new BottomSheetDialog(getActivity());
        mBottomSheetDialog.setContentView(view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and above the dialog window is marked with a translucent status bar;
            // getWindow is non-null once the dialog is constructed.
            mBottomSheetDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        mBottomSheetDialog.show();

        // Runs for every kind of dismissal (a row handler, back press or a tap outside) and clears
        // the field.
        mBottomSheetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mBottomSheetDialog = null;
            }
        });

    }


    /**
     * Inner, non-static class, so it can call showBottomSheetDialog and getActivity on the
     * enclosing fragment; one instance feeds one pager.
     */
    public class MyViewPagerAdapter extends PagerAdapter {
        private LayoutInflater layoutInflater;
        /**
         * Picks the picture set and the key passed to showBottomSheetDialog; set only in the
         * constructor.
         */
        private String kind = "";

        public MyViewPagerAdapter(String kind) {
            this.kind = kind;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // Looked up again on every call through getActivity(), so pages can only be built
            // while the fragment is attached.
            layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View view = layoutInflater.inflate(R.layout.item_models_pictures, container, false);

            // kind chooses the set of pictures and position chooses the picture within it. For
            // example, kind "7" at position 2 shows tiggo7_side3 and opens the "7" sheet when
            // tapped. A kind or position with no case leaves the inflated layout without an image
            // or click listener.
            switch(kind){
                case "8":
                    switch (position) {
                        case 0:
                            ((ImageView) view.findViewById(R.id.image)).setImageResource(R.drawable.tiggo8_side2);
                            ((ImageView) view.findViewById(R.id.image)).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    showBottomSheetDialog("8");
                                }
                                    });
                            break;

                        case 1:
                            ((ImageView) view.findViewById(R.id.image)).setImageResource(R.drawable.tiggo8_side22);
                            ((ImageView) view.findViewById(R.id.image)).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    showBottomSheetDialog("8");
                                }
                            });
                            break;


                        case 2:
                            ((ImageView) view.findViewById(R.id.image)).setImageResource(R.drawable.tiggo8_side3);

                            ((ImageView) view.findViewById(R.id.image)).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    showBottomSheetDialog("8");
                                }
                            });
                            break;
                    }
                    break;

                case "7":
                    switch (position) {
                        case 0:
                            ((ImageView) view.findViewById(R.id.image)).setImageResource(R.drawable.tiggo7_side2);
                            ((ImageView) view.findViewById(R.id.image)).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    showBottomSheetDialog("7");
                                }
                            });
                            break;

                        case 1:
                            ((ImageView) view.findViewById(R.id.image)).setImageResource(R.drawable.tiggo7_side22);
                            ((ImageView) view.findViewById(R.id.image)).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    showBottomSheetDialog("7");
                                }
                            });
                            break;


                        case 2:
                            ((ImageView) view.findViewById(R.id.image)).setImageResource(R.drawable.tiggo7_side3);
                            ((ImageView) view.findViewById(R.id.image)).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    showBottomSheetDialog("7");
                                }
                            });
                            break;
                    }

                    break;

                case "5x":
                    switch (position) {
                        case 0:
                            ((ImageView) view.findViewById(R.id.image)).setImageResource(R.drawable.tiggo5x_side2);
                            ((ImageView) view.findViewById(R.id.image)).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    showBottomSheetDialog("5x");
                                }
                            });
                            break;

                        case 1:
                            ((ImageView) view.findViewById(R.id.image)).setImageResource(R.drawable.tiggo5x_side22);
                            ((ImageView) view.findViewById(R.id.image)).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    showBottomSheetDialog("5x");
                                }
                            });
                            break;


                        case 2:
                            ((ImageView) view.findViewById(R.id.image)).setImageResource(R.drawable.tiggo5x_side3);

                            ((ImageView) view.findViewById(R.id.image)).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    showBottomSheetDialog("5x");
                                }
                            });
                            break;
                    }
                    break;

                case "2":
                    switch (position) {
                        case 0:
                            ((ImageView) view.findViewById(R.id.image)).setImageResource(R.drawable.tiggo2_side2);
                            ((ImageView) view.findViewById(R.id.image)).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    showBottomSheetDialog("2");
                                }
                            });
                            break;

                        case 1:
                            ((ImageView) view.findViewById(R.id.image)).setImageResource(R.drawable.tiggo2_side22);
                            ((ImageView) view.findViewById(R.id.image)).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    showBottomSheetDialog("2");
                                }
                            });
                            break;


                        case 2:
                            ((ImageView) view.findViewById(R.id.image)).setImageResource(R.drawable.tiggo2_side3);

                            ((ImageView) view.findViewById(R.id.image)).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    showBottomSheetDialog("2");
                                }
                            });
                            break;
                    }
                    break;
            }

            // The page must be added to container and the same object returned, because
            // isViewFromObject matches pages by identity.
            container.addView(view);

            return view;
        }

        @Override
        public int getCount() {
            // MAX_STEP (3) pages per model, the size of the dot array in bottomProgressDots. This
            // must match the position cases 0 to 2 in instantiateItem.
            return MAX_STEP;
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            // Reference equality works because instantiateItem returns the page view itself as the
            // key object.
            return view == obj;
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Reverses instantiateItem by removing the page view that was returned there as the
            // key object.
            View view = (View) object;
            container.removeView(view);
        }
    }



}
