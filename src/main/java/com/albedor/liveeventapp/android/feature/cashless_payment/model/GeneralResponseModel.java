package com.albedor.liveeventapp.android.feature.cashless_payment.model;

import java.io.Serializable;

/**
 * Fields every backend answer carries: the result status and, when not OK, the message to show.
 */
public class GeneralResponseModel implements Serializable {

    public static final String RESULT_STATUS_OK = "OK";
    public static final String RESULT_STATUS_NOT_OK = "NOT_OK";

    private String result;
    private String resultMessage;

    public String getResult() {
        return result;
    }

    public String getResultMessage() {
        return resultMessage;
    }
}
