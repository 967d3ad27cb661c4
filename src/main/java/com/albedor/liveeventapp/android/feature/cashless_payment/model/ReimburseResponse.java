package com.albedor.liveeventapp.android.feature.cashless_payment.model;

/**
 * The amount paid out to the account holder.
 */
public class ReimburseResponse extends GeneralResponseModel {

    private double amount;
    private String currency;

    public double getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }
}
