/*
 * General result fields plus the id of the transaction concerned.
 */
package com.albedor.liveeventapp.android.feature.cashless_payment.model;

public class ChangedTransactionStatusModel extends GeneralResponseModel {

    private String transactionId;

    public String getTransactionId() {
        return transactionId;
    }
}
