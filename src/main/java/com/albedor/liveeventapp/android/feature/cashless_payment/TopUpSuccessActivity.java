/*
 * All data comes from three intent extras: the card model, the list of topped-up transactions and
 * the list of additional ones. Each transaction becomes one TextView appended to the
 * success_transactions layout, with the topped-up ones first, and the done button only finishes
 * the screen.
 */
package com.albedor.liveeventapp.android.feature.cashless_payment;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.ToolbarActivity;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.AdditionalTransaction;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.RegisteredCardModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.TopUpCardModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.TopUpTransactionModel;

import java.util.List;

/**
 * Shown after a top-up: the card with its new saldo, each topped-up transaction and each
 * transaction the backend booked with them.
 */
public class TopUpSuccessActivity extends ToolbarActivity {

    /**
     * The starting screen must fill all three keys, because onCreateExceptionSafe reads each of
     * them without a null check.
     */
    public static final String INTENT_CARD_DATA = "top-up-card-data";
    public static final String INTENT_TOPPED_UP_TRANSACTIONS = "topped-up-transactions";
    public static final String INTENT_ADDITIONAL_TRANSACTIONS = "additional-transactions";

    @Override
    protected void setupContentView() {
        setContentView(R.layout.top_up_success);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCreateExceptionSafe(Bundle savedInstanceState) {
        super.onCreateExceptionSafe(savedInstanceState);
        setTitle(getString(R.string.top_up_success_title));
        Bundle extras = getIntent().getExtras();
        // The card extra is a TopUpCardModel wrapping the card, and the title and saldo are taken
        // from that inner card.
        RegisteredCardModel card = ((TopUpCardModel) extras.get(INTENT_CARD_DATA)).getCard();
        ((TextView) findViewById(R.id.success_card_title)).setText(card.getCardName());
        ((TextView) findViewById(R.id.success_card_saldo)).setText(card.getSaldo() + " " + card.getCurrency());

        LinearLayout lines = (LinearLayout) findViewById(R.id.success_transactions);
        // The list extras are cast without checking, so each must be a list of the named type; an
        // empty list simply adds no lines.
        for (TopUpTransactionModel transaction : (List<TopUpTransactionModel>) extras.get(INTENT_TOPPED_UP_TRANSACTIONS)) {
            addLine(lines, getString(R.string.top_up_line, transaction.getAmount() + " " + transaction.getCurrency()));
        }
        for (AdditionalTransaction transaction : (List<AdditionalTransaction>) extras.get(INTENT_ADDITIONAL_TRANSACTIONS)) {
            // A line reads description, colon, amount and currency: "Fee", 2 and "EUR" give "Fee:
            // 2 EUR".
            addLine(lines, transaction.getDescription() + ": " + transaction.getAmount() + " " + transaction.getCurrency());
        }
        findViewById(R.id.success_done_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void addLine(LinearLayout lines, String text) {
        // Each line is a plain TextView added after the layout's existing children, so the order
        // on screen follows the two loops.
        TextView line = new TextView(this);
        line.setText(text);
        lines.addView(line);
    }
}
