package com.albedor.liveeventapp.android.feature.cashless_payment;

import android.app.Activity;
import android.app.AlertDialog;

import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.CardIdModel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Display helpers shared by the cashless payment screens.
 */
public final class PaymentUtils {

    private static final String BACKEND_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    private static final String DISPLAY_DATE_FORMAT = "dd.MM.yyyy HH:mm";

    private PaymentUtils() {
    }

    /**
     * Shows the message in a dialog that the user closes with OK.
     */
    public static void showErrorDialog(Activity activity, String message) {
        // A request can end after its screen is gone (a fragment's getActivity() is then null).
        if (activity == null) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.payment_error_title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * The number shown for a card is the text of its QR code.
     */
    public static String getCardNumber(CardIdModel cardIdModel) {
        return cardIdModel.getCardQrCode();
    }

    /**
     * Turns the backend's date ("2024-05-01T18:30:00") into the displayed one ("01.05.2024 18:30").
     * A date in another form is shown as it came.
     */
    public static String prepareDate(String statusDate) {
        try {
            return new SimpleDateFormat(DISPLAY_DATE_FORMAT, Locale.getDefault())
                    .format(new SimpleDateFormat(BACKEND_DATE_FORMAT, Locale.US).parse(statusDate));
        } catch (ParseException e) {
            return statusDate;
        }
    }
}
