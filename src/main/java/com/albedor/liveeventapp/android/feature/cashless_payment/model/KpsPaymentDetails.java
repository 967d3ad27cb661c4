package com.albedor.liveeventapp.android.feature.cashless_payment.model;

import java.io.Serializable;

/**
 * What the KPS payment page reports with its result: the KPS order and the payment made for it.
 */
public class KpsPaymentDetails implements Serializable {

    private String orderId;
    private String paymentId;

    public KpsPaymentDetails(String orderId, String paymentId) {
        this.orderId = orderId;
        this.paymentId = paymentId;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPaymentId() {
        return paymentId;
    }
}
