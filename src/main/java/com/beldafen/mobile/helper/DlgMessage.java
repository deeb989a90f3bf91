/*
 * Builds a one-button message Dialog on construction; showCustomDialog displays it, and the
 * button's listener, set through setCustomListener, can close it via getDialog.
 */
package com.beldafen.mobile.helper;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldafen.mobile.R;

/**
 * A message dialog with an icon, a title, a text and one button; setCustomListener sets what the
 * button does.
 */
public class DlgMessage {
    private Dialog dialog;

    public DlgMessage(Context context, String title, String message, boolean cancelable, int icon) {
        dialog = new Dialog(context);
        // Must come before setContentView, as Android rejects window features requested after
        // content is added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dlg_message);
        // With cancelable false, back and outside taps do nothing, so the button listener is the
        // only way to close it.
        dialog.setCancelable(cancelable);
        ((ImageView) dialog.findViewById(R.id.dlg_icon)).setImageResource(icon);
        ((TextView) dialog.findViewById(R.id.dlg_title)).setText(title);
        ((TextView) dialog.findViewById(R.id.dlg_message)).setText(message);
    }

    public void setCustomListener(View.OnClickListener listener) {
        dialog.findViewById(R.id.dlg_button).setOnClickListener(listener);
    }

    public void showCustomDialog() {
        dialog.show();
    }

    public Dialog getDialog() {
        return dialog;
    }
}
