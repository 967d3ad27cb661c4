package com.albedor.liveeventapp.android.feature.cashless_payment.model;

import java.io.Serializable;

/**
 * A transaction the backend booked together with a top-up, such as a bonus.
 */
public class AdditionalTransaction implements Serializable {

    private String description;
    private double amount;
    private String currency;

    public String getDescription() {
        return description;
    }

    public double getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }
}
