/*
 * Lets the user top up one registered card: it reads the card model from the INTENT_CARD extra,
 * fills in the card view, shows a promotional dialog and offers two payment buttons. Either button
 * checks the entered amount against the card's balance, pending amount and limit, shows the
 * progress bar, and passes the card id and amount to the matching handler from the shared
 * PaymentManager. For the paymit flow, the outcome comes back in onActivityResult. There
 * SIXAppSwitch decodes it, and the result, the acquirer signature and the amount text go back to
 * the same PaymitHandler.
 */
package com.albedor.liveeventapp.android.feature.cashless_payment;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.base.ToolbarActivity;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.RegisteredCardModel;
import com.alsaza.merchantsdk.SIXAppSwitch;
import com.alsaza.merchantsdk.model.FailureResult;
import com.alsaza.merchantsdk.model.ResultCallback;
import com.alsaza.merchantsdk.model.SuccessResult;

import org.apache.commons.lang.math.NumberUtils;

public class TopUpCardActivity extends ToolbarActivity {

    private static final String LOG_TAG = TopUpCardActivity.class.getSimpleName();
    public static final String INTENT_CARD = "selected-card";
    private static final String SIX_SDK_MERCHANT_SIGNATURE = "com.alsaza.merchantsdk.merchantsignature";
    private static final String SIX_SDK_KEY_VERSION = "com.alsaza.merchantsdk.acquirerkeyversion";
    private static final String SIX_SDK_ACQUIRER_SIGNATURE = "com.alsaza.merchantsdk.acquirersignature";


    private RegisteredCardModel card;

    private EditText topUpAmount;

    @Override
    public void onCreateExceptionSafe(Bundle savedInstanceState) {
        super.onCreateExceptionSafe(savedInstanceState);
        // getCardInfo must run before populateCardView, because the latter reads every displayed
        // field from card. isValidAmount also dereferences card later.
        getCardInfo();
        populateCardView();
        // The dialog is shown on every onCreateExceptionSafe call, so it appears again whenever
        // the activity is recreated.
        showPaymitAdDialog();
    }

