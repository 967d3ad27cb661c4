/*
 * Exposes the cashless-payment backend calls as asynchronous methods and holds the two
 * payment-flow handlers. Each request method follows the same path. It asks LeaApp's services
 * object for a FutureCallbackWrapper of the raw Response, then attaches a PaymitResponseHandler
 * built from the caller's FutureCallback and the model class that callback is typed to. Callers
 * therefore hear back only through that callback, and no request method returns a value. The
 * PaymitHandler and KpsHandler are created once per manager and handed out by getters, so every
 * caller going through the same manager shares their state. The registered-card count is plain
 * state kept here for callers, and no request method updates it.
 */
package com.albedor.liveeventapp.android.feature.cashless_payment;

import com.google.common.util.concurrent.FutureCallback;
import com.albedor.android.girders.core.concurrent.dispatch.FutureCallbackWrapper;
import com.albedor.android.girders.core.network.http.model.Response;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.feature.cashless_payment.kps_integration.KpsHandler;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.BlockedCardResponse;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.CardIdModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.ChangedTransactionStatusModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.GeneralResponseModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.KpsOrderResponseModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.KpsPaymentDetails;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.RegisteredCardModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.RegisteredCardsResponse;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.ReimburseResponse;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.StartTransactionModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.TopUpCardModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.TransactionHistoryResponse;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.TransactionsToTopUpModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.paymit_integration.PaymitHandler;
import com.albedor.liveeventapp.android.feature.cashless_payment.paymit_integration.PaymitResponseHandler;

public class PaymentManager {

    public static final int CARD_NUMBER_LIMIT = 5;
    public static final String PAYMENT_TYPE_PAYMIT = "PAYMIT";
    public static final String PAYMENT_TYPE_KPS = "KPS";
    /**
     * Evaluated once, when the class is first loaded, so LeaApp's instance and config must already
     * be available at that point. If the config has no paymentUrls.cardIssuerId entry, the
     * constant stays null for the life of the process instead of failing.
     */
    public static final String CARD_ISSUER_ID = LeaApp.getInstance().getConfig().hasPath("paymentUrls.cardIssuerId") ? LeaApp.getInstance().getConfig().getString("paymentUrls.cardIssuerId") : null;

    /**
     * Both handlers are built in the constructor and never replaced, so the getters below always
     * return the same handler for this manager.
     */
    private PaymitHandler paymitHandler;
    private KpsHandler kpsHandler;

    /**
     * Starts at 0 and changes only through setRegisteredCardsCount. Fetching cards with
     * getRegisteredCards does not touch it, so callers must store the count themselves.
     */
    private int registeredCardsCount;

    public PaymentManager() {
        this.paymitHandler = new PaymitHandler();
        this.kpsHandler = new KpsHandler();
        this.registeredCardsCount = 0;
    }

    public void getRegisteredCards(FutureCallback<RegisteredCardsResponse> future) {
        FutureCallbackWrapper<Response> wrapper = LeaApp.getInstance().getServices().getRegisteredCards();
        // The callback and the model class it is typed to travel together into
        // PaymitResponseHandler, and every method below repeats this pairing with its own model
        // class.
        wrapper.addCallback(new PaymitResponseHandler(future, RegisteredCardsResponse.class));
    }

    public void registerCard(CardIdModel qrCodeUid, String title, FutureCallback<RegisteredCardModel> future) {
        FutureCallbackWrapper<Response> wrapper = LeaApp.getInstance().getServices().registerCard(qrCodeUid, title);
        wrapper.addCallback(new PaymitResponseHandler(future, RegisteredCardModel.class));
    }

    public void getCardStatus(CardIdModel qrCodeUid, FutureCallback<RegisteredCardModel> future) {
        FutureCallbackWrapper<Response> wrapper = LeaApp.getInstance().getServices().getCardStatus(qrCodeUid);
        wrapper.addCallback(new PaymitResponseHandler(future, RegisteredCardModel.class));
    }

    public void getTransactionHistory(CardIdModel qrCodeUid, FutureCallback<TransactionHistoryResponse> future) {
        FutureCallbackWrapper<Response> wrapper = LeaApp.getInstance().getServices().getCardTransactions(qrCodeUid);
        wrapper.addCallback(new PaymitResponseHandler(future, TransactionHistoryResponse.class));
    }

