/*
 * General result plus the paid transactions not yet topped up, each with its id, amount and
 * currency.
 */
package com.albedor.liveeventapp.android.feature.cashless_payment.model;

import java.util.List;

public class TransactionsToTopUpModel extends GeneralResponseModel {

    private List<TopUpTransactionModel> availableTransactions;

    public List<TopUpTransactionModel> getAvailableTransactions() {
        return availableTransactions;
    }
}
