/*
 * Runs one card top-up paid through the Paymit app switch SDK as a chain of asynchronous callbacks
 * that share the instance's fields. startPaymitProcess opens a server transaction, whose id and
 * auth token then start the SDK payment under PAYMIT_REQUEST_CODE. The outcome arrives through
 * onPaymitResult, which updates the server status. After a confirmed success, the transactions
 * ready for top-up are processed and TopUpSuccessActivity opens. Only a successful payment whose
 * status update fails is stored for later resend.
 */
package com.albedor.liveeventapp.android.feature.cashless_payment.paymit_integration;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.google.common.util.concurrent.FutureCallback;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.base.font.FontHandlingActivity;
import com.albedor.liveeventapp.android.feature.cashless_payment.PaymentUtils;
import com.albedor.liveeventapp.android.feature.cashless_payment.TopUpSuccessActivity;
import com.albedor.liveeventapp.android.feature.cashless_payment.failed_transactions.FailedTransactionsStorage;
import com.albedor.liveeventapp.android.feature.cashless_payment.failed_transactions.model.FailedPaymitModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.AdditionalTransaction;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.CardIdModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.ChangedTransactionStatusModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.StartTransactionModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.TopUpCardModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.TopUpTransactionModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.TransactionsToTopUpModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.response_collector.MultipleTopUpsHandler;
import com.albedor.liveeventapp.android.feature.cashless_payment.response_collector.ResponseCollectorFinished;
import com.alsaza.common.SIXAmount;
import com.alsaza.merchantsdk.SIXAppSwitch;
import com.alsaza.merchantsdk.model.SIXPayment;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

public class PaymitHandler {

    private static final String LOG_TAG = PaymitHandler.class.getSimpleName();

    public static final String PAYMIT_SIGNATURE_KEY = "com.alsaza.merchantsdk.acquirersignature";
    private static final String PAYMIT_ALIAS = "@ExampleMerchant";
    private static final String PAYMIT_KEY_VERSION = "01";
    /**
     * Both values are passed unchanged into each SIXPayment built by startPaymitPayment.
     */
    private static final int PAYMIT_USER_TIMEOUT = 120;
    private static final int PAYMIT_RECEIPT_TIME_IN_SECONDS = 5;
    /**
     * Handed to beginPayment with each payment.
     */
    public static final int PAYMIT_REQUEST_CODE = 505;
    public static final String PAYMIT_CURRENCY = "CHF";

    private FontHandlingActivity context;
    /**
     * Set only for a successful payment and null otherwise, so a failed status update after a
     * failed payment is not queued.
     */
    private FailedPaymitModel failedTransaction;
    private boolean startedWithSuccess;
    private FailedTransactionsStorage storage;
    /**
     * The server transaction id. It serves as the SDK order id and as the key for reporting a
     * failed payment.
     */
    private String localTransactionId;
    private double amount;

    /**
     * Initialises the SDK singleton with the merchant alias and key version each time a handler is
     * created, before any payment can begin.
     */
    public PaymitHandler() {
        SIXAppSwitch.getInstance().init(PAYMIT_ALIAS, PAYMIT_KEY_VERSION);
        storage = new FailedTransactionsStorage();
    }

    public void startPaymitProcess(FontHandlingActivity context, CardIdModel card, double amount) {
        this.context = context;
        this.amount = amount;
        LeaApp.getInstance().getPaymentManager().startTransaction(card, amount, PAYMIT_CURRENCY, "PAYMIT", startTransactionCallback);
    }