    private void showPaymitAdDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.paymit_bonus_ad_layout, null);
        Button dismissDialogButton = dialogView.findViewById(R.id.dialog_dismiss_button);

        dialogBuilder.setView(dialogView);
        // The dialog variable is final so that the dismiss button's anonymous listener can capture
        // it.
        final AlertDialog dialog = dialogBuilder.create();

        dismissDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @Override
    protected void setupContentView() {
        setContentView(R.layout.top_up_card_activity);
        findViewById(R.id.expander_icon).setVisibility(View.GONE);
        findViewById(R.id.extra_actions_container).setVisibility(View.GONE);

        // The listener fields are initialised when the activity object is constructed, before this
        // method can run, so they are non-null here.
        findViewById(R.id.payment_paymit_button).setOnClickListener(paymitTransactionListener);
        findViewById(R.id.payment_kps_button).setOnClickListener(kpsTransactionListener);

        topUpAmount = findViewById(R.id.top_up_amount);
    }

    private void getCardInfo() {
        card = (RegisteredCardModel) getIntent().getExtras().get(INTENT_CARD);
    }

    private void populateCardView() {
        TextView title = findViewById(R.id.card_title);
        TextView cardNumber = findViewById(R.id.card_item_number);
        TextView dateAndTime = findViewById(R.id.card_date_time);
        TextView amount = findViewById(R.id.card_amount);
        TextView amountCurrency = findViewById(R.id.card_currency);
        TextView status = findViewById(R.id.card_blocked);
        View pendingContainer = findViewById(R.id.card_pending_container);
        TextView pendingStatus = findViewById(R.id.card_pending_status);
        TextView pendingCurrency = findViewById(R.id.card_pending_currency);

        title.setText(card.getCardName());
        amount.setText(String.valueOf(card.getSaldo()));
        cardNumber.setText(PaymentUtils.getCardNumber(card.getId()));
        amountCurrency.setText(card.getCurrency());
        dateAndTime.setText(PaymentUtils.prepareDate(card.getStatusDate()));
        // The pending row appears only when the pending amount is above zero, although its text is
        // filled in either way.
        pendingContainer.setVisibility(card.getPendingAmount() > 0 ? View.VISIBLE : View.GONE);
        pendingStatus.setText(String.valueOf(card.getPendingAmount()));
        pendingCurrency.setText(card.getCurrency());

        // Any status other than exactly ACTIVATED shows the blocked label.
        if (!card.getCardStatus().equals("ACTIVATED")) {
            status.setVisibility(View.VISIBLE);
        } else {
            status.setVisibility(View.GONE);
        }
    }

    private View.OnClickListener paymitTransactionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // start paymit transaction

            // check if entered amount is a number and within the card limit
            if (isValidAmount()) {
                // start the payment process with entered amount and card's id
                showProgressBar(true);

                // The amount is parsed again from the field rather than reused from isValidAmount.
                // The progress bar switched on above is switched off in this class only on a
                // paymit failure result.
                LeaApp.getInstance().getPaymentManager().getPaymitHandler().startPaymitProcess(
                        TopUpCardActivity.this,
                        card.getId(),
                        Double.valueOf(topUpAmount.getText().toString()));
            }
        }
    };


    private View.OnClickListener kpsTransactionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (isValidAmount()) {
                showProgressBar(true);

                LeaApp.getInstance().getPaymentManager().getKpsHandler().startKpsProcess(
                        TopUpCardActivity.this,
                        card.getId(),
                        Double.valueOf(topUpAmount.getText().toString()));
            }
        }
    };

    /**
     * Checks if the amount to top up is a number, not negative, and does not push the card over its
     * limit
     */
    private boolean isValidAmount() {
        String selectedAmount = topUpAmount.getText().toString();
        // Empty, non-numeric and negative input shows the short toast, while zero passes. The
        // limit check adds balance and pending amount. With saldo 40, pending 10 and limit 100,
        // entering 60 gives 110 and is rejected with the card-limit toast. Entering 50 gives
        // exactly 100 and is accepted, because the test is strictly greater than.
        if (!TextUtils.isEmpty(selectedAmount) && NumberUtils.isNumber(selectedAmount) && Double.valueOf(selectedAmount) >= 0) {
            if (Double.valueOf(topUpAmount.getText().toString()) + card.getSaldo() + card.getPendingAmount() > card.getLimit()) {
                Toast.makeText(this, getString(R.string.card_limit), Toast.LENGTH_LONG).show();
                return false;
            }
            return true;
        } else {
            Toast.makeText(this, "Enter valid amount", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every returned extra is logged key by key at debug level before the result is handled.
        if (data != null && data.getExtras() != null) {
            Log.d(LOG_TAG, "======= Paymit Extras ========");
            for (String key : data.getExtras().keySet()) {
                Log.d(LOG_TAG, "=====" + key + "=====");
                Log.d(LOG_TAG, String.valueOf(data.getExtras().get(key)));
            }
            Log.d(LOG_TAG, "==================");
        }

        // requestCode is not inspected, so any activity result that reaches this screen is passed
        // to handleResult.
        SIXAppSwitch.getInstance().handleResult(this, resultCode, data, new ResultCallback() {
            @Override
            public void onSuccess(SuccessResult result) {
                // The acquirer signature is read directly from the returned extras under
                // SIX_SDK_ACQUIRER_SIGNATURE and stays null when there are no extras.
                String acquirerSignature = null;
                if (data != null && data.getExtras() != null) {
                    acquirerSignature = data.getExtras().getString(SIX_SDK_ACQUIRER_SIGNATURE);
                }

                // The amount reported is whatever the field holds at this moment, not a value
                // saved when the payment started.
                LeaApp.getInstance().getPaymentManager().getPaymitHandler().onPaymitResult(true,
                        result.getMerchantOrderId(), acquirerSignature, result.getTransactionId(), topUpAmount.getText().toString());
            }

            @Override
            public void onFailure(FailureResult result) {
                // On failure the progress bar is hidden, and the handler gets null for the order
                // id, signature and transaction id, with only the amount text filled in.
                showProgressBar(false);

                LeaApp.getInstance().getPaymentManager().getPaymitHandler().onPaymitResult(false,
                        null, null, null, topUpAmount.getText().toString());
            }
        });
    }
}
