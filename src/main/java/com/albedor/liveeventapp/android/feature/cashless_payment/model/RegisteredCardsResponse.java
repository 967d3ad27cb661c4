/*
 * General result plus a list of cards; each card also carries its own result fields.
 */
package com.albedor.liveeventapp.android.feature.cashless_payment.model;

import java.util.List;

public class RegisteredCardsResponse extends GeneralResponseModel {

    private List<RegisteredCardModel> registeredCards;

    public List<RegisteredCardModel> getRegisteredCards() {
        return registeredCards;
    }
}