    /**
     * On success, the status change is keyed by merchantOrderId and carries the SDK transaction
     * id, HMAC and amount. On failure, it is keyed by localTransactionId and sends null for the
     * external id and HMAC. In both branches amount is the String parameter, not the double field.
     */
    public void onPaymitResult(boolean startedWithSuccess, String merchantOrderId, String hmac, String transactionId,
                               String amount) {
        this.startedWithSuccess = startedWithSuccess;
        if (startedWithSuccess) {
            LeaApp.getInstance().getPaymentManager().changeTransactionStatusPaymit(merchantOrderId, "READY_TO_TOP_UP",
                    "PAYMIT", transactionId, hmac, amount, PAYMIT_CURRENCY, changeTransactionStatusCallback);
            // Mirrors the arguments just sent, so a failed update can be stored and resent by
            // FailedTransactionsHandler with the same values.
            failedTransaction = new FailedPaymitModel(merchantOrderId, "READY_TO_TOP_UP", "PAYMIT", transactionId, hmac, amount,
                    PAYMIT_CURRENCY);
        } else {
            failedTransaction = null;
            LeaApp.getInstance().getPaymentManager().changeTransactionStatusPaymit(localTransactionId, "MONEY_TRANSFERED_FAILED",
                    "PAYMIT", null, null, amount, PAYMIT_CURRENCY, changeTransactionStatusCallback);
        }
    }

    private void startPaymitPayment(Activity activity, String amount, String currency, String orderId, String HMACSignature) {
        // new BigDecimal parses the text exactly, e.g. "12.5" stays 12.5 with no binary rounding.
        // Text that is not a decimal number throws NumberFormatException.
        SIXAmount sAmount = new SIXAmount(new BigDecimal(amount), currency);
        SIXPayment payment = new SIXPayment(orderId, sAmount, PAYMIT_USER_TIMEOUT,
                PAYMIT_RECEIPT_TIME_IN_SECONDS);
        // Nothing is returned here; the flow resumes only through onPaymitResult.
        SIXAppSwitch.getInstance().beginPayment(activity, PAYMIT_REQUEST_CODE, payment, HMACSignature);
    }

    private FutureCallback<ChangedTransactionStatusModel> changeTransactionStatusCallback = new FutureCallback<ChangedTransactionStatusModel>() {
        @Override
        public void onSuccess(ChangedTransactionStatusModel result) {
            // Reads the flag set by onPaymitResult; a confirmed failed payment ends with a toast
            // and no top-up.
            if (startedWithSuccess) {
                LeaApp.getInstance().getPaymentManager().getAvailableTransactionsToTopUp(
                        getAvailableTransactionsCallback);
            } else {
                Toast.makeText(LeaApp.getInstance(), "Money transfer failed", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onFailure(Throwable t) {
            context.showProgressBar(false);
            if (failedTransaction != null) {
                // Only the success branch leaves a model here, so only READY_TO_TOP_UP updates are
                // queued.
                storage.addFailedTransaction(failedTransaction);
                Log.d(LOG_TAG, failedTransaction.toString());
            }
            PaymentUtils.showErrorDialog(context, t.getMessage());
        }
    };

    private FutureCallback<TransactionsToTopUpModel> getAvailableTransactionsCallback = new FutureCallback<TransactionsToTopUpModel>() {
        @Override
        public void onSuccess(TransactionsToTopUpModel result) {
            // The collector reports once through topUpResponsesListener after the requests for all
            // available transactions have ended.
            MultipleTopUpsHandler responseCollector = new MultipleTopUpsHandler(result.getAvailableTransactions(),
                    topUpResponsesListener);
            responseCollector.startMultipleRequests();
        }

        @Override
        public void onFailure(Throwable t) {
            context.showProgressBar(false);
            PaymentUtils.showErrorDialog(context, t.getMessage());
        }
    };

    private FutureCallback<StartTransactionModel> startTransactionCallback = new FutureCallback<StartTransactionModel>() {
        @Override
        public void onSuccess(StartTransactionModel result) {
            localTransactionId = result.getTransactionId();
            // The double amount becomes text, e.g. 20 gives "20.0", and is parsed back into a
            // BigDecimal. The server's auth token is passed as the HMAC signature.
            startPaymitPayment(context, String.valueOf(amount), PAYMIT_CURRENCY, localTransactionId,
                    result.getPaymentDetails().getAuthToken());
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