    public void blockCard(CardIdModel qrCodeUid, FutureCallback<BlockedCardResponse> future) {
        FutureCallbackWrapper<Response> wrapper = LeaApp.getInstance().getServices().blockCard(qrCodeUid);
        wrapper.addCallback(new PaymitResponseHandler(future, BlockedCardResponse.class));
    }

    public void getAvailableTransactionsToTopUp(FutureCallback<TransactionsToTopUpModel> future) {
        FutureCallbackWrapper<Response> wrapper = LeaApp.getInstance().getServices().getAvailableTransactionsToTopUp();
        wrapper.addCallback(new PaymitResponseHandler(future, TransactionsToTopUpModel.class));
    }

    public void topUp(String transactionId, FutureCallback<TopUpCardModel> future) {
        FutureCallbackWrapper<Response> wrapper = LeaApp.getInstance().getServices().topUp(transactionId);
        wrapper.addCallback(new PaymitResponseHandler(future, TopUpCardModel.class));
    }

    public void reimburseCard(CardIdModel cardQrCode, String accountHolderFirstName, String accountHolderName, String IBAN, FutureCallback<ReimburseResponse> future) {
        FutureCallbackWrapper<Response> wrapper = LeaApp.getInstance().getServices().reimburseCard(cardQrCode, accountHolderFirstName, accountHolderName, IBAN);
        wrapper.addCallback(new PaymitResponseHandler(future, ReimburseResponse.class));
    }

    /**
     * The amount is a double here, while the KPS order call below and the paymit status change
     * take the amount as a String, so callers convert between the two forms themselves.
     */
    public void startTransaction(CardIdModel cardQrCode, double amount, String currency, String paymentType, FutureCallback<StartTransactionModel> future) {
        FutureCallbackWrapper<Response> wrapper = LeaApp.getInstance().getServices().startTransaction(cardQrCode, amount, currency, paymentType);
        wrapper.addCallback(new PaymitResponseHandler(future, StartTransactionModel.class));
    }

    public void changeTransactionStatusPaymit(String transactionId, String status, String acquirerSignature, String saleId, String sdkSignature, String amount, String currency, FutureCallback<ChangedTransactionStatusModel> future) {
        FutureCallbackWrapper<Response> wrapper = LeaApp.getInstance().getServices().changeTransactionStatusPaymit(transactionId, status, acquirerSignature, saleId, sdkSignature, amount, currency);
        wrapper.addCallback(new PaymitResponseHandler(future, ChangedTransactionStatusModel.class));
    }

    /**
     * The parameter order here (status, transactionId, details) differs from the service method's
     * order (details, status, transactionId). The call reorders them, so edits to either signature
     * must keep the two in step.
     */
    public void changeTransactionStatusKPS(String status, String transactionId, KpsPaymentDetails kpsPaymentDetails, FutureCallback<ChangedTransactionStatusModel> future) {
        FutureCallbackWrapper<Response> wrapper = LeaApp.getInstance().getServices().changeTransactionStatusKPS(kpsPaymentDetails, status, transactionId);
        // KPS responses go through the same PaymitResponseHandler as every other call in this
        // class.
        wrapper.addCallback(new PaymitResponseHandler(future, ChangedTransactionStatusModel.class));
    }

    public void createKpsOrder(String transactionId, String currencyCode, String amount, String paymentType, FutureCallback<KpsOrderResponseModel> future) {
        FutureCallbackWrapper<Response> wrapper = LeaApp.getInstance().getServices().createKpsOrder(transactionId, currencyCode, amount, paymentType);
        wrapper.addCallback(new PaymitResponseHandler(future, KpsOrderResponseModel.class));
    }

    public void checkReimbursementAvailability(FutureCallback<GeneralResponseModel> future) {
        FutureCallbackWrapper<Response> wrapper = LeaApp.getInstance().getServices().checkIfReimbursementIsAvailable();
        wrapper.addCallback(new PaymitResponseHandler(future, GeneralResponseModel.class));
    }

    /**
     * TopUpCardActivity uses this handler both to start a payment and, later in onActivityResult,
     * to report its outcome, so those two calls must reach the same handler instance.
     */
    public PaymitHandler getPaymitHandler() {
        return paymitHandler;
    }

    public KpsHandler getKpsHandler() {
        return kpsHandler;
    }

    public int getRegisteredCardsCount() {
        return registeredCardsCount;
    }

    public void setRegisteredCardsCount(int registeredCardsCount) {
        this.registeredCardsCount = registeredCardsCount;
    }
}
