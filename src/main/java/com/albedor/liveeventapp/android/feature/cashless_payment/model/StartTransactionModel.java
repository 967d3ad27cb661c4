package com.albedor.liveeventapp.android.feature.cashless_payment.model;

import java.io.Serializable;

public class StartTransactionModel extends GeneralResponseModel {

    private String transactionId;
    private PaymentDetails paymentDetails;

    public String getTransactionId() {
        return transactionId;
    }

    public PaymentDetails getPaymentDetails() {
        return paymentDetails;
    }

    /**
     * authToken is the backend's signature of the payment, handed to the payment app as its HMAC.
     */
    public static class PaymentDetails implements Serializable {

        private String authToken;

        public String getAuthToken() {
            return authToken;
        }
    }
}
