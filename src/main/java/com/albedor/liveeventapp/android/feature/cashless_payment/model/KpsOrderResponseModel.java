/*
 * General result fields plus the redirect URL the backend returns.
 */
package com.albedor.liveeventapp.android.feature.cashless_payment.model;

public class KpsOrderResponseModel extends GeneralResponseModel {

    private String redirectURL;

    public String getRedirectURL() {
        return redirectURL;
    }
}
