package com.albedor.liveeventapp.android.feature.cashless_payment.kps_integration;

import android.app.Activity;
import android.net.Uri;

import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.KpsPaymentDetails;
import com.albedor.liveeventapp.android.feature.web_app.commander.CommandExecutor;

/**
 * Command "kpspayment", the result of the KPS payment page: parameters "success" ("true" when the
 * payment went through), "orderId" and "paymentId". The result goes to the KPS handler, and the
 * payment page, now done, closes.
 */
public class KpsCommandExecutor implements CommandExecutor {

    private Activity activity;

    public KpsCommandExecutor(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void executeCommand(Uri uri) {
        boolean success = "true".equals(uri.getQueryParameter("success"));
        KpsPaymentDetails kpsPaymentDetails = new KpsPaymentDetails(uri.getQueryParameter("orderId"), uri.getQueryParameter("paymentId"));
        LeaApp.getInstance().getPaymentManager().getKpsHandler().onKpsResult(success, kpsPaymentDetails);
        activity.finish();
    }
}
