package com.albedor.liveeventapp.android.feature.cashless_payment;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.common.util.concurrent.FutureCallback;
import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.TransactionsToTopUpModel;

/**
 * The top-up section of the cards footer. It stays hidden unless the backend holds paid
 * transactions that wait to be topped up; then it says how many and opens
 * FailedTransactionsActivity with them.
 */
public class TopUpUiCardWrapper {

    private Activity context;

    public TopUpUiCardWrapper(Activity context) {
        this.context = context;
    }

    public void prepareView(final View container) {
        container.setVisibility(View.GONE);
        LeaApp.getInstance().getPaymentManager().getAvailableTransactionsToTopUp(new FutureCallback<TransactionsToTopUpModel>() {
            @Override
            public void onSuccess(final TransactionsToTopUpModel result) {
                int count = result.getAvailableTransactions().size();
                if (count > 0) {
                    TextView text = (TextView) container.findViewById(R.id.top_up_text);
                    text.setText(context.getString(R.string.top_up_waiting, count));
                    container.findViewById(R.id.top_up_button).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, FailedTransactionsActivity.class);
                            intent.putExtra(FailedTransactionsActivity.INTENT_EXTRA_FAILED_TRANSACTIONS, result);
                            context.startActivity(intent);
                        }
                    });
                    container.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // Nothing is offered when the backend cannot say.
            }
        });
    }
}
