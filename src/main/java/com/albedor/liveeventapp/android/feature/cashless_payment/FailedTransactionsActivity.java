/*
 * Lists the top-up transactions that can be retried and lets the user resubmit all of them at
 * once. The list comes from a TransactionsToTopUpModel passed as the failed_transactions extra or,
 * when that extra is absent, from the payment manager; an empty result from the payment manager
 * shows a toast and closes the screen. The footer's retry button hands the current list to
 * MultipleTopUpsHandler, whose listener closes the activity once all requests finish or shows an
 * error dialog. The list and adapter are created in onCreateExceptionSafe before
 * onResumeExceptionSafe refills them.
 */
package com.albedor.liveeventapp.android.feature.cashless_payment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.google.common.util.concurrent.FutureCallback;
import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.base.ToolbarActivity;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.AdditionalTransaction;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.TopUpCardModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.TopUpTransactionModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.TransactionsToTopUpModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.response_collector.MultipleTopUpsHandler;
import com.albedor.liveeventapp.android.feature.cashless_payment.response_collector.ResponseCollectorFinished;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity for displaying list of failed transactions from back end and if needed top up failed of transactions.
 */

public class FailedTransactionsActivity extends ToolbarActivity {

    public static final String INTENT_EXTRA_FAILED_TRANSACTIONS = "failed_transactions";
    private List<TopUpTransactionModel> transactions;
    private FailedTransactionsAdapter adapter;
    /**
     * The collected items, the last card and any additional transactions are ignored; a finished
     * batch only closes the screen.
     */
    private ResponseCollectorFinished topUpResponsesListener = new ResponseCollectorFinished() {
        @Override
        public void allRequestsFinished(List<TopUpTransactionModel> items, TopUpCardModel lastAccessedCard, List<AdditionalTransaction> additionalTransactions) {
            finish();
        }

        @Override
        public void onErrorOccurred(Throwable throwable) {
            PaymentUtils.showErrorDialog(FailedTransactionsActivity.this, throwable.getMessage());
        }
    };

    @Override
    protected void setupContentView() {
        setContentView(R.layout.list_view_with_toolbar);
    }

    @Override
    public void onCreateExceptionSafe(Bundle savedInstanceState) {
        super.onCreateExceptionSafe(savedInstanceState);

        ListView listView = (ListView) findViewById(R.id.list_view);
        transactions = new ArrayList<TopUpTransactionModel>();
        adapter = new FailedTransactionsAdapter(this, transactions);
        listView.setAdapter(adapter);
        listView.addFooterView(createFooterComponent());
    }

    @Override
    protected void onResumeExceptionSafe() {
        super.onResumeExceptionSafe();
        Bundle extras = getIntent().getExtras();
        // This runs on every resume, so the data is reloaded each time: either reread from the
        // same extra or fetched again from the payment manager.
        if (extras != null && extras.containsKey(INTENT_EXTRA_FAILED_TRANSACTIONS)) {
            TransactionsToTopUpModel transactionsToTopUpModel = (TransactionsToTopUpModel) extras.get(INTENT_EXTRA_FAILED_TRANSACTIONS);
            // The list is refilled in place, keeping the instance the adapter wraps.
            transactions.clear();
            transactions.addAll(transactionsToTopUpModel.getAvailableTransactions());
            adapter.notifyDataSetChanged();

        } else {
            // The progress bar covers the fetch and is hidden in onFailure or in the non-empty
            // branch of onSuccess.
            showProgressBar(true);
            LeaApp.getInstance().getPaymentManager().getAvailableTransactionsToTopUp(new FutureCallback<TransactionsToTopUpModel>() {
                @Override
                public void onSuccess(TransactionsToTopUpModel result) {
                    // keep the list instance the adapter was created with
                    transactions.clear();
                    transactions.addAll(result.getAvailableTransactions());
                    // An empty result closes the screen right away, so the user never sees an
                    // empty list with a retry button.
                    if(transactions.size() == 0) {
                        Toast.makeText(FailedTransactionsActivity.this, "No failed transactions at the moment", Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        adapter.notifyDataSetChanged();
                        showProgressBar(false);
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    // The spinner is hidden before the dialog appears, and the activity stays open
                    // showing any list it already had.
                    showProgressBar(false);
                    PaymentUtils.showErrorDialog(FailedTransactionsActivity.this, t.getMessage());
                }
            });
        }
    }

    /**
     * Generates footer component for {@link FailedTransactionsActivity}
     *
     * @return {@link View}
     */
    private View createFooterComponent() {
        // The footer is inflated without a parent and added below the list, so the retry button
        // scrolls with the rows.
        View view = LayoutInflater.from(this).inflate(R.layout.transaction_footer, null);
        Button retryTransactions = (Button) view.findViewById(R.id.transaction_button);
        retryTransactions.setText("RETRY TRANSACTIONS");
        retryTransactions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The handler gets the live list the adapter shows. Each tap creates a new handler
                // and sends every listed transaction again.
                MultipleTopUpsHandler responseCollector = new MultipleTopUpsHandler(transactions, topUpResponsesListener);
                responseCollector.startMultipleRequests();
            }
        });

        return view;
    }
}
