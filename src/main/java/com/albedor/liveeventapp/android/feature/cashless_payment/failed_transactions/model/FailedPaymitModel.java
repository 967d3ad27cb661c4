/*
 * A failed Paymit status report holding the seven constructor strings, the transaction id first;
 * FailedTransactionsStorage saves it as JSON and reads it back, so these fields form the stored
 * format. Nothing here changes after construction.
 */
package com.albedor.liveeventapp.android.feature.cashless_payment.failed_transactions.model;

/**
 * The values of a Paymit status change, in the order the payment manager sends them.
 */
public class FailedPaymitModel extends FailedTransactionModel {

    private String transactionStatus;
    private String paymentType;
    private String extTransactionId;
    private String hmac;
    /**
     * The amount is kept as the string that was passed in, with no parsing.
     */
    private String amount;
    private String currency;

    public FailedPaymitModel(String transactionId, String transactionStatus, String paymentType, String extTransactionId,
                             String hmac, String amount, String currency) {
        super(transactionId);
        this.transactionStatus = transactionStatus;
        this.paymentType = paymentType;
        this.extTransactionId = extTransactionId;
        this.hmac = hmac;
        this.amount = amount;
        this.currency = currency;
    }

    public String getTransactionStatus() {
        return transactionStatus;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public String getExtTransactionId() {
        return extTransactionId;
    }

    public String getHmac() {
        return hmac;
    }

    public String getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }
}
