/*
 * Runs one card top-up paid through KPS as a chain of asynchronous calls, where each callback
 * starts the next step. The server opens a transaction, a KPS order is created for it, and the
 * order's redirect URL opens in KpsWebViewActivity. Once onKpsResult reports the outcome, the
 * transaction status is updated; on success, all transactions ready for top-up are processed
 * before TopUpSuccessActivity opens. The fields carry state between these steps, so one instance
 * serves one payment at a time. A status update that fails is saved to FailedTransactionsStorage
 * for a later resend.
 */
package com.albedor.liveeventapp.android.feature.cashless_payment.kps_integration;

import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.google.common.util.concurrent.FutureCallback;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.base.font.FontHandlingActivity;
import com.albedor.liveeventapp.android.feature.cashless_payment.PaymentUtils;
import com.albedor.liveeventapp.android.feature.cashless_payment.TopUpSuccessActivity;
import com.albedor.liveeventapp.android.feature.cashless_payment.failed_transactions.FailedTransactionsStorage;
import com.albedor.liveeventapp.android.feature.cashless_payment.failed_transactions.model.FailedKpsModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.AdditionalTransaction;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.CardIdModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.ChangedTransactionStatusModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.KpsOrderResponseModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.KpsPaymentDetails;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.StartTransactionModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.TopUpCardModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.TopUpTransactionModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.TransactionsToTopUpModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.response_collector.MultipleTopUpsHandler;
import com.albedor.liveeventapp.android.feature.cashless_payment.response_collector.ResponseCollectorFinished;

import java.io.Serializable;
import java.util.List;

public class KpsHandler {

    private static final String LOG_TAG = KpsHandler.class.getSimpleName();
    /**
     * Sent as the currency for both the server transaction and the KPS order.
     */
    private static final String KPS_CURRENCY = "CHF";

    /**
     * Set when the server opens the transaction. onKpsResult relies on it, so onKpsResult must
     * come after startKpsProcess has succeeded.
     */
    private String localTransactionId;
    private double amount;
    private FontHandlingActivity context;
    /**
     * The status update last sent, kept so it can be stored if that update fails.
     */
    private FailedKpsModel failedTransaction;
    /**
     * Written by onKpsResult and read when the status update returns, to choose between loading
     * top-ups and reporting the failed transfer.
     */
    private boolean startedWithSuccess;
    private FailedTransactionsStorage storage;

    public KpsHandler() {
        storage = new FailedTransactionsStorage();
    }

    /**
     * Only starts the chain. The activity is kept because every later step uses it for dialogs,
     * the progress bar and starting activities.
     */
    public void startKpsProcess(FontHandlingActivity context, CardIdModel card, double amount) {
        this.context = context;
        this.amount = amount;
        LeaApp.getInstance().getPaymentManager().startTransaction(card, amount, KPS_CURRENCY, "KPS", startTransactionCallback);
    }

    /**
     * Both outcomes are sent to the server: false yields MONEY_TRANSFERED_FAILED and true yields
     * READY_TO_TOP_UP. The model is built for either status, so the failure callback also queues
     * an unconfirmed failed status for resend.
     */
    public void onKpsResult(boolean startedWithSuccess, KpsPaymentDetails kpsPaymentDetails) {
        this.startedWithSuccess = startedWithSuccess;

        String status = "MONEY_TRANSFERED_FAILED";
        if (startedWithSuccess) {
            status = "READY_TO_TOP_UP";
        }

        failedTransaction = new FailedKpsModel(localTransactionId, kpsPaymentDetails);
        failedTransaction.setStatus(status);
        LeaApp.getInstance().getPaymentManager().changeTransactionStatusKPS(status, localTransactionId, kpsPaymentDetails, changeTransactionStatusCallback);
    }

