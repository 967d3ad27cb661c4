package com.albedor.liveeventapp.android.feature.cashless_payment.failed_transactions.model;

/**
 * A transaction status change whose report to the backend failed and is to be resent.
 */
public class FailedTransactionModel {

    private String transactionId;

    public FailedTransactionModel(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getTransactionId() {
        return transactionId;
    }
}
