/*
 * A failed KPS status report: the base transaction id plus the KPS order and payment ids; status
 * is not set by the constructor and stays null until setStatus is called.
 * FailedTransactionsStorage keeps it under its own KPS key.
 */
package com.albedor.liveeventapp.android.feature.cashless_payment.failed_transactions.model;

import com.albedor.liveeventapp.android.feature.cashless_payment.model.KpsPaymentDetails;

public class FailedKpsModel extends FailedTransactionModel {

    private KpsPaymentDetails kpsPaymentDetails;
    private String status;

    public FailedKpsModel(String transactionId, KpsPaymentDetails kpsPaymentDetails) {
        super(transactionId);
        this.kpsPaymentDetails = kpsPaymentDetails;
    }

    public KpsPaymentDetails getKpsPaymentDetails() {
        return kpsPaymentDetails;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
