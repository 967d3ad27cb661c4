/*
 * Shows one card's transaction history as a list. The card comes from the launching intent, and
 * its name becomes the title. An ArrayAdapter backed by an initially empty list draws
 * payment_list_item rows. The payment manager then fetches the history for the card's id. On
 * success the entries are appended to that same list and the adapter is notified; on failure the
 * progress bar hides and the error message appears in a dialog.
 */
package com.albedor.liveeventapp.android.feature.cashless_payment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.util.concurrent.FutureCallback;
import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.base.ToolbarActivity;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.RegisteredCardModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.TransactionHistoryResponse;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.TransactionModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The transaction history of the card passed under "selected-card", loaded from the backend.
 */
public class TransactionsActivity extends ToolbarActivity {

    /**
     * The extras must hold a RegisteredCardModel under this key; onCreateExceptionSafe casts it
     * and reads its name and id without any check.
     */
    public static final String INTENT_CARD = "selected-card";

    /**
     * The adapter wraps this very list, so appending to it and calling notifyDataSetChanged is
     * enough to show new rows.
     */
    private List<TransactionModel> transactions = new ArrayList<>();
    private ArrayAdapter<TransactionModel> adapter;

    @Override
    protected void setupContentView() {
        setContentView(R.layout.list_view_with_toolbar);
    }

    @Override
    public void onCreateExceptionSafe(Bundle savedInstanceState) {
        super.onCreateExceptionSafe(savedInstanceState);
        RegisteredCardModel card = (RegisteredCardModel) getIntent().getExtras().get(INTENT_CARD);
        setTitle(card.getCardName());
        // Resource id 0 is passed because getView inflates its own row layout and never falls back
        // to the superclass.
        adapter = new ArrayAdapter<TransactionModel>(this, 0, transactions) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a row the ListView recycles and inflates a new one only when none is
                // passed.
                View view = convertView;
                if (view == null) {
                    view = LayoutInflater.from(getContext()).inflate(R.layout.payment_list_item, parent, false);
                }
                // The title joins description, amount and currency, e.g. "Beer: 5.0 EUR", since
                // the amount is a double; the subtitle is the raw date string passed through
                // PaymentUtils.prepareDate.
                TransactionModel transaction = getItem(position);
                ((TextView) view.findViewById(R.id.item_title)).setText(transaction.getDescription() + ": "
                        + transaction.getAmount() + " " + transaction.getCurrency());
                ((TextView) view.findViewById(R.id.item_subtitle)).setText(PaymentUtils.prepareDate(transaction.getDate()));
                return view;
            }
        };
        ((ListView) findViewById(R.id.list_view)).setAdapter(adapter);

        // The bar stays visible until one of the two callbacks hides it.
        showProgressBar(true);
        LeaApp.getInstance().getPaymentManager().getTransactionHistory(card.getId(), new FutureCallback<TransactionHistoryResponse>() {
            @Override
            public void onSuccess(TransactionHistoryResponse result) {
                // The entries are added to whatever the list already holds rather than replacing
                // it.
                transactions.addAll(result.getTransactions());
                adapter.notifyDataSetChanged();
                showProgressBar(false);
            }

            @Override
            public void onFailure(Throwable t) {
                showProgressBar(false);
                PaymentUtils.showErrorDialog(TransactionsActivity.this, t.getMessage());
            }
        });
    }
}
