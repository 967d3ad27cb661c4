/*
 * Resends payment status changes that failed earlier and were saved by the payment handlers.
 * checkAndResendRequests loads the saved list. The requests then go out strictly one at a time:
 * each reply, success or failure, triggers the next through the shared callback, and counter
 * serves as the index cursor. An entry leaves storage only after the server confirms a status
 * change with its transaction id.
 */
package com.albedor.liveeventapp.android.feature.cashless_payment.failed_transactions;

import com.google.common.util.concurrent.FutureCallback;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.feature.cashless_payment.failed_transactions.model.FailedKpsModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.failed_transactions.model.FailedPaymitModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.failed_transactions.model.FailedTransactionModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.ChangedTransactionStatusModel;

import java.util.List;

public class FailedTransactionsHandler {

    private FailedTransactionsStorage storage;
    private List<FailedTransactionModel> failedTransactions;
    private int counter;

    /**
     * Must run before any callback fires, because it sets the storage, list and counter that those
     * callbacks read. An empty list sends nothing.
     */
    public void checkAndResendRequests() {
        storage = new FailedTransactionsStorage();
        failedTransactions = storage.readFailedTransactions();
        counter = failedTransactions.size();
        if (counter > 0) {
            runNext();
        }
    }

    // Resends the stored transactions one after another, starting from the last one.
    private void runNext() {
        // counter is one past the index to send, so for 3 stored entries this sends index 2, then
        // 1, then 0.
        FailedTransactionModel failedTransaction = failedTransactions.get((counter - 1));

        if (failedTransaction instanceof FailedPaymitModel) {
            FailedPaymitModel failedPaymitModel = (FailedPaymitModel) failedTransaction;
            LeaApp.getInstance().getPaymentManager().changeTransactionStatusPaymit(failedPaymitModel.getTransactionId(), failedPaymitModel.getTransactionStatus(), failedPaymitModel.getPaymentType(), failedPaymitModel.getExtTransactionId(), failedPaymitModel.getHmac(), failedPaymitModel.getAmount(), failedPaymitModel.getCurrency(), changedTransactionStatusModelFutureCallback);
        } else if (failedTransaction instanceof FailedKpsModel) {
            FailedKpsModel failedKpsModel = (FailedKpsModel) failedTransaction;
            LeaApp.getInstance().getPaymentManager().changeTransactionStatusKPS(failedKpsModel.getStatus(), failedKpsModel.getTransactionId(), failedKpsModel.getKpsPaymentDetails(), changedTransactionStatusModelFutureCallback);
        }
    }

    /**
     * Searches the list loaded at start by transaction id and returns the first match, or null
     * when the reply's id matches no entry.
     */
    private FailedTransactionModel findFailedTransaction(String transactionId) {
        for (FailedTransactionModel failedTransactionModel : failedTransactions) {
            if (transactionId.equals(failedTransactionModel.getTransactionId())) {
                return failedTransactionModel;
            }
        }
        return null;
    }

    /**
     * Runs once per reply, so the next request starts only after the previous one has finished.
     * When counter is 1, the last entry (index 0) has just been answered and the chain stops.
     */
    private void updateCounter() {
        if (counter > 1) {
            counter--;
            runNext();
        }
    }

    private FutureCallback<ChangedTransactionStatusModel> changedTransactionStatusModelFutureCallback = new FutureCallback<ChangedTransactionStatusModel>() {
        @Override
        public void onSuccess(ChangedTransactionStatusModel result) {
            FailedTransactionModel failedTransaction = findFailedTransaction(result.getTransactionId());

            if (failedTransaction != null) {
                // Only the persisted copy is removed; the in-memory list keeps the entry, so the
                // indexes runNext uses stay valid.
                storage.removeFailedTransaction(failedTransaction);
            }
            updateCounter();
        }

        @Override
        public void onFailure(Throwable t) {
            // A failed resend leaves its entry stored for a later run, and the chain moves on to
            // the next entry.
            updateCounter();
        }
    };
}
