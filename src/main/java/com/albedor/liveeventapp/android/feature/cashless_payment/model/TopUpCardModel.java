package com.albedor.liveeventapp.android.feature.cashless_payment.model;

import java.util.List;

/**
 * The answer to a top-up: the topped-up transaction, the card as it is now and what the backend
 * booked with it.
 */
public class TopUpCardModel extends GeneralResponseModel {

    private String transactionId;
    private RegisteredCardModel card;
    private List<AdditionalTransaction> additionalTransactions;

    public String getTransactionId() {
        return transactionId;
    }

    public RegisteredCardModel getCard() {
        return card;
    }

    public List<AdditionalTransaction> getAdditionalTransactions() {
        return additionalTransactions;
    }
}
