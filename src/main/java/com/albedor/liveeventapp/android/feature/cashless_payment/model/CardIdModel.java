package com.albedor.liveeventapp.android.feature.cashless_payment.model;

import com.albedor.liveeventapp.android.feature.cashless_payment.PaymentManager;

import java.io.Serializable;

/**
 * Identifies a payment card: the text of its QR code, issued by the configured card issuer.
 */
public class CardIdModel implements Serializable {

    private String cardIssuerId = PaymentManager.CARD_ISSUER_ID;
    private String cardQrCode;

    public String getCardIssuerId() {
        return cardIssuerId;
    }

    public String getCardQrCode() {
        return cardQrCode;
    }

    public void setCardQrCode(String cardQrCode) {
        this.cardQrCode = cardQrCode;
    }
}
