/*
 * General result plus the history entries that TransactionsActivity appends to its list.
 */
package com.albedor.liveeventapp.android.feature.cashless_payment.model;

import java.util.List;

public class TransactionHistoryResponse extends GeneralResponseModel {

    private List<TransactionModel> transactions;

    public List<TransactionModel> getTransactions() {
        return transactions;
    }
}
