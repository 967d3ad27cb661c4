/*
 * A history row as TransactionsActivity shows it: description, amount and currency form the title,
 * and the date string goes through PaymentUtils.prepareDate for the subtitle.
 */
package com.albedor.liveeventapp.android.feature.cashless_payment.model;

import java.io.Serializable;

/**
 * One entry of a card's transaction history; date as "yyyy-MM-dd'T'HH:mm:ss".
 */
public class TransactionModel implements Serializable {

    private String description;
    private String date;
    private double amount;
    private String currency;

    public String getDescription() {
        return description;
    }

    public String getDate() {
        return date;
    }

    public double getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }
}
