/*
 * onCreateExceptionSafe reads the card from the intent and wires up the button. A click shows the
 * progress bar and hands the three typed values to the PaymentManager. Its callback hides the bar
 * again and then either shows a toast with the paid-out amount and closes the screen, or shows an
 * error dialog.
 */
package com.albedor.liveeventapp.android.feature.cashless_payment;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.common.util.concurrent.FutureCallback;
import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.base.ToolbarActivity;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.CardIdModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.ReimburseResponse;

/**
 * Asks for the account holder's first name, name and IBAN and has the backend pay the saldo of
 * the card passed under "intent-card-id-model" out to that account.
 */
public class ReclaimCreditActivity extends ToolbarActivity {

    /**
     * Key of the CardIdModel extra that the starting screen must put into the intent.
     */
    public static final String INTENT_CARD_ID_MODEL = "intent-card-id-model";

    private CardIdModel cardIdModel;
    private EditText firstName;
    private EditText name;
    private EditText iban;

    @Override
    protected void setupContentView() {
        setContentView(R.layout.reclaim_credit);
    }

    @Override
    public void onCreateExceptionSafe(Bundle savedInstanceState) {
        super.onCreateExceptionSafe(savedInstanceState);
        // The extras must be present and hold a CardIdModel under this key; otherwise this line
        // throws.
        cardIdModel = (CardIdModel) getIntent().getExtras().get(INTENT_CARD_ID_MODEL);
        setTitle(getString(R.string.card_action_reclaim));
        firstName = (EditText) findViewById(R.id.reclaim_first_name);
        name = (EditText) findViewById(R.id.reclaim_name);
        iban = (EditText) findViewById(R.id.reclaim_iban);
        findViewById(R.id.reclaim_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reclaimCredit();
            }
        });
    }

    private void reclaimCredit() {
        showProgressBar(true);
        // The fields are read at click time and passed on exactly as typed; nothing is checked on
        // this side.
        LeaApp.getInstance().getPaymentManager().reimburseCard(cardIdModel, firstName.getText().toString(),
                name.getText().toString(), iban.getText().toString(), new FutureCallback<ReimburseResponse>() {
                    @Override
                    public void onSuccess(ReimburseResponse result) {
                        showProgressBar(false);
                        Toast.makeText(ReclaimCreditActivity.this, getString(R.string.reclaim_credit_success,
                                result.getAmount() + " " + result.getCurrency()), Toast.LENGTH_LONG).show();
                        // The screen closes only on success; after a failure it stays open with
                        // the typed values still in place.
                        finish();
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        showProgressBar(false);
                        // The dialog text is the exception's message, so it is null when the
                        // failure carried none.
                        PaymentUtils.showErrorDialog(ReclaimCreditActivity.this, t.getMessage());
                    }
                });
    }
}
