/*
 * Registers a card in two steps that share the cardIdModel field. On first creation the screen
 * starts ScannerActivity for a result. onActivityResult wraps the scanned QR text in a CardIdModel
 * and shows its card number; any non-OK result finishes the screen instead. The register button
 * then sends that card id, with the typed name, to the payment manager. That request closes the
 * screen on success and shows the error message in a dialog on failure.
 */
package com.albedor.liveeventapp.android.feature.cashless_payment.card_registration;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.common.util.concurrent.FutureCallback;
import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.base.ToolbarActivity;
import com.albedor.liveeventapp.android.feature.cashless_payment.PaymentUtils;
import com.albedor.liveeventapp.android.feature.cashless_payment.ScannerActivity;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.CardIdModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.RegisteredCardModel;

/**
 * Registers a card: first the card's QR code is scanned, then the user names the card and the
 * backend registers it for the user. Closing the scanner without a code closes this screen.
 */
public class PaymentCardRegistrationActivity extends ToolbarActivity {

    /**
     * onActivityResult uses this code to recognise the scanner's answer; results for other request
     * codes are passed over.
     */
    private static final int SCAN_REQUEST_CODE = 3;

    /**
     * Set only by a successful scan; registerCard sends whatever it holds at the moment the button
     * is pressed.
     */
    private CardIdModel cardIdModel;
    private TextView cardNumber;
    private EditText cardName;

    @Override
    protected void setupContentView() {
        setContentView(R.layout.payment_card_registration);
    }

    @Override
    public void onCreateExceptionSafe(Bundle savedInstanceState) {
        super.onCreateExceptionSafe(savedInstanceState);
        setTitle(getString(R.string.register_card));
        cardNumber = (TextView) findViewById(R.id.registration_card_number);
        cardName = (EditText) findViewById(R.id.registration_card_name);
        findViewById(R.id.registration_register_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registerCard();
            }
        });
        // A null state means first creation; when the activity is recreated, no second scanner is
        // started on top of the first.
        if (savedInstanceState == null) {
            Intent intent = new Intent(this, ScannerActivity.class);
            // The reason extra marks this scan as coming from registration.
            intent.putExtra(ScannerActivity.INTENT_REASON, ScannerActivity.INTENT_ORIGIN_REGISTRATION);
            startActivityForResult(intent, SCAN_REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SCAN_REQUEST_CODE) {
            // Every other result code, such as the user backing out of the scanner, finishes this
            // screen, because there is no card to register.
            if (resultCode == RESULT_OK) {
                cardIdModel = new CardIdModel();
                cardIdModel.setCardQrCode(data.getStringExtra(ScannerActivity.INTENT_KEY_SCANNED_QR_CODE));
                // The number shown is derived from the scanned code by PaymentUtils.getCardNumber.
                cardNumber.setText(PaymentUtils.getCardNumber(cardIdModel));
            } else {
                finish();
            }
        }
    }

    /**
     * The name is sent exactly as typed, even empty. On success the screen closes; on failure it
     * stays open with the error dialog, so the user can press register again.
     */
    private void registerCard() {
        showProgressBar(true);
        LeaApp.getInstance().getPaymentManager().registerCard(cardIdModel, cardName.getText().toString(),
                new FutureCallback<RegisteredCardModel>() {
                    @Override
                    public void onSuccess(RegisteredCardModel result) {
                        showProgressBar(false);
                        finish();
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        showProgressBar(false);
                        PaymentUtils.showErrorDialog(PaymentCardRegistrationActivity.this, t.getMessage());
                    }
                });
    }
}