    private FutureCallback<StartTransactionModel> startTransactionCallback = new FutureCallback<StartTransactionModel>() {
        @Override
        public void onSuccess(StartTransactionModel result) {
            localTransactionId = result.getTransactionId();

        // The amount goes out as Java's double text, e.g. 12.5 becomes "12.5" and 20 becomes
        // "20.0".
        LeaApp.getInstance().getPaymentManager().createKpsOrder(result.getTransactionId(), KPS_CURRENCY, String.valueOf(amount),
                "CreditCard", createKpsOrderCallback);

        }

        @Override
        public void onFailure(Throwable t) {
            context.showProgressBar(false);
            PaymentUtils.showErrorDialog(context, t.getMessage());
        }
    };

    private FutureCallback<KpsOrderResponseModel> createKpsOrderCallback = new FutureCallback<KpsOrderResponseModel>() {
        @Override
        public void onSuccess(KpsOrderResponseModel result) {
            Log.d(LOG_TAG, result.getRedirectURL());

            String redirectUrl = result.getRedirectURL();
            // The progress bar stays visible here; the flow continues only when onKpsResult is
            // called with the outcome.
            Intent kpsIntent = new Intent(context, KpsWebViewActivity.class);
            kpsIntent.putExtra("kps-url", redirectUrl);
            context.startActivity(kpsIntent);
        }

        @Override
        public void onFailure(Throwable t) {
            context.showProgressBar(false);
            PaymentUtils.showErrorDialog(context, t.getMessage());
        }
    };

    private FutureCallback<ChangedTransactionStatusModel> changeTransactionStatusCallback = new FutureCallback<ChangedTransactionStatusModel>() {
        @Override
        public void onSuccess(ChangedTransactionStatusModel result) {
            // Reads the flag saved by onKpsResult; a confirmed failed transfer ends the flow with
            // a toast instead of a top-up.
            if (startedWithSuccess) {
                LeaApp.getInstance().getPaymentManager().getAvailableTransactionsToTopUp(
                        getAvailableTransactionsCallback);
            } else {
                context.showProgressBar(false);
                Toast.makeText(LeaApp.getInstance(), "Money transfer failed", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onFailure(Throwable t) {
            context.showProgressBar(false);
            if (failedTransaction != null) {
                // FailedTransactionsHandler later resends saved entries and removes each one once
                // the server confirms it.
                storage.addFailedTransaction(failedTransaction);
                Log.d(LOG_TAG, failedTransaction.toString());
            }
            PaymentUtils.showErrorDialog(context, t.getMessage());
        }
    };

    private FutureCallback<TransactionsToTopUpModel> getAvailableTransactionsCallback = new FutureCallback<TransactionsToTopUpModel>() {
        @Override
        public void onSuccess(TransactionsToTopUpModel result) {
            // Hands every transaction ready for top-up to the collector, which reports once
            // through topUpResponsesListener after all requests end.
            MultipleTopUpsHandler responseCollector = new MultipleTopUpsHandler(result.getAvailableTransactions(), topUpResponsesListener);
            responseCollector.startMultipleRequests();
        }

        @Override
        public void onFailure(Throwable t) {
            context.showProgressBar(false);
            PaymentUtils.showErrorDialog(context, t.getMessage());
        }
    };

    private ResponseCollectorFinished topUpResponsesListener = new ResponseCollectorFinished() {
        @Override
        public void allRequestsFinished(List<TopUpTransactionModel> topUpTransactionResponses, TopUpCardModel lastToppedUpCard,
                                        List<AdditionalTransaction> additionalTransactions) {
            context.showProgressBar(false);

            Intent topUpSuccessIntent = new Intent(context, TopUpSuccessActivity.class);
            topUpSuccessIntent.putExtra("top-up-card-data", lastToppedUpCard);
            // The lists are cast to Serializable for putExtra, so the runtime list objects must
            // implement it or the cast throws ClassCastException.
            topUpSuccessIntent.putExtra("topped-up-transactions", (Serializable) topUpTransactionResponses);
            topUpSuccessIntent.putExtra("additional-transactions", (Serializable) additionalTransactions);
            context.startActivity(topUpSuccessIntent);
            // Finishing the paying activity after starting the success screen means back
            // navigation skips it.
            context.finish();
        }

        @Override
        public void onErrorOccurred(Throwable t) {
            context.showProgressBar(false);
            PaymentUtils.showErrorDialog(context, t.getMessage());
        }
    };
}
