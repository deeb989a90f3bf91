/*
 * Shows the profile menu layout and turns taps on its four rows into calls on a listener
 * interface. The parent fragment supplies the listener from onAttachFragment, which runs before
 * this view is created, and decides what each choice opens.
 */
package com.beldafen.mobile.activity.c_fragments.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.beldafen.mobile.R;

public class FragProfileMain extends Fragment{
    /**
     * Each method corresponds to one tapped row; the host decides whether to swap a child screen
     * or start an activity for it.
     */
    public interface onProfileItemSelectedListener {
        public void onSelectedPersonal();
        public void onSelectedPassword();
        public void onSelectedNotifications();
        public void onSelectedAbout();
    }

    private View parentView;
    private onProfileItemSelectedListener callback;
    /**
     * Holds a single listener, so a later call replaces the earlier one. The click handlers read
     * the field at tap time, so it must be set before any row is tapped.
     */
    public void setonFragProfileItemSelectedListener(onProfileItemSelectedListener callback){
        this.callback = callback;
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile_main, container, false);
        parentView = view;
        initComponent();
        return view;
    }

    private void initComponent() {

        // Each row's handler forwards straight to the listener with no checks of its own, relying
        // on the host having wired the callback on attach.
        LinearLayout prof_personal =parentView.findViewById(R.id.prof_personal);
        prof_personal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onSelectedPersonal();
            }
        });

        LinearLayout prof_password = parentView.findViewById(R.id.prof_password);
        prof_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onSelectedPassword();
            }
        });

        LinearLayout prof_notifications = parentView.findViewById(R.id.prof_notifications);
        prof_notifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onSelectedNotifications();
            }
        });

        LinearLayout prof_about = parentView.findViewById(R.id.prof_about);
        prof_about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onSelectedAbout();
            }
        });
    }

}
