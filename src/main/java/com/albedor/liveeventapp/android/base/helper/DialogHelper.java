/*
 * Builds the app's dialogs for a given activity. One is a yes/no confirmation that starts an
 * intent on yes. The other is a card registration dialog drawn from its own layout. The short card
 * registration overload passes nulls for the negative button, which hides it. Both card buttons go
 * through setupButton, which closes the dialog before the caller's listener runs. The class keeps
 * no state, so any instance will do.
 */
package com.albedor.liveeventapp.android.base.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.albedor.liveeventapp.android.R;

public class DialogHelper {

    /**
     * Asks the message as a yes/no question; yes starts the intent.
     */
    public void showConfirmationDialog(final Activity activity, int messageRes, final Intent intent) {
        // No has no listener: an AlertDialog closes on either button, so declining only dismisses
        // it.
        new AlertDialog.Builder(activity)
                .setMessage(messageRes)
                .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // startActivity throws when no app can handle the intent.
                        activity.startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.dialog_no, null)
                .show();
    }

    public void showCardRegistrationDialog(Activity activity, String title, int iconRes, String message,
                                           String positiveText, View.OnClickListener positive) {
        // A null negative text and a null listener leave the dialog with only its positive button.
        showCardRegistrationDialog(activity, title, iconRes, message, positiveText, positive, null, null);
    }

    /**
     * A dialog with an icon, a title, a message and one or two buttons; each button closes it and
     * runs its listener. Without a negative text only the positive button shows.
     */
    public void showCardRegistrationDialog(Activity activity, String title, int iconRes, String message,
                                           String positiveText, View.OnClickListener positive,
                                           String negativeText, View.OnClickListener negative) {
        Dialog dialog = new Dialog(activity);
        // Must come before setContentView, because the platform rejects window features requested
        // after the content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.card_registration_dialog);
        ((ImageView) dialog.findViewById(R.id.dialogIcon)).setImageResource(iconRes);
        ((TextView) dialog.findViewById(R.id.dialogTitle)).setText(title);
        ((TextView) dialog.findViewById(R.id.dialogMessage)).setText(message);
        // The positive button always shows; a null listener still closes the dialog.
        setupButton(dialog, R.id.dialogPositiveButton, positiveText, positive);
        if (negativeText != null) {
            setupButton(dialog, R.id.dialogNegativeButton, negativeText, negative);
        } else {
            // GONE rather than INVISIBLE, so the hidden button takes no room in the layout.
            dialog.findViewById(R.id.dialogNegativeButton).setVisibility(View.GONE);
        }
        dialog.show();
    }

    private void setupButton(final Dialog dialog, int buttonId, String text, final View.OnClickListener listener) {
        Button button = (Button) dialog.findViewById(buttonId);
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed before the listener runs, so the dialog is already gone even if the
                // listener throws.
                dialog.dismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
    }
}
