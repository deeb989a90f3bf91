/*
 * Hosts the profile and settings area. It inflates a header, a profile picture and a user name,
 * and swaps child screens into prof_master_cv_container through its child fragment manager. The
 * main menu child reports which row was tapped, and this class then shows the personal or password
 * child or starts an activity. Those two children report their back buttons here, which brings the
 * main menu back and resets the header. onAttachFragment must hand each child its listener, and
 * every swap writes to txt_header, so they only work after onCreateView has run.
 */
package com.beldafen.mobile.activity.c_fragments.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.beldafen.mobile.R;
import com.beldafen.mobile.activity.c_main.FormAbout;
import com.beldafen.mobile.activity.c_main.FormPrivacy;
import com.mikhaellopez.circularimageview.CircularImageView;

public class FragProfile extends Fragment implements FragProfileMain.onProfileItemSelectedListener,
        FragProfilePersonal.onProfilePersonalBackPressedListener,
        FragProfilePassword.onProfilePasswordBackPressedListener{
    private View parentView;
    private CircularImageView profile_pic;
    private String name = "";
    private TextView txt_header;

    /**
     * Sets no arguments, so onCreateView finds none and the user name stays empty.
     */
    public FragProfile() {
    }

    /**
     * The name is kept in a field and in the arguments, which a recreated fragment gets back, and
     * shown in prof_username when the view is created.
     */
    public FragProfile(String name) {
        this.name = name;
        Bundle args = new Bundle();
        args.putString("name", name);
        setArguments(args);
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        parentView = view;
        txt_header = parentView.findViewById(R.id.prof_master_heading);
        // Found before initComponent runs, since that method attaches a click listener to this
        // view.
        profile_pic = parentView.findViewById(R.id.profile_pic);
        initComponent();

        TextView prof_username = parentView.findViewById(R.id.prof_username);
        // Arguments take priority over the field, so a fragment the system rebuilds through the
        // empty constructor still shows the name it was created with.
        if(getArguments() != null)
            name = getArguments().getString("name");
        prof_username.setText(name);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including after returning from the activities started below. The
        // header and the container therefore go back to the main menu even if a sub-screen was
        // showing.
        txt_header.setText("SETTINGS");
        // Reuses the tagged main menu when the manager still holds it, without adding another
        // back-stack entry. Otherwise a new one is tagged P_MAIN and recorded on the back stack
        // under the same name, so the next lookup can find it.
        Fragment myfragment = getChildFragmentManager().findFragmentByTag("P_MAIN");
        if(myfragment != null) {
            getChildFragmentManager().beginTransaction().replace(R.id.prof_master_cv_container, myfragment).commit();
        }else {
            getChildFragmentManager().beginTransaction().replace(R.id.prof_master_cv_container, new FragProfileMain(), "P_MAIN").addToBackStack("P_MAIN").commit();
        }
    }

    @Override
    public void onAttachFragment(Fragment childFragment) {
        // Runs as each child is attached, including children rebuilt after recreation, and is the
        // only place the children get their listener. Without it their click handlers would call a
        // null callback.
        if(childFragment instanceof FragProfileMain){
            FragProfileMain callback = (FragProfileMain)childFragment;
            callback.setonFragProfileItemSelectedListener(this);
        }else if(childFragment instanceof FragProfilePersonal){
            FragProfilePersonal callback = (FragProfilePersonal)childFragment;
            callback.setOnBackPressedListener(this);
        }else if(childFragment instanceof FragProfilePassword){
            FragProfilePassword callback = (FragProfilePassword)childFragment;
            callback.setOnBackPressedListener(this);
        }

    }

    private void initComponent() {
        profile_pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    @Override
    public void onSelectedPersonal() {
        // Same reuse-or-create swap as in onResume, keyed on P_PERSONAL, with the header naming
        // the screen.
        txt_header.setText("PERSONAL INFORMATION");
        Fragment myfragment = getChildFragmentManager().findFragmentByTag("P_PERSONAL");
        if(myfragment != null) {
            getChildFragmentManager().beginTransaction().replace(R.id.prof_master_cv_container, myfragment).commit();
        }else {
            getChildFragmentManager().beginTransaction().replace(R.id.prof_master_cv_container, new FragProfilePersonal(), "P_PERSONAL").addToBackStack("P_PERSONAL").commit();
        }
    }

    @Override
    public void onSelectedPassword() {
        // Same swap, keyed on P_PASSWORD.
        txt_header.setText("PASSWORD");
        Fragment myfragment = getChildFragmentManager().findFragmentByTag("P_PASSWORD");
        if(myfragment != null) {
            getChildFragmentManager().beginTransaction().replace(R.id.prof_master_cv_container, myfragment).commit();
        }else {
            getChildFragmentManager().beginTransaction().replace(R.id.prof_master_cv_container, new FragProfilePassword(), "P_PASSWORD").addToBackStack("P_PASSWORD").commit();
        }
    }

    @Override
    public void onSelectedNotifications() {
        // Starts FormPrivacy as a new activity instead of swapping a child; when it closes,
        // onResume restores the main menu.
        startActivity(new Intent(getActivity(), FormPrivacy.class));

    }

    @Override
    public void onSelectedAbout() {
        startActivity(new Intent(getActivity(), FormAbout.class));
    }

    /**
     * Both back handlers repeat the onResume swap, returning the container to the P_MAIN menu and
     * the header to SETTINGS.
     */
    @Override
    public void onProfilePersonalBackButton() {
        txt_header.setText("SETTINGS");
        Fragment myfragment = getChildFragmentManager().findFragmentByTag("P_MAIN");
        if(myfragment != null) {
            getChildFragmentManager().beginTransaction().replace(R.id.prof_master_cv_container, myfragment).commit();
        }else {
            getChildFragmentManager().beginTransaction().replace(R.id.prof_master_cv_container, new FragProfileMain(), "P_MAIN").addToBackStack("P_MAIN").commit();
        }
    }

    @Override
    public void onProfilePasswordBackButton() {
        txt_header.setText("SETTINGS");
        Fragment myfragment = getChildFragmentManager().findFragmentByTag("P_MAIN");
        if(myfragment != null) {
            getChildFragmentManager().beginTransaction().replace(R.id.prof_master_cv_container, myfragment).commit();
        }else {
            getChildFragmentManager().beginTransaction().replace(R.id.prof_master_cv_container, new FragProfileMain(), "P_MAIN").addToBackStack("P_MAIN").commit();
        }
    }
}
