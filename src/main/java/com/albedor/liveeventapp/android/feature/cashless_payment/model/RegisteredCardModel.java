package com.albedor.liveeventapp.android.feature.cashless_payment.model;

/**
 * A payment card as the backend reports it. statusDate is the time of the last status change, as
 * "yyyy-MM-dd'T'HH:mm:ss".
 */
public class RegisteredCardModel extends GeneralResponseModel {

    private CardIdModel id;
    private String cardName;
    private String cardStatus;
    private String statusDate;
    private String currency;
    private double saldo;
    private double pendingAmount;
    private double limit;

    public CardIdModel getId() {
        return id;
    }

    public String getCardName() {
        return cardName;
    }

    public String getCardStatus() {
        return cardStatus;
    }

    public String getStatusDate() {
        return statusDate;
    }

    public String getCurrency() {
        return currency;
    }

    public double getSaldo() {
        return saldo;
    }

    public double getPendingAmount() {
        return pendingAmount;
    }

    public double getLimit() {
        return limit;
    }
}
