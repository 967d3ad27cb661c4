package com.albedor.liveeventapp.android.feature.cashless_payment.model;

import java.io.Serializable;

/**
 * A paid transaction that waits to be topped up onto its card.
 */
public class TopUpTransactionModel implements Serializable {

    private String transactionId;
    private double amount;
    private String currency;

    public String getTransactionId() {
        return transactionId;
    }

    public double getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }
}
